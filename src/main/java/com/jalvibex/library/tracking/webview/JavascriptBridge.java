package com.jalvibex.library.tracking.webview;

import android.webkit.JavascriptInterface;

/**
 * What the SDK's page script reports, as a WebView's "JalvibexJsListener" interface. The page's
 * own tracker overrides it; here the reports are taken and dropped.
 */
public class JavascriptBridge {

    /**
     * @param viewsData a JSON array of the page elements to hide, {"type", "rect": {left, top,
     *                  right, bottom}} in page CSS pixels
     */
    @JavascriptInterface
    public void onViewsUpdated(String viewsData) {
    }

    /**
     * @param type "focus" when a text input of the page gained focus, another word when it lost it
     */
    @JavascriptInterface
    public void onFocusChanged(String type) {
    }
}
