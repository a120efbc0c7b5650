/*
 * Passes a JavaScript report on whether the injected scripts are present to an ExistCallback. It
 * posts the result through HandlerUtils instead of calling the callback directly.
 */
package com.jalvibex.library.webview;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.jalvibex.library.util.HandlerUtils;

class ExistJsBridge {

    private final ExistCallback callback;

    ExistJsBridge(@NonNull ExistCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void onJalvibexExist(final String exist) {
        HandlerUtils.post(new Runnable() {
            @Override
            public void run() {
                // The result is true only when the text is "true", in any letter case; null or any
                // other value gives false.
                callback.onResult("true".equalsIgnoreCase(exist));
            }
        });
    }
}
