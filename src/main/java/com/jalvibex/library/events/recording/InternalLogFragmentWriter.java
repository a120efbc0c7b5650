/*
 * Writes internal log events to fragment files with a per-fragment count cap, and exports them as
 * JSON with a cap on total message size. open resets the count. storeIfAccepted lets through
 * MAX_LOGS_PER_FILE events, replaces the next one with a marker message and drops everything after
 * it. At export, SizeLimitFilter stops passing events once the summed message length reaches its
 * limit, and ErrorDetector inspects every event for error words.
 */
package com.jalvibex.library.events.recording;

import com.jalvibex.library.events.process.EventConsumer;
import com.jalvibex.library.events.process.EventFilter;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class InternalLogFragmentWriter extends BufferedEventStore<InternalLogEvent> {
    private static final String TAG = InternalLogFragmentWriter.class.getSimpleName();
    private static final int MAX_BYTES_PER_FILE = 1024 * 1024;
    private static final int MAX_LOGS_PER_FILE = 1000;

    private volatile int fragmentEventCount;

    public InternalLogFragmentWriter() {
        super(TAG);
    }

    public void sendFragment(List<String> fragmentPaths, long maxTimestamp, String resultFilePath,
                             EventConsumer<InternalLogEvent> consumer) throws IOException {
        // A fresh SizeLimitFilter is built per call, so every export starts counting from zero.
        writeJson(fragmentPaths, maxTimestamp, resultFilePath, "logs", 1,
                new SizeLimitFilter(MAX_BYTES_PER_FILE), consumer);
    }

    @Override
    public boolean open(String filePath, Long startTimestamp, boolean resetMaxTimestamp,
                        boolean skipRecorderStateCheck) {
        // The count is reset before the base open runs, so it covers only events added after this
        // open.
        fragmentEventCount = 0;
        return super.open(filePath, startTimestamp, resetMaxTimestamp, skipRecorderStateCheck);
    }

    @Override
    protected boolean storeIfAccepted(InternalLogEvent event, boolean usePending) {
        boolean wrote = false;
        if (isWithinLimit(event)) {
            // With the cap at 1000, the 1001st accepted event is stored as a copy carrying the
            // marker message, and every later event is dropped. If storing the marker fails, the
            // count stays at 1000 and the next event becomes the marker instead.
            if (fragmentEventCount == MAX_LOGS_PER_FILE) {
                InternalLogEvent last = new InternalLogEvent(event);
                last.withMessage("Too many internal logs for the fragment.");
                event = last;
            } else if (fragmentEventCount > MAX_LOGS_PER_FILE) {
                return wrote;
            }
            wrote = super.storeIfAccepted(event, usePending);
            if (wrote) {
                ++fragmentEventCount;
            }
        }
        return wrote;
    }

    static class SizeLimitFilter implements EventFilter<InternalLogEvent> {
        private final int limit;
        private int size;

        public SizeLimitFilter(int bytes) {
            this.limit = bytes;
        }

        @Override
        public InternalLogEvent filter(InternalLogEvent original) {
            // Sizes are summed message lengths, and the event that crosses the limit still passes.
            // With limit 10, messages of 8 and 5 characters both pass, the size reaches 13, and
            // everything later is dropped. Events with no message add nothing.
            if (size >= limit) {
                original = null;
            } else if (original != null && original.message != null) {
                size += original.message.length();
            }
            return original;
        }

        @Override
        public boolean isFull() {
            return size >= limit;
        }
    }

    static class ErrorDetector implements EventConsumer<InternalLogEvent> {
        private boolean hasError;

        public boolean hasError() {
            return hasError;
        }

        @Override
        public void check(InternalLogEvent event) {
            if (event != null && event.message != null) {
                String value = event.message.toLowerCase(Locale.ENGLISH);
                // The check is case-insensitive and stays true once set. Substrings count as well,
                // so "errors" or "NullPointerException" also set it.
                hasError |= value.contains("exception") || value.contains("error");
            }
        }
    }
}
