package com.jalvibex.library.data;

/**
 * How the screen is recorded: V1 draws the app's windows, V2 uses MediaProjection, V3 copies
 * windows with PixelCopy, V4 takes frames pushed by the host, UnityOpenGl takes frames pushed
 * from a Unity OpenGL surface.
 */
public enum InternalVideoMode {
    V1,
    V2,
    V3,
    V4,
    UnityOpenGl;

    /**
     * Only MediaProjection records the whole screen, the soft keyboard included; the other modes
     * see the app's own windows or frames.
     */
    public boolean capturesVideoWithKeyboard() {
        return this == V2;
    }

    /**
     * Each mode records video; a run without it has a NoVideoReason instead.
     */
    public boolean hasVideo() {
        return true;
    }
}
