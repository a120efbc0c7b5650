/*
 * Hands out the framework's hidden fields and methods that the capture code reads or calls by
 * reflection. Each getter except getClipStateField looks its member up on first use and stores it
 * in a static field, so later calls return the same handle. A failed lookup throws to the caller
 * and leaves the field null, so the next call tries again. Methods are found through the private
 * method helper, and fields through ReflectionUtils.getField.
 */
package com.jalvibex.library.capture;

import android.graphics.Canvas;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The framework's hidden fields and methods that the capture engines reach by reflection: the
 * surfaces of the app's windows, the state of ripples, and the parts of a view's drawing. Each
 * is looked up once.
 */
final class ReflectionHelper {
    /**
     * Looked up on the class of the first root that getSurfaceField is given, and returned from
     * then on whatever root is passed.
     */
    private static Field surfaceField;
    private static Method viewRootImplMethod;
    private static Field coordinatorChildrenField;
    private static Field flagsField;
    private static Field pressedField;
    private static Field backgroundField;
    private static Field maskField;
    private static Field countField;
    private static Method drawBackgroundMethod;
    private static Method drawWithoutBackgroundMethod;
    private static Method overlayEmptyMethod;
    private static Method overlayViewMethod;
    private static Field viewFlagsField;

    /**
     * Only the static getters are used, so no instance is made.
     */
    private ReflectionHelper() {
    }

    /**
     * The Surface of a window's root (ViewRootImpl).
     */
    static Field getSurfaceField(Object root) throws NoSuchFieldException {
        // The root's own runtime class is searched, so the cached field fits roots of that class.
        if (surfaceField == null) {
            surfaceField = ReflectionUtils.getField(root.getClass(), "mSurface");
        }
        return surfaceField;
    }

    static Method getViewRootImplMethod() throws NoSuchMethodException {
        if (viewRootImplMethod == null) {
            // Found with getDeclaredMethod, so View itself must declare getViewRootImpl; a method
            // only inherited by View would not be found.
            viewRootImplMethod = method(View.class, "getViewRootImpl");
        }
        return viewRootImplMethod;
    }

    /**
     * A CoordinatorLayout's children in the order their dependencies draw them.
     */
    static Field getCoordinatorChildrenField(ViewGroup coordinator) throws NoSuchFieldException {
        // As with the surface field, the coordinator class of the first call decides the field
        // that every later call returns.
        if (coordinatorChildrenField == null) {
            coordinatorChildrenField = ReflectionUtils.getField(coordinator.getClass(), "mDependencySortedChildren");
        }
        return coordinatorChildrenField;
    }

    /**
     * Whether a ripple is waiting to start (RippleDrawable before Pie).
     */
    static Field getFlagsField() throws NoSuchFieldException {
        if (flagsField == null) {
            flagsField = ReflectionUtils.getField(RippleDrawable.class, "mHasPending");
        }
        return flagsField;
    }

    static Field getPressedField() throws NoSuchFieldException {
        if (pressedField == null) {
            pressedField = ReflectionUtils.getField(RippleDrawable.class, "mRippleActive");
        }
        return pressedField;
    }

    static Field getBackgroundField() throws NoSuchFieldException {
        if (backgroundField == null) {
            backgroundField = ReflectionUtils.getField(RippleDrawable.class, "mBackground");
        }
        return backgroundField;
    }

    /**
     * The ripple that grows from the touch.
     */
    static Field getMaskField() throws NoSuchFieldException {
        if (maskField == null) {
            maskField = ReflectionUtils.getField(RippleDrawable.class, "mRipple");
        }
        return maskField;
    }

    /**
     * How many ripples are still fading out.
     */
    static Field getCountField() throws NoSuchFieldException {
        if (countField == null) {
            countField = ReflectionUtils.getField(RippleDrawable.class, "mExitingRipplesCount");
        }
        return countField;
    }

    /**
     * The drawable a ClipDrawable's state clips, or null when the state has none.
     */
    static Field getClipStateField(Class<?> stateClass) {
        // Not cached, because each call may pass a different state class and one stored field
        // could fit only one of them. A class without mDrawable gives null rather than an
        // exception, so callers test the result instead of catching.
        try {
            return ReflectionUtils.getField(stateClass, "mDrawable");
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    static Method getDrawBackgroundMethod() throws NoSuchMethodException {
        if (drawBackgroundMethod == null) {
            drawBackgroundMethod = method(View.class, "drawBackground", Canvas.class);
        }
        return drawBackgroundMethod;
    }

    /**
     * Draws a view's children without the view's own background.
     */
    static Method getDrawWithoutBackgroundMethod() throws NoSuchMethodException {
        if (drawWithoutBackgroundMethod == null) {
            // Resolves View's own dispatchDraw(Canvas), which takes a canvas argument when
            // invoked.
            drawWithoutBackgroundMethod = method(View.class, "dispatchDraw", Canvas.class);
        }
        return drawWithoutBackgroundMethod;
    }

    static Method getOverlayEmptyMethod() throws NoSuchMethodException, ClassNotFoundException {
        if (overlayEmptyMethod == null) {
            // ViewOverlay is loaded by name, so a missing class reaches the caller as
            // ClassNotFoundException and nothing is cached.
            overlayEmptyMethod = method(Class.forName("android.view.ViewOverlay"), "isEmpty");
        }
        return overlayEmptyMethod;
    }

    static Method getOverlayViewMethod() throws NoSuchMethodException, ClassNotFoundException {
        if (overlayViewMethod == null) {
            overlayViewMethod = method(Class.forName("android.view.ViewOverlay"), "getOverlayView");
        }
        return overlayViewMethod;
    }

    static Field getViewFlagsField() throws NoSuchFieldException {
        if (viewFlagsField == null) {
            viewFlagsField = ReflectionUtils.getField(View.class, "mViewFlags");
        }
        return viewFlagsField;
    }

    /**
     * getDeclaredMethod matches only a method declared by exactly this class with exactly these
     * parameter types; pass no parameters for a method without arguments. setAccessible lets a
     * hidden or private method be invoked.
     */
    private static Method method(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
        Method method = type.getDeclaredMethod(name, parameters);
        // Without this, invoking a non-public method throws IllegalAccessException.
        method.setAccessible(true);
        return method;
    }
}
