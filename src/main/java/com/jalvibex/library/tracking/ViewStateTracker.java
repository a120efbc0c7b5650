/*
 * Records where registered views sit on screen over time so a recording can mask them, and builds
 * the masking regions for a time window. Layout, scroll, focus and app bar offset listeners feed
 * rect histories kept in three weak maps: trackers per view, scroll container states and root view
 * histories, all read and written under lock. buildRecordingSnapshot reads those histories for a
 * window and adds multi-window, keyboard and excluded rects to form a PrivacyRegions result.
 * Keyboard rects and excluded rects each use their own list as monitor. A view joins snapshots
 * only after watchView, registerWebView, registerActivityDecor or markSecureViewsFromLayout has
 * registered it.
 */
package com.jalvibex.library.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.RecordingConfig;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.MultiWindowState;
import com.jalvibex.library.data.NotOnlyDialogClosedListener;
import com.jalvibex.library.network.ajax.AjaxNetworkMonitor;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ViewFilter;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.ViewProbe;
import com.jalvibex.library.util.HandlerUtils;
import com.jalvibex.library.util.SecureLayoutParser;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.webview.WebViewInstrumentor;

import org.xmlpull.v1.XmlPullParser;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;

public class ViewStateTracker {

    private final static String LOG_TAG = ViewStateTracker.class.getSimpleName();

    /**
     * Maps each registered view to its tracker (a RectHistory subtype). The keys are weak, so a
     * view that is no longer referenced elsewhere drops out. Accessed under lock.
     */
    private final WeakHashMap<View, BaseViewTracker> viewStates = new WeakHashMap<>();
    /**
     * Scroll container of a tracked view mapped to its own rect history, last recorded scroll
     * point and app bar offset. Filled by registerScrollView.
     */
    private final WeakHashMap<View, ScrollViewState> scrollViewStates = new WeakHashMap<>();
    /**
     * Root view of each registered non-decor view mapped to its rect history. Snapshots use it to
     * shift tracker rects by the root's position.
     */
    private final WeakHashMap<View, RectHistory> rootViewStates = new WeakHashMap<>();

    /**
     * Time-stamped keyboard areas, guarded by synchronizing on this list. Trimmed through
     * HistoryTrimmer with 300 before each addition.
     */
    private final List<TimedKeyboardRect<Rect>> keyboardRects = new LinkedList<>();

    /**
     * Scratch set for the scroll listener. It is cleared before and after each pass so this strong
     * set never keeps views between events.
     */
    private final HashSet<View> scrolledViews = new HashSet<>();
    /**
     * Shared result buffer for TimedRect.collectRects in collectWindowRects,
     * getScrollPointForPeriod and getRootRectForPeriod. Each of them clears it first, so no two
     * may use it at the same time.
     */
    private final ArrayList<TimedRect> scratchStates = new ArrayList<>();

    /**
     * Monitor for viewStates, scrollViewStates and rootViewStates.
     */
    private final Object lock = new Object();

    /**
     * Reused buffer for getLocationOnScreen, guarded by synchronizing on the array itself.
     */
    private final int[] locationBuffer = new int[2];
    /**
     * Returned by getScrollPointForPeriod, so each call overwrites the Point an earlier call
     * returned.
     */
    private final Point tmpPoint = new Point();

    /**
     * Both temporaries are used only while holding the keyboardRects monitor. The rect stored in
     * the history is a copy.
     */
    private final Rect tmpVisibleFrame = new Rect();
    private final Rect tmpKeyboardRect = new Rect();

    /**
     * Root rect per root view for a single snapshot. Cleared at the start of
     * buildRecordingSnapshot so many trackers sharing one root compute it once.
     */
    private final HashMap<View, Rect> rectCache = new HashMap<>();
    /**
     * Bounds of each shown decor window, rebuilt on every collectWindowRects call.
     */
    private final ArrayList<Rect> windowRects = new ArrayList<>();
    /**
     * Caller-supplied areas that every snapshot masks. Guarded by their own monitor and kept free
     * of equal duplicates.
     */
    private final ArrayList<Rect> excludedRects = new ArrayList<>();

    /**
     * Minimum scroll or app bar offset change, in pixels, that counts as movement. It is 2 dp
     * rounded: density 2.75 gives Math.round(5.5) = 6.
     */
    private Integer scrollThreshold;
    /**
     * Keyboard height in pixels used when the root window is not on top. It is 85 dp rounded:
     * density 2.75 gives Math.round(233.75) = 234.
     */
    private Integer keyboardHeightPx;

    /**
     * Time updateKeyboardState last saw the keyboard change from shown to hidden. Null until that
     * has happened once.
     */
    private Long keyboardHideTime;
    /**
     * Last measured soft keyboard state. Null before the first measurement.
     */
    private Boolean softKeyboardShown;

    /**
     * Created on the first notifyAjaxEvent.
     */
    private AjaxNetworkMonitor ajaxMonitor;
    /**
     * Set only by initOffsetMonitor, which the constructor calls when offset tracking is enabled.
     * findAppBarContent relies on it.
     */
    private AppBarLayoutListener offsetMonitor;

    /**
     * Guarded by timeLock. resolveTimeWindow refreshes it while the frame capturer is active.
     */
    private long lastInputTime;
    /**
     * Stamped on each layout change of a tracked view. refreshViewStates does its work only within
     * 200 ms of this stamp.
     */
    private long lastLayoutTime = 0;

    private final Object timeLock = new Object();

    /**
     * Used by hasSecureView to search an activity's whole decor tree.
     */
    private final ViewFilter<View> secureViewFilter = new ViewFilter<View>() {
        @Override
        public boolean matches(View v) {
            return ViewProbe.isSecureView(v);
        }
    };

    /**
     * Used by hasProtectedView to search an activity's whole decor tree.
     */
    private final ViewFilter<View> protectedViewFilter = new ViewFilter<View>() {
        @Override
        public boolean matches(View v) {
            return ViewProbe.isProtectedView(v);
        }
    };

