package com.jalvibex.library;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen orientation a recording is made for. A Mixed recording takes both, its frames being
 * squares that either orientation fits.
 */
public enum OrientationMode {
    Portrait,
    Landscape,
    Mixed;

    /**
     * The orientation the context's configuration has now: Landscape or Portrait.
     */
    public static OrientationMode fromContext(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Landscape
                : Portrait;
    }
}
