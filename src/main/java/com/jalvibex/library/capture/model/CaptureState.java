package com.jalvibex.library.capture.model;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.DiskMemoryLevel;

/**
 * The state a frame is taken in: the disk level, and whether the screen is blank because no
 * activity of the app is in front. Pixels are copied only when the state is ready.
 */
public class CaptureState {
    public volatile DiskMemoryLevel diskMemoryLevel = DiskMemoryLevel.Normal;
    public volatile boolean blank;

    public void update(JalvibexCore core) {
        diskMemoryLevel = core.getDiskMemoryLevel();
        blank = core.getActivityTracker().getCurrentActivity() == null;
    }

    public boolean isReady() {
        return diskMemoryLevel == DiskMemoryLevel.Normal && !blank;
    }
}
