package com.jalvibex.library.tracking;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Base class for view trackers.
 * <p>Holds weak references to the anchor view and an optional secondary view,
 * along with common state flags.</p>
 */
class BaseViewTracker extends RectHistory {
    /**
     * Weak references, so the tracker does not keep views reachable after they are gone. Getters
     * may return null.
     */
    private final WeakReference<View> anchorRef;
    private final WeakReference<View> secondaryRef;
    EditFieldType editType;
    public boolean inactive;
    public boolean ignored;
    long timestamp;
    /**
     * Null until a root window type has been read. It stays null when the lookup fails, so the
     * lookup is retried on the next call.
     */
    private Boolean overlayCached;
    WeakReference<View> scrollOwner;
    /**
     * Unboxed by the base isChangedSince, so it must be non-null before that method runs.
     */
    Boolean changed;
    Long sinceTime;
    private boolean decor;

    /**
     * Fixed at construction; WebViewTracker always passes false.
     */
    final boolean recordsSnapshots;

    public BaseViewTracker(View anchor, View subscriber, boolean recordsSnapshots) {
        this.anchorRef = anchor == null ? null : new WeakReference<>(anchor);
        this.secondaryRef = subscriber == null ? null : new WeakReference<>(subscriber);
        this.recordsSnapshots = recordsSnapshots;
    }

    /**
     * Hook to refresh the tracked state; no-op by default.
     */
    public void refresh() {
    }

    /**
     * Returns {@code true} if the tracker has not been deactivated or marked as ignored.
     */
    public boolean isEnabled() {
        // Both flags must be clear for the tracker to count as enabled.
        return !inactive && !ignored;
    }

    /**
     * Returns whether this tracker follows an activity's window decor.
     */
    public boolean isDecor() {
        return decor;
    }

    /**
     * Returns {@code true} if the root window of {@code view} has the type
     * {@link WindowManager.LayoutParams#TYPE_APPLICATION} (e.g. a dialog).
     * The result is cached once it could be determined.
     */
    public boolean isOverlayWindow(View view) {
        // The cache is per tracker, not per view. After the first successful lookup, every later
        // call returns that result whatever view is passed.
        if (overlayCached == null) {
            View rootView = view.getRootView();
            // Returns without caching, so a later call can still succeed.
            if (rootView == null) return false;

            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            if (!(layoutParams instanceof WindowManager.LayoutParams)) return false;

            WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) layoutParams;
            overlayCached = wlp.type == WindowManager.LayoutParams.TYPE_APPLICATION;
        }

        return overlayCached;
    }

    /**
     * Marks whether this tracker follows an activity's window decor.
     */
    public void setDecor(boolean decor) {
        this.decor = decor;
    }

    /**
     * Returns the anchor view or {@code null} if it has been garbage collected.
     */
    public View getAnchor() {
        return anchorRef == null ? null : anchorRef.get();
    }

    /**
     * Returns the secondary (subscriber) view or {@code null} if it has been
     * garbage collected.
     */
    public View getSecondaryView() {
        return secondaryRef == null ? null : secondaryRef.get();
    }

    /**
     * Returns {@code true} if the changed flag is set or the change happened at or after {@code timestamp}.
     *
     * @param timestamp reference timestamp
     */
    public boolean isChangedSince(long timestamp) {
        // Inclusive: with sinceTime 1000 and timestamp 1000 the result is true.
        return changed || (sinceTime != null && sinceTime >= timestamp);
    }

    /**
     * Returns the rect history of this view.
     *
     * @return possibly-empty list of historical {@link TimedRect} values
     */
    public List<TimedRect> getRectHistory() {
        return getRects();
    }

    /**
     * Whether measured rects keep their own left and right edges. Window decors do, since the
     * side that a window takes of a shared screen is read from them; other views are masked
     * across the screen's whole width.
     */
    boolean keepsHorizontalBounds() {
        return isDecor();
    }

    /**
     * Returns {@code true} when the tracked view received user interaction
     * since {@code timestamp}. Default implementation returns {@code false}.
     */
    public boolean hasInteractedSince(long timestamp) {
        return false;
    }

    /**
     * Returns {@code true} when the tracked view moved since {@code timestamp}.
     * Default returns {@code false}.
     */
    public boolean hasMovedSince(long timestamp) {
        return false;
    }

    /**
     * Returns whether {@code view} should be tracked. Default returns {@code false};
     * {@link WebViewTracker} overrides this to reject instrumented WebView instances.
     */
    public boolean isTrackable(View view) {
        return false;
    }

    /**
     * Notifies the tracker that the anchor view's layout bounds changed.
     * Default is a no-op; {@link WebViewTracker} uses this to re-run the
     * hidden-views JavaScript after a relayout.
     */
    public void onLayoutChanged(int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }
}
