package com.jalvibex.library.data;

import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.util.DeviceInfoProvider;

/**
 * Where the app's window sits when it shares the screen with another app: the side it takes, or
 * FullScreen when it does not share the screen.
 */
public enum MultiWindowState {
    FullScreen,
    Top,
    Bottom,
    Left,
    Right;

    /**
     * The state of a window with these bounds on the screen now.
     */
    public static MultiWindowState get(Rect bounds) {
        DeviceInfoProvider info = JalvibexCore.getInstance().getDeviceInfoProvider();
        return get(bounds, info.getRotation(null), info.getScreenMetrics(null));
    }

    /**
     * The state of a window with these bounds, measured in the given {@code Surface.ROTATION_*},
     * on the screen that the metrics of the current rotation describe. A window that shares the
     * screen leaves over a tenth of a side to the other app; system bars take less. An empty
     * window shares nothing.
     */
    public static MultiWindowState get(Rect bounds, int rotation, DisplayMetrics metrics) {
        if (bounds.isEmpty()) {
            return FullScreen;
        }

        // Metrics of a rotation a quarter turn away from the bounds' are turned to match them.
        boolean turned = rotation % 2 != JalvibexCore.getInstance().getDeviceInfoProvider().getRotation(null) % 2;
        int width = turned ? metrics.heightPixels : metrics.widthPixels;
        int height = turned ? metrics.widthPixels : metrics.heightPixels;

        if (bounds.width() * 10 < width * 9) {
            return bounds.left <= width - bounds.right ? Left : Right;
        }

        if (bounds.height() * 10 < height * 9) {
            return bounds.top <= height - bounds.bottom ? Top : Bottom;
        }

        return FullScreen;
    }
}
