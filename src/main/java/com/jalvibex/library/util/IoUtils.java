package com.jalvibex.library.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Stream helpers.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Flushes and closes the writer; failures are ignored and a null writer is left alone.
     */
    public static void flushAndCloseSilently(Writer writer) {
        if (writer == null) {
            return;
        }

        try {
            writer.flush();
        } catch (IOException ignored) {
        }

        try {
            writer.close();
        } catch (IOException ignored) {
        }
    }
}
