package com.jalvibex.library.util;

import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.jalvibex.library.tracking.TimedKeyboardRect;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for screen rects.
 */
public final class RectUtils {

    private RectUtils() {
    }

    /**
     * A null rect, or one without width or height, is empty.
     */
    public static boolean isEmpty(Rect rect) {
        return rect == null || rect.isEmpty();
    }

    /**
     * True when some of the rect lies on the screen that the metrics describe.
     */
    public static boolean isOnScreen(DisplayMetrics metrics, Rect rect) {
        return rect.left < metrics.widthPixels && rect.right > 0 && rect.top < metrics.heightPixels && rect.bottom > 0;
    }

    /**
     * Raises each edge that lies below {@code min} to it, in place, so that a rect given partly off
     * screen keeps its part on screen. Edges are not reordered.
     */
    public static void normalize(Rect rect, int min) {
        rect.left = Math.max(min, rect.left);
        rect.top = Math.max(min, rect.top);
        rect.right = Math.max(min, rect.right);
        rect.bottom = Math.max(min, rect.bottom);
    }

    public static List<Rect> toRects(List<TimedKeyboardRect<Rect>> timedRects) {
        List<Rect> result = new ArrayList<>();

        for (TimedKeyboardRect<Rect> timedRect : timedRects) {
            result.add(timedRect.value);
        }

        return result;
    }

    /**
     * The smallest rect holding every rect of the list; an empty rect for an empty list.
     */
    public static Rect unionBounds(List<Rect> rects) {
        Rect result = new Rect();

        for (Rect rect : rects) {
            result.union(rect);
        }

        return result;
    }

    public static void copy(Rect source, Rect target) {
        target.set(source);
    }

    /**
     * The rects with each group of overlapping ones joined into their bounds, so no area is
     * listed twice.
     */
    public static List<Rect> merge(List<Rect> rects) {
        List<Rect> result = new ArrayList<>();

        for (Rect rect : rects) {
            Rect merged = new Rect(rect);
            boolean joined = true;

            while (joined) {
                joined = false;

                for (int i = result.size() - 1; i >= 0; i--) {
                    if (Rect.intersects(result.get(i), merged)) {
                        merged.union(result.remove(i));
                        joined = true;
                    }
                }
            }

            result.add(merged);
        }

        return result;
    }
}
