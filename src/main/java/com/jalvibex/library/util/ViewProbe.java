package com.jalvibex.library.util;

import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Tells the kinds of view that view tracking treats apart, and which of them it looks for.
 */
public final class ViewProbe {

    private static final String SUPPORT_APP_BAR = "android.support.design.widget.AppBarLayout";
    private static final String MATERIAL_APP_BAR = "com.google.android.material.appbar.AppBarLayout";
    private static final String COORDINATOR_LAYOUT = "android.support.design.widget.CoordinatorLayout";

    /**
     * Whether the app has the support library's CoordinatorLayout, whose children the screen
     * capture draws in their own order.
     */
    public static final boolean available = hasClass(COORDINATOR_LAYOUT);

    /**
     * The app bar library whose offsets are followed: 2 the support design library, 1 Material
     * Components, 0 neither (the values that AppBarLayoutListener takes).
     */
    public static final int appBarLibrary = hasClass(SUPPORT_APP_BAR) ? 2 : (hasClass(MATERIAL_APP_BAR) ? 1 : 0);

    /**
     * Scroll containers under a collapsing app bar are followed with the bar's offset.
     */
    public static boolean offsetTrackingEnabled = appBarLibrary != 0;
    public static boolean secureTrackingEnabled = true;
    public static boolean protectedTrackingEnabled = true;

    private ViewProbe() {
    }

    /**
     * A view in a window that the app flagged secure, which the system keeps out of screenshots.
     */
    public static boolean isSecureView(View view) {
        ViewGroup.LayoutParams params = view.getRootView().getLayoutParams();
        return params instanceof WindowManager.LayoutParams
                && (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /**
     * A view whose pixels come from its own surface (video, camera, maps), which drawing the
     * view tree does not show.
     */
    public static boolean isProtectedView(View view) {
        return view instanceof SurfaceView;
    }

    /**
     * A container that scrolls together with an app bar: one that takes part in nested scrolling,
     * as NestedScrollView and RecyclerView do.
     */
    public static boolean isScrollContainer(View view) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.isNestedScrollingEnabled();
    }

    /**
     * An app bar of the library that {@link #appBarLibrary} chose.
     */
    public static boolean isAppBarContent(View view) {
        String name = appBarLibrary == 2 ? SUPPORT_APP_BAR : (appBarLibrary == 1 ? MATERIAL_APP_BAR : null);

        for (Class<?> c = view.getClass(); name != null && c != null; c = c.getSuperclass()) {
            if (c.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isCoordinatorLayout(ViewGroup group) {
        return available && group instanceof CoordinatorLayout;
    }

    /**
     * A layout whose children are drawn one by one, so that their behaviors and pressed states
     * show as they would on screen: a CoordinatorLayout.
     */
    public static boolean isRippleHost(View view) {
        return view instanceof ViewGroup && isCoordinatorLayout((ViewGroup) view);
    }

    /**
     * Whether a CoordinatorLayout child has a behavior.
     */
    public static boolean hasBehavior(ViewGroup.LayoutParams params) {
        return available && params instanceof CoordinatorLayout.LayoutParams && ((CoordinatorLayout.LayoutParams) params).getBehavior() != null;
    }

    /**
     * The edges a CoordinatorLayout child insets or dodges; {@code fallback} for other children.
     */
    public static int getFlags(ViewGroup.LayoutParams params, int fallback) {
        if (!available || !(params instanceof CoordinatorLayout.LayoutParams)) {
            return fallback;
        }

        CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) params;
        return coordinatorParams.insetEdge | coordinatorParams.dodgeInsetEdges;
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
