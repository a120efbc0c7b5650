// Stand-in for Google Sign-In's sign-in screen (com.google.android.gms.auth.api.signin, see GoogleSignIn): shows
// nothing; it answers at once with the device's first Google account (AccountManager, type com.google): its name is
// the e-mail and the id, the part before the @ the display name. With no such account it cancels.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length > 0) {
            String email = accounts[0].name;
            setResult(RESULT_OK, new Intent().putExtra("id", email).putExtra("email", email).putExtra("name", email.split("@")[0]));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
