package com.jalvibex.library.frame.filter;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.tracking.ViewStateTracker;

/**
 * A rule that holds back frames while the screen is in a transition that the privacy masks may
 * not yet follow. The recorder masks a held frame and writes it once no rule holds it.
 */
public interface FrameFilter {

    /**
     * True while the frame is to be held back.
     */
    boolean shouldHoldFrame(ViewStateTracker viewStateTracker, BaseFrameCapturer frameCapturer, boolean frameChanged, boolean possibleStateTransition);

    /**
     * Whether the rule is checked again when an activity stops or resumes.
     */
    boolean isDelayed();
}
