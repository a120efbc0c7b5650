package com.jalvibex.library.webview;

/**
 * Told when a WebView's scale changes.
 */
public interface ScaleListener {
    void onScale(float oldScale, float newScale);
}
