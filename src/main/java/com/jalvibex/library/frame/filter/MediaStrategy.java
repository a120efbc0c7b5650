package com.jalvibex.library.frame.filter;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.tracking.ViewStateTracker;

/**
 * Holds frames for a moment after a WebView page was zoomed, until its page reports its fields at the new scale.
 */
public class MediaStrategy implements FrameFilter {
    private static final long PERIOD_MS = 300;

    @Override
    public boolean shouldHoldFrame(ViewStateTracker viewStateTracker, BaseFrameCapturer frameCapturer, boolean frameChanged, boolean possibleStateTransition) {
        long since = System.currentTimeMillis() - PERIOD_MS;
        return viewStateTracker.hasRecentState(since);
    }

    @Override
    public boolean isDelayed() {
        return false;
    }
}
