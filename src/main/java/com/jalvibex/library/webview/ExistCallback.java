package com.jalvibex.library.webview;

/**
 * Told whether the SDK's scripts are already in the page.
 */
interface ExistCallback {
    void onResult(boolean exist);
}
