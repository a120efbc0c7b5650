package com.jalvibex.library.crash;

/**
 * The app did not respond: the main thread was blocked. It carries the main thread's stack, so the
 * report shows where the main thread was held.
 */
public class AnrException extends RuntimeException {

    public AnrException(StackTraceElement[] mainThreadStackTrace) {
        super("Application not responding: the main thread is blocked");
        setStackTrace(mainThreadStackTrace);
    }
}
