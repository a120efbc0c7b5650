package com.test.user;

import android.app.Application;

import com.jalvibex.library.Jalvibex;
import com.onesignal.OneSignal;

/**
 * Starts what the app needs before its first screen: push notifications and the bug-reporting
 * SDK.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.startInit(this).init();
        Jalvibex.launch(this, getString(R.string.jalvibex_app_token));
    }
}
