/*
 * Looks up and caches private framework fields used to inspect app windows: the window manager's
 * global object, its root views and roots lists, and a popup's touch interceptor. Each getter
 * resolves its field once, makes it accessible and returns the cached Field afterwards; a field
 * that cannot be found makes the getter throw.
 */
package com.jalvibex.library.events.touch;

import android.view.View;
import android.widget.PopupWindow;

import com.jalvibex.library.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WindowFields {
    private static Field windowManagerGlobalField;
    private static Field viewsField;
    private static Field rootsField;
    private static Field touchInterceptorField;

    @SuppressWarnings("all")
    public static Field getWindowManagerGlobalField() throws ClassNotFoundException, NoSuchFieldException {
        if (windowManagerGlobalField == null) {
            windowManagerGlobalField = ReflectionUtils.getField(
                    Class.forName("android.view.WindowManagerImpl"),
                    "mGlobal");

            windowManagerGlobalField.setAccessible(true);
        }

        return windowManagerGlobalField;
    }

    @SuppressWarnings("all")
    public static Field getTouchInterceptorField() throws NoSuchFieldException {
        if (touchInterceptorField == null) {
            touchInterceptorField = ReflectionUtils.getField(PopupWindow.class, "mTouchInterceptor");

            touchInterceptorField.setAccessible(true);
        }

        return touchInterceptorField;
    }

    @SuppressWarnings("all")
    public static Field getViewsField(Object global) throws NoSuchFieldException {
        if (viewsField == null) {
            viewsField = ReflectionUtils.getField(global.getClass(), "mViews");

            viewsField.setAccessible(true);
        }

        return viewsField;
    }

    @SuppressWarnings("all")
    public static Field getRootsField(Object global) throws NoSuchFieldException {
        if (rootsField == null) {
            rootsField = ReflectionUtils.getField(global.getClass(), "mRoots");

            rootsField.setAccessible(true);

        }

        return rootsField;
    }

    @SuppressWarnings("unchecked")
    public static List<?> getViewList(Object global) throws NoSuchFieldException, IllegalAccessException {
        Field field = getViewsField(global);
        Object views = field.get(global);

        return views instanceof List ? (List<View>)views :
                views instanceof View[] ? new ArrayList<>(Arrays.asList((View[]) views)) :
                        null;
    }
}
