package com.test.user.utils;

import android.util.Log;

/**
 * The app's log calls, in one place.
 */
public class ApporioLog {
    public static void logE(String tag, String message) {
        Log.e(tag, "" + message);
    }

    public static void logD(String tag, String message) {
        Log.d(tag, "" + message);
    }
}
