/*
 * A BufferedEventStore of LogEvent, built like the general-event writer but writing under "logs"
 * and giving a default level for lines logged without one.
 */
package com.jalvibex.library.events.recording;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.LogEvent;

import java.io.IOException;
import java.util.List;

class LogFragmentWriter extends BufferedEventStore<LogEvent> {
    private static final String TAG = LogFragmentWriter.class.getSimpleName();

    LogFragmentWriter() {
        super(TAG);
    }

    /**
     * The level of a line logged without one.
     */
    JalvibexLogLevel currentLevel() {
        // Fixed at Info, not read from any earlier line or setting, so every line without a level
        // counts as Info.
        return JalvibexLogLevel.Info;
    }

    /**
     * Writes {"logs":[...],"version":1}.
     */
    void sendFragment(List<String> fragmentPaths, long maxTimestamp, String resultFilePath) throws IOException {
        writeJson(fragmentPaths, maxTimestamp, resultFilePath, "logs", 1);
    }
}
