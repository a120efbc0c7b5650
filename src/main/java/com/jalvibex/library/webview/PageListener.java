package com.jalvibex.library.webview;

/**
 * Told when a WebView's page starts and ends loading.
 */
public interface PageListener {
    void onPageStarted();

    void onPageFinished();

    void onPageError();
}
