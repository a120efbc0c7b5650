package com.jalvibex.library.frame.filter;

import android.app.Activity;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.tracking.ViewStateTracker;

/**
 * Holds frames while masked views still show but none of them is in the activity in front: the
 * screen is changing activity and the new one's masks are not there yet.
 */
public class ActivityChangeStrategy implements FrameFilter {

    @Override
    public boolean shouldHoldFrame(ViewStateTracker viewStateTracker, BaseFrameCapturer frameCapturer, boolean frameChanged, boolean possibleStateTransition) {
        Activity activity = JalvibexCore.getInstance().getActivityTracker().getCurrentActivity();
        return viewStateTracker.hasVisibleViews() && !viewStateTracker.hasViewsInContext(activity);
    }

    @Override
    public boolean isDelayed() {
        return true;
    }
}
