/*
 * Shows a driver card on a trip details screen and lets the user rate that driver. The constructor
 * keeps the bean, booking id and callback, and builds a progress dialog, an ApiManagerNew that
 * reports back to this object, and a SessionManager. When the holder is resolved, setData fills
 * the widgets and shows or hides them; a click on the rating button opens a dialog whose submit
 * posts RATE_DRIVER. ApiManagerNew then calls onAPIRunningState for the spinner and
 * onFetchComplete, which notifies OnratingSubmitted and closes the dialog; rankDialog is always
 * set before that post goes out.
 */
package com.test.user.holders.holderspecificdetails;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;
import com.test.user.models.ModelSpecificTripDetails;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

@Layout(R.layout.holder_driver_layout)
public class HolderDriver implements ApiManagerNew.APIFETCHER {

    private final String TAG = "HolderDriver";

    @View(R.id.circular_image)
    CircleImageView circularImage;
    @View(R.id.highlighted_text)
    TextView highlightedText;
    @View(R.id.small_text)
    TextView smallText;
    @View(R.id.rating_driver_btn)
    TextView ratingDriverBtn;
    @View(R.id.rating_texeeet)
    TextView ratingText;
    @View(R.id.ratingBarrr)
    RatingBar ratingBar;


    /**
     * Every value the card shows is read through mData.getData(); a failure while reading it
     * inside setData becomes a toast and a log line.
     */
    private ModelSpecificTripDetails.DataBeanXXXXXX.HolderDriverBean mData;
    private Context context;
    private ProgressDialog progressDialog;

    /**
     * Sent as the booking_id form field; because of the + "" concatenation there, a null id is
     * sent as the text "null".
     */
    private String BookingId = "";
    private ApiManagerNew apiManagerNew;
    private SessionManager sessionManager;

    private OnratingSubmitted onratingSubmitted;

    public HolderDriver(Context context,
                        ModelSpecificTripDetails.DataBeanXXXXXX.HolderDriverBean holder_driver
            ,String bookingId, OnratingSubmitted onratingSubmitted) {
        this.context = context;
        this.mData = holder_driver;
        this.BookingId = bookingId;
        this.onratingSubmitted = onratingSubmitted;
        // Built once here and reused by every request, so onAPIRunningState only shows or
        // dismisses this one instance.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));

        // Passing this makes the APIFETCHER callbacks below receive every response to requests
        // made through apiManagerNew.
        apiManagerNew = new ApiManagerNew(this, context);

        sessionManager = new SessionManager(context);
    }

