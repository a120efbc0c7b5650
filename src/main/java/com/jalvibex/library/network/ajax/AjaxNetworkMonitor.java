package com.jalvibex.library.network.ajax;

import android.webkit.JavascriptInterface;

public class AjaxNetworkMonitor {
    @JavascriptInterface
    public void onAjaxNetworkEvent(String data) {}
}
