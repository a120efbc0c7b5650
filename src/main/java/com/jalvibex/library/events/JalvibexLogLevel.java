package com.jalvibex.library.events;

import android.util.Log;

/**
 * The level of a line the app logs through the SDK, numbered as android.util.Log numbers them.
 */
public enum JalvibexLogLevel {
    Verbose(Log.VERBOSE),
    Debug(Log.DEBUG),
    Info(Log.INFO),
    Warning(Log.WARN),
    Error(Log.ERROR);

    private final int intValue;

    JalvibexLogLevel(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
