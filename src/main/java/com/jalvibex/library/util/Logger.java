package com.jalvibex.library.util;

import android.util.Log;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;

/**
 * The SDK's log. Messages go to logcat while logging is enabled; errors always do.
 */
public class Logger {

    public static boolean loggingEnabled = true;

    private Logger() {
    }

    public static void d(String tag, String message) {
        if (loggingEnabled)
            Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void info(String tag, String message, boolean force) {
        if (loggingEnabled || force)
            Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        if (loggingEnabled)
            Log.w(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void error(String tag, String message, Throwable throwable) {
        e(tag, message, throwable);
    }

    public static void error(String tag, String message, boolean force) {
        if (loggingEnabled || force)
            Log.e(tag, message);
    }

    /**
     * Logs the error and records it in the SDK's internal log, which goes with the next report.
     * Returns the recorded line.
     */
    public static InternalLogEvent logError(String tag, String message, Throwable throwable) {
        e(tag, message, throwable);

        InternalLogEvent event = new InternalLogEvent().withMessage(tag + ": " + message
                + (throwable == null ? "" : "\n" + Log.getStackTraceString(throwable)));
        JalvibexCore core = JalvibexCore.getInstance();
        if (core != null) {
            core.getEventStore().addInternalLog(event);
        }

        return event;
    }
}
