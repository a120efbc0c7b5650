/*
 * Shows the user's favourite drivers as a list of holder views, fetched with a POST through
 * ApiManagerNew, whose results arrive in the APIFETCHER callbacks this activity implements.
 * onCreate binds the views, sends the first request and sets pull-to-refresh to send it again.
 * onAPIRunningState shows or hides the refresh spinner. onFetchComplete parses the reply into
 * ModelFavouriteDrivers and adds one HolderFavouriteDriver per entry, while onFetchResultZero
 * shows the returned text in a snackbar. One SessionManager is passed to every request and to
 * every holder.
 */
package com.test.user.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.sam.placer.PlaceHolderView;
import com.test.user.R;
import com.test.user.holders.HolderFavouriteDriver;
import com.test.user.models.ModelFavouriteDrivers;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

public class FavouriteDriverActivity extends Activity implements ApiManagerNew.APIFETCHER{

    private final  String TAG  = "FavouriteDriverActivity" ;
    private SessionManager sessionManager;
    private ApiManagerNew apiManagerNew;


    @Bind(R.id.placeholder)
    PlaceHolderView placeholder;
    @Bind(R.id.swiperefreshLayout)
    SwipeRefreshLayout swiperefreshLayout;
    @Bind(R.id.root)
    LinearLayout root;
    @Bind(R.id.back)
    ImageView back;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_driver);
        // Must come after setContentView, because the bound fields are used just below and in the
        // callbacks.
        ButterKnife.bind(this);

        // The activity is passed as both arguments; because it implements APIFETCHER, the request
        // results come back to the callbacks below.
        apiManagerNew = new ApiManagerNew(this,this);
        sessionManager = new SessionManager(this);
        try {
            apiManagerNew._post("VIEW_FAVOURITE_DRIVER", "https://www.ride-api.example/public/api/user/favourite/drivers",null,sessionManager);
        } catch (Exception e) {
           ApporioLog.logE(TAG,"Exception caught while calling API "+e.getMessage());
        }


        back.setOnClickListener(view -> {

            finish();

        });


        swiperefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                try {
                    apiManagerNew._post("VIEW_FAVOURITE_DRIVER", "https://www.ride-api.example/public/api/user/favourite/drivers",null,sessionManager);
                    // Clears the existing holders so that the entries from the next reply are not
                    // appended to the old list.
                    placeholder.removeAllViews();
                } catch (Exception e) {
                    ApporioLog.logE(TAG,""+e.getMessage());
                }
            }
        });
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
        // State 0 turns the refresh spinner on, and any other value turns it off.
        if(state == 0){
            swiperefreshLayout.setRefreshing(true);
        }else {
            swiperefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {

        // Concatenating with an empty string turns the callback object into a String before Gson
        // parses it.
        ModelFavouriteDrivers modelFavouriteDrivers = SingletonGson.getInstance().fromJson(""+script, ModelFavouriteDrivers.class);
        // Adds one holder per entry of data, in list order; an empty list leaves the placeholder
        // empty.
        for (int i = 0; i <modelFavouriteDrivers.getData().size() ; i++) {
            placeholder.addView(new HolderFavouriteDriver(this,modelFavouriteDrivers.getData().get(i),sessionManager,root,placeholder));
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        // The text passed in is shown unchanged in a short snackbar anchored to root.
        Snackbar.make(root,""+script,Snackbar.LENGTH_SHORT).show();
    }
}
