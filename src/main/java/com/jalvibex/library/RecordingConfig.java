package com.jalvibex.library;

import com.jalvibex.library.data.InternalVideoMode;

import java.util.concurrent.TimeUnit;

/**
 * What the current run of the app records under: its generation, when it started and the video
 * mode.
 */
public class RecordingConfig {

    private final int generation;
    private final long startTimeMs;
    private final InternalVideoMode videoMode;

    RecordingConfig(int generation, long startTimeMs, InternalVideoMode videoMode) {
        this.generation = generation;
        this.startTimeMs = startTimeMs;
        this.videoMode = videoMode;
    }

    /**
     * The number of this run of the app; what it records is kept and sent under it.
     */
    public int getGeneration() {
        return generation;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startTimeMs, TimeUnit.MILLISECONDS);
    }

    public InternalVideoMode getVideoMode() {
        return videoMode;
    }
}
