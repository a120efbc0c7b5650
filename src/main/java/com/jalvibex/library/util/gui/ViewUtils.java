package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.util.ViewFilter;

/**
 * Helpers for the app's views and activities, safe to call on any platform version.
 */
public final class ViewUtils {

    /**
     * The least height, in dp, that the soft keyboard takes from the bottom of the screen. System
     * bars take less.
     */
    private static final int MIN_KEYBOARD_HEIGHT_DP = 100;

    private ViewUtils() {
    }

    /**
     * True when the activity is there and neither finishing nor destroyed.
     */
    public static boolean canBeUsed(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static int dipsToPixels(Context context, float dips) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The first view, depth first from {@code root} itself, that the filter matches; null when
     * none does.
     */
    public static View getView(View root, ViewFilter<View> filter) {
        if (filter.matches(root)) {
            return root;
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;

            for (int i = 0; i < group.getChildCount(); i++) {
                View found = getView(group.getChildAt(i), filter);

                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Whether the view has been laid out since it was last attached; {@code fallback} where the
     * platform cannot tell (before KitKat).
     */
    public static boolean isLaidOutSafe(View view, boolean fallback) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? view.isLaidOut() : fallback;
    }

    /**
     * Whether the soft keyboard covers the bottom of the screen, given the window's visible frame.
     */
    public static boolean isSoftKeyboardShown(DisplayMetrics metrics, Rect visibleFrame) {
        return metrics.heightPixels - visibleFrame.bottom > MIN_KEYBOARD_HEIGHT_DP * metrics.density;
    }
}
