package com.jalvibex.library.network.ajax;

import android.webkit.JavascriptInterface;

import com.jalvibex.library.network.NetworkRecorder;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

/**
 * Records the AJAX calls that the SDK's page script reports, as a WebView's
 * "JalvibexNetworkJsListener" interface.
 */
public class AjaxNetworkMonitor {

    private static final String TAG = AjaxNetworkMonitor.class.getSimpleName();

    /**
     * @param data one step of a call as JSON: {"id", "type": "Before" or "Complete", "url",
     *             "method", "status", "body"}; status and body may be absent
     */
    @JavascriptInterface
    public void onAjaxNetworkEvent(String data) {
        try {
            JSONObject json = new JSONObject(data);
            NetworkEvent event = new NetworkEvent();
            event.id = json.getString("id");
            event.type = NetworkEventType.valueOf(json.getString("type")).toString();
            event.url = json.optString("url", null);
            event.method = json.optString("method", null);
            event.status = json.has("status") ? json.getInt("status") : null;
            event.body = json.optString("body", null);
            NetworkRecorder.getInstance().record(event);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to record the AJAX event " + data, e);
        }
    }
}
