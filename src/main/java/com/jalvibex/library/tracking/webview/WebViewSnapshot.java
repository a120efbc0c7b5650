package com.jalvibex.library.tracking.webview;

import com.jalvibex.library.webview.ViewDescriptor;

/**
 * The page elements to hide, as the page last reported them, with the WebView's scroll position
 * and scale at one time.
 */
public class WebViewSnapshot {
    public final ViewDescriptor[] views;
    public int scrollX;
    public int scrollY;
    public float density;

    public WebViewSnapshot(ViewDescriptor[] views) {
        this.views = views;
    }
}
