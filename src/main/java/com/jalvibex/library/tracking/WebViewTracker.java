/*
 * Maps page elements reported through a JavaScript bridge into screen rectangles for a tracked web
 * view. Each bridge report is stored with the view's scroll offset and scale. Later scroll or zoom
 * events add copies of the latest element list with new offsets. getRectHistory unions the view's
 * own rects from the last 600 ms and projects every stored element snapshot into that area. The
 * snapshot list is guarded by its own monitor, and each TimedFlag by its own. The volatile dirty
 * flag tells getRectHistory whether computedRects must be rebuilt; anything that changes the
 * history sets it false.
 */
package com.jalvibex.library.tracking;

import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.tracking.webview.JavascriptBridge;
import com.jalvibex.library.webview.PageListener;
import com.jalvibex.library.webview.ScaleListener;
import com.jalvibex.library.webview.ViewDescriptor;
import com.jalvibex.library.webview.WebViewInstrumentor;
import com.jalvibex.library.tracking.webview.WebViewSnapshot;
import com.jalvibex.library.util.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks rectangles of elements reported by a web view's JavaScript bridge,
 * replayed against scroll and zoom history.
 */
public class WebViewTracker extends BaseViewTracker {
    private static final String TAG = WebViewTracker.class.getSimpleName();

    /**
     * Held separately from the anchor because scroll offsets and layout events are read from the
     * web view itself.
     */
    private final WeakReference<View> webViewRef;
    /**
     * Each entry holds element bounds as reported by the page, plus the scroll offset and scale at
     * that moment. Both the bridge thread and the view thread use it, so all access synchronizes
     * on the list.
     */
    private final List<TimedKeyboardRect<WebViewSnapshot>> scrollSnapshots = new ArrayList<>();
    /**
     * Reused output of getRectHistory; it is cleared and refilled on each rebuild, so callers see
     * it change.
     */
    private final List<TimedRect> computedRects = new ArrayList<>();
    private final ArrayList<TimedRect> overlapRects = new ArrayList<>();

    // Scroll thresholds in pixels (2 dp and 15 dp), computed lazily from the display density.
    private Integer smallThresholdPx;
    private Integer largeThresholdPx;
    /**
     * True means computedRects matches the current inputs. It is volatile because bridge callbacks
     * write it off the UI thread.
     */
    private volatile boolean dirty;
    private Rect lastRect;

    private boolean useRawRects;

    // Events tracker
    private volatile float density;
    /**
     * OnFalse: losing focus stamps the time, so isChangedSince holds while focused or after a blur
     * at or after the given time.
     */
    private final TimedFlag focusFlag = new TimedFlag(TimedFlag.TriggerMode.OnFalse);
    /**
     * OnTrue with triggerIfChanged, whose stored state stays false: each detected zoom stamps the
     * time.
     */
    private final TimedFlag zoomTimer = new TimedFlag(TimedFlag.TriggerMode.OnTrue);
    private final TimedFlag scrollTimer = new TimedFlag(TimedFlag.TriggerMode.OnTrue);
    private final TimedFlag touchTimer = new TimedFlag(TimedFlag.TriggerMode.OnTrue);
    /**
     * OnFalse: set true on page start and stamped when loading ends, so isPressedSince covers the
     * load and its end.
     */
    private final TimedFlag pressTimer = new TimedFlag(TimedFlag.TriggerMode.OnFalse);

    private final JavascriptBridge jsCallback = new JavascriptBridge() {
        @Override
        @JavascriptInterface
        public void onViewsUpdated(String viewsData) {
            super.onViewsUpdated(viewsData);

            synchronized (scrollSnapshots) {
                // Trims with the same 600 ms window that computeVisibleRect uses, before
                // appending, so the list cannot grow without bound.
                HistoryTrimmer.Default.trim(scrollSnapshots, 600L);

                ViewDescriptor[] refViews = ViewDescriptor.fromJsonArray(viewsData);
                WebViewSnapshot info = new WebViewSnapshot(refViews);

                View webViewView = webViewRef.get();
                if (webViewView != null) {
                    info.scrollX = webViewView.getScrollX();
                    info.scrollY = webViewView.getScrollY();
                }

                // Bounds are later multiplied by this scale, so the snapshot must carry the scale
                // that was current when the page reported.
                info.density = density;
                scrollSnapshots.add(new TimedKeyboardRect<>(info, System.currentTimeMillis()));
            }

            // Forces the next getRectHistory to rebuild from the new report.
            dirty = false;
        }

        @Override
        @JavascriptInterface
        public void onFocusChanged(String type) {
            super.onFocusChanged(type);

            synchronized (focusFlag) {
                // Any type other than "focus" counts as a blur.
                focusFlag.setState("focus".equals(type));
            }
        }
    };

