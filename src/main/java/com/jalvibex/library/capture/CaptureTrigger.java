/*
 * Starts fragments on a fixed schedule while the screen capture runs. Each tick holds the core
 * lock, closes the current fragment by setting its duration, opens a new fragment path with its
 * VideoInfoItem, and tells the event store about it. Each new fragment's start becomes the
 * capture's last encoded timestamp, so a fragment lasts until the next tick or until stop.
 */
package com.jalvibex.library.capture;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.RecordingConfig;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.util.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a recording without video: fragments start on time as they do with video, so events are
 * still recorded per fragment and the fragments' times are known, but no frames are written.
 */
class CaptureTrigger {
    private static final String TAG = CaptureTrigger.class.getSimpleName();

    private final ScreenCapture screenCapture;
    private ScheduledFuture<?> task;
    private String currentPath;

    private final Runnable fragmentTask = new Runnable() {
        @Override
        public void run() {
            JalvibexCore core = JalvibexCore.getInstance();
            core.getLock().lock();

            try {
                if (screenCapture.isRunning()) {
                    startFragment(core, System.currentTimeMillis());
                }
            } catch (Exception e) {
                Logger.error(TAG, "Failed to start a fragment without video", e);
            } finally {
                core.getLock().unlock();
            }
        }
    };

    CaptureTrigger(ScreenCapture screenCapture) {
        this.screenCapture = screenCapture;
    }

    void start() {
        // Cancelling any earlier schedule keeps one task at a time; with no delay, the first
        // fragment opens at once.
        stop();
        long period = JalvibexCore.getInstance().getRecordingConfig().getMaxFragmentDuration();
        task = JalvibexCore.getInstance().getScheduler().scheduleAtFixedRate(fragmentTask, 0, period, TimeUnit.SECONDS);
    }

    /**
     * Stops starting fragments; the last one ends now.
     */
    void stop() {
        if (task != null) {
            // Passing false lets a tick that is already running finish instead of interrupting it.
            task.cancel(false);
            task = null;
            closeFragment(System.currentTimeMillis());
        }
    }

    private void startFragment(JalvibexCore core, long now) {
        RecordingConfig config = core.getRecordingConfig();
        // This is true only while no fragment has been opened yet.
        boolean first = currentPath == null;
        closeFragment(now);

        currentPath = core.getFragmentStore().createFragmentPath(now, config.getGeneration(), true);
        screenCapture.getVideoInfo().put(currentPath, new VideoInfoItem(now, false, config.getOrientationMode(), core.getDiskMemoryLevel()));
        core.getEventStore().onNewFragment(currentPath, now, first);
        screenCapture.setLastEncodedTimestamp(now);
    }

    private void closeFragment(long now) {
        VideoInfoItem item = currentPath == null ? null : screenCapture.getVideoInfo().get(currentPath);

        if (item != null && !screenCapture.isFirstFrame()) {
            // For example, a fragment opened at 1000 ms sets the last encoded timestamp to 1000,
            // so the next tick at 4000 ms gives it a DurationMs of 3000.
            item.DurationMs = now - screenCapture.getLastEncodedTimestamp();
            screenCapture.getVideoInfo().put(currentPath, item);
        }
    }
}
