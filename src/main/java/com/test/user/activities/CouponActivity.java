/*
 * Lets the user enter a promo code, posts it together with the checkout id to an apply-promo
 * endpoint, and hands the server response back to the calling activity. ApiManagerNew reports back
 * through the APIFETCHER methods. onAPIRunningState swaps the buttons for a loading text.
 * onFetchComplete finishes with RESULT_OK and the response. onFetchResultZero shows the returned
 * message as the invalid-coupon text. The views must be bound in onCreate before any listener or
 * callback touches them.
 */
package com.test.user.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.test.user.R;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;

import java.util.HashMap;

public class CouponActivity extends android.support.v4.app.FragmentActivity implements ApiManagerNew.APIFETCHER{

    private final String TAG = "CouponActivity";
    @Bind(R.id.editTextcc)
    EditText editTextcc;
    @Bind(R.id.tv_coupon_invalid)
    TextView tvCouponInvalid;
    @Bind(R.id.cancel_btn)
    TextView cancelBtn;
    @Bind(R.id.apply_btn)
    TextView applyBtn;
    @Bind(R.id.loading_txt)
    TextView loadingTxt;

    SessionManager sessionManager;
    ApiManagerNew apiManager;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(this);
        // The activity is passed in both arguments, so the APIFETCHER callbacks below arrive here.
        apiManager = new ApiManagerNew(this, this);
        setContentView(R.layout.activity_coupon);
        // Binding must follow setContentView so the ids resolve; the listeners set next depend on
        // the non-null fields.
        ButterKnife.bind(this);
        cancelBtn.setOnClickListener(view -> finish());

        applyBtn.setOnClickListener(view -> {
            // An empty field does nothing, but whitespace-only text is still sent.
            if (!editTextcc.getText().toString().equals("")) {
                try {
                    HashMap<String, String> data = new HashMap<>();
                    // The "" prefix turns a missing extra into the text "null". If the intent has
                    // no extras at all, getExtras() returns null and the resulting exception is
                    // shown as a toast below.
                    data.put("checkout_id", "" + getIntent().getExtras().getString("CHECKOUT_ID"));
                    data.put("promo_code", "" + editTextcc.getText().toString());
                    // "APPLY_COUPON" is the API name passed back to the callbacks, which here
                    // ignore it.
                    apiManager._post("APPLY_COUPON", "https://backend.example/public/api/user/checkout/apply-promo", data, sessionManager);
                } catch (Exception e) {
                    Toast.makeText(CouponActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                }

            }
        });
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
        // Any state other than 0 restores the buttons but leaves the invalid text as it is, so a
        // message from onFetchResultZero stays visible.
        if (state == 0) {
            cancelBtn.setVisibility(View.GONE);
            applyBtn.setVisibility(View.GONE);
            loadingTxt.setVisibility(View.VISIBLE);
            tvCouponInvalid.setVisibility(View.GONE);
        } else {
            cancelBtn.setVisibility(View.VISIBLE);
            applyBtn.setVisibility(View.VISIBLE);
            loadingTxt.setVisibility(View.GONE);

        }
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            // Concatenation turns a null response into the text "null" rather than failing.
            finalizeActivity(script + "");
        } catch (Exception e) {
            ApporioLog.logE(TAG, "" + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        tvCouponInvalid.setVisibility(View.VISIBLE);
        tvCouponInvalid.setText("" + script);
    }

    private void finalizeActivity(String script) throws Exception {
        Intent intent = new Intent();
        // The caller reads the raw response string under "COUPON_RESPONSE"; it is not parsed here.
        intent.putExtra("COUPON_RESPONSE", "" + script);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
