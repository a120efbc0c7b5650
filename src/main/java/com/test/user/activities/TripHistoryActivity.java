/*
 * Fills the upper list from one TRIP_HISTORY_ACTIVE request and gives the container below to
 * PastFragment. Each parsed active ride becomes one holder added to the PlaceHolderView; a
 * zero-result reply hides that view instead.
 */
package com.test.user.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sam.placer.PlaceHolderView;
import com.test.user.Fragments.PastFragment;
import com.test.user.R;
import com.test.user.holders.HolderActiveRide;
import com.test.user.models.ModelFragmentActiveRideds;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

/**
 * The user's trips: the active rides (TRIP_HISTORY_ACTIVE, one HolderActiveRide each) above the
 * past rides (PastFragment, which pages through them). A ride's row opens its details.
 */
public class TripHistoryActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {

    private final String TAG = "TripHistoryActivity";
    private PlaceHolderView activeRides;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history);
        activeRides = (PlaceHolderView) findViewById(R.id.active_rides);
        // Runs only on a fresh start: after recreation the fragment manager restores PastFragment
        // itself, so adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, PastFragment.newInstance(1)).commit();
        }
        try {
            new ApiManagerNew(this, this)._post(API_S.Tags.TRIP_HISTORY_ACTIVE, API_S.Endpoints.TRIP_HISTORY_ACTIVE, null, new SessionManager(this));
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }
    }

    /**
     * This screen has no progress view, so the running state is ignored.
     */
    @Override
    public void onAPIRunningState(int state, String APINAME) {
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            ModelFragmentActiveRideds model = SingletonGson.getInstance().fromJson("" + script, ModelFragmentActiveRideds.class);
            // Holders are appended rather than replaced, so each successful reply adds its rides
            // after any already shown. An empty data list adds nothing and leaves the view
            // visible.
            for (ModelFragmentActiveRideds.DataBean ride : model.getData()) {
                activeRides.addView(new HolderActiveRide(this, ride));
            }
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }
    }

    /**
     * No active rides: the list goes and the past rides fill the screen; else each list has half of it.
     */
    @Override
    public void onFetchResultZero(String script, String APINAME) {
        activeRides.setVisibility(View.GONE);
    }
}
