/*
 * Completes a social sign-up: it shows the name, email and photo passed in the starting intent,
 * gets a phone number back from OTPVerifierActivity, and posts these to a sign-up endpoint. The
 * replies drive a two-step chain through onFetchComplete. A SOCIAL_REGISTER reply stores the
 * access token and sends a USER_DETAILS request; that reply creates the login session and opens
 * MainActivity. onAPIRunningState shows a progress dialog while a request runs. The OneSignal
 * player ID captured in onCreate is sent with the details request.
 */
package com.test.user.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.onesignal.OneSignal;
import com.test.user.R;
import com.test.user.models.ModelSignupLogin;
import com.test.user.models.ModelUserDetails;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class GoogleSignUpActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER{
    private final String TAG = "GoogleSignUpActivity";
    /**
     * These start empty, so setData still has values to show when the extras cannot be read.
     */
    String SocialEmail ="",SocialId="",SocialPhoto="",SocialName="" ;
    /**
     * Request code used when starting the OTP screen for a result.
     */
    private int  KEY_REGISTER = 212;
    private SessionManager sessionManager;
    private ApiManagerNew apiManagerNew;
    private ProgressDialog progressDialog;
  /**
   * Set by the OneSignal callback registered in onCreate; until that callback runs, the details
   * request sends an empty player_id.
   */
  private String  PLAYER_ID =  "" ;

    @Bind(R.id.back)
    LinearLayout back;
    @Bind(R.id.google_image)
    CircleImageView googleImage;
    @Bind(R.id.social_name_txt)
    TextView socialNameTxt;
    @Bind(R.id.social_email_txt)
    TextView socialEmailTxt;
    @Bind(R.id.phone_edt)
    TextView phoneEdt;
    @Bind(R.id.ll_register)
    TextView llRegister;
    @Bind(R.id.root)
    LinearLayout root;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_sign_up);
        ButterKnife.bind(this);

       OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                PLAYER_ID = userId;

            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(""+getResources().getString(R.string.loading));
        sessionManager = new SessionManager(this);
        apiManagerNew = new ApiManagerNew(this,this);


        // A missing extras bundle throws here and leaves all four fields empty, while a missing
        // key sets only that field to null.
        try {
            SocialEmail = getIntent().getExtras().getString("SOCIAL_MAIL");
            SocialId = getIntent().getExtras().getString("SOCIAL_ID");
            SocialName = getIntent().getExtras().getString("SOCIAL_NAME");
            SocialPhoto = getIntent().getExtras().getString("SOCIAL_PHOTO");
        }catch (Exception e){
            Snackbar.make(root,""+e.getMessage(),Snackbar.LENGTH_SHORT).show();
            ApporioLog.logE(TAG,"Exception caught while calling API "+e.getMessage());
        }

        // Must run after the extras are read, because it displays those fields.
        setData();


        phoneEdt.setOnClickListener(view -> {

            // VERIFIER_TYPE is sent as the string form of SIGNUP_VERIFIER; the verified number
            // comes back in onActivityResult.
            Intent intent = new Intent(GoogleSignUpActivity.this,OTPVerifierActivity.class)
                    .putExtra("VERIFIER_TYPE", ""+OTPVerifierActivity.SIGNUP_VERIFIER);
            startActivityForResult(intent,KEY_REGISTER );
        });


        llRegister.setOnClickListener(view -> {

            try {
                // The text must be non-empty, must not be the word null and must not be the
                // enter-phone prompt, so a field the user never set counts as having no phone.
                if(!phoneEdt.getText().toString().equals("") && !phoneEdt.getText().toString().equals(null) && !phoneEdt.getText().toString().equals("null") && !phoneEdt.getText().toString().equals(""+getResources().getString(R.string.LOGIN_ACTIVITY__enter_phone))){
                    HashMap<String, String> data = new HashMap<>();
                    // Concatenating with an empty string turns each value, even a null one, into a
                    // String before it goes into the map.
                    data.put("social_id", "" + SocialId);
                    data.put("platfrom", "" + 2);
                    data.put("name", ""+SocialName);
                    data.put("phone", "" + phoneEdt.getText().toString());
                    data.put("email", "" + SocialEmail);
                    // Posted without the SessionManager; the access token is stored only when this
                    // request's reply arrives.
                    apiManagerNew._post_with_secreteonly("SOCIAL_REGISTER", "https://www.ride-api.example/public/api/user/socialsingup", data);
                }else {
                    Snackbar.make(root,R.string.please_enter_your_phone,Snackbar.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                ApporioLog.logE(TAG,"Exception caught while calling API "+e.getMessage());
            }
        });

        back.setOnClickListener(view -> finish());

    }

    private void setData() {

        // Glide loads only a non-null photo that is neither empty nor the text null; otherwise the
        // image view keeps its layout default.
        if(SocialPhoto!= null && !SocialPhoto.equals("null") && !SocialPhoto.equals("")) {
            Glide.with(this)
                    .load("" + SocialPhoto)
                    .into(googleImage);
        }

        socialNameTxt.setText(""+SocialName);
        socialEmailTxt.setText(""+SocialEmail);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        try {
            // Runs for any request and result code; if data or its extras are null, the exception
            // is caught and its message shown instead.
            phoneEdt.setText(""+data.getExtras().getString("phone_number"));
        }catch (Exception e){
            Snackbar.make(root,""+e.getMessage(),Snackbar.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {

    // 0 means a request has started; any other state dismisses the dialog, but only if it is
    // showing.
    if(state ==0){
        progressDialog.show();
    }else {
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {

        try {
            // APINAME is the name given when posting, and it picks which step of the chain to run.
            switch (APINAME){

                case "SOCIAL_REGISTER":
                    ModelSignupLogin modelSignupLogin = SingletonGson.getInstance().fromJson(""+script, ModelSignupLogin.class);
                    // The token is stored before the USER_DETAILS post below, which receives the
                    // same sessionManager.
                    sessionManager.setAccessToken(""+modelSignupLogin.getData().getAccess_token());
                    HashMap<String, String> data = new HashMap<>();
                    data.put("player_id", "" + PLAYER_ID);
                    // ANDROID_ID is a per-device identifier, sent as unique_no.
                    String INSTANCE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    data.put("unique_no", "" + INSTANCE_ID);
                    data.put("package_name", "com.test.user");
                    apiManagerNew._post("USER_DETAILS", "https://www.ride-api.example/public/api/user/details", data, sessionManager);
                    break;
                case "USER_DETAILS":
                    ModelUserDetails modelUserDetails = SingletonGson.getInstance().fromJson(""+script, ModelUserDetails.class);
                    // The session is created from the details reply before MainActivity is
                    // started.
                    sessionManager.createLoginSession(""+modelUserDetails.getData().getId(),modelUserDetails.getData().getUserName(),modelUserDetails.getData().getEmail(),modelUserDetails.getData().getUserPhone(),
                            ""+modelUserDetails.getData().getUserProfileImage(),""+modelUserDetails.getData().getUserSignupType());
                    startActivity(new Intent(this,MainActivity.class));
                    finish();
                    // Also finishes the LoginActivity held in its static activity field, so that
                    // screen is closed along with this one.
                    LoginActivity.activity.finish();
                    break;
            }

        }catch (Exception e){
            // A failure in either step is shown in a snackbar and logged, and the user stays on
            // this screen.
            Snackbar.make(root,""+e.getMessage(),Snackbar.LENGTH_SHORT).show();
            ApporioLog.logE(TAG,"Exception caught while calling API "+e.getMessage());
        }

    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        // The text from the callback is shown as-is in a short snackbar over root.
        Snackbar.make(root,""+script,Snackbar.LENGTH_SHORT).show();
    }
}
