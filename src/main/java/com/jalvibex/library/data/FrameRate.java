package com.jalvibex.library.data;

/**
 * Frame rates of the recording.
 */
public final class FrameRate {

    private FrameRate() {
    }

    /**
     * How long one frame lasts at the rate, in ms; {@code defaultMs} for a rate that is not
     * positive.
     */
    public static long getFrameDurationMs(int framesPerSecond, int defaultMs) {
        return framesPerSecond > 0 ? 1000 / framesPerSecond : defaultMs;
    }
}
