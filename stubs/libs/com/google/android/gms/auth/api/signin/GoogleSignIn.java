// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): a sign-in service, which needs Google Play
// services. Its sign-in screen, SignInHubActivity, answers with the device's Google account (AccountManager, type
// com.google) and cancels when there is none.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    /** The intent to start for a result: RESULT_OK with the account, or RESULT_CANCELED. */
    public static Intent getSignInIntent(Context context) {
        return new Intent(context, SignInHubActivity.class);
    }

    /** The account that a sign-in result carries, or null when the sign-in was cancelled. */
    public static GoogleSignInAccount getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) {
            return null;
        }
        return new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"), data.getStringExtra("name"));
    }
}
