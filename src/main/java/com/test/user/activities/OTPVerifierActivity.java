package com.test.user.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.test.user.R;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;

import java.util.HashMap;

/**
 * Verifies a phone number: OTP has the server send a code to the typed number, and OTP with the
 * typed code checks it. The verified number goes back to the caller as the "phone_number" extra.
 * Started with "VERIFIER_TYPE", which is sent along.
 */
public class OTPVerifierActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {
    public static final int SIGNUP_VERIFIER = 1;

    private final String TAG = "OTPVerifierActivity";
    private LinearLayout root;
    private EditText phoneEdt;
    private EditText otpEdt;
    private View verifyBtn;
    private ApiManagerNew apiManagerNew;
    private ProgressDialog progressDialog;
    private String VERIFIER_TYPE = "";
    /**
     * The number the last code was sent to; the one returned once its code checks.
     */
    private String PHONE = "";
    /**
     * Tells the reply of a check from that of a send, as both come back under OTP.
     */
    private boolean checking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verifier);
        root = (LinearLayout) findViewById(R.id.root);
        phoneEdt = (EditText) findViewById(R.id.phone_edt);
        otpEdt = (EditText) findViewById(R.id.otp_edt);
        verifyBtn = findViewById(R.id.verify_btn);
        VERIFIER_TYPE = "" + getIntent().getStringExtra("VERIFIER_TYPE");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("" + getResources().getString(R.string.loading));
        apiManagerNew = new ApiManagerNew(this, this);

        findViewById(R.id.send_otp_btn).setOnClickListener(view -> {
            if (phoneEdt.getText().toString().equals("")) {
                Snackbar.make(root, R.string.please_enter_your_phone, Snackbar.LENGTH_SHORT).show();
                return;
            }
            checking = false;
            PHONE = phoneEdt.getText().toString();
            HashMap<String, String> data = new HashMap<>();
            data.put("phone", PHONE);
            data.put("type", VERIFIER_TYPE);
            callOtpAPI(data);
        });

        verifyBtn.setOnClickListener(view -> {
            if (otpEdt.getText().toString().equals("")) {
                Snackbar.make(root, R.string.enter_otp, Snackbar.LENGTH_SHORT).show();
                return;
            }
            checking = true;
            HashMap<String, String> data = new HashMap<>();
            data.put("phone", PHONE);
            data.put("type", VERIFIER_TYPE);
            data.put("otp", "" + otpEdt.getText().toString());
            callOtpAPI(data);
        });
    }

    private void callOtpAPI(HashMap<String, String> data) {
        try {
            // Sent without the session: sign-up verifies the phone before there is one.
            apiManagerNew._post_with_secreteonly(API_S.Tags.OTP, API_S.Endpoints.OTP, data);
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
        if (state == 0) {
            progressDialog.show();
        } else if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        if (checking) {
            setResult(RESULT_OK, new Intent().putExtra("phone_number", PHONE));
            finish();
        } else {
            otpEdt.setVisibility(View.VISIBLE);
            verifyBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();
    }
}
