package com.jalvibex.library;

import android.util.DisplayMetrics;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.Size;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * What the current run of the app records under: its generation, when it started and the video
 * mode, and how the video is made: frames per second, the length of a fragment and the size of
 * the frames.
 */
public class RecordingConfig {
    private static final int FRAME_RATE = 10;
    private static final int MAX_FRAGMENT_DURATION_SECONDS = 3;
    private static final int SEGMENT_DURATION_SECONDS = 30;
    private static final String VIDEO_FILE_NAME = "video.mp4";

    private final int generation;
    private final long startTimeMs;
    private final InternalVideoMode videoMode;
    private Size videoSize;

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

    /**
     * The longest a video fragment lasts, in seconds; then the next one starts.
     */
    public int getMaxFragmentDuration() {
        return MAX_FRAGMENT_DURATION_SECONDS;
    }

    /**
     * How much of the recording a report carries: its last seconds, up to this many.
     */
    public int getSegmentDurationSeconds() {
        return SEGMENT_DURATION_SECONDS;
    }

    /**
     * The name of the video a report's bundle carries, merged from the fragments.
     */
    public String getVideoFileName() {
        return VIDEO_FILE_NAME;
    }

    /**
     * The video's frame size and rate, as a bundle's manifest gives them.
     */
    public JSONObject getVideoAttrs() {
        JSONObject attrs = new JSONObject();
        try {
            attrs.put("width", getVideoSize().getWidth());
            attrs.put("height", getVideoSize().getHeight());
            attrs.put("frame_rate", FRAME_RATE);
        } catch (JSONException e) {
            Logger.error(RecordingConfig.class.getSimpleName(), "Failed to convert to json.", e);
        }
        return attrs;
    }

    public int getFrameRate() {
        return FRAME_RATE;
    }

    public long getFrameInterval(TimeUnit unit) {
        return unit.convert(FrameRate.getFrameDurationMs(FRAME_RATE, 100), TimeUnit.MILLISECONDS);
    }

    /**
     * The app may turn, so the video takes both orientations.
     */
    public OrientationMode getOrientationMode() {
        return OrientationMode.Mixed;
    }

    /**
     * The frames' size: a square that the screen fits in either orientation, scaled by the video
     * scale, its side even as video encoders take.
     */
    public synchronized Size getVideoSize() {
        if (videoSize == null) {
            JalvibexCore core = JalvibexCore.getInstance();
            DisplayMetrics screen = core.getDeviceInfoProvider().getScreenMetrics(null);
            int side = Math.round(Math.max(screen.widthPixels, screen.heightPixels) * core.getOptions().getVideoScale());
            side = (side + 1) / 2 * 2;
            videoSize = new Size(side, side);
        }

        return videoSize;
    }

    /**
     * Where videos made from the fragments, and the fillers they need, are written.
     */
    public String getOutputDirectory() {
        return new File(JalvibexCore.getInstance().getContext().getFilesDir(), "jalvibex/video/" + generation).getPath();
    }
}
