package com.jalvibex.library.network;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

/**
 * Records the requests that the SDK sees, a WebView's page loads and its page's AJAX calls, as
 * network events of the core's event store. A request's steps share its id.
 */
public class NetworkRecorder {

    private static final NetworkRecorder instance = new NetworkRecorder();

    private NetworkRecorder() {
    }

    public static NetworkRecorder getInstance() {
        return instance;
    }

    public void recordEvent(NetworkEventType type, String url, String requestId) {
        record(newEvent(type, url, requestId));
    }

    /**
     * A page that failed to load: its Complete step, with the WebView's error.
     */
    public void recordError(int code, String description, String url, String requestId) {
        NetworkEvent event = newEvent(NetworkEventType.Complete, url, requestId);
        event.status = code;
        event.error = description;
        record(event);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void recordError(WebResourceRequest request, WebResourceError error, String requestId) {
        recordError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString(), requestId);
    }

    /**
     * Dropped while the SDK is not running.
     */
    public void record(NetworkEvent event) {
        JalvibexCore core = JalvibexCore.getInstance();

        if (core != null) {
            core.getEventStore().addNetworkEvent(event);
        }
    }

    private static NetworkEvent newEvent(NetworkEventType type, String url, String requestId) {
        NetworkEvent event = new NetworkEvent();
        event.id = requestId;
        event.type = type.toString();
        event.url = url;
        return event;
    }
}