    private final ScaleListener scrollCallback = new ScaleListener() {
        @Override
        public void onScale(float oldScale, float zoom) {
            View webViewView = webViewRef.get();
            if (webViewView != null) {
                recordScroll(webViewView.getScrollX(), webViewView.getScrollY(), zoom);
            }
        }
    };

    private final PageListener pageCallback = new PageListener() {
        @Override
        public void onPageStarted() {
            synchronized (pressTimer) {
                pressTimer.setState(true);
            }
        }

        @Override
        public void onPageFinished() {
            synchronized (pressTimer) {
                pressTimer.setState(false);
            }
        }

        @Override
        public void onPageError() {
            synchronized (touchTimer) {
                // touchTimer's state stays false, so every page error stamps a new time.
                touchTimer.triggerIfChanged(true);
            }

            // An error also ends the load in progress.
            synchronized (pressTimer) {
                pressTimer.setState(false);
            }
        }
    };

    WebViewTracker(View anchor, View secondaryView, View webViewView) {
        super(anchor, secondaryView, false);
        webViewRef = new WeakReference<>(webViewView);
        this.density = JalvibexCore.getInstance().getDeviceInfoProvider()
                .getDisplayMetrics(JalvibexCore.getInstance().getContext()).density;

        // Listens only on API 23 and up; refresh polls the scroll offset on older versions.
        attachScrollListener(webViewView);
    }

    /* package */ void setUseRawRects(boolean enabled) {
        this.useRawRects = enabled;
    }

    public JavascriptBridge getJsCallback() {
        return jsCallback;
    }

    public ScaleListener getScrollCallback() {
        return scrollCallback;
    }

    public PageListener getPageCallback() {
        return pageCallback;
    }

    @Override
    public boolean isChangedSince(long since) {
        synchronized (focusFlag) {
            return focusFlag.isActiveSince(since);
        }
    }

    @Override
    public List<TimedRect> getRectHistory() {
        // Raw mode returns the web view's own bounds history without projecting page elements.
        if (useRawRects) return getRects();

        Rect rect = computeVisibleRect();

        // Rebuilds when an input changed (dirty false) or the visible area moved since the last
        // rebuild; otherwise the cached list is returned.
        if (!dirty || !ObjectUtils.equals(lastRect, rect)) {
            // Set before the snapshots are read, so a report arriving during the rebuild leaves it
            // stale again.
            dirty = true;
            computedRects.clear();

            // rebuildRects and findRectIndex index into getRects(), so they need at least one
            // entry.
            if (getRects().size() > 0) {
                rebuildRects(rect);
            }

            lastRect = rect;
        }

        return computedRects;
    }

    @Override
    void addRect(TimedRect rect) {
        super.addRect(rect);
        // A new bounds entry for the web view changes the projection area and group ids, so the
        // next getRectHistory must rebuild.
        this.dirty = false;
    }

    @Override
    void removeRectAt(int index) {
        super.removeRectAt(index);
        this.dirty = false;
    }

