package com.jalvibex.library.tracking;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.TimeUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A timestamped rectangle with window group metadata, representing
 * one historical location of a tracked view on screen.
 */
public class TimedRect extends TimedKeyboardRect<Rect> {
    /**
     * collectGroup compares this against its groupId argument to select the entries that are
     * returned.
     */
    public final int groupId;

    // Track point
    public Integer pointX;
    public Integer pointY;

    // Viewport clip edges, set when clipping is enabled
    public Integer clipBottom;
    public Integer clipRight;

    // Top padding in a multi-window top window
    public Integer topPadding;

    // Set when clipped to the viewport's left edge in a multi-window left window
    public boolean clippedLeft;

    /* package */ boolean lastInSequence;

    public TimedRect(long timestamp, Rect rect, int groupId) {
        super(rect, timestamp);
        this.groupId = groupId;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the union of all rectangle bounds in the list.
     *
     * @param rects the list of timed rectangles to merge
     * @return the smallest {@link Rect} that contains all entries
     */
    public static Rect unionBounds(List<TimedRect> rects) {
        // Needs at least one entry. Example: (0,0,10,10) and (5,5,20,8) give (0,0,20,10).
        Rect result = new Rect(rects.get(0).value);

        for (int i = 1; i < rects.size(); ++i) {
            Rect current = rects.get(i).value;
            result.left = Math.min(current.left, result.left);
            result.top = Math.min(current.top, result.top);
            result.right = Math.max(current.right, result.right);
            result.bottom = Math.max(current.bottom, result.bottom);
        }

        return result;
    }

    /**
     * Returns the intersection of all rectangle bounds in the list.
     *
     * @param rects the list of timed rectangles to intersect
     * @return the largest {@link Rect} that is inside every entry
     */
    public static Rect intersectBounds(List<TimedRect> rects) {
        // Needs at least one entry. Example: (0,0,10,10) and (5,5,20,8) give (5,5,10,8).
        Rect result = new Rect(rects.get(0).value);

        for (int i = 1; i < rects.size(); ++i) {
            Rect current = rects.get(i).value;
            result.left = Math.max(current.left, result.left);
            result.top = Math.max(current.top, result.top);
            result.right = Math.min(current.right, result.right);
            result.bottom = Math.min(current.bottom, result.bottom);
        }

        // Keeps width and height non-negative. Disjoint (0,0,10,10) and (20,20,30,30) give the
        // empty (20,20,20,20).
        result.right = Math.max(result.left, result.right);
        result.bottom = Math.max(result.top, result.bottom);

        return result;
    }

    /**
     * Collects rects from {@code history} that fall within the time window (or are marked
     * last in sequence) and lie on screen, stamps clip data on them and copies the most
     * recent run belonging to the given window group into {@code result}.
     *
     * @return {@link PrivacyResult#WholeScreen} when clipping is enabled and the multi-window
     *         state is right or bottom, {@link PrivacyResult#None} when history is
     *         empty, or {@link PrivacyResult#Rects} in the normal case
     */
    public static PrivacyResult collectRects(List<TimedRect> history, Point currentTrackPoint, Rect viewportRect,
                                             long startTime, long endTime, int rotation, List<TimedRect> result) {
        if (history.size() == 0) {
            return PrivacyResult.None;
        }

        boolean clipping = JalvibexCore.getInstance().getOptions().isClippingEnabled();
        DisplayMetrics displayMetrics = JalvibexCore.getInstance().getDeviceInfoProvider()
                .getDisplayMetrics(JalvibexCore.getInstance().getContext());
        List<TimedRect> rects = new ArrayList<>();
        // Entry i-1 is treated as valid from its own timestamp until entry i's timestamp. The last
        // entry has no end time and is handled after the loop.
        for (int i = 1; i < history.size(); i++) {
            TimedRect inf = history.get(i - 1);
            boolean inWindow = TimeUtils.intervalsOverlap(inf.timestamp, history.get(i).timestamp, startTime, endTime)
                    || inf.lastInSequence;
            if (inWindow) {
                if (RectUtils.isEmpty(inf.value) || !RectUtils.isOnScreen(displayMetrics, inf.value)) {
                    continue;
                }

                // Stamps the history entries themselves, so rects in result are the same objects
                // stored in history.
                applySnapshotBounds(inf, currentTrackPoint, viewportRect, clipping);
                if (clipping) {
                    // Returns at once on WholeScreen and leaves result untouched.
                    PrivacyResult windowResult = applyWindowState(inf, viewportRect, rotation, displayMetrics);
                    if (windowResult == PrivacyResult.WholeScreen) {
                        return PrivacyResult.WholeScreen;
                    }
                }

                rects.add(inf);
            }
        }

        // The newest entry is taken without a time check because it is the view's current
        // position.
        TimedRect inf = history.get(history.size() - 1);
        if (!RectUtils.isEmpty(inf.value) && RectUtils.isOnScreen(displayMetrics, inf.value)) {
            applySnapshotBounds(inf, currentTrackPoint, viewportRect, clipping);
            if (clipping) {
                PrivacyResult windowResult = applyWindowState(inf, viewportRect, rotation, displayMetrics);
                if (windowResult == PrivacyResult.WholeScreen) {
                    return PrivacyResult.WholeScreen;
                }
            }

            rects.add(inf);
        }

        // rects is in chronological order; collectGroup walks it from the end.
        collectGroup(rects, result, rotation);
        return PrivacyResult.Rects;
    }

    private static void applySnapshotBounds(TimedRect target, Point currentTrackPoint, Rect viewportRect, boolean clipping) {
        // Null values also overwrite older stamps, since the same entries are reused on every
        // call.
        target.pointY = currentTrackPoint == null ? null : currentTrackPoint.y;
        target.pointX = currentTrackPoint == null ? null : currentTrackPoint.x;
        // Clip edges are set only when clipping is enabled and a viewport is given; otherwise they
        // are reset to null.
        target.clipBottom = viewportRect != null && clipping ? viewportRect.bottom : null;
        target.clipRight = viewportRect != null && clipping ? viewportRect.right : null;
    }

    private static PrivacyResult applyWindowState(TimedRect target, Rect viewportRect, int rotation, DisplayMetrics displayMetrics) {
        int paddingSize = ViewUtils.dipsToPixels(JalvibexCore.getInstance().getContext(), 45f);
        // Reset first because the entry may still carry values from an earlier call.
        target.topPadding = null;
        target.clippedLeft = false;

        if (viewportRect != null) {
            MultiWindowState state = MultiWindowState.get(viewportRect, rotation, displayMetrics);
            switch (state) {
                case Top:
                    target.topPadding = paddingSize;
                    break;
                case Bottom:
                case Right:
                    return PrivacyResult.WholeScreen;
                case Left:
                    // Changes the stored Rect in place, so the history entry stays clipped after
                    // this call.
                    target.value.left = viewportRect.left;
                    target.clippedLeft = true;
                    break;
            }
        }

        return PrivacyResult.Rects;
    }

    /**
     * Takes the newest contiguous run in the given group and skips newer entries from
     * other groups. Output is newest first. Groups [1,2,2,1,3] with groupId 2 add indices 2 and 1.
     */
    private static void collectGroup(List<TimedRect> source, List<TimedRect> result, int groupId) {
        int index = source.size() - 1;
        while (index >= 0 && source.get(index).groupId != groupId) {
            index--;
        }

        while (index >= 0 && source.get(index).groupId == groupId) {
            result.add(source.get(index));
            index--;
        }
    }
}
