package com.jalvibex.library.util.gui;

import android.app.Activity;

/**
 * Helpers for the app's views and activities.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * True when the activity is there and neither finishing nor destroyed.
     */
    public static boolean canBeUsed(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
