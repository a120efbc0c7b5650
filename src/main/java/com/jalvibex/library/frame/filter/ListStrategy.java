package com.jalvibex.library.frame.filter;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.tracking.ViewStateTracker;

/**
 * Holds frames for a moment after a press on a WebView page's items, until the page reports its fields again.
 */
public class ListStrategy implements FrameFilter {
    private static final long PERIOD_MS = 300;

    @Override
    public boolean shouldHoldFrame(ViewStateTracker viewStateTracker, BaseFrameCapturer frameCapturer, boolean frameChanged, boolean possibleStateTransition) {
        long since = System.currentTimeMillis() - PERIOD_MS;
        return viewStateTracker.hasRecentWebInput(since);
    }

    @Override
    public boolean isDelayed() {
        return false;
    }
}