    /**
     * Attached to every registered view. It measures the keyboard, records the view rect at once,
     * then records again from a posted runnable that also forwards the change to the tracker, and
     * finally updates the root view history.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
            try {
                // Keyboard measurement is skipped when the new right or bottom edge is 0, as for a
                // view with no size at the origin.
                if (right != 0 && bottom != 0) {
                    updateKeyboardState(v);
                }

                // Stamp checked by refreshViewStates, so snapshots taken right after a relayout
                // re-measure positions.
                lastLayoutTime = System.currentTimeMillis();
                synchronized (lock) {
                    // A view with no tracker yields null here, and updateViewState then logs a
                    // warning and records nothing.
                    updateViewState(v, viewStates.get(v));
                }

                HandlerUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lastLayoutTime = System.currentTimeMillis();

                            final BaseViewTracker info;

                            synchronized (lock) {
                                // The tracker is looked up again because the view may have been
                                // re-registered or removed between posting and running.
                                info = viewStates.get(v);
                            }

                            updateViewState(v, info);

                            if (info != null) {
                                // The tracker receives the coordinates captured by the original
                                // callback, not the values at run time.
                                info.onLayoutChanged(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                            }

                        } catch (final Exception | OutOfMemoryError e) {
                            Logger.error(LOG_TAG, "Failed to handle layout change event.", e);
                        }
                    }
                });

                // updateRootViewState acts only while the frame capturer is active.
                updateRootViewState(v);

            } catch (final Exception | OutOfMemoryError ex) {
                Logger.error(LOG_TAG, "Failed to register touch event.", ex);
            }
        }
    };

    /**
     * Attached to scroll containers by registerScrollView. It posts a re-measure of the
     * container's own history, and logs a warning if the container is no longer mapped.
     */
    private final View.OnLayoutChangeListener scrollViewLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            HandlerUtils.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (lock) {
                            final ScrollViewState info = scrollViewStates.get(v);
                            if (info == null) {
                                Logger.warn(LOG_TAG, "Didn't find scroll view in mScrollViewToInfoMap map in mScrollViewLayoutChangeListener.");
                            } else {
                                updateViewState(v, scrollViewStates.get(v));
                            }
                        }

                    } catch (final Exception | OutOfMemoryError e) {
                        Logger.error(LOG_TAG, "Failed to handle ScrollView layout change event.", e);
                    }
                }
            });
        }
    };

    /**
     * For trackers of edit fields, losing focus stamps sinceTime with the current time and clears
     * changed. Gaining focus clears sinceTime and sets changed. Trackers of other views are left
     * alone.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            final long now = System.currentTimeMillis();
            synchronized (lock) {
                for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                    if (entry.getValue().editType != EditFieldType.None) {
                        if (entry.getKey() == oldFocus) {
                            entry.getValue().sinceTime = now;
                            entry.getValue().changed = false;
                        } else if (entry.getKey() == newFocus) {
                            entry.getValue().sinceTime = null;
                            entry.getValue().changed = true;
                        }
                    }
                }
            }
        }
    };

    /**
     * Added to the ViewTreeObserver of every registered view. The first pass finds scroll
     * containers that moved enough. The second pass refreshes every tracker and re-measures the
     * trackers anchored to a moved container.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            try {
                scrolledViews.clear();

                synchronized (lock) {
                    for (Map.Entry<View, ScrollViewState> entry : scrollViewStates.entrySet()) {
                        Point stored = entry.getValue().lastScroll;
                        View view = entry.getKey();

                        // A container counts as scrolled the first time it is seen, or once either
                        // axis moved at least the threshold since the stored point. With threshold
                        // 6 and stored (0,100), a scroll to (0,104) gives 4 and is ignored. A
                        // scroll to (0,107) gives 7, so (0,107) is stored. Small moves therefore
                        // add up until they pass the threshold.
                        if (stored == null || maxAxisDistance(view.getScrollX(), view.getScrollY(), stored.x, stored.y) >= getScrollThreshold()) {
                            if (stored == null) {
                                stored = new Point();
                                entry.getValue().lastScroll = stored;
                            }

                            stored.x = view.getScrollX();
                            stored.y = view.getScrollY();

                            scrolledViews.add(view);
                        }
                    }

                    for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                        // Every tracker is refreshed, whether its anchor scrolled or not.
                        entry.getValue().refresh();

                        View anchor = entry.getValue().getAnchor();

                        // Only trackers whose anchor is one of the moved containers get a new
                        // rect.
                        if (anchor != null && scrolledViews.contains(anchor)) {
                            updateViewState(entry.getKey(), entry.getValue());
                        }
                    }
                }

                scrolledViews.clear();

            } catch (final Exception | OutOfMemoryError e) {
                Logger.error(LOG_TAG, "Failed to register touch event.", e);
            }
        }
    };

    /**
     * When the JalvibexState reports a closed dialog, the positions of all shown and overlay
     * trackers are re-measured.
     */
    private final NotOnlyDialogClosedListener dialogClosedListener = new NotOnlyDialogClosedListener() {
        @Override
        public void onNotOnlyDialogClosed() {
            refreshAllViewStates();
        }
    };

    /**
     * Rejects null and, after RectUtils.normalize, rects with negative height or width. The
     * caller's Rect object itself is stored, so later changes to it change the mask.
     */
    public void addExcludedRect(Rect rect) {
        if (rect == null) {
            return;
        }

        RectUtils.normalize(rect, 0);

        if (rect.top > rect.bottom) {
            Log.w(Jalvibex.LOG_TAG, MessageFormat.format("Given {0} has negative height", rect));
            return;
        }

        if (rect.left > rect.right) {
            Log.w(Jalvibex.LOG_TAG, MessageFormat.format("Given {0} has negative width", rect));
            return;
        }

        synchronized (excludedRects) {
            // An equal rect already in the list makes this call a no-op.
            int index = indexOfRect(excludedRects, rect);

            if (index < 0) {
                excludedRects.add(rect);
            }
        }
    }

    /**
     * Removes the first stored rect equal to the given one. A rect that is not stored is ignored.
     */
    public void removeExcludedRect(Rect rect) {
        if (rect == null) {
            return;
        }

        synchronized (excludedRects) {
            int index = indexOfRect(excludedRects, rect);

            if (index >= 0) {
                excludedRects.remove(index);
            }
        }
    }

    public void clearExcludedRects() {
        synchronized (excludedRects) {
            excludedRects.clear();
        }
    }

    /**
     * Copies the list under its monitor, so callers can iterate without locking. The Rect objects
     * in the copy are the stored ones.
     */
    public ArrayList<Rect> getExcludedRects() {
        ArrayList<Rect> result = new ArrayList<>();

        synchronized (excludedRects) {
            result.addAll(excludedRects);
        }

        return result;
    }

    /**
     * Linear search by Rect.equals. Returns -1 when there is no match or the list is null.
     */
    private int indexOfRect(ArrayList<Rect> collection, Rect rect) {
        if (collection != null) {
            for (int i = 0; i < collection.size(); ++i) {
                if (collection.get(i).equals(rect)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Registers the view as a plain tracker, neither web view nor decor. overlay is passed through
     * to the tracker and to any EditText descendants.
     */
    public void watchView(View view, boolean overlay) {
        registerViewState(view, false, false, overlay);
    }

    /**
     * Each call creates a new tracker that replaces any earlier one for the view. For non-decor
     * views it also registers the scroll container and root view, and it attaches the layout,
     * scroll and, for edit fields, focus listeners. For non-decor views it then registers EditText
     * descendants. Returns null only for a null view.
     */
    private BaseViewTracker registerViewState(View v, boolean webView, boolean appDecor, boolean overlay) {
        final BaseViewTracker result;

        if (v != null) {
            BaseViewTracker existing = null;

            synchronized (lock) {
                // Pixel thresholds are derived from the first registered view's context.
                if (scrollThreshold == null) {
                    updateDensityThresholds(v.getContext());
                }

                View scrollContainer = null;
                boolean protectedView = false;
                boolean secureView = false;
                View rootView = null;

                // Decor trackers get no scroll container, no root view and no secure or protected
                // flag.
                if (!appDecor) {
                    scrollContainer = findScrollContainer(v);

                    if (scrollContainer != null) {
                        registerScrollView(scrollContainer);
                    }

                    // Both flags come from searching the activity's whole decor tree, so every
                    // view registered in an activity that holds one matching view gets the flag.
                    protectedView = hasProtectedView(v);
                    secureView = hasSecureView(v);

                    rootView = v.getRootView();
                    registerRootView(rootView);
                }

                // Read before the put below replaces it, so the old tracker's type can be
                // compared.
                existing = viewStates.get(v);

                if (webView) {
                    result = new WebViewTracker(scrollContainer, rootView, v);
                } else {
                    result = new BaseViewTracker(scrollContainer, rootView, overlay);
                }

                // Decor trackers are flagged as decor. That keeps them out of the masking loops and
                // feeds them to collectWindowRects.
                result.setDecor(appDecor);
                result.inactive = protectedView;
                result.ignored = secureView;

                // A web view that replaces a non-web tracker uses raw rects, and so does any web
                // view below Lollipop.
                if (existing != null && !(existing instanceof WebViewTracker) && result instanceof WebViewTracker) {
                    ((WebViewTracker) result).setUseRawRects(true);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && result instanceof WebViewTracker) {
                    ((WebViewTracker) result).setUseRawRects(true);
                }

                result.editType = EditFieldType.classify(v, webView);

                if (result.editType != EditFieldType.None) {
                    // Removing before adding keeps a single registration when a view is registered
                    // again.
                    v.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChangeListener);
                    v.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
                }

                viewStates.put(v, result);

                // An initial rect is recorded only if the view is already laid out. Otherwise the
                // first rect comes from the layout listener.
                if (ViewUtils.isLaidOutSafe(v, false)) {
                    final Context context = getCurrentContext(v);

                    if (context == null) {
                        return result;
                    }

                    int rotation = JalvibexCore.getInstance().getDeviceInfoProvider().getRotation(context);
                    result.addRect(new TimedRect(System.currentTimeMillis(), getScreenRect(v), rotation));
                    // The field starts as changed when it currently has focus.
                    result.changed = v.hasFocus();
                }
            }

            // Same remove-then-add pattern, so re-registration does not attach the listeners
            // twice.
            v.removeOnLayoutChangeListener(layoutChangeListener);
            v.addOnLayoutChangeListener(layoutChangeListener);

            v.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
            v.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);

            // Decor children are registered separately by registerActivityDecor.
            if (!appDecor) {
                registerChildren(v, v, overlay);
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Depth-first walk. Each EditText gets its own tracker whose scrollOwner is the anchor view,
     * so removing the anchor also removes these trackers. EditText views are not descended into,
     * and children that are neither EditText nor ViewGroup are ignored.
     */
    private void registerChildren(View view, View anchor, boolean overlay) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);

                if (child instanceof EditText) {
                    BaseViewTracker info = registerViewState(child, false, false, overlay);
                    info.scrollOwner = new WeakReference<>(anchor);
                } else if (child instanceof ViewGroup) {
                    registerChildren(child, anchor, overlay);
                }
            }
        }
    }

    public void registerWebView(WebView v) {
        // Skipped when isWebViewAttached reports the view's existing web tracker as already
        // attached.
        if (v != null && !isWebViewAttached(v)) {
            final WebViewTracker state = (WebViewTracker) registerViewState(v, true, false, false);

            if (state != null) {
                // The new tracker is handed to the web view instrumentor only after it is in
                // viewStates.
                JalvibexCore.getInstance().getWebViewInstrumentor().attach(v, state);
            }
        }
    }

    /**
     * Watches every element flagged jalvibex_secure in the layout that resolves to a view in the
     * activity. The loop ends at the root element's closing tag (depth 1). Any exception,
     * including a digit string too large for int, makes the method return false.
     */
    public boolean markSecureViewsFromLayout(@LayoutRes int layoutId, @NonNull Activity activity) {
        boolean result = true;
        XmlResourceParser parser = null;

        try {
            parser = activity.getResources().getLayout(layoutId);

            while (true) {
                int type = parser.next();

                // Depth 1 with END_TAG is the root element closing, which ends the document's
                // content.
                if (type == XmlPullParser.END_TAG && parser.getDepth() == 1) {
                    break;
                }

                // Only start tags can carry the flag and the id attribute.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (SecureLayoutParser.isSecureElement(activity, parser, "jalvibex_secure", false)) {
                    String viewId = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");

                    if (viewId != null) {
                        // Only the numeric "@<digits>" form resolves. Any other id form fails the
                        // digit check and is skipped.
                        viewId = viewId.replaceFirst("@", "");

                        if (NumberUtils.isDigits(viewId)) {
                            Integer id = Integer.parseInt(viewId);

                            // An id of 0 is skipped.
                            if (id != 0) {
                                View view = activity.findViewById(id);

                                if (view != null) {
                                    // The overlay flag is set when the found view's class package
                                    // passes the payment-view package check.
                                    boolean overlay = WebViewInstrumentor.isPaymentViewPackage(view.getClass().getPackage());
                                    watchView(view, overlay);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.error(LOG_TAG, "Failed to parse layout", e);
            result = false;
        } finally {
            if (parser != null) {
                // The parser is recycled in both the success and failure paths.
                SecureLayoutParser.recycle(parser);
            }
        }

        return result;
    }

    public void unregisterView(View v) {
        // Removes the tracker of any kind, decor included.
        removeView(v, false);
    }

    /**
     * With decorOnly set, only decor trackers are removed. Removing a masked ViewGroup
     * also drops the trackers whose scrollOwner is that group. Only the layout listener is
     * detached here.
     */
    void removeView(View v, boolean decorOnly) {
        if (v != null) {
            synchronized (lock) {
                final BaseViewTracker removed = viewStates.get(v);

                if (decorOnly && !removed.isDecor()) {
                    return;
                }

                viewStates.remove(v);

                // Dependent EditText trackers are dropped only when the removed tracker was not
                // decor and the view is a ViewGroup.
                if (removed != null && !removed.isDecor()) {
                    if (v instanceof ViewGroup) {
                        List<View> removable = new ArrayList<>();

                        // Matches are gathered first and removed afterwards, because removing
                        // inside the entrySet loop would break the iteration.
                        for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                            final View stateView = entry.getKey();

                            WeakReference<View> ownerReference = entry.getValue().scrollOwner;
                            View owner = ownerReference == null ? null : ownerReference.get();

                            if (owner == v) {
                                removable.add(stateView);
                            }
                        }

                        for (View removableView : removable) {
                            viewStates.remove(removableView);
                        }
                    }
                }
            }

            // The scroll and focus listeners stay attached to the view's ViewTreeObserver.
            v.removeOnLayoutChangeListener(layoutChangeListener);
        }
    }

    /**
     * True when any non-decor tracked view is currently shown.
     */
    public boolean hasVisibleViews() {
        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                if (entry.getKey().isShown() && !entry.getValue().isDecor()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Matches by Context identity. A null context gives false.
     */
    public boolean hasViewsInContext(Context context) {
        if (context != null) {
            synchronized (lock) {
                for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                    if (entry.getKey().getContext() == context && !entry.getValue().isDecor()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Decor trackers count here too, because a null overlay disables that filter.
     */
    public boolean hasActiveViewsSince(long time) {
        return hasViewsMatching(time, null);
    }

    /**
     * True for any web tracker whose view is shown now or whose timestamp is after time.
     */
    public boolean hasWebViewSince(long time) {
        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                if (entry.getValue() instanceof WebViewTracker && (entry.getKey().isShown() || entry.getValue().timestamp > time)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null overlay means no filter on the overlay flag. A tracker matches when its view is shown
     * now or was last stamped after time.
     */
    private boolean hasViewsMatching(long time, Boolean overlay) {
        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                if (overlay != null && overlay != entry.getValue().isOverlayWindow(entry.getKey())) {
                    continue;
                }

                if (entry.getKey().isShown() || entry.getValue().timestamp > time) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Any non-decor tracker counts, whether shown or not.
     */
    public boolean hasActiveViews() {
        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                if (!entry.getValue().isDecor()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Non-decor trackers whose overlay-window state equals the argument.
     */
    public boolean hasViewsWithFlag(boolean overlay) {
        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                if (!entry.getValue().isDecor() && overlay == entry.getValue().isOverlayWindow(entry.getKey())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Decor trackers are included.
     */
    public boolean hasRecentState(long time) {
        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                if (entry.getValue().hasInteractedSince(time)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasRecentlyChangedState(long time) {
        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                if (entry.getValue().hasMovedSince(time)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only web trackers are asked whether they were touched since time.
     */
    public boolean hasWebViewEvent(long time) {
        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                if (entry.getValue() instanceof WebViewTracker) {
                    WebViewTracker state = (WebViewTracker) entry.getValue();

                    if (state.isTouchedSince(time)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean hasRecentWebInput(long time) {
        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                if (entry.getValue() instanceof WebViewTracker) {
                    // Unlike hasWebViewSince, a timestamp equal to time also counts here.
                    if (entry.getKey().isShown() || entry.getValue().timestamp >= time) {
                        WebViewTracker state = (WebViewTracker) entry.getValue();

                        if (state.isPressedSince(time)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds the masking regions for the window min..max. Each masked tracker (isDecor false)
     * adds its rects, shifted by its scroll container and root view. Then come window rects,
     * keyboard rects when systemOverlay is set, and finally excluded rects. Any WholeScreen result
     * returns at once with a null list. The final result comes from the excluded-rect pass only,
     * so earlier Rects results show up only through the list.
     */
    public PrivacyRegions buildRecordingSnapshot(long min, long max, int rotation, boolean systemOverlay) {
        PrivacyResult result = PrivacyResult.None;

        // Re-measures positions first, but only when a layout happened within the last 200 ms.
        refreshViewStates();

        ArrayList<TimedRect> list = new ArrayList<>();
        // Cache entries live only for this call.
        rectCache.clear();

        DeviceInfoProvider deviceInfoProvider = JalvibexCore.getInstance().getDeviceInfoProvider();
        DisplayMetrics metrics = deviceInfoProvider.getScreenMetrics(JalvibexCore.getInstance().getCurrentContext());

        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                BaseViewTracker tracker = entry.getValue();

                if (tracker.isDecor()) {
                    continue;
                }

                // trackerMin can be later than min. With max 10000 and min 8000, a web view gets
                // 9000, an overlay window 8700, and another view 9000 if the capturer was active
                // within the last second, otherwise 8000.
                long trackerMin = resolveTimeWindow(entry.getKey(), tracker, min, max);

                // Shown trackers are stamped now. A hidden tracker is dropped once it has been
                // hidden longer than max - trackerMin, for example hidden 1500 ms with a 1000 ms
                // span.
                if (entry.getKey().isShown()) {
                    tracker.timestamp = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - tracker.timestamp > max - trackerMin) {
                    continue;
                }

                // A tracker with no recorded rect has nothing to mask.
                if (tracker.getRects().size() == 0) {
                    continue;
                }

                // changed defaults to the view's current focus when no focus event has set it.
                if (tracker.changed == null) {
                    tracker.changed = entry.getKey().hasFocus();
                }

                // A password field unchanged since trackerMin contributes nothing at all, neither
                // edit rects nor its own rects.
                if (tracker.editType == EditFieldType.PasswordEdit && !tracker.isChangedSince(trackerMin)) {
                    continue;
                }

                // Edit rects are gathered only while result is still None, so once one edit field
                // yields Rects, later edit fields skip this step.
                if (result == PrivacyResult.None && tracker.editType != EditFieldType.None) {
                    result = collectEditRects(entry, trackerMin, max, rotation, list);

                    if (result == PrivacyResult.WholeScreen) {
                        return new PrivacyRegions(result, null);
                    }
                }

                // Position of the anchor's scroll container over the period. Null without an
                // anchor or container history.
                Point scroll = getScrollPointForPeriod(tracker.getAnchor(), trackerMin, max);

                Rect rootRect;
                View secondaryView = tracker.getSecondaryView();

                // Many trackers share one root view, so its union rect is computed once per
                // snapshot.
                if (secondaryView != null && rectCache.containsKey(secondaryView)) {
                    rootRect = rectCache.get(secondaryView);
                } else {
                    rootRect = getRootRectForPeriod(tracker.getSecondaryView(), trackerMin, max);

                    if (secondaryView != null && rootRect != null) {
                        rectCache.put(secondaryView, rootRect);
                    }
                }

                // The tracker's rects, shifted by scroll and root, go into list. A WholeScreen
                // answer ends the snapshot with a full mask.
                if (TimedRect.collectRects(tracker.getRectHistory(), scroll, rootRect, trackerMin, max, rotation, list) == PrivacyResult.WholeScreen) {
                    return new PrivacyRegions(PrivacyResult.WholeScreen, null);
                }
            }

            // The window rects use the caller's min, not each tracker's trackerMin.
            result = collectWindowRects(min, max, rotation, list, metrics);

            if (result == PrivacyResult.WholeScreen) {
                return new PrivacyRegions(PrivacyResult.WholeScreen, null);
            }

            // Keyboard rects for the whole window are added only when systemOverlay is set.
            if (systemOverlay) {
                addKeyboardRects(min, max, rotation, list);
            }
        }

        // Excluded rects are collected after lock is released, under their own monitor.
        result = collectExcludedRects(list, metrics);
        return new PrivacyRegions(result, list);
    }

    /**
     * Forwards to the first web tracker found. With several web views registered, the map's
     * iteration order decides which one is used.
     */
    public void notifyViewsUpdated(String viewContext) {
        Map.Entry<View, BaseViewTracker> entry = findWebViewEntry();

        if (entry != null && entry.getValue() instanceof WebViewTracker) {
            ((WebViewTracker) entry.getValue()).getJsCallback().onViewsUpdated(viewContext);
        }
    }

    public void notifyFocusChanged(String viewContext) {
        Map.Entry<View, BaseViewTracker> entry = findWebViewEntry();

        if (entry != null && entry.getValue() instanceof WebViewTracker) {
            ((WebViewTracker) entry.getValue()).getJsCallback().onFocusChanged(viewContext);
        }
    }

    /**
     * The monitor is created on first use and kept for later events.
     */
    public void notifyAjaxEvent(String data) {
        if (ajaxMonitor == null) {
            ajaxMonitor = new AjaxNetworkMonitor();
        }

        ajaxMonitor.onAjaxNetworkEvent(data);
    }

    /**
     * Each excluded rect is added with time now and rotation 0. A rect reaching from 0,0 to at
     * least the screen size stops the loop and yields WholeScreen. On a 1080x2340 screen,
     * (0,0,1080,2400) does so. Rects added before it stay in the list. Otherwise the result is
     * Rects, even with no excluded rects.
     */
    private PrivacyResult collectExcludedRects(List<TimedRect> list, DisplayMetrics metrics) {
        long now = System.currentTimeMillis();
        PrivacyResult result = PrivacyResult.Rects;

        synchronized (excludedRects) {
            for (Rect rect : excludedRects) {
                if (rect.left <= 0 && rect.top <= 0 && rect.right >= metrics.widthPixels && rect.bottom >= metrics.heightPixels) {
                    result = PrivacyResult.WholeScreen;
                    break;
                }

                list.add(new TimedRect(now, rect, 0));
            }
        }

        return result;
    }

    /**
     * Masks the screen area outside the app's own windows in multi-window mode. This uses only
     * trackers flagged as decor (the activity decors) that are shown. It takes no lock itself, and
     * buildRecordingSnapshot calls it while holding lock. It also reuses scratchStates.
     */
    private PrivacyResult collectWindowRects(long min, long max, int rotation, List<TimedRect> list, DisplayMetrics metrics) {
        BaseFrameCapturer capturer = JalvibexCore.getInstance().getFrameCapturer();
        PrivacyResult result = PrivacyResult.None;

        // With the capturer inactive, no window masking is done.
        if (!capturer.isActive()) {
            return PrivacyResult.None;
        }

        windowRects.clear();

        for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
            BaseViewTracker tracker = entry.getValue();

            if (!tracker.isDecor() || !entry.getKey().isShown()) {
                continue;
            }

            scratchStates.clear();
            // Decor rects are collected with no scroll or root shift.
            TimedRect.collectRects(tracker.getRects(), null, null, min, max, rotation, scratchStates);

            if (scratchStates.size() == 0) {
                continue;
            }

            // If one decor's rects fall on different multi-window sides within the window, masking
            // falls back to the whole screen.
            if (hasMixedWindowStates(scratchStates, rotation, metrics)) {
                result = PrivacyResult.WholeScreen;
                break;
            }

            // The decor's rects for the window are reduced to one rect with
            // TimedRect.intersectBounds.
            Rect bounds = TimedRect.intersectBounds(scratchStates);
            windowRects.add(bounds);
        }

        if (result == PrivacyResult.None) {
            // The union of all decor bounds is treated as the app's area, and the screen part
            // outside it on the detected side is masked.
            Rect bounds = RectUtils.unionBounds(windowRects);

            TimedRect overlay = new TimedRect(System.currentTimeMillis(), computeMultiWindowRect(bounds, rotation, metrics), rotation);

            // An empty mask rect adds nothing and leaves the result None.
            if (!RectUtils.isEmpty(overlay.value)) {
                list.add(overlay);
                result = PrivacyResult.Rects;
            }
        }

        return result;
    }

    /**
     * Masks the screen part the app does not occupy. Left means the app sits on the left: on a
     * 1080x2340 screen with bounds.right 540 the mask is (540,0,1080,2340). Top masks below
     * bounds.bottom, Right masks from 0 to bounds.left, Bottom masks above bounds.top. Any other
     * state returns an empty rect.
     */
    private static Rect computeMultiWindowRect(Rect bounds, int rotation, DisplayMetrics metrics) {
        Rect rect = new Rect();

        MultiWindowState state = MultiWindowState.get(bounds, rotation, metrics);

        switch (state) {
            case Left:
                rect.left = bounds.right;
                rect.right = metrics.widthPixels;
                rect.bottom = metrics.heightPixels;
                break;

            case Top:
                rect.top = bounds.bottom;
                rect.right = metrics.widthPixels;
                rect.bottom = metrics.heightPixels;
                break;

            case Right:
                rect.right = bounds.left;
                rect.bottom = metrics.heightPixels;
                break;

            case Bottom:
                rect.bottom = bounds.top;
                rect.right = metrics.widthPixels;
                break;
        }

        return rect;
    }

    // Determine if states come from different sides
    private static boolean hasMixedWindowStates(List<TimedRect> list, int rotation, DisplayMetrics metrics) {
        // Each state is compared with the first one. Empty or single-item lists give false.
        if (list.size() > 1) {
            MultiWindowState state = MultiWindowState.get(list.get(0).value, rotation, metrics);

            for (int i = 1; i < list.size(); i++) {
                MultiWindowState compared = MultiWindowState.get(list.get(i).value, rotation, metrics);

                if (compared != state) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first entry whose view is a WebView. The entry is used after lock is released.
     */
    private Map.Entry<View, BaseViewTracker> findWebViewEntry() {
        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                if (entry.getKey() instanceof WebView) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * True only when the view's tracker is a web tracker and isTrackable returns false for the
     * view.
     */
    private boolean isWebViewAttached(View v) {
        synchronized (lock) {
            BaseViewTracker info = viewStates.get(v);
            return info instanceof WebViewTracker && !info.isTrackable(v);
        }
    }

    private long getLastInputTime() {
        long result;

        synchronized (timeLock) {
            result = lastInputTime;
        }

        return result;
    }

    private void setLastInputTime(long time) {
        synchronized (timeLock) {
            lastInputTime = time;
        }
    }

    /**
     * Gathers shown trackers that have rects, and shown scroll containers, under lock. It then
     * re-measures them through a handler runnable and waits at most 25 ms for it.
     */
    private void refreshViewStates() {
        final long now = System.currentTimeMillis();

        if (now - lastLayoutTime > 200) {
            // View positions are refreshed manually only if a relayout happened within the last 200ms.
            return;
        }

        final ArrayList<View> views = new ArrayList<>();
        final ArrayList<View> scrollViews = new ArrayList<>();

        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                if (entry.getKey().isShown() && entry.getValue().getRects().size() != 0) {
                    views.add(entry.getKey());
                }
            }

            for (View view : scrollViewStates.keySet()) {
                if (view.isShown()) {
                    scrollViews.add(view);
                }
            }
        }

        // Released only when the runnable finishes without exception. tryAcquire returns after at
        // most 25 ms either way and its result is ignored, so the re-measure can land after the
        // snapshot has read the histories.
        final Semaphore done = new Semaphore(0);

        HandlerUtils.postAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        for (View view : views) {
                            updateViewState(view, viewStates.get(view));
                        }

                        for (View view : scrollViews) {
                            updateViewState(view, scrollViewStates.get(view));
                        }
                    }

                    done.release();

                } catch (final Exception | OutOfMemoryError e) {
                    Logger.error(LOG_TAG, "Failed to add view state.", e);
                }
            }
        });

        try {
            done.tryAcquire(25, TimeUnit.MILLISECONDS);

        } catch (InterruptedException e) {
            // Just leave
        }
    }

    /**
     * Computed lazily from the core's current context when no view registration has set it yet.
     */
    private int getScrollThreshold() {
        if (scrollThreshold == null) {
            Context currentContext = JalvibexCore.getInstance().getCurrentContext();
            updateDensityThresholds(currentContext);
        }

        return scrollThreshold;
    }

    private int getKeyboardHeight() {
        if (keyboardHeightPx == null) {
            Context currentContext = JalvibexCore.getInstance().getCurrentContext();
            updateDensityThresholds(currentContext);
        }

        return keyboardHeightPx;
    }

    /**
     * A null context leaves both thresholds unchanged.
     */
    private void updateDensityThresholds(Context context) {
        if (context == null) {
            return;
        }

        DeviceInfoProvider deviceInfoProvider = JalvibexCore.getInstance().getDeviceInfoProvider();
        DisplayMetrics metrics = deviceInfoProvider.getDisplayMetrics(context);

        this.scrollThreshold = Math.round(metrics.density * 2);
        this.keyboardHeightPx = Math.round(metrics.density * 85);
    }

    /**
     * True when the keyboard went from shown to hidden at or after time.
     */
    public boolean isKeyboardHiddenSince(long time) {
        return keyboardHideTime != null && keyboardHideTime >= time;
    }

    /**
     * Each call puts a new, empty history for the root, so registering another view in the same
     * window restarts that root's history.
     */
    private void registerRootView(View view) {
        RectHistory history = new RectHistory();
        rootViewStates.put(view, history);

        if (ViewUtils.isLaidOutSafe(view, false)) {
            final Context context = getCurrentContext(view);

            if (context == null) {
                return;
            }

            int rotation = JalvibexCore.getInstance().getDeviceInfoProvider().getRotation(context);
            history.addRectIfChanged(System.currentTimeMillis(), getScreenRect(view), rotation);
        }
    }

    /**
     * Web trackers look back 1000 ms from max and overlay windows 1300 ms. Other trackers use min
     * unless the capturer was active within the last 1000 ms.
     */
    private long resolveTimeWindow(View view, BaseViewTracker tracker, long min, long max) {
        final int offset = 1300;
        final int staticThreshold = 1000;

        if (tracker instanceof WebViewTracker) {
            return max - staticThreshold;
        } else if (tracker.isOverlayWindow(view)) {
            return max - offset;
        } else {
            long now = System.currentTimeMillis();

            // While the capturer is active the stamp is refreshed on each call, so the 1000 ms
            // window also applies for a second after it stops. If it stopped at 5000, a call at
            // 5600 gives 600 < 1000 and max - 1000, while a call at 6200 gives min.
            if (JalvibexCore.getInstance().getFrameCapturer().isActive()) {
                setLastInputTime(now);
            }

            // Start the period earlier if the frame capturer was active within the last second.
            if (now - getLastInputTime() < staticThreshold) {
                return max - staticThreshold;
            }
        }

        return min;
    }

    /**
     * Skipped for ROTATION_180 or when nothing is tracked. Every keyboard rect is stamped with the
     * window end.
     */
    private void addKeyboardRects(long start, long end, int rotation, List<TimedRect> list) {
        if (rotation == Surface.ROTATION_180 || viewStates.size() == 0) {
            return;
        }

        // A keyboard hidden during the window counts as shown for that window.
        boolean wasSoftKeyboardShownInPeriod = keyboardHideTime != null && keyboardHideTime >= start;

        // With no activity in front the application's input method manager is asked.
        Context context = JalvibexCore.getInstance().getCurrentContext();
        InputMethodManager m = (InputMethodManager) (context != null ? context : JalvibexCore.getInstance().getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);

        if (m != null) {
            // The no-argument isActive reports whether any view is currently active in the input
            // method.
            boolean keyboardActive = m.isActive();

            if (keyboardActive || wasSoftKeyboardShownInPeriod) {
                // Shown keyboard rects are requested when the last measurement was shown or the
                // keyboard was hidden in the window.
                List<Rect> keyboardRects = getKeyboardRects(start, end, softKeyboardShown != null && softKeyboardShown || wasSoftKeyboardShownInPeriod);

                for (Rect keyboardRect : keyboardRects) {
                    list.add(new TimedRect(end, keyboardRect, rotation));
                }
            }
        }
    }

    /**
     * The checks run in this order. In V1 video mode only trackers that record snapshots count. An
     * unchanged field gives None. Snapshot trackers, ROTATION_180 and overlay windows mask the whole
     * screen. Otherwise the field must own the IME, be an EditContainer, or have seen the keyboard
     * hide inside the window.
     */
    private PrivacyResult collectEditRects(Map.Entry<View, BaseViewTracker> entry, long min, long max, int rotation, List<TimedRect> list) {
        boolean matchingMode = JalvibexCore.getInstance().getRecordingConfig().getVideoMode() != InternalVideoMode.V1 || entry.getValue().recordsSnapshots;

        if (!matchingMode) {
            return PrivacyResult.None;
        }

        if (!entry.getValue().isChangedSince(min)) {
            return PrivacyResult.None;
        }

        if (entry.getValue().recordsSnapshots) {
            return PrivacyResult.WholeScreen;
        }

        if (rotation == Surface.ROTATION_180) {
            return PrivacyResult.WholeScreen;
        }

        if (entry.getValue().isOverlayWindow(entry.getKey())) {
            return PrivacyResult.WholeScreen;
        }

        boolean wasKeyboardActive = false;

        // isActive with the view reports whether this particular field owns the input method.
        InputMethodManager m = (InputMethodManager) getCurrentContext(entry.getKey()).getSystemService(Context.INPUT_METHOD_SERVICE);

        if (m != null) {
            wasKeyboardActive = m.isActive(entry.getKey());
        }

        boolean editFieldRequest = entry.getValue().editType == EditFieldType.EditContainer || wasKeyboardActive;
        boolean keyboardHidden = keyboardHideTime != null && keyboardHideTime >= min;

        if (!editFieldRequest && !keyboardHidden) {
            return PrivacyResult.None;
        }

        // The keyboard is re-measured unless it was last seen hidden.
        if (softKeyboardShown == null || softKeyboardShown == true) {
            updateKeyboardState(entry.getKey());
        }

        boolean handleKeyboard = softKeyboardShown != null && softKeyboardShown || keyboardHidden;
        PrivacyResult result;

        // Keyboard rects from the window are added, each stamped with max.
        if (handleKeyboard) {
            List<Rect> keyboardRects = getKeyboardRects(min, max, true);

            for (Rect rect : keyboardRects) {
                list.add(new TimedRect(max, rect, rotation));
            }

            result = PrivacyResult.Rects;

        } else if (entry.getValue().editType == EditFieldType.EditContainer) {
            DeviceInfoProvider deviceInfoProvider = JalvibexCore.getInstance().getDeviceInfoProvider();
            DisplayMetrics metrics = deviceInfoProvider.getDisplayMetrics(getCurrentContext(entry.getKey()));

            List<TimedRect> rectHistory = entry.getValue().getRects();

            if (rectHistory.isEmpty()) {
                return PrivacyResult.None;
            }

            int top = rectHistory.get(rectHistory.size() - 1).value.bottom;

            Rect container = new Rect(0, top, metrics.widthPixels, metrics.heightPixels);

            list.add(new TimedRect(max, container, rotation));
            result = PrivacyResult.Rects;

        } else {
            result = PrivacyResult.None;
        }

        return result;
    }

    /**
     * Picks the recorded keyboard areas for the period and soft flag, and converts them to plain
     * rects under the list monitor.
     */
    private List<Rect> getKeyboardRects(long min, long max, boolean soft) {
        List<Rect> result;

        synchronized (keyboardRects) {
            List<TimedKeyboardRect<Rect>> rects = TimedKeyboardRect.collectInPeriod(keyboardRects, min, max, soft);
            result = RectUtils.toRects(rects);
        }

        return result;
    }

    /**
     * Returns the top-left corner of the highest container rect in the window, in the shared
     * tmpPoint. With rect tops 300 and 180, y is 180 and x is the second rect's left. Returns null
     * when the container has no rect in the window.
     */
    private Point getScrollPointForPeriod(View view, long min, long max) {
        Point result = null;

        if (view != null) {
            final ScrollViewState info = scrollViewStates.get(view);

            if (info != null) {
                final Context context = getCurrentContext(view);

                if (context == null) {
                    return null;
                }

                int rotation = JalvibexCore.getInstance().getDeviceInfoProvider().getRotation(context);

                scratchStates.clear();
                TimedRect.collectRects(info.getRects(), null, null, min, max, rotation, scratchStates);

                if (scratchStates.size() != 0) {
                    Rect top = getTopRect(scratchStates);

                    tmpPoint.y = top.top;
                    tmpPoint.x = top.left;

                    result = tmpPoint;
                }

            } else {
                Logger.warn(LOG_TAG, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
            }
        }

        return result;
    }

    /**
     * Union of the root view's rects within the window. Null when the root is unknown or has none
     * in the window.
     */
    private Rect getRootRectForPeriod(View view, long min, long max) {
        Rect result = null;

        if (view != null) {
            final RectHistory info = rootViewStates.get(view);

            if (info != null) {
                final Context context = getCurrentContext(view);

                if (context == null) {
                    return null;
                }

                int rotation = JalvibexCore.getInstance().getDeviceInfoProvider().getRotation(context);

                scratchStates.clear();
                TimedRect.collectRects(info.getRects(), null, null, min, max, rotation, scratchStates);

                if (scratchStates.size() != 0) {
                    result = TimedRect.unionBounds(scratchStates);
                }

            } else {
                Logger.warn(LOG_TAG, "mScrollViewToInfoMap doesn't contain view in getViewStatesForPeriod()");
            }
        }

        return result;
    }

    /**
     * Among rects with equal top, the earliest in the list wins.
     */
    private Rect getTopRect(List<TimedRect> states) {
        Rect top = states.get(0).value;

        for (int i = 1; i < states.size(); i++) {
            Rect rect = states.get(i).value;

            if (rect.top < top.top) {
                top = rect;
            }
        }

        return top;
    }

    private boolean hasSecureView(@NonNull View view) {
        // With secure tracking disabled, no tracker is flagged secure.
        if (!ViewProbe.secureTrackingEnabled) {
            return false;
        }

        return containsMatchingView(view, secureViewFilter);
    }

    private boolean hasProtectedView(@NonNull View view) {
        // With protected tracking disabled, no tracker is flagged protected.
        if (!ViewProbe.protectedTrackingEnabled) {
            return false;
        }

        return containsMatchingView(view, protectedViewFilter);
    }

    /**
     * Finds the activity through the view's context or, failing that, its root view's context. It
     * then searches the activity's whole decor tree for a match. A view outside any activity gives
     * false.
     */
    private static boolean containsMatchingView(@NonNull View view, ViewFilter<View> filter) {
        boolean result = false;

        Context context = view.getContext();

        if (!(context instanceof Activity)) {
            View root = view.getRootView();

            if (root != null) {
                context = root.getContext();
            }
        }

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;

            if (activity.getWindow() != null) {
                View decor = activity.getWindow().getDecorView();

                if (decor != null) {
                    result = ViewUtils.getView(decor, filter) != null;
                }
            }
        }

        return result;
    }

    /**
     * Each call creates a new state that replaces an earlier one, dropping its last scroll point
     * and offset.
     */
    private void registerScrollView(View view) {
        view.removeOnLayoutChangeListener(scrollViewLayoutListener);
        view.addOnLayoutChangeListener(scrollViewLayoutListener);

        View appBarContainer = null;

        if (ViewProbe.offsetTrackingEnabled) {
            appBarContainer = findAppBarContent(view);
        }

        ScrollViewState info = new ScrollViewState(new WeakReference<>(appBarContainer));

        if (ViewUtils.isLaidOutSafe(view, false)) {
            final Context context = getCurrentContext(view);

            if (context == null) {
                return;
            }

            int rotation = JalvibexCore.getInstance().getDeviceInfoProvider().getRotation(context);
            info.addRectIfChanged(System.currentTimeMillis(), getScreenRect(view), rotation);
        }

        scrollViewStates.put(view, info);
    }

    /**
     * Walks up from the parent, never returning the view itself. It stops at the nearest
     * ScrollView or, with offset tracking on, a probe-matched container. Returns null on reaching
     * a parent that is not a View.
     */
    public static View findScrollContainer(View view) {
        while (true) {
            ViewParent parent = view.getParent();

            if (parent instanceof View) {
                view = (View) parent;

                if (view instanceof ScrollView) {
                    break;
                } else if (ViewProbe.offsetTrackingEnabled && ViewProbe.isScrollContainer(view)) {
                    break;
                }
            } else {
                view = null;
                break;
            }
        }

        return view;
    }

    /**
     * Records the keyboard area for tracked views only. It runs for EditText views, or when the
     * video mode does not capture the keyboard and the tracker is flagged as decor and is not an
     * overlay.
     */
    private void updateKeyboardState(View v) {
        // Computed before taking any lock.
        boolean rootIsBottomAligned = isNotOnTopWindow();

        final BaseViewTracker tracker;

        synchronized (lock) {
            tracker = viewStates.get(v);
        }

        if (tracker == null) {
            return;
        }

        RecordingConfig config = JalvibexCore.getInstance().getRecordingConfig();

        if (config == null || config.getVideoMode() == null) {
            return;
        }

        boolean collect = !config.getVideoMode().capturesVideoWithKeyboard();
        collect = collect && tracker.isDecor() && !tracker.isOverlayWindow(v);

        if (v instanceof EditText || collect) {
            synchronized (keyboardRects) {
                // Old entries are trimmed before a new one may be added.
                HistoryTrimmer.Default.trim(this.keyboardRects, 300);

                final Context context = getCurrentContext(v);

                if (context == null) {
                    return;
                }

                DeviceInfoProvider deviceInfoProvider = JalvibexCore.getInstance().getDeviceInfoProvider();
                DisplayMetrics metrics = deviceInfoProvider.getDisplayMetrics(context);

                try {
                    v.getWindowVisibleDisplayFrame(tmpVisibleFrame);

                } catch (Exception ex) {
                    Logger.error(LOG_TAG, "getWindowVisibleDisplayFrame() method failed.", ex);
                    return;
                }

                boolean wasSoftKeyboardShown = softKeyboardShown != null && softKeyboardShown;
                softKeyboardShown = ViewUtils.isSoftKeyboardShown(metrics, tmpVisibleFrame);

                long now = System.currentTimeMillis();

                // On a change from shown to hidden, the hide time is stamped and no rect is
                // recorded.
                if (!softKeyboardShown && wasSoftKeyboardShown) {
                    keyboardHideTime = now;
                    return;
                }

                int top = tmpVisibleFrame.bottom;

                // When the root window is not on top, the area is raised by the keyboard height. A
                // visible frame bottom of 1400 with height 234 gives top 1166 and the rect
                // (0,1166,width,height).
                if (rootIsBottomAligned) {
                    top -= getKeyboardHeight();
                }

                // Top is clamped at 0.
                top = Math.max(0, top);

                tmpKeyboardRect.set(0, top, metrics.widthPixels, metrics.heightPixels);

                // An area is appended only when it differs from the last one. A copy is stored
                // because tmpKeyboardRect is reused.
                if (this.keyboardRects.size() == 0 || !tmpKeyboardRect.equals(this.keyboardRects.get(this.keyboardRects.size() - 1).value)) {
                    this.keyboardRects.add(new TimedKeyboardRect<>(new Rect(tmpKeyboardRect), now));
                }
            }
        }
    }

    /**
     * No capturer gives false, and an inactive capturer gives true. Otherwise it takes the latest
     * rect of the first root history in the map's iteration order. It returns true unless that
     * rect's multi-window state is Top, and also true when no rect is available.
     */
    private boolean isNotOnTopWindow() {
        BaseFrameCapturer capturer = JalvibexCore.getInstance().getFrameCapturer();

        if (capturer == null) {
            return false;
        } else if (!capturer.isActive()) {
            return true;
        }

        Collection<RectHistory> rects;

        synchronized (lock) {
            rects = rootViewStates.values();
        }

        if (rects.size() == 0) {
            return true;
        }

        RectHistory history = rects.iterator().next();

        if (history == null || history.getRects().size() == 0) {
            return true;
        }

        TimedRect state = history.getRects().get(history.getRects().size() - 1);

        if (state == null || state.value == null) {
            return true;
        }

        final MultiWindowState windowState = MultiWindowState.get(state.value);
        return windowState != MultiWindowState.Top;
    }

    /**
     * Starts only from a probe-matched container and walks up the ancestors. At each level it
     * scans the parent's children for app bar content. The first match gets the offset listener
     * and is returned.
     */
    private View findAppBarContent(View view) {
        if (ViewProbe.isScrollContainer(view)) {
            while (true) {
                ViewParent next = view.getParent();

                if (!(next instanceof View)) {
                    break;
                }

                ViewGroup container = (ViewGroup) next;

                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);

                    if (ViewProbe.isAppBarContent(child)) {
                        offsetMonitor.attachListener(child);
                        return child;
                    }
                }

                view = (View) next;
            }
        }

        return null;
    }

    /**
     * Re-measures every shown or overlay tracker, decor included, and stamps the shown ones now.
     */
    @UiThread
    public void refreshAllViewStates() {
        long now = System.currentTimeMillis();

        synchronized (lock) {
            for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                final View v = entry.getKey();

                boolean shown = v.isShown();

                if (shown || entry.getValue().isOverlayWindow(v)) {
                    if (shown) {
                        entry.getValue().timestamp = now;
                    }

                    updateViewState(v, entry.getValue());
                }
            }
        }
    }

    /**
     * Offset changes are posted to the handler. There the code finds the scroll container that
     * owns the app bar and ignores changes below the threshold: with threshold 6, -100 to -103 is
     * ignored, while -110 is stored. A stored change re-measures the container and every tracker
     * anchored to it.
     */
    private void initOffsetMonitor() {
        AppBarLayoutListener.OffsetCallback callback = new AppBarLayoutListener.OffsetCallback() {
            @Override
            public void onOffsetChanged(final View appBar, final int verticalOffset) {
                HandlerUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (lock) {
                                final View view = findScrollViewOwner(appBar);

                                if (view == null) {
                                    return;
                                }

                                ScrollViewState info = scrollViewStates.get(view);

                                if (info.offset != null && Math.abs(info.offset - verticalOffset) < getScrollThreshold()) {
                                    return;
                                } else {
                                    info.offset = verticalOffset;
                                }

                                updateViewState(view, info);

                                for (Map.Entry<View, BaseViewTracker> entry : viewStates.entrySet()) {
                                    if (entry.getValue().getAnchor() == view) {
                                        updateViewState(entry.getKey(), entry.getValue());
                                    }
                                }
                            }

                        } catch (final Exception | OutOfMemoryError e) {
                            Logger.error(LOG_TAG, "Failed to handle offset changed event.", e);
                        }
                    }
                });
            }
        };

        offsetMonitor = new AppBarLayoutListener(callback, ViewProbe.appBarLibrary);
    }

    /**
     * Returns the first container whose recorded app bar content is that view. Called while
     * holding lock.
     */
    private View findScrollViewOwner(View appBar) {
        for (Map.Entry<View, ScrollViewState> entry : scrollViewStates.entrySet()) {
            if (entry.getValue().getAppBarContent() == appBar) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Screen position from getLocationOnScreen plus the view's current size.
     */
    private Rect getScreenRect(View view) {
        int x, y;

        synchronized (locationBuffer) {
            view.getLocationOnScreen(locationBuffer);

            x = locationBuffer[0];
            y = locationBuffer[1];
        }

        return new Rect(x, y, x + view.getWidth(), y + view.getHeight());
    }

    /**
     * The core's current context is preferred, and the view's own context is the fallback.
     */
    private Context getCurrentContext(View view) {
        Context result = JalvibexCore.getInstance().getCurrentContext();

        if (result == null) {
            result = view.getContext();
        }

        return result;
    }

    /**
     * The view is measured before the null history check, and an empty rect records nothing. The
     * history is trimmed with 1000 for web trackers and 300 otherwise. The rect is stretched to
     * the full screen width unless the tracker keeps its horizontal bounds. addRectIfChanged then
     * decides whether to store it.
     */
    private void updateViewState(View view, RectHistory history) {
        long now = System.currentTimeMillis();

        int screenX, screenY;

        synchronized (locationBuffer) {
            view.getLocationOnScreen(locationBuffer);
            screenX = locationBuffer[0];
            screenY = locationBuffer[1];
        }

        Rect rect = new Rect(screenX, screenY, screenX + view.getWidth(), screenY + view.getHeight());

        if (RectUtils.isEmpty(rect)) {
            return;
        }

        synchronized (lock) {
            if (history == null) {
                Logger.warn(LOG_TAG, "viewToInfoMap doesn't contain view");
                return;
            }

            long offset = history instanceof WebViewTracker ? 1000 : 300;
            HistoryTrimmer.Default.trim(history, offset);

            final Context context = getCurrentContext(view);

            if (context == null) {
                return;
            }

            DeviceInfoProvider deviceInfoProvider = JalvibexCore.getInstance().getDeviceInfoProvider();
            int rotation = deviceInfoProvider.getRotation(context);

            // Trackers without their own horizontal bounds span the whole screen width.
            if (history instanceof BaseViewTracker && !((BaseViewTracker) history).keepsHorizontalBounds()) {
                rect.left = 0;
                rect.right = deviceInfoProvider.getScreenWidth(context);
            }

            history.addRectIfChanged(now, rect, rotation);
        }
    }

    /**
     * Larger of the two axis distances: (0,104) against (0,100) gives 4.
     */
    private int maxAxisDistance(int x1, int y1, int x2, int y2) {
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    /**
     * Active only while the capturer runs. It finds the tracker's root view and root history under
     * lock, then re-measures outside it, since updateViewState takes lock itself.
     */
    private void updateRootViewState(View v) {
        BaseFrameCapturer capturer = JalvibexCore.getInstance().getFrameCapturer();

        if (capturer != null && capturer.isActive()) {
            View rootView;
            RectHistory info;

            synchronized (lock) {
                BaseViewTracker tracker = viewStates.get(v);

                if (tracker == null) {
                    return;
                }

                rootView = tracker.getSecondaryView();

                if (rootView == null) {
                    return;
                }

                info = rootViewStates.get(rootView);

                if (info == null) {
                    return;
                }
            }

            updateViewState(rootView, info);
        }
    }

    /**
     * Registers each activity decor once, from Lollipop on, unless its class is excluded, and
     * watches the edit fields in it.
     */
    public void registerActivityDecor(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
            return;
        }

        if (JalvibexCore.excludedActivityClasses.contains(activity.getClass())) {
            return;
        }

        View view = activity.getWindow().getDecorView();

        synchronized (lock) {
            // The containsKey check runs under the same lock as the registration, and Java
            // monitors are reentrant. Decor registration skips children, so edit fields in the
            // decor are registered with the decor as their scrollOwner.
            if (!viewStates.containsKey(view)) {
                registerViewState(view, false, true, false);
                registerChildren(view, view, false);
            }
        }
    }

    /**
     * The offset monitor exists only when offset tracking is enabled at construction. The dialog
     * listener is registered with the given state.
     */
    public ViewStateTracker(JalvibexState jalvibexState) {
        if (ViewProbe.offsetTrackingEnabled) {
            initOffsetMonitor();
        }

        jalvibexState.setNotOnlyDialogClosedListener(dialogClosedListener);
    }
}
