package com.jalvibex.library.data;

/**
 * The app's window state as the SDK sees it: whether an app window has focus and since when,
 * and when dialogs last closed. Written from the main thread, read from the capture threads.
 */
public class JalvibexState {

    private volatile boolean appWindowHasFocus;
    private volatile long lastAppWindowFocusedTimestamp;
    private volatile long closeDialogTimestamp;
    private volatile long closeNotOnlyDialogTimestamp;
    private volatile NotOnlyDialogClosedListener notOnlyDialogClosedListener;

    /**
     * The focus timestamp moves only when focus comes back, not on each report of focus.
     */
    public void setAppWindowHasFocus(boolean hasFocus) {
        if (hasFocus && !appWindowHasFocus) {
            lastAppWindowFocusedTimestamp = System.currentTimeMillis();
        }

        appWindowHasFocus = hasFocus;
    }

    /**
     * When an app window last gained focus, in ms; 0 before it ever had focus.
     */
    public long getLastAppWindowFocusedTimestamp() {
        return lastAppWindowFocusedTimestamp;
    }

    /**
     * When a dialog of the app last closed, in ms; 0 before any did.
     */
    public long getCloseDialogTimestamp() {
        return closeDialogTimestamp;
    }

    public void updateCloseDialogTimestamp() {
        closeDialogTimestamp = System.currentTimeMillis();
    }

    /**
     * Marks a dialog closed while others stay open, and tells the listener.
     */
    public void updateCloseNotOnlyDialogTimestamp() {
        closeNotOnlyDialogTimestamp = System.currentTimeMillis();

        NotOnlyDialogClosedListener listener = notOnlyDialogClosedListener;
        if (listener != null) {
            listener.onNotOnlyDialogClosed();
        }
    }

    public void setNotOnlyDialogClosedListener(NotOnlyDialogClosedListener listener) {
        notOnlyDialogClosedListener = listener;
    }
}
