/*
 * Row that shows one favourite-driver prompt and, when its image is tapped, posts the driver and
 * booking ids to the add-favourite endpoint. The API manager reports progress through
 * onAPIRunningState, which toggles the progress bar, and then calls onFetchComplete or
 * onFetchResultZero. onFetchComplete sets IS_FAV and tints the image with the muted red colour,
 * and IS_FAV is what stops later taps from posting again.
 */
package com.test.user.holders;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;
import com.test.user.models.ModelFare;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;

import java.util.HashMap;

@Layout(R.layout.holder_add_driver_favourite)
public class HolderAddDriverAsFavourite implements ApiManagerNew.APIFETCHER{
    
    private final String TAG = "HolderAddDriverAsFavourite";
    @View(R.id.fav_image)
    ImageView favImage;
    @View(R.id.text)
    TextView text;
    private Context context;
    private ModelFare.DataBeanX.HolderDriverFavouriteBean.DataBean mData;
    private ApiManagerNew apiManagerNew;
    private SessionManager sessionManager;
    private android.view.View RootView;
    @View(R.id.progress_bar)
    ProgressBar progressBar;
    private boolean IS_FAV =false;
    public HolderAddDriverAsFavourite(Context context, ModelFare.DataBeanX.HolderDriverFavouriteBean.DataBean data, SessionManager sessionManager, android.view.View rootview) {
    this.context=context;
    this.sessionManager=sessionManager;
    RootView=rootview;
    mData=data;
    // The manager takes this row as its callback target, so all three API callbacks below land on
    // this instance.
    apiManagerNew=new ApiManagerNew(this,context);
    }
    @Resolve
    private void setdata(){
        text.setText(""+mData.getText());

    }
    @Click(R.id.fav_image)
    private void onFavClick(){
        // IS_FAV is never cleared, so once a request completes, further taps post nothing.
        if(!IS_FAV) {
            try {
                HashMap<String, String> data = new HashMap<>();
                data.put("driver_id", "" + mData.getDriver_id());
                data.put("booking_id", "" + mData.getBooking_id());
                apiManagerNew._post("ADD_FAVOURITE_DRIVER", "https://www.taxi.example/public/api/user/addfavourite/driver", data, sessionManager);
            } catch (Exception e) {
                try {
                    ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                } catch (Exception e1) {
                    ApporioLog.logE(TAG, "Exception caught while calling API " + e1.getMessage());
                }
            }
        }
    }
    @Override
    public void onAPIRunningState(int serviceCode, String APINAME) {
        // A code of 0 shows the progress bar; any other code hides it.
        if (serviceCode == 0) {
            progressBar.setVisibility(android.view.View.VISIBLE);
        } else {
            progressBar.setVisibility(android.view.View.GONE);
        }
    }

    @Override
    public void onFetchComplete(Object result, String APINAME) {
IS_FAV =true;
favImage.setColorFilter(context.getResources().getColor(R.color.icons_8_muted_red));
    }

    @Override
    public void onFetchResultZero(String result, String APINAME) {
        // The server's message text is shown in a Snackbar on the screen root view passed to the
        // constructor.
        Snackbar.make(RootView,""+result,Snackbar.LENGTH_SHORT).show();
    }
}
