/*
 * Stores TouchEvent parts and exports them as {"events":[...],"version":1}, filtered against a
 * list of skip frames.
 */
package com.jalvibex.library.events.recording;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.process.SkipFrameFilter;
import com.jalvibex.library.serverapi.data.event.TouchEvent;

import java.io.IOException;
import java.util.List;

class TouchStore extends BufferedEventStore<TouchEvent> {
    private static final String TAG = TouchStore.class.getSimpleName();

    public TouchStore() {
        super(TAG);
    }

    public void writeEvents(List<String> files, long timestamp, String path, List<SkipFrameEvent> frames) throws IOException {
        // No mapper is given, so events passing SkipFrameFilter are written as they are.
        writeJson(files, timestamp, path, "events", 1, new SkipFrameFilter(frames), null);
    }
}
