package com.jalvibex.library.frame.filter;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.tracking.ViewStateTracker;
import com.jalvibex.library.util.gui.ViewUtils;

/**
 * Frame filter for the V2 video mode.
 * In orientation 1 it requests a capture when the app window has no focus,
 * or when the frame did not change and focus was regained less than 150 ms ago.
 */
public class V2ModeFilter implements FrameFilter {

    @Override
    public boolean shouldHoldFrame(final ViewStateTracker viewStateTracker, final BaseFrameCapturer frameCapturer, final boolean frameChanged, final boolean possibleStateTransition) {
        // Stays false in every video mode other than V2.
        boolean portraitCapturingIssue = false;

        final JalvibexCore core = JalvibexCore.getInstance();

        if (core.getRecordingConfig().getVideoMode() == InternalVideoMode.V2) {
            final int screenRotation = core.getDeviceInfoProvider().getScreenOrientation(core.getContext());
            boolean hasFocusedWindow = ViewUtils.hasAppWindowFocus(core.getContext());
            // Focus state is recorded on every V2 call, even when no capture is requested.
            JalvibexCore.getInstance().windowFocusState.setAppWindowHasFocus(hasFocusedWindow);

            // Milliseconds since the app window last gained focus.
            long dtFromLastWindowFocus = System.currentTimeMillis() - JalvibexCore.getInstance().windowFocusState.getLastAppWindowFocusedTimestamp();

            // Below 150 ms counts as just refocused; at exactly 150 ms it no longer does.
            portraitCapturingIssue = screenRotation == 1 &&
                                     (!hasFocusedWindow || (!frameChanged && !(dtFromLastWindowFocus >= 150)));
        }

        return portraitCapturingIssue;
    }

    @Override
    public boolean isDelayed() {
        return false;
    }
}
