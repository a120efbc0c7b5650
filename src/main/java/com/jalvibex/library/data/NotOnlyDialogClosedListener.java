package com.jalvibex.library.data;

/**
 * Told when a dialog closes while other dialogs stay open.
 */
public interface NotOnlyDialogClosedListener {
    void onNotOnlyDialogClosed();
}
