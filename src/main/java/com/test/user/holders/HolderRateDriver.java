/*
 * Binds a rate-the-driver card with the driver's image and name, plus a star rating bar and
 * comment box. Submit posts the booking id, rating and comment through ApiManagerNew, with this
 * holder receiving the callbacks. While the request runs, the button reads "submitting", and its
 * label is restored afterwards. On success the submit button is hidden; on a zero result the
 * server text is shown in a Snackbar anchored to the given root view.
 */
package com.test.user.holders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;
import com.test.user.models.ModelFare;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

@Layout(R.layout.holder_rate_driver_layout)
public class HolderRateDriver implements ApiManagerNew.APIFETCHER {
    private final String TAG = "HolderRateDriver";
    @View(R.id.image)
    CircleImageView image;
    @View(R.id.submit)
    TextView submit;
    @View(R.id.driver_name)
    TextView driverName;
    @View(R.id.edittext)
    EditText edittext;
    @View(R.id.ratingBar)
    RatingBar ratingBar;

    Activity activity;
    private Context context;
    private ModelFare.DataBeanX.HolderDriverRatingBean.DriverDataBean mData;
    private SessionManager sessionManager;
    /**
     * Used only as the anchor view for the Snackbar on a zero result.
     */
    private android.view.View rootView;
    private ApiManagerNew apiManagerNew;

    public HolderRateDriver(Activity activity, Context context, ModelFare.DataBeanX.HolderDriverRatingBean.DriverDataBean driver_data, android.view.View rootview, SessionManager sessionManager) {
        this.activity = activity;
        this.context = context;
        this.mData = driver_data;
        this.sessionManager = sessionManager;
        this.rootView = rootview;
        apiManagerNew = new ApiManagerNew(this, context);
    }

    @Resolve
    private void setData() {
        Glide.with(context).load("https://www.rideapp.example/public/"+mData.getImage()).into(image);
        driverName.setText("" + mData.getText());
    }

    @Click(R.id.submit)
    private void submitRating() {

        try {

            HashMap<String, String> data = new HashMap<>();
            data.put("booking_id", ""+mData.getBooking_id());
            // getRating returns a float, so four stars is sent as "4.0".
            data.put("rating", ""+ratingBar.getRating());
            // Sends an empty string when nothing was typed.
            data.put("comment", ""+edittext.getText().toString());
            apiManagerNew._post("RATE_DRIVER", "https://www.rideapp.example/public/api/user/booking/rate/driver", data, sessionManager);
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onAPIRunningState(int state, String APINAME) {

        // State 0 means the request is in progress; any other state restores the normal label.
        if (state == 0) {
            submit.setText(R.string.submitting);
        } else {
            submit.setText(R.string.ADD_CARD_ACTIVITY_submit);
        }
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
            // Hiding the button is the only success response, which keeps the same rating from
            // being sent again from this card.
            submit.setVisibility(android.view.View.GONE);
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        // The script is server text; "" + shows "null" when it is null.
        Snackbar.make(rootView, "" + script, Snackbar.LENGTH_SHORT).show();
    }
}
