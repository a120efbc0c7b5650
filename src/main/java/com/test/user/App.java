package com.test.user;

import android.app.Application;

import com.jalvibex.library.Jalvibex;
import com.onesignal.OneSignal;
import com.test.user.events.EventNotification;

import org.greenrobot.eventbus.EventBus;

/**
 * Starts what the app needs before its first screen: push notifications and the bug-reporting
 * SDK.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // A ride's push: home reads the booking's new status from its data (a String event), tracking
        // and the receipt reload on it (an EventNotification).
        OneSignal.startInit(this).setNotificationReceivedHandler(notification -> {
            String data = "" + notification.additionalData;
            EventBus.getDefault().post(data);
            EventBus.getDefault().post(new EventNotification(notification.title, notification.body, data));
        }).init();
        Jalvibex.launch(this, getString(R.string.jalvibex_app_token));
    }
}
