/*
 * Runs the sign-up form. It collects name, email, password, an optional referral code, and a phone
 * number that only comes back from the OTP verification screen, then posts them as the REGISTER
 * request. Replies arrive through the APIFETCHER callbacks. A REGISTER reply stores the access
 * token and sends a USER_DETAILS request, whose reply creates the login session and opens
 * MainActivity. The push player id is captured asynchronously in onCreate and sent with the
 * details request.
 */
package com.test.user.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.onesignal.OneSignal;
import com.test.user.R;
import com.test.user.models.ModelSignupLogin;
import com.test.user.models.ModelUserDetails;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

public class NormalSignUpActivity extends Activity implements ApiManagerNew.APIFETCHER {
 @Bind(R.id.back)
 LinearLayout back;

 @Bind(R.id.your_name_edit)
 EditText your_name_edit;

 @Bind(R.id.phone_txt)
 TextView phone_txt;

 @Bind(R.id.email_edttt)
 EditText email_edttt;

 @Bind(R.id.edt_pass_signup)
 EditText edt_pass_signup;

 @Bind(R.id.edt_referral_code)
 EditText edt_referral_code;

 @Bind(R.id.ll_register)
 CardView llRegister;

 @Bind(R.id.root)
 LinearLayout root;


 SessionManager sessionmanager;
 ProgressDialog loading_dialouge;
 ApiManagerNew apimanager;

 /**
  * Empty until the OneSignal callback fires; if USER_DETAILS is sent before then, an empty
  * player_id is posted.
  */
 private String PLAYER_ID = "";

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_normal_sign_up);
  ButterKnife.bind(this);

  root=(LinearLayout)findViewById(R.id.root);

  OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
   @Override
   public void idsAvailable(String userId, String registrationId) {
    PLAYER_ID = userId;
   }
  });


  apimanager = new ApiManagerNew(this, this);
  loading_dialouge = new ProgressDialog(NormalSignUpActivity.this);
  sessionmanager = new SessionManager(NormalSignUpActivity.this);
  // Created once here and reused by onAPIRunningState for every request, so each call shows and
  // dismisses the same dialog.
  loading_dialouge.setTitle("" + getResources().getString(R.string.loading));


  back.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    finilalizeActivity();
   }
  });

  phone_txt.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    // The phone number is not typed; it is read back in onActivityResult under request code
    // KEY_REGISTER.
    Intent i = new Intent(NormalSignUpActivity.this, OTPVerifierActivity.class).putExtra("VERIFIER_TYPE", "" + OTPVerifierActivity.SIGNUP_VERIFIER);
    startActivityForResult(i, KEY_REGISTER);
   }
  });

  llRegister.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    // The referral code is not checked, so an empty one is sent as an empty string; the four other
    // fields must each be non-empty.
    if (your_name_edit.getText().toString().equals("") || email_edttt.getText().toString().equals("") || edt_pass_signup.getText().toString().equals("") || phone_txt.getText().toString().equals("")) {
     Toast.makeText(NormalSignUpActivity.this, "" + "Required Field missing !", Toast.LENGTH_SHORT).show();
    } else {
     HashMap<String, String> data = new HashMap<>();
     data.put("name", "" + your_name_edit.getText().toString());
     data.put("password", "" + edt_pass_signup.getText().toString());
     data.put("phone", phone_txt.getText().toString());
     data.put("email", "" + email_edttt.getText().toString());
     data.put("referral_code", "" + edt_referral_code.getText().toString());

     try {
      // The reply is delivered later to onFetchComplete under the name REGISTER, which chains the
      // next request.
      apimanager._post_with_secreteonly("REGISTER"
              , "https://backend.example/public/api/user/signup", data);
     } catch (Exception e) {
      ApporioLog.logE("NormalSignUpActivity", "Exception Caught while calling API " + e.getMessage());
     }

    }
   }
  });
 }

 @Override
 public void onAPIRunningState(int status, String APINAME) {
  // A status of 0 means a call has started; any other value closes the dialog, and isShowing keeps
  // dismiss from running when nothing is open.
  if (status == 0) {
   loading_dialouge.show();
  } else {
   if (loading_dialouge.isShowing()) {
    loading_dialouge.dismiss();
   }
  }
 }

 @Override
 public void onFetchComplete(Object response, String APINAME) {
  try {
   switch (APINAME) {
    case "REGISTER":
     ModelSignupLogin modelSignupLogin = SingletonGson.getInstance().fromJson("" + response
             , ModelSignupLogin.class);
     // The token is saved before the details call, which is handed sessionmanager.
     sessionmanager.setAccessToken("" + modelSignupLogin.getData().getAccess_token());
     HashMap<String,String>data=new HashMap<>();
     data.put("player_id",""+PLAYER_ID);
     data.put("unique_no",""+Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
     data.put("package_name","com.test.user");

     apimanager._post("USER_DETAILS","https://backend.example/public/api/user/details",data,sessionmanager);
     break;
    case "USER_DETAILS":
     ModelUserDetails modelUserDetails = SingletonGson.getInstance().fromJson("" + response
             , ModelUserDetails.class);
     sessionmanager.createLoginSession("" + modelUserDetails.getData().getId(),
             modelUserDetails.getData().getUserName(),
             modelUserDetails.getData().getEmail(),
             modelUserDetails.getData().getUserPhone(),
             "" + modelUserDetails.getData().getUserProfileImage(),
             "" + modelUserDetails.getData().getUserSignupType()
     );
     // With the session now created, finilalizeActivity sees isLoggedIn as true and also finishes
     // the login screen; execution then falls through to default and leaves the switch.
     startActivity(new Intent(this,MainActivity.class));
     finilalizeActivity();
     default:
      break;
   }
  } catch (Exception e) {
   Toast.makeText(NormalSignUpActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
   ApporioLog.logE("NormalSignUpActivity", "Exception Caught while parsing " + e.getMessage());
  }
 }

 @Override
 public void onFetchResultZero(String response, String APINAME) {
  // The response text is shown to the user exactly as received.
  Toast.makeText(NormalSignUpActivity.this, "" + response, Toast.LENGTH_SHORT).show();
 }

 /**
  * Request code linking the OTP screen launch to its result.
  */
 private static final int KEY_REGISTER = 110;

 private void finilalizeActivity() {
  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
  View view = this.getCurrentFocus();
  if (view != null) {
   imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
  try {
   // LoginActivity.activity is a static reference; if it is null or finishing it throws, the
   // exception is printed and this activity still finishes.
   if (sessionmanager.isLoggedIn()) {
    LoginActivity.activity.finish();
   }
  } catch (Exception e) {
   e.printStackTrace();
  }
  finish();
 }

 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  super.onActivityResult(requestCode, resultCode, data);
  switch (requestCode) {
   case KEY_REGISTER:
    try {
     // When the verifier returns no data, the resulting exception is swallowed and the phone field
     // keeps its previous text.
     phone_txt.setText("" + data.getExtras().getString("phone_number"));
    } catch (Exception e) {
    }
    break;

  }
 }
}
