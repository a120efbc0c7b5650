package com.jalvibex.library.frame.filter;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.tracking.ViewStateTracker;

/**
 * Holds frames for a moment after a touch in a WebView, until its page reports where its fields went.
 */
public class WebViewStrategy implements FrameFilter {
    private static final long PERIOD_MS = 300;

    @Override
    public boolean shouldHoldFrame(ViewStateTracker viewStateTracker, BaseFrameCapturer frameCapturer, boolean frameChanged, boolean possibleStateTransition) {
        long since = System.currentTimeMillis() - PERIOD_MS;
        return viewStateTracker.hasWebViewEvent(since);
    }

    @Override
    public boolean isDelayed() {
        return false;
    }
}
