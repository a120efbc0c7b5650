package com.jalvibex.library.frame.filter;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.tracking.ViewStateTracker;

/**
 * Holds frames for a moment after a dialog closed, while the masks of its fields are dropped.
 */
public class DialogStrategy implements FrameFilter {
    private static final long PERIOD_MS = 300;

    @Override
    public boolean shouldHoldFrame(ViewStateTracker viewStateTracker, BaseFrameCapturer frameCapturer, boolean frameChanged, boolean possibleStateTransition) {
        long since = System.currentTimeMillis() - PERIOD_MS;
        return JalvibexCore.getInstance().appState.getCloseDialogTimestamp() >= since;
    }

    @Override
    public boolean isDelayed() {
        return true;
    }
}
