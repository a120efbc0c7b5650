/*
 * A BufferedEventStore of GeneralEvent that adds only its tag and the key and version it passes to
 * writeJson when sendFragment writes fragment paths into a result file.
 */
package com.jalvibex.library.events.recording;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.io.IOException;
import java.util.List;

class GeneralEventFragmentWriter extends BufferedEventStore<GeneralEvent> {
    private static final String TAG = GeneralEventFragmentWriter.class.getSimpleName();

    GeneralEventFragmentWriter() {
        // The tag is the class's simple name, handed to the base store.
        super(TAG);
    }

    /**
     * Writes {"events":[...],"version":1}.
     */
    void sendFragment(List<String> fragmentPaths, long maxTimestamp, String resultFilePath) throws IOException {
        writeJson(fragmentPaths, maxTimestamp, resultFilePath, "events", 1);
    }
}
