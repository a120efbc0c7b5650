package com.jalvibex.library.data;

import com.jalvibex.library.JalvibexCore;

/**
 * Why a run records no video. None, the initial value, means video is recorded.
 */
public enum NoVideoReason {
    None,
    LaunchedFromService,
    UserDisabled,
    UnsupportedDevice;

    public boolean isInitial() {
        return this == None;
    }

    /**
     * The mode video is recorded in: the configured one while there is no reason against video,
     * null otherwise.
     */
    public InternalVideoMode getVideoRecordingType() {
        return this == None ? JalvibexCore.getInstance().getVideoMode() : null;
    }
}
