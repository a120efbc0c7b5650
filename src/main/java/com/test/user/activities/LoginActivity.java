/*
 * Logs a user in and opens MainActivity once a profile is stored. Each button posts through the
 * one ApiManagerNew, and every reply comes back to onFetchComplete or onFetchResultZero under the
 * tag it was posted with, so the switch in onFetchComplete chains the steps. Phone login and
 * Google login end in the same branch: the token from LOGIN or SOCIAL_LOGIN is stored, then
 * USER_DETAILS is posted with the session, and its reply creates the login session. The Google
 * account chosen in onActivityResult is kept in a field, because the hand-off to sign-up reads it
 * later, when SOCIAL_LOGIN comes back through onFetchResultZero.
 */
package com.test.user.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.onesignal.OneSignal;
import com.test.user.R;
import com.test.user.models.ModelResultCheck;
import com.test.user.models.ModelSignupLogin;
import com.test.user.models.ModelUserDetails;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

/**
 * Logs a user in with phone number and password: LOGIN gives the access token, then
 * USER_DETAILS (posted with it) gives the profile that starts the session, as on the sign-up
 * screens. Also sends a password reset for the typed phone, and leads to the sign-up screens.
 * Google: the device's account logs in with SOCIAL_LOGIN, or, unknown to the server, signs up
 * in GoogleSignUpActivity.
 */
public class LoginActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {
    /**
     * The open login screen, which the sign-up screens finish once a session exists.
     */
    public static Activity activity;

