package com.jalvibex.library.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * The display's rotation, orientation and metrics, read fresh on each call. A null context
 * stands for the application's.
 */
public class DeviceInfoProvider {

    private final Context appContext;

    public DeviceInfoProvider(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The display's rotation, one of the {@code Surface.ROTATION_*} values.
     */
    public int getRotation(Context context) {
        return getDisplay(context).getRotation();
    }

    /**
     * The group that recorded rects belong to. Rects are grouped by the rotation they were
     * measured in, so this is the rotation.
     */
    public int getWindowGroup(Context context) {
        return getRotation(context);
    }

    /**
     * One of the {@code Configuration.ORIENTATION_*} values, 1 for portrait.
     */
    public int getOrientation(Context context) {
        return resolve(context).getResources().getConfiguration().orientation;
    }

    public int getScreenOrientation(Context context) {
        return getOrientation(context);
    }

    /**
     * The metrics of the area that apps draw in.
     */
    @SuppressWarnings("deprecation")
    public DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay(context).getMetrics(metrics);
        return metrics;
    }

    public DisplayMetrics getMetrics(Context context) {
        return getDisplayMetrics(context);
    }

    /**
     * The metrics of the whole screen, system bars included.
     */
    @SuppressWarnings("deprecation")
    public DisplayMetrics getScreenMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay(context).getRealMetrics(metrics);
        return metrics;
    }

    public int getScreenWidth(Context context) {
        return getScreenMetrics(context).widthPixels;
    }

    /**
     * Pixels per density-independent pixel.
     */
    public float getScale(Context context) {
        return getDisplayMetrics(context).density;
    }

    @SuppressWarnings("deprecation")
    private Display getDisplay(Context context) {
        return ((WindowManager) resolve(context).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private Context resolve(Context context) {
        return context != null ? context : appContext;
    }
}
