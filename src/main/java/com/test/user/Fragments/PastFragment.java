/*
 * Shows past rides page by page in a PlaceHolderView, with pull-to-refresh. onCreateView binds the
 * views and sends the first history request. The fragment is passed to ApiManagerNew as its
 * APIFETCHER, and every request uses the name TRIP_HISTORY_PAST, which the callbacks do not check.
 * onFetchComplete appends one HolderPastRides per ride and keeps the parsed page, and
 * onBottomReached uses that page's next-page URL to ask for more. The callbacks return early once
 * onDestroyView has cleared the bound views.
 */
package com.test.user.Fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.sam.placer.PlaceHolderView;
import com.test.user.R;
import com.test.user.holders.HolderPastRides;
import com.test.user.models.ModelFragmentPastRides;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

/**
 * Lists the user's past rides, loading further pages as the end of the list is reached.
 */
public class PastFragment extends Fragment implements ApiManagerNew.APIFETCHER,HolderPastRides.OnBottomReachedListener {
    @Bind(R.id.place_holder)
    PlaceHolderView placeHolder;
    private ApiManagerNew apiManagerNew;
    @Bind(R.id.swiperefreshLayout)
    SwipeRefreshLayout swiperefreshLayout;
    private String TAG = "PastFragment";
    @Bind(R.id.root)
    FrameLayout root;
    @Bind(R.id.tvNoRecordFound)
    TextView tvNoRecordFound;
    private SessionManager sessionManager;
    /**
     * Replaced by each parsed page, so its next-page URL is the one after the rides added last. It
     * stays null until a page has been parsed.
     */
    private ModelFragmentPastRides modelFragmentPastRides;
    public PastFragment() {
    }

    /**
     * Returns a new instance of this fragment; the section number is not used.
     */
    public static PastFragment newInstance(int sectionNumber) {
        PastFragment fragment = new PastFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.past_fragment, container, false);
        ButterKnife.bind(this, rootView);
        // One manager serves the first load, every refresh and every next-page request.
        apiManagerNew = new ApiManagerNew(this,getActivity());
        sessionManager = new SessionManager(getActivity());
        try {
            // Only the first page is requested here; later pages are requested from
            // onBottomReached.
            callPastRidesAPI();
        } catch (Exception e) {
            ApporioLog.logE("" + TAG, "Exception caught while calling API "+ e.getMessage());
        }
        swiperefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    callPastRidesAPI();
                    // Clearing the list lets the refreshed first page replace the old rides
                    // instead of being appended below them.
                    placeHolder.removeAllViews();
                } catch (Exception e) {
                    ApporioLog.logE("" + TAG, "Exception caught while calling API "+ e.getMessage());
                }
            }
        });
        return rootView;
    }

    private void callPastRidesAPI() throws Exception {
        apiManagerNew._post("TRIP_HISTORY_PAST","https://www.taxi.example/public/api/user/booking/history",null,sessionManager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls the four bound fields, and the null checks in the callbacks depend on
        // that.
        ButterKnife.unbind(this);
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
        // A reply that comes after the views are unbound (the user has left) finds nothing to show.
        if (swiperefreshLayout == null) {
            return;
        }
        // State 0 turns the spinner on and any other value turns it off, so the spinner shows for
        // a next-page load as well as for a refresh.
        if (state == 0) {
            swiperefreshLayout.setRefreshing(true);
        } else {
            swiperefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        if (placeHolder == null) {
            return;
        }
        try {
            modelFragmentPastRides = SingletonGson.getInstance().fromJson("" + script, ModelFragmentPastRides.class);
            // Rides shown again after an empty first load.
            tvNoRecordFound.setVisibility(View.GONE);
            placeHolder.setVisibility(View.VISIBLE);
            // Rides are appended here, never cleared. For example, a 10-ride first page followed
            // by a second page leaves 10 rows plus the second page's rides. Only the last ride of
            // each page (index size minus 1) is built with true. An empty data list adds nothing
            // and leaves the list visible.
            for (int i = 0; i < modelFragmentPastRides.getData().size(); i++) {
                if (i == modelFragmentPastRides.getData().size() - 1) {
                    placeHolder.addView(new HolderPastRides(getActivity(), modelFragmentPastRides.getData().get(i), true,this));
                } else {
                    placeHolder.addView(new HolderPastRides(getActivity(), modelFragmentPastRides.getData().get(i), false,this));
                }
            }
        } catch (Exception e) {
            // A reply that fails to parse or display shows its error message on root; rows added
            // before the failure stay.
            Snackbar.make(root, ""+e.getMessage(), Snackbar.LENGTH_SHORT).show();
            ApporioLog.logE("" + TAG, "Exception caught while calling API "+ e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        if (tvNoRecordFound == null) {
            return;
        }
        // A zero result hides the list until a page with rides comes.
        tvNoRecordFound.setVisibility(View.VISIBLE);
        placeHolder.setVisibility(View.GONE);
    }

    /**
     * Asks for the page after the last one parsed; an empty next-page URL means there are no more
     * pages, and nothing is sent. Example: page 1 carries a next URL for page 2, so that URL is
     * posted, and page 2's reply then sets the URL for page 3.
     */
    @Override
    public void onBottomReached() {
        if (modelFragmentPastRides != null) {
            try {
                if (!modelFragmentPastRides.getNext_page_url().equals("")) {
                    apiManagerNew._post("TRIP_HISTORY_PAST", "" + modelFragmentPastRides.getNext_page_url(), null, sessionManager);
                }
            } catch (Exception e) {
                Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
                ApporioLog.logE("" + TAG, "Exception caught while calling API "+ e.getMessage());
            }
        }
        else {
            // Reached when no page has been parsed into the model yet.
            Snackbar.make(root, "Model Past Is Null", Snackbar.LENGTH_SHORT).show();
        }
    }
}
