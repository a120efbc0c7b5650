/*
 * Stores SkipFrameEvent parts through the buffered store, keeping every real frame but a synthetic
 * frame only when its type differs from the last frame seen. loadEvents waits for a pending close
 * and then collects all frames at or after a timestamp.
 */
package com.jalvibex.library.events.recording;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.process.EventList;

import java.io.IOException;
import java.util.List;

/**
 * Сохранение и чтение кадров.
 *
 * Синтетические кадры сохраняются, только если меняется их тип.
 */
class SkipFrameStore extends BufferedEventStore<SkipFrameEvent> {
    private static final String TAG = SkipFrameStore.class.getSimpleName();

    private SkipFrameEvent lastFrame;

    SkipFrameStore() {
        super(TAG);
    }

    @Override
    protected boolean storeIfAccepted(SkipFrameEvent event, boolean usePending) {
        // A synthetic frame with no previous frame is dropped. lastFrame is updated before the
        // limit check, so a frame rejected by the limit still counts as the last type.
        if (!event.isSynthetic || (lastFrame != null && lastFrame.type != event.type)) {
            lastFrame = event;
            return super.storeIfAccepted(event, usePending);
        }
        return false;
    }

    public List<SkipFrameEvent> loadEvents(List<String> paths, long timestampBound) throws IOException {
        // waitForClose runs first, so parts still being flushed by a close are on disk before they
        // are read.
        waitForClose(TAG);

        EventList<SkipFrameEvent> result = new EventList<>();
        readEvents(paths, timestampBound, result);
        return result.getEvents();
    }
}
