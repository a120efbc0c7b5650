package com.jalvibex.library.dialog;

/**
 * Hears how the user left one of the SDK's dialogs.
 */
public interface DialogListener {
    void onPositiveClick();

    void onDismiss();
}
