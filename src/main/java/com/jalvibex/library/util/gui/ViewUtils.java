package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.touch.WindowFields;
import com.jalvibex.library.util.ViewFilter;

import java.util.List;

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

    /**
     * The activity a view belongs to, through the wrappers of its context; the context itself when
     * no activity is found.
     */
    public static Context getContext(View view) {
        Context context = view.getContext();

        for (Context c = context; c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) {
                return c;
            }
        }

        return context;
    }

    public static boolean isAttachedToWindowSafe(View view) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? view.isAttachedToWindow() : view.getWindowToken() != null;
    }

    /**
     * The first view of the type in the tree, depth first from {@code root} itself; null when
     * there is none.
     */
    public static <T> T getViewOfType(View root, final Class<T> type) {
        return type.cast(getView(root, new ViewFilter<View>() {
            @Override
            public boolean matches(View view) {
                return type.isInstance(view);
            }
        }));
    }

    /**
     * The rect on the screen of the window that the decor view fills.
     */
    public static Rect getDecorViewWinFrame(View decorView) {
        int[] location = new int[2];
        decorView.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + decorView.getWidth(), location[1] + decorView.getHeight());
    }

    /**
     * Whether the view's background hides what is behind it; {@code fallback} when it has none.
     */
    public static boolean hasSolidBackground(View view, boolean fallback) {
        Drawable background = view.getBackground();
        return background == null ? fallback : background.getOpacity() == PixelFormat.OPAQUE;
    }

    /**
     * Whether a window of the app has the input focus: an activity's, or a dialog's or popup's
     * over it.
     */
    public static boolean hasAppWindowFocus(Context context) {
        try {
            Object global = WindowFields.getWindowManagerGlobalField().get(context.getSystemService(Context.WINDOW_SERVICE));
            List<?> windows = global == null ? null : WindowFields.getViewList(global);

            for (int i = 0; windows != null && i < windows.size(); i++) {
                if (windows.get(i) instanceof View && ((View) windows.get(i)).hasWindowFocus()) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            Activity activity = JalvibexCore.getInstance().getActivityTracker().getCurrentActivity();
            return activity != null && activity.hasWindowFocus();
        }
    }
}
