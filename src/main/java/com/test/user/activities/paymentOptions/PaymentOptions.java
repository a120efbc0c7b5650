/*
 * Shows the payment options for one checkout, and lets the user pull to reload them, go back, or
 * open card entry. Ids read from the launching intent are kept in fields, sent with the request
 * and handed to each row. Every resume and every pull posts the checkout id. The API manager
 * reports progress to onAPIRunningState, which drives the spinner, and passes the JSON to
 * onFetchComplete, which rebuilds the list.
 */
package com.test.user.activities.paymentOptions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.sam.placer.PlaceHolderView;
import com.test.user.R;
import com.test.user.activities.enterCardDetails.EnterCardDetailsActivity;
import com.test.user.holders.HolderPaymentOption;
import com.test.user.models.ModelPaymentOptions;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

public class PaymentOptions extends AppCompatActivity implements ApiManagerNew.APIFETCHER, View.OnClickListener {
    private final String TAG = "PaymentOptions";
    @Bind(R.id.llBack)
    LinearLayout llBack;
    @Bind(R.id.place_holder)
    PlaceHolderView place_holder;
    String CHECK_OUT_ID="";
    @Bind(R.id.cardAddpayment)
    CardView cardAddpayment;
    String PAYMENT_OPTION_ID="";
    String CREDIT_CARD_ID="";
    SessionManager sessionmanager;
    ApiManagerNew apiManagerNew;
    String NAVIGATION;

    @Bind(R.id.swiperefreshLayout)
    SwipeRefreshLayout swiperefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paymen_toptions);
        initialization();
    }

    private void initialization() {
        // Binding comes first because the listener calls below use the annotated view fields,
        // which stay null until they are bound.
        ButterKnife.bind(this);
        sessionmanager = new SessionManager(this);
        apiManagerNew = new ApiManagerNew(this,this);
        // getStringExtra returns null for a missing extra, so these fields can end up null rather
        // than keeping the empty defaults they were declared with.
        NAVIGATION=getIntent().getStringExtra("NAVIGATION");
        CHECK_OUT_ID=getIntent().getStringExtra("CHECKOUT_ID");
        PAYMENT_OPTION_ID=getIntent().getStringExtra("PAYMENT_OPTION_ID");
        CREDIT_CARD_ID=getIntent().getStringExtra("CREDIT_CARD_ID");
        cardAddpayment.setOnClickListener(this);
        llBack.setOnClickListener(this);

        // A pull reruns the same request that onResume sends; any exception is logged instead of
        // escaping the gesture.
        swiperefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                try {
                    callingApi();
                }catch (Exception e){
                    ApporioLog.logE(TAG,"Exception caught while calling API " + e.getMessage());
                }
            }
        });
    }

    private void callingApi() {
        HashMap<String, String> data = new HashMap<>();
        // The only request parameter is the checkout id from the intent; the name
        // VIEW_PAYMENT_OPTIONS is what both callbacks switch on to recognise this response.
        data.put("checkout_id",CHECK_OUT_ID);
        try {
            apiManagerNew._post("VIEW_PAYMENT_OPTIONS", "https://www.taxi.example/public/api/user/payment-option", data, sessionmanager);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
        switch (APINAME) {
            case "VIEW_PAYMENT_OPTIONS":
                // State 0 turns the refresh spinner on; any other state turns it off.
                if (state == 0) {
                  swiperefreshLayout.setRefreshing(true);
                } else {
                   swiperefreshLayout.setRefreshing(false);
                }
                break;
        }
    }

    @Override
    public void onFetchComplete(Object result, String APINAME) {
       try {
           switch (APINAME) {
               case "VIEW_PAYMENT_OPTIONS":
                   // The old rows are cleared before parsing, so each response replaces the list
                   // instead of adding to it.
                   place_holder.getViewAdapter().notifyDataSetChanged();
                   place_holder.removeAllViews();
                   ModelPaymentOptions modelPaymentOptions= SingletonGson.getInstance().fromJson(result+"",ModelPaymentOptions.class);
                   // One HolderPaymentOption row is added per entry, each given the navigation
                   // mode plus the card, option and checkout ids from the intent.
                   for (int i= 0;i<modelPaymentOptions.getData().size();i++){
                       place_holder.addView(new HolderPaymentOption(this,NAVIGATION,getApplicationContext(),CREDIT_CARD_ID,PAYMENT_OPTION_ID,CHECK_OUT_ID,modelPaymentOptions.getData().get(i)));
                   }

                   break;
           }
       }catch (Exception e){
           ApporioLog.logE(TAG,"Exception caught while calling API " + e.getMessage());
       }

    }

    @Override
    public void onFetchResultZero(String result, String APINAME) {

    }



    @Override
    public void onClick(View v) {
      switch (v.getId()){
          case R.id.cardAddpayment:
              // Card entry opens without any of this screen's ids; coming back afterwards reloads
              // the list through onResume.
              Intent intent = new Intent(this, EnterCardDetailsActivity.class);
              startActivity(intent);
              break;
          case R.id.llBack:
              this.finish();
              break;
      }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list each time the screen returns to
        // the foreground, including after card entry.
        callingApi();
    }
}
