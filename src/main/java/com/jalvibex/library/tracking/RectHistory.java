package com.jalvibex.library.tracking;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Store of {@link TimedRect} snapshots for a single view.
 */
class RectHistory {
    /**
     * Kept in insertion order. addRectIfChanged treats the last element as the most recent
     * snapshot.
     */
    private final List<TimedRect> rects = new ArrayList<>();

    /**
     * The current history list. Callers may iterate and inspect but <em>must not</em>
     * modify it directly - use {@link #addRect}, {@link #addRectIfChanged}, or
     * {@link #removeRectAt} instead.
     *
     * @return the underlying list; never {@code null}
     */
    List<TimedRect> getRects() {
        return rects;
    }

    /**
     * Appends {@code rect} unconditionally.
     *
     * @param rect the snapshot to append
     */
    void addRect(TimedRect rect) {
        rects.add(rect);
    }

    /**
     * Appends a new snapshot only when the last recorded bounds differ from {@code bounds}.
     * Prevents duplicate consecutive snapshots when the view has not moved.
     *
     * @param time           timestamp of the new snapshot
     * @param bounds         bounds of the view
     * @param groupId        window group identifier
     * @return {@code true} if the snapshot was added, {@code false} if skipped
     */
    boolean addRectIfChanged(long time, Rect bounds, int groupId) {
        // Only the last entry is compared, so bounds A, B, A are all recorded.
        if (rects.size() != 0) {
            TimedRect lastRect = rects.get(rects.size() - 1);
            // If rect value is the same, do not record it.
            if (lastRect.value.equals(bounds)) {
                return false;
            }
        }

        addRect(new TimedRect(time, bounds, groupId));
        return true;
    }

    /**
     * Removes the snapshot at {@code index}.
     *
     * @param index zero-based position to remove
     */
    void removeRectAt(int index) {
        // Removes by position. An index outside 0..size-1 throws IndexOutOfBoundsException.
        rects.remove(index);
    }
}