    @Override
    public void refresh() {
        // Passes the stored density, so polling can record scrolls but never reports a zoom.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            View webViewView = webViewRef.get();
            if (webViewView != null) {
                recordScroll(webViewView.getScrollX(), webViewView.getScrollY(), density);
            }
        }
    }

    @Override
    boolean keepsHorizontalBounds() {
        // Page elements are placed from the WebView's own left edge.
        return true;
    }

    @Override
    public boolean hasInteractedSince(long since) {
        synchronized (zoomTimer) {
            return zoomTimer.isActiveSince(since);
        }
    }

    @Override
    public boolean hasMovedSince(long since) {
        synchronized (scrollTimer) {
            return scrollTimer.isActiveSince(since);
        }
    }

    @Override
    public boolean isTrackable(View child) {
        // Returns false only for a WebView that the instrumentor reports as attached; any other
        // view is trackable.
        return !(child instanceof WebView) || !WebViewInstrumentor.isAttached((WebView) child);
    }

    public boolean isTouchedSince(long since) {
        synchronized (touchTimer) {
            return touchTimer.isActiveSince(since);
        }
    }

    public boolean isPressedSince(long since) {
        synchronized (pressTimer) {
            return pressTimer.isActiveSince(since);
        }
    }

    @Override
    public void onLayoutChanged(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        WebView webViewView = (WebView) webViewRef.get();
        if (webViewView == null) {
             return;
        }

        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;
        int newWidth = right - left;
        int newHeight = bottom - top;
        // Runs only on a real resize between two non-zero sizes, so first layout and collapse to
        // zero are skipped. Example: 1080x1500 to 1080x900 runs the script; 0x0 to 1080x900 does
        // not.
        if ((oldWidth != 0) && (oldHeight != 0) && (newWidth != 0) && (newHeight != 0) && (oldWidth != newWidth || oldHeight != newHeight)) {
            // evaluateJavascript exists from KitKat on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webViewView.evaluateJavascript("(function() { if (window.jalvibex) { window.jalvibex.updateCurrentHiddenViews(); } })()", null);
            }
        }
    }

    private void attachScrollListener(View webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            attachOnScrollChangeListener(webView);
        }
    }

    private int getSmallThreshold() {
        if (this.smallThresholdPx == null) {
            initThresholds();
        }

        // If no context was available, the fields stay null and 0 is used. With a threshold of 0,
        // every recordScroll call counts as a scroll, and setup is retried on the next call.
        return this.smallThresholdPx == null ?  0 : this.smallThresholdPx;
    }

    private int getLargeThreshold() {
        if (this.largeThresholdPx == null) {
            initThresholds();
        }

        return this.largeThresholdPx == null ? 0 : this.largeThresholdPx;
    }

    private void initThresholds() {
        if (JalvibexCore.getInstance().getContext() != null) {
            DisplayMetrics dm = JalvibexCore.getInstance().getDeviceInfoProvider()
                    .getDisplayMetrics(JalvibexCore.getInstance().getContext());
            // Example: density 2.0 gives 4 px for the small threshold and 30 px for the large one.
            this.smallThresholdPx = Math.round(2f * dm.density);
            this.largeThresholdPx = Math.round(15f * dm.density);
        }
    }

    private void rebuildRects(Rect finalRect) {
        // A null area means the web view is gone or had no recent on-screen rect, so computedRects
        // stays empty.
        if (finalRect == null) {
            return;
        }

        synchronized (scrollSnapshots) {
            for (int snapshotIndex = 0; snapshotIndex < scrollSnapshots.size(); ++snapshotIndex) {
                TimedKeyboardRect<WebViewSnapshot> scrollSnapshot = scrollSnapshots.get(snapshotIndex);
                WebViewSnapshot scrollInfo = scrollSnapshot.value;

                if (scrollInfo.views.length == 0) {
                    continue;
                }

                int rectIndex = findRectIndex(scrollSnapshot);
                TimedRect parentRect = getRects().get(rectIndex);
                // Converts page coordinates into screen coordinates. Example: finalRect.top 100
                // and scrollY 30 give offsetVertical 70.
                int offsetHorizontal = finalRect.left - scrollInfo.scrollX;
                int offsetVertical = finalRect.top - scrollInfo.scrollY;

                // collectRects treats entries with this mark as inside any time window, so the
                // newest snapshot survives time filtering.
                boolean lastInSequence = snapshotIndex == scrollSnapshots.size() - 1;
                for (int descriptorIndex = 0; descriptorIndex < scrollInfo.views.length; descriptorIndex++) {
                    Rect srcRectangle = scrollInfo.views[descriptorIndex].bounds;
                    float densityDelta = scrollInfo.density;
                    Rect outputRectangle = new Rect();

                    // Left and top are floored and right and bottom ceiled, so the rectangle only
                    // grows. Example: density 2, element (10,20,50,40), offsets (0,70) inside
                    // (0,100,1080,1900) give (20,110,100,150). Every edge is then clamped into
                    // finalRect.
                    outputRectangle.left = (int) Math.round(Math.floor(srcRectangle.left * densityDelta)) + offsetHorizontal;
                    outputRectangle.left = Math.max(finalRect.left, outputRectangle.left);

                    outputRectangle.top = (int) Math.round(Math.floor(srcRectangle.top * densityDelta)) + offsetVertical;
                    outputRectangle.top = Math.max(finalRect.top, outputRectangle.top);

                    outputRectangle.right = (int) Math.round(Math.ceil(srcRectangle.right * densityDelta)) + offsetHorizontal;
                    outputRectangle.right = Math.min(finalRect.right, outputRectangle.right);

                    outputRectangle.bottom = (int) Math.round(Math.ceil(srcRectangle.bottom * densityDelta)) + offsetVertical;
                    outputRectangle.bottom = Math.min(finalRect.bottom, outputRectangle.bottom);

                    // Takes the group id of the web view rect that was current at the snapshot
                    // time, so collectGroup filters page elements with their container.
                    TimedRect endResult = new TimedRect(scrollSnapshot.timestamp, outputRectangle, parentRect.groupId);
                    endResult.lastInSequence = lastInSequence;

                    computedRects.add(endResult);
                }
            }
        }
    }

    private int findRectIndex(TimedKeyboardRect<WebViewSnapshot> scrollSnapshot) {
        int result = 0;

        // Picks the rect whose interval [t_i, t_i+1) contains the snapshot time, with earlier
        // times going to index 0 and later ones to the last index. Example: rect times 100, 200,
        // 300; snapshot 250 gives 1, 50 gives 0, and 300 gives 2.
        if (scrollSnapshot.timestamp >= getRects().get(0).timestamp) {
            if (scrollSnapshot.timestamp < getRects().get(getRects().size() - 1).timestamp) {
                for (int item = 0; item < getRects().size() - 1; ++item) {
                    if (scrollSnapshot.timestamp >= getRects().get(item).timestamp
                            && scrollSnapshot.timestamp < getRects().get(item + 1).timestamp) {
                        result = item;
                        break;
                    }
                }
            } else {
                result = getRects().size() - 1;
            }
        }

        return result;
    }

    private Rect computeVisibleRect() {
        Rect result = null;
        View webView = webViewRef.get();

        if (webView != null && webView.getContext() != null) {
            long now = System.currentTimeMillis();
            int windowGroup = JalvibexCore.getInstance().getDeviceInfoProvider().getWindowGroup(webView.getContext());
            overlapRects.clear();

            // Null track point and viewport clear those stamps on the stored rects. The window
            // group is passed as collectRects' rotation argument to select entries.
            TimedRect.collectRects(getRects(), null, null, now - 600, now, windowGroup, overlapRects);
            if (overlapRects.size() != 0) {
                result = TimedRect.unionBounds(overlapRects);
            }
        }

        return result;
    }

    private void recordScroll(int x, int y, float density) {
        int smallThreshold;
        int largeThreshold;
        boolean zoomed, scrolledSlightly, scrolledLargely;

        synchronized (scrollSnapshots) {
            // Until the page has reported elements at least once, there is nothing to shift, so
            // scroll events are dropped.
            if (scrollSnapshots.size() == 0) {
                return;
            }

            smallThreshold = getSmallThreshold();
            WebViewSnapshot lastScroll = scrollSnapshots.get(scrollSnapshots.size() - 1).value;

            // The scale must change by at least 0.01 to count as a zoom. The density argument is
            // the stored value on every path except onScale, so only onScale can report a zoom.
            zoomed = Math.abs(this.density - density) >= 0.01;
            scrolledSlightly = Math.abs(lastScroll.scrollX - x) >= smallThreshold || Math.abs(lastScroll.scrollY - y) >= smallThreshold;
            if (!zoomed && !scrolledSlightly) {
                return;
            }

            largeThreshold = getLargeThreshold();
            // Example at density 2.0: a 10 px move adds a snapshot but does not stamp scrollTimer;
            // a 30 px move does both.
            scrolledLargely = Math.abs(lastScroll.scrollX - x) >= largeThreshold || Math.abs(lastScroll.scrollY - y) >= largeThreshold;
            HistoryTrimmer.Default.trim(scrollSnapshots, 600L);

            // Reuses the last reported element list, since only the scroll offset and scale
            // changed; element positions wait for the next bridge report.
            WebViewSnapshot current = new WebViewSnapshot(lastScroll.views);
            current.scrollX = x;
            current.scrollY = y;
            current.density = density;

            scrollSnapshots.add(new TimedKeyboardRect<>(current, System.currentTimeMillis()));
        }

        this.density = density;
        // Cleared after the new snapshot is appended, so the next getRectHistory rebuilds with it.
        dirty = false;

        synchronized (zoomTimer) {
            // triggerIfChanged(false) does nothing because the stored state is always false; only
            // true stamps a time.
            zoomTimer.triggerIfChanged(zoomed);
        }

        synchronized (scrollTimer) {
            scrollTimer.triggerIfChanged(scrolledLargely);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void attachOnScrollChangeListener(View view) {
        view.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int x, int y, int ox, int oy) {
                recordScroll(x, y, density);
            }
        });
    }
}
