package com.jalvibex.library.network;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.network.data.NetworkEventType;

public class NetworkRecorder {
    private static final NetworkRecorder instance = new NetworkRecorder();
    public static NetworkRecorder getInstance() { return instance; }
    public void recordEvent(NetworkEventType type, String url, String requestId) {}
    public void recordError(int code, String description, String url, String requestId) {}
    public void recordError(WebResourceRequest request, WebResourceError error, String requestId) {}
}
