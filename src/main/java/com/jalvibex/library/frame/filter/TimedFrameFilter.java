package com.jalvibex.library.frame.filter;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.tracking.ViewStateTracker;

/**
 * Holds frames back for a short time after a possible state transition,
 * while views are active or when a web view was seen shortly before it.
 */
public class TimedFrameFilter implements FrameFilter {

    /**
     * Starts at 0, so before the first transition every time window below has already expired.
     */
    private long lastTriggerTime;
    private boolean lastFocusCheck;
    private boolean recentInput;

    @Override
    public boolean shouldHoldFrame(final ViewStateTracker viewStateTracker, final BaseFrameCapturer frameCapturer, final boolean frameChanged, final boolean possibleStateTransition) {
        final long currentTime = System.currentTimeMillis();
        final JalvibexCore jalvibex = JalvibexCore.getInstance();
        // Trigger time, focus and web view state are taken only at a transition and reused until
        // the next one.
        if (possibleStateTransition) {
            lastTriggerTime = currentTime;
            lastFocusCheck = jalvibex.getActivityTracker().hasWindowFocus();
            recentInput = viewStateTracker.hasWebViewSince(currentTime - 1000L);
        }

        boolean hasTransientViews = viewStateTracker.hasActiveViewsSince(currentTime - 300L);

        // Both windows count from the last transition: active views alone hold frames for 700 ms, or
        // for 1500 ms if the window had focus then.
        boolean lastTriggerIsRecent = (currentTime - lastTriggerTime) < 700;
        boolean lastFocusCheckIsRecent = (currentTime - lastTriggerTime) < 1500;

        // A web view seen in the second before the transition holds frames for 1500 ms, even with no
        // active views.
        return (recentInput && (currentTime - lastTriggerTime) < 1500L) || (hasTransientViews && (lastTriggerIsRecent || (lastFocusCheck && lastFocusCheckIsRecent)));
    }

    @Override
    public boolean isDelayed() {
        return false;
    }
}
