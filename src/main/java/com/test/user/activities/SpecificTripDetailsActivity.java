/*
 * Shows one trip, fetched by the BOOKING_ID extra, and rebuilds the holder list from each reply.
 * The same request method runs on open and again when the driver holder reports a rating, so the
 * screen is always redrawn from the server rather than patched. onFetchComplete clears the view
 * first, which keeps a reload from stacking duplicate holders.
 */
package com.test.user.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;

import com.sam.placer.PlaceHolderView;
import com.test.user.R;
import com.test.user.holders.holderspecificdetails.HolderDriver;
import com.test.user.holders.holderspecificdetails.HolderMapImage;
import com.test.user.holders.holderspecificdetails.HolderPickDropLocation;
import com.test.user.models.ModelSpecificTripDetails;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

/**
 * One trip's details (TRIP_SPECIFIC_DETAIL for the extra BOOKING_ID): the route's map, the pickup
 * and drop, and the driver once one took the ride, who can be rated here. A stored rating loads
 * the details again.
 */
public class SpecificTripDetailsActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER, HolderDriver.OnratingSubmitted {

    private final String TAG = "SpecificTripDetailsActivity";
    private PlaceHolderView placeholder;
    private ApiManagerNew apiManagerNew;
    /**
     * Read once in onCreate. It is reused by every reload and passed to the driver holder.
     */
    private String bookingId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specific_trip_details);
        placeholder = (PlaceHolderView) findViewById(R.id.placeholder);
        apiManagerNew = new ApiManagerNew(this, this);
        bookingId = getIntent().getStringExtra("BOOKING_ID");
        callTripDetailsAPI();
    }

    /**
     * onCreate and onRate both call this, so both load the same booking.
     */
    private void callTripDetailsAPI() {
        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("booking_id", bookingId);
            apiManagerNew._post(API_S.Tags.TRIP_SPECIFIC_DETAIL, API_S.Endpoints.TRIP_SPECIFIC_DETAIL, data, new SessionManager(this));
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            ModelSpecificTripDetails.DataBeanXXXXXX details = SingletonGson.getInstance().fromJson("" + script, ModelSpecificTripDetails.class).getData();
            // Without this clear, a reload after rating would add a second map, route and driver
            // below the first.
            placeholder.removeAllViews();
            // The order of adding fixes the order on screen: map, then pickup and drop, then
            // driver.
            placeholder.addView(new HolderMapImage(this, this, details.getMap_image()));
            placeholder.addView(new HolderPickDropLocation(details.getHolder_pickdrop_location().getData()));
            // A null driver object skips the rating holder, while the map and locations still
            // show.
            if (details.getHolder_driver() != null) {
                placeholder.addView(new HolderDriver(this, details.getHolder_driver(), bookingId, this));
            }
        } catch (Exception e) {
            // A failure is only logged, and any holders added before it stay on screen.
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        Snackbar.make(placeholder, "" + script, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onRate() {
        // Called back by HolderDriver after a rating, and the whole trip is redrawn from a fresh
        // request.
        callTripDetailsAPI();
    }
}