    private final String TAG = "LoginActivity";
    private LinearLayout root;
    private EditText phoneEdt;
    private EditText passwordEdt;
    private SessionManager sessionManager;
    private ApiManagerNew apiManagerNew;
    private ProgressDialog progressDialog;
    /**
     * Stays "" until OneSignal's callback runs.
     */
    private String PLAYER_ID = "";
    /**
     * Request code that ties the sign-in screen started by the Google button to the check in
     * onActivityResult, where results under any other code are ignored.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;
    /**
     * Set in onActivityResult and read in onFetchResultZero to fill the sign-up extras, so it
     * holds the account chosen last.
     */
    private GoogleSignInAccount googleAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Every new instance overwrites the static field, so it points at the latest login screen.
        activity = this;
        root = (LinearLayout) findViewById(R.id.root);
        phoneEdt = (EditText) findViewById(R.id.phone_edt);
        passwordEdt = (EditText) findViewById(R.id.password_edt);

        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                PLAYER_ID = userId;
            }
        });

        // One dialog is reused for every call, and onAPIRunningState shows and hides it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("" + getResources().getString(R.string.loading));
        sessionManager = new SessionManager(this);
        apiManagerNew = new ApiManagerNew(this, this);

        findViewById(R.id.login_btn).setOnClickListener(view -> {
            // Both fields must be non-empty before any request goes out. The text isn't trimmed,
            // so a value of only spaces passes.
            if (phoneEdt.getText().toString().equals("") || passwordEdt.getText().toString().equals("")) {
                Snackbar.make(root, R.string.required_field_missing, Snackbar.LENGTH_SHORT).show();
                return;
            }
            HashMap<String, String> data = new HashMap<>();
            data.put("phone", "" + phoneEdt.getText().toString());
            data.put("password", "" + passwordEdt.getText().toString());
            try {
                // Sent without the session: the access token comes in this call's reply.
                apiManagerNew._post_with_secreteonly(API_S.Tags.LOGIN, API_S.Endpoints.LOGIN, data);
            } catch (Exception e) {
                ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
            }
        });

        findViewById(R.id.forgot_password_txt).setOnClickListener(view -> {
            // A reset needs only the phone, and the password field is ignored here.
            if (phoneEdt.getText().toString().equals("")) {
                Snackbar.make(root, R.string.please_enter_your_phone, Snackbar.LENGTH_SHORT).show();
                return;
            }
            HashMap<String, String> data = new HashMap<>();
            data.put("phone", "" + phoneEdt.getText().toString());
            try {
                apiManagerNew._post_with_secreteonly(API_S.Tags.FORGOT_PASSWORD, API_S.Endpoints.FORGOT_PASSWORD, data);
            } catch (Exception e) {
                ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
            }
        });

        // Sign-up opens on top and this screen stays open underneath, which is why the static
        // field lets the sign-up screens close it.
        findViewById(R.id.register_btn).setOnClickListener(view -> startActivity(new Intent(this, NormalSignUpActivity.class)));

        // The chosen account comes back in onActivityResult under RC_GOOGLE_SIGN_IN.
        findViewById(R.id.google_sign_in_btn).setOnClickListener(view -> startActivityForResult(GoogleSignIn.getSignInIntent(this), RC_GOOGLE_SIGN_IN));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled sign-in (no Google account on the device) leaves the screen as it was.
        if (requestCode != RC_GOOGLE_SIGN_IN || (googleAccount = GoogleSignIn.getSignedInAccountFromIntent(intent)) == null) {
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        // The same account id goes to GoogleSignUpActivity as SOCIAL_ID if the server has no
        // match.
        data.put("social_id", "" + googleAccount.getId());
        // Spelled as GoogleSignUpActivity sends it.
        data.put("platfrom", "" + 2);
        try {
            apiManagerNew._post_with_secreteonly(API_S.Tags.SOCIAL_LOGIN, API_S.Endpoints.SOCIAL_LOGIN, data);
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
        // State 0 shows the dialog. Any other state hides it, and the isShowing check makes a hide
        // without a show do nothing.
        if (state == 0) {
            progressDialog.show();
        } else if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            switch (APINAME) {
                case API_S.Tags.LOGIN:
                case API_S.Tags.SOCIAL_LOGIN:
                    // Both logins reply in the ModelSignupLogin shape, so one branch serves both.
                    ModelSignupLogin modelSignupLogin = SingletonGson.getInstance().fromJson("" + script, ModelSignupLogin.class);
                    // The token must be saved before USER_DETAILS, which is posted with
                    // sessionManager.
                    sessionManager.setAccessToken("" + modelSignupLogin.getData().getAccess_token());
                    HashMap<String, String> data = new HashMap<>();
                    // The OneSignal player id and the device's ANDROID_ID go with the profile
                    // request. PLAYER_ID is still "" if OneSignal has not called back yet.
                    data.put("player_id", "" + PLAYER_ID);
                    data.put("unique_no", "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    data.put("package_name", "com.test.user");
                    apiManagerNew._post(API_S.Tags.USER_DETAILS, API_S.Endpoints.USER_DETAILS, data, sessionManager);
                    break;
                case API_S.Tags.USER_DETAILS:
                    ModelUserDetails modelUserDetails = SingletonGson.getInstance().fromJson("" + script, ModelUserDetails.class);
                    // The id, image and signup type are turned into Strings with "" +, so a null
                    // arrives as the text "null". The name, email and phone are passed as they
                    // are.
                    sessionManager.createLoginSession("" + modelUserDetails.getData().getId(), modelUserDetails.getData().getUserName(), modelUserDetails.getData().getEmail(), modelUserDetails.getData().getUserPhone(),
                            "" + modelUserDetails.getData().getUserProfileImage(), "" + modelUserDetails.getData().getUserSignupType());
                    startActivity(new Intent(this, MainActivity.class));
                    // Finishing this screen means Back from MainActivity does not return to login.
                    finish();
                    break;
                case API_S.Tags.FORGOT_PASSWORD:
                    // The reset reply's message is shown, and the user stays here to log in.
                    Snackbar.make(root, "" + SingletonGson.getInstance().fromJson("" + script, ModelResultCheck.class).message, Snackbar.LENGTH_LONG).show();
                    break;
            }
        } catch (Exception e) {
            // A parse failure in any branch shows the exception's message and stops the chain, so
            // no session is created.
            Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        // Only SOCIAL_LOGIN leads to sign-up, and the login screen stays under it.
        if (APINAME.equals(API_S.Tags.SOCIAL_LOGIN)) {
            // The server does not know this Google account: it signs up first.
            startActivity(new Intent(this, GoogleSignUpActivity.class)
                    .putExtra("SOCIAL_MAIL", "" + googleAccount.getEmail())
                    .putExtra("SOCIAL_ID", "" + googleAccount.getId())
                    .putExtra("SOCIAL_NAME", "" + googleAccount.getDisplayName())
                    .putExtra("SOCIAL_PHOTO", "" + googleAccount.getPhotoUrl()));
            return;
        }
        // For every other tag, the server's reply text is shown as it is.
        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();
    }
}
