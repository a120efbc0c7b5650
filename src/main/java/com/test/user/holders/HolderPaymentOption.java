/*
 * Binds one payment option on a selection screen and lets a tap make it the checkout's payment
 * method. On binding, the row shows its icon and name, and a tick when it matches the current
 * option id and card id passed in. A tap posts the checkout id, option id and card id through
 * ApiManagerNew, with this holder as the callback. The progress bar tracks the request. A result
 * of "1" reopens CheckOutActivity with the raw response and finishes the host activity. Any other
 * result shows the server message as a toast.
 */
package com.test.user.holders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Position;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;
import com.test.user.activities.CheckOutActivity;
import com.test.user.models.ModelCheckOut;
import com.test.user.models.ModelPaymentOptions;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

@Layout(R.layout.holder_payment_layout)
public class HolderPaymentOption implements ApiManagerNew.APIFETCHER {
    @View(R.id.tvPaymentName)
    TextView tvPaymentName;
    @View(R.id.ivPaymentImage)
    ImageView ivPaymentImage;
    @View(R.id.ivSelected)
    ImageView ivSelected;
    @Position
    int position;
    @View(R.id.progress_bar)
    ProgressBar progressBar;


    Context context;
    /**
     * The currently selected option and card passed in. PAYMENT_OPTION_ID must parse as an int for
     * setdata to complete, and CREDIT_CARD_ID may be null or empty.
     */
    String CREDIT_CARD_ID, PAYMENT_OPTION_ID;
    Activity activity;
    ModelPaymentOptions.DataBean dataBean;
    String NAVIGATION;
    String CHECK_OUT_ID;
    private ApiManagerNew apiManagerNew;
    String card_id;
    String payment_option_id;
    ProgressDialog progressDialog;
    SessionManager sessionManager;

    public HolderPaymentOption(Activity activity, String NAVIGATION,
                               Context context,
                               String CREDIT_CARD_ID,
                               String PAYMENT_OPTION_ID,
                               String CHECK_OUT_ID,
                               ModelPaymentOptions.DataBean dataBean) {
        this.context = context;
        this.NAVIGATION = NAVIGATION;
        this.CREDIT_CARD_ID = CREDIT_CARD_ID;
        this.activity = activity;
        this.dataBean = dataBean;
        this.CHECK_OUT_ID = CHECK_OUT_ID;
        this.PAYMENT_OPTION_ID = PAYMENT_OPTION_ID;
        // Passing this holder as the callback routes the request's progress and response to the
        // three overridden methods below.
        apiManagerNew = new ApiManagerNew(this, context);
        sessionManager = new SessionManager(context);
    }

    @Resolve
    private void setdata() {
        Glide.with(context)
                .load("https://www.rideapp.example/public/" +dataBean.getIcon())
                .into(ivPaymentImage);
        tvPaymentName.setText("" + dataBean.getName());

        card_id = dataBean.getCard_id();
        payment_option_id = String.valueOf(dataBean.getId());
        // Example: with PAYMENT_OPTION_ID "3" and CREDIT_CARD_ID "", every row with id 3 is
        // ticked. With CREDIT_CARD_ID "12", only the id-3 row whose card_id parses to 12 is
        // ticked, and "012" also matches because the ids are compared as ints.
        if (dataBean.getId() == Integer.parseInt(PAYMENT_OPTION_ID)) {

            // A null or empty card id means the selection involves no card, so matching the option
            // id is enough.
            if (CREDIT_CARD_ID == null || CREDIT_CARD_ID.equals("")) {
                ivSelected.setVisibility(android.view.View.VISIBLE);
            } else if (Integer.parseInt(CREDIT_CARD_ID) == Integer.parseInt(dataBean.getCard_id())) {
                ivSelected.setVisibility(android.view.View.VISIBLE);
            } else {
                ivSelected.setVisibility(android.view.View.GONE);
            }
        }
        else {
            ivSelected.setVisibility(android.view.View.GONE);
        }


    }

    @Click(R.id.rootPayment)
    private void onClickOption() {


        try {

            HashMap<String, String> data = new HashMap<>();
            // The "" + concatenation sends null values as the text "null".
            data.put("checkout", ""+CHECK_OUT_ID);
            data.put("payment_option", "" + dataBean.getId());
            data.put("card_id", ""+dataBean.getCard_id());
            // "SET_PAYMENT_OPTION" is the name ApiManagerNew hands back to the callbacks as
            // APINAME.
            apiManagerNew._post("SET_PAYMENT_OPTION", "https://www.rideapp.example/public/api/user/payment", data ,sessionManager);

        } catch (Exception e) {
            e.printStackTrace();
        }



    }


    @Override
    public void onAPIRunningState(int state, String APINAME) {

        // State 0 means the request is running; any other state hides the bar.
        if (state==0)
        {
            progressBar.setVisibility(android.view.View.VISIBLE);
        }
        else
        {
            progressBar.setVisibility(android.view.View.GONE);
        }

    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try
        {

            Gson gson = SingletonGson.getInstance();
            // The response is turned into a string before parsing, so a null script becomes
            // "null".
            ModelCheckOut modelCheckOut =gson.fromJson(""+script, ModelCheckOut.class);

            // The result is compared as the string "1", so a numeric 1 written another way does
            // not count as success.
            if (modelCheckOut.getResult().equals(""+1))
            {
                Toast.makeText(context, ""+modelCheckOut.getMessage(), Toast.LENGTH_SHORT).show();
                // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity context.
                // Finishing the host activity afterwards takes the selection screen off the back
                // stack.
                context.startActivity(new Intent(context, CheckOutActivity.class)
                        .putExtra("SCRIPT",""+script)
                        .putExtra("NAVIGATION",NAVIGATION).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                activity.finish();
            }
            else
            {
                Toast.makeText(context, ""+modelCheckOut.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            Log.e("Exception", ""+e);
        }

    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {

    }
}
