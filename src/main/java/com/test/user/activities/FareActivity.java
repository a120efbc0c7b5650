/*
 * Shows the fare receipt for one booking, whose id arrives as the BOOKING_ID intent extra, and
 * drives the bottom button from the server's reply. CallApi posts the RECEIPT request, and
 * onFetchComplete parses the reply into modelFare and rebuilds the PlaceHolderView list from it.
 * Swipe-to-refresh and a type 4 notification both call CallApi again. The bottom button's action
 * string, taken from the latest modelFare, chooses between a payment bottom sheet, closing the
 * screen and a wait message. The sheet reports the chosen row back through
 * onPaymentSelectedPosition.
 */
package com.test.user.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.sam.placer.PlaceHolderView;
import com.test.user.R;
import com.test.user.events.EventNotification;
import com.test.user.holders.HolderAddDriverAsFavourite;
import com.test.user.holders.HolderBottomList;
import com.test.user.holders.HolderPaymentMethods;
import com.test.user.holders.HolderRateDriver;
import com.test.user.holders.HolderRideFareInfo;
import com.test.user.models.ModelFare;
import com.test.user.models.ModelNotificationType;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FareActivity extends FragmentActivity implements ApiManagerNew.APIFETCHER,
        HolderPaymentMethods.PaymentSelectionListener {

    @Bind(R.id.placeholder)
    PlaceHolderView placeholder;
    @Bind(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @Bind(R.id.root)
    LinearLayout root;
    @Bind(R.id.finalise_button)
    TextView finaliseButton;


    private String TAG = "FareActivity";
    private ApiManagerNew apiManagerNew;
    private SessionManager sessionManager;
    /**
     * The request body is reused for every call; CallApi clears it first.
     */
    private HashMap<String, String> data;
    /**
     * Stays null until the first receipt is parsed; both the button click and the payment callback
     * do nothing while it is null.
     */
    private ModelFare modelFare = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fare);
        data = new HashMap<String, String>();
        ButterKnife.bind(this);
        sessionManager = new SessionManager(this);

        apiManagerNew = new ApiManagerNew(this, this);

        CallApi();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                try {

                    placeholder.removeAllViews();


                    CallApi();

                } catch (Exception e) {

                    ApporioLog.logE("" + TAG, "Exception caught while calling API " + e.getMessage());

                }

            }
        });

        finaliseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Actions are compared as exact strings from the latest reply; an unknown action
                // gets a generic message.
                if (modelFare != null) {


                    if (modelFare.getData().getHolder_bottom_button().getAction().equals("OPEN_PAYMENT_DIALOG")) {


                        showBottomDialog(modelFare.getData().getHolder_bottom_button().getPayment_data());

                    } else if (modelFare.getData().getHolder_bottom_button().getAction().equals("FINISH")) {


                        finish();


                    } else if (modelFare.getData().getHolder_bottom_button().getAction().equals("NO")) {


                        Snackbar.make(root, "Please Wait, Let driver input his fare", Snackbar.LENGTH_SHORT).show();


                    } else {


                        Snackbar.make(root, "Unable To define Function", Snackbar.LENGTH_SHORT).show();


                    }


                }


            }
        });


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so notifications arrive while the screen
        // is in front, and MAIN mode delivers them on the UI thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventNotification eventNotification) {

        ModelNotificationType modelNotificationType = SingletonGson.getInstance().fromJson("" + eventNotification.NotificationDATA, ModelNotificationType.class);

        // Only type 4 reloads the receipt; other types are parsed and ignored.
        if (modelNotificationType.getType() == 4) {

            CallApi();
        }

    }


    private void CallApi() {

        try {

            // Clearing first keeps a reload from stacking a second set of holders on top of the
            // old ones.
            placeholder.removeAllViews();
            data.clear();

            // getExtras() returns null when the intent has no extras, which throws here and ends
            // in the Snackbar; a bundle without the key sends the text "null".
            data.put("booking_id", "" + getIntent().getExtras().getString("BOOKING_ID"));

            apiManagerNew._post("RECEIPT", "https://www.taxiservice.example/public/api/user/receipt", data, sessionManager);

        } catch (Exception e) {


            Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();

            ApporioLog.logE("" + TAG, "Exception caught while calling API " + e.getMessage());


        }


    }


    @Override
    public void onAPIRunningState(int state, String APINAME) {

        // State 0 shows the refresh spinner, and any other value hides it.
        if (state == 0) {


            swipeRefreshLayout.setRefreshing(true);


        } else {


            swipeRefreshLayout.setRefreshing(false);


        }


    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {

        try {


            // modelFare is replaced before the views are built, so the button acts on this reply
            // even if building a holder throws.
            modelFare = SingletonGson.getInstance().fromJson("" + script, ModelFare.class);


            // Ride info is always added first, then the favourite and rating cards, each only when
            // its visibility flag is set.
            placeholder.addView(new HolderRideFareInfo(this, modelFare.getData().getHolder_ride_info()));

            if (modelFare.getData().getHolder_driver_favourite().isVisibility()) {

                placeholder.addView(new HolderAddDriverAsFavourite(this, modelFare.getData().getHolder_driver_favourite().getData(), sessionManager, root));

            }


            if (modelFare.getData().getHolder_driver_rating().isVisibility()) {


                placeholder.addView(new HolderRateDriver(this, this, modelFare.getData().getHolder_driver_rating().getDriver_data(), root, sessionManager));

            }


            /*
            * Bottom Button Function
            *
            * @action  =    OPEN_PAYMENT_DIALOG,NO and FINISH
            * */
            finaliseButton.setVisibility(View.VISIBLE);
            finaliseButton.setText("" + modelFare.getData().getHolder_bottom_button().getText());
            // Colors come without the leading #, so "FFFFFF" becomes "#FFFFFF". A value that
            // parseColor rejects throws and is reported by the catch, by which time the button is
            // already visible.
            finaliseButton.setTextColor(Color.parseColor("#" + modelFare.getData().getHolder_bottom_button().getText_color()));
            finaliseButton.setBackgroundColor(Color.parseColor("#" + modelFare.getData().getHolder_bottom_button().getBottom_button_color()));


        } catch (Exception e) {

            Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();

            ApporioLog.logE("" + TAG, "Exception caught while parsing " + e.getMessage());

        }

    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {

        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();

    }


    /**
     * The sheet gets this activity as its listener, so a tap on a row comes back as
     * onPaymentSelectedPosition.
     */
    private void showBottomDialog(List<ModelFare.DataBeanX.HolderBottomButtonBean.PaymentDataBean> payment_data) {

        HolderBottomList bottomSheetFragment = new HolderBottomList(payment_data, this);
        bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());


    }


    @Override
    public void onPaymentSelectedPosition(int position) {


        /*
        *
        *  Open This Payment Method
        *
        * */

        // The sheet comes back with the screen when it turns, before the fare is loaded again.
        if (modelFare == null) {
            return;
        }
        // position indexes the payment list of the current modelFare, which is the list given to
        // the sheet unless a reload replaced it in between.
        Toast.makeText(this, "Open This Payment Method " + modelFare.getData().getHolder_bottom_button().getPayment_data().get(position).getPayment_name(), Toast.LENGTH_SHORT).show();

    }
}
