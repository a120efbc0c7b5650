// Stand-in for OneSignal's OSNotification (OneSignal push SDK): one push as the app's handler receives it.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    public final String title;
    public final String body;
    public final JSONObject additionalData;

    public OSNotification(String title, String body, JSONObject additionalData) {
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }
}