    @Resolve
    private void setData() {
        // Visibility is applied before content, so if setVisibility throws, no content is filled.
        // Any exception from either step, such as a non-numeric rating, is shown as a toast and
        // logged instead of escaping the binding.
        try {
            setVisibility();
            setDataAccordingy();
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage() + "", Toast.LENGTH_SHORT).show();
            ApporioLog.logE(TAG, e.getMessage() + "");
        }
    }

    /**
     * Holds the dialog opened by the latest click, so onFetchComplete can dismiss it; each click
     * builds a new Dialog.
     */
    private Dialog rankDialog = null;

    @Click(R.id.rating_driver_btn)
    private void setRateListener() {
        // Visibility and enabled state are separate flags, so a visible button whose enable flag
        // is false does nothing when clicked.
        if (mData.getData().isRating_button_enable()) {
            rankDialog = new Dialog(context);
            rankDialog.setContentView(R.layout.holder_rate_driver_layout);
            rankDialog.setCancelable(true);
            // Reassigns the ratingBar field to the dialog's bar, so the submit listener reads the
            // stars the user picked there; from here on the field no longer points at the card's
            // bar.
            ratingBar = (RatingBar) rankDialog.findViewById(R.id.ratingBar);
            TextView submit = (TextView) rankDialog.findViewById(R.id.submit);
            TextView driver_name = (TextView) rankDialog.findViewById(R.id.driver_name);
            ImageView image = (ImageView) rankDialog.findViewById(R.id.image);
            driver_name.setText(context.getString(R.string.rate) + " " + mData.getData().getHighlighted_text());
            // Declared final so the anonymous listener can read it; the cast is to EditText but
            // the variable is typed TextView.
            final TextView edittext = (EditText) rankDialog.findViewById(R.id.edittext);
            // circular_image is a relative path, so the server's public folder prefix is added
            // before Glide loads it.
            Glide.with(context)
                    .load("https://www.ridehub.example/public/" + mData.getData().getCircular_image())
                    .into(image);

            submit.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    try {
                        // Form fields for the rating post; a rating of 3.5 stars is sent as the
                        // string "3.5".
                        HashMap<String, String> data = new HashMap<>();
                        data.put("booking_id", BookingId + "");
                        data.put("rating", ratingBar.getRating() + "");
                        data.put("comment", edittext.getText().toString() + "");
                        // If building or posting the request throws, the error is only logged and
                        // the dialog stays open.
                        apiManagerNew._post(API_S.Tags.RATE_DRIVER,
                                API_S.Endpoints.RATE_DRIVER, data, sessionManager);
                    } catch (Exception e) {
                        ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                    }
                }
            });
            rankDialog.show();
        }
    }

    private void setVisibility() throws Exception {


        // The button and the rating display each have their own visibility flag, so either can
        // appear without the other.
        if (mData.getData().isRating_button_visibility()) {
            ratingDriverBtn.setVisibility(android.view.View.VISIBLE);
        } else {
            ratingDriverBtn.setVisibility(android.view.View.GONE);
        }

        if (mData.getData().isRating_visibility()) {
            ratingText.setVisibility(android.view.View.VISIBLE);
            ratingBar.setVisibility(android.view.View.VISIBLE);
        } else {
            ratingText.setVisibility(android.view.View.GONE);
            ratingBar.setVisibility(android.view.View.GONE);
        }
    }

    private void setDataAccordingy() throws Exception {
        Glide
                .with(context)
                .load("https://www.ridehub.example/public/" + mData.getData().getCircular_image())
                .into(circularImage);
        highlightedText.setText(mData.getData().getHighlighted_text() + "");
        smallText.setText(mData.getData().getSmall_text() + "");
        ratingDriverBtn.setText(mData.getData().getRating_button_text() + "");
        // Fixed blue, whatever the data says.
        ratingDriverBtn.setTextColor(Color.parseColor("#3498db"));
        // Only an exact, case-sensitive "BOLD" gives bold; any other text gives normal, and a null
        // style throws, which setData catches.
        if (mData.getData().getRating_button_text_style().equals("BOLD")) {
            ratingDriverBtn.setTypeface(null, Typeface.BOLD);
        } else {
            ratingDriverBtn.setTypeface(null, Typeface.NORMAL);
        }
        ratingText.setText(mData.getData().getRating()+"");
        // A rating of "4.5" fills 4.5 stars; text that is not a number throws
        // NumberFormatException, which setData turns into a toast.
        ratingBar.setRating(Float.parseFloat(mData.getData().getRating().toString() + ""));
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
        // State 0 shows the spinner; any other state dismisses it if it is showing.
        if (state == 0) {
            progressDialog.show();
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        // APINAME is not checked; in this class the sole request sent is RATE_DRIVER. The owner is
        // notified before the dialog is closed.
        onratingSubmitted.onRate();
        rankDialog.dismiss();
    }

    /**
     * A zero-result response changes nothing here: the rating dialog stays open and the spinner is
     * left to onAPIRunningState.
     */
    @Override
    public void onFetchResultZero(String script, String APINAME) {

    }

    /**
     * Implemented by the owner of this holder, which is called once a rating post completes.
     */
    public interface OnratingSubmitted {
        void onRate();
    }
}
