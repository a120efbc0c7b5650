package com.jalvibex.library.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.capture.CaptureType;

/**
 * The display's rotation, orientation and metrics, read fresh on each call, and the layout of
 * recorded frames on the screen, whose metrics are kept until {@link #refresh()}. A null context
 * stands for the application's.
 */
public class DeviceInfoProvider {

    private final Context appContext;
    private volatile DisplayMetrics frameScreen;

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

    /**
     * Reads the screen that frames are laid out for again.
     */
    public void refresh() {
        frameScreen = getScreenMetrics(null);
    }

    /**
     * A video frame has the video's size. A single frame is the screen as it is now, scaled as
     * the video is.
     */
    public Size getFrameSize(Context context, CaptureType frameType) {
        if (frameType == CaptureType.Video) {
            return JalvibexCore.getInstance().getRecordingConfig().getVideoSize();
        }

        DisplayMetrics screen = getScreenMetrics(context);
        float ratio = getRealToVirtualRatio(context, frameType);
        return new Size(Math.round(screen.widthPixels / ratio), Math.round(screen.heightPixels / ratio));
    }

    /**
     * Screen pixels per frame pixel.
     */
    public float getRealToVirtualRatio(Context context, CaptureType frameType) {
        return 1f / JalvibexCore.getInstance().getOptions().getVideoScale();
    }

    /**
     * The frame pixels beside the screen in a video frame: left and right of a portrait screen,
     * above and below a landscape one. A single frame has none.
     */
    public int getScreenPadding(Context context, CaptureType frameType) {
        if (frameType != CaptureType.Video) {
            return 0;
        }

        if (frameScreen == null) {
            refresh();
        }

        Size frame = getFrameSize(context, frameType);
        DisplayMetrics screen = frameScreen;
        boolean portrait = getOrientation(context) != Configuration.ORIENTATION_LANDSCAPE;
        int across = Math.round(Math.min(screen.widthPixels, screen.heightPixels) / getRealToVirtualRatio(context, frameType));
        return Math.max(0, ((portrait ? frame.getWidth() : frame.getHeight()) - across) / 2);
    }

    @SuppressWarnings("deprecation")
    private Display getDisplay(Context context) {
        return ((WindowManager) resolve(context).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private Context resolve(Context context) {
        return context != null ? context : appContext;
    }
}
