/*
 * Captures app frames by drawing the current activity's windows onto the inherited canvas, either
 * as a repeating video loop or as a single frame. start posts drawVideoRunnable, which runs
 * obtainFrame. obtainFrameInternal gets the windows from the window manager's view list through
 * reflection, or falls back to the decor view, and puts them in order. It skips the frame while
 * scroll, touch or orientation flags are active, and otherwise lets drawViews paint each window.
 * Its finally posts obtainFrameRunnable, which copies the bitmap into the pixel buffer, passes it
 * to the frame writer and schedules the next drawVideoRunnable. On API 21 to 27, active ripple
 * drawables are cleared through reflection before drawing and restored after it.
 */
package com.jalvibex.library.capture;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.OrientationMode;
import com.jalvibex.library.capture.model.CaptureState;
import com.jalvibex.library.capture.model.FrameInfo;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.events.touch.TouchOverlayManager;
import com.jalvibex.library.events.touch.WindowFields;
import com.jalvibex.library.tracking.TimedFlag;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.ReflectionUtils;
import com.jalvibex.library.util.HandlerUtils;
import com.jalvibex.library.util.ViewProbe;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

class ViewFrameGrabber extends BaseFrameCapturer {

    private static final String TAG = ViewFrameGrabber.class.getSimpleName();

    /**
     * Set by start and cleared by drawView after the first reflective background draw, so that
     * extra background pass runs once per start.
     */
    private volatile boolean capturing;
    /**
     * Becomes true when collecting or restoring ripple state fails. After that, drawViews stops
     * calling findRippleViews and restoreRippleStates, and nothing shown resets it.
     */
    private boolean needsRedraw;

    /**
     * Driven by the touch overlay callback. shouldSkipFrame reads it under the same monitor that
     * animationListener writes it under, and while it is active no views are drawn.
     */
    private final TimedFlag frameDebouncer = new TimedFlag(250, TimedFlag.TriggerMode.OnFalse);
    /**
     * Holds the drawables cleared in the current frame. Entry i pairs with rippleStates entry i,
     * which holds the values to write back.
     */
    private final ArrayList<RippleDrawable> rippleDrawables = new ArrayList<>();
    /**
     * Grows to the largest number of drawables seen and is never cleared, so RippleState objects
     * are reused across frames.
     */
    private final ArrayList<RippleState> rippleStates = new ArrayList<>();
    /**
     * Holds views whose ripple count was above zero. restoreRippleStates invalidates each one
     * after writing its state back.
     */
    private final ArrayList<View> rippleViews = new ArrayList<>();

    /**
     * Maps a window root to the flat list of views that collectChildViews gathered for it.
     * drawViewTree draws that list and then empties it. The weak keys keep a detached root from
     * being held here.
     */
    private final WeakHashMap<View, List<View>> viewChildren = new WeakHashMap<>();
    /**
     * Holds the views that have scrollListener registered, so stop can remove it from each one.
     * The set is weak, so it does not keep views alive.
     */
    private final Set<View> scrollViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Scratch list for getWindowManagerViews, reused on every frame to avoid allocating a new one.
     */
    private final ArrayList<View> orderedViews = new ArrayList<>();

    private final Rect tmpRect = new Rect();

    /**
     * Set during a layout change when an active ripple is found. It makes drawViews drop the whole
     * frame.
     */
    private boolean hasPendingRipple;
    /**
     * Once reading the coordinator children fails, later calls return false at once instead of
     * retrying the reflection.
     */
    private boolean coordinatorFailed = false;

    /**
     * The live callback list of the platform animation handler, read on every check. It is dropped
     * for good when iterating it throws.
     */
    private List<?> animationCallbacks;

    /**
     * Marks that the one-time reflective lookup was tried, whether or not it succeeded.
     */
    private boolean animationHandlerReady;

    /**
     * Null means the last attempt produced no usable frame. obtainFrameRunnable then sends the
     * buffer stamped with the current time and true, instead of copying the bitmap.
     */
    private Long lastFrameTime;
    /**
     * Hash of the last window list. When it changes, the canvas is cleared to black and the scroll
     * listeners are registered again.
     */
    private Integer lastViewsHash;
    /**
     * Stays at -1 until the first drawn list. After that, any change in the window count triggers
     * layoutFlag.
     */
    private int previousViewCount = -1;
    /**
     * Set once a needed reflective member is missing. From then on window-manager lookup and
     * reflective drawing are skipped, and frames use the decor view and plain view.draw.
     */
    private boolean reflectionDisabled;
    /**
     * Parallel to the list that collectWindowViews builds: each entry is the start time of the
     * view at the same index, with 0 for windows that are not activity windows.
     */
    private final ArrayList<Long> windowTimes = new ArrayList<>();
    /**
     * Filled by the activity tracker on each collection and looked up by activity instance key.
     */
    private final HashMap<String, Long> activityTimes = new HashMap<>();
    private final Paint backgroundPaint = new Paint();
    /**
     * Triggered by scrollListener and read under its own monitor. While active, frames are
     * skipped.
     */
    private final TimedFlag scrollFlag = new TimedFlag(250, TimedFlag.TriggerMode.OnTrue);
    /**
     * Triggered when the orientation changes between frames. While active, frames are skipped.
     */
    private final TimedFlag changedFlag = new TimedFlag(250, TimedFlag.TriggerMode.OnTrue);
    /**
     * Triggered when the window count changes. While active, a found ripple makes drawViews drop
     * the frame instead of clearing the ripple.
     */
    private final TimedFlag layoutFlag = new TimedFlag(250, TimedFlag.TriggerMode.OnTrue);

    ViewFrameGrabber(@NonNull EncoderCallback encoderCallback, Handler handler,
                     ScreenCapture screenCapture) {
        super(encoderCallback, handler, screenCapture);
    }

    @Override
    public void start() {
        // capturing is set before the first frame so that frame's drawView makes the one
        // reflective background pass.
        capturing = true;
        beginCapture(CaptureType.Video);
        // The first frame waits 50 ms. Each later frame is scheduled by obtainFrameRunnable.
        HandlerUtils.postDelayed(drawVideoRunnable, 50);

        final TouchOverlayManager touchOverlayManager =
            JalvibexCore.getInstance().getTouchOverlayManager();
        if (touchOverlayManager != null) {
            touchOverlayManager.setCallback(animationListener);
        }
    }

    @Override
    public void stop() {
        // The inherited bitmap is released here, so the next frame has to prepare a new one.
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }

        // With both values null, the next frame neither counts as an orientation change nor clears
        // the canvas for a new list, but it does register the scroll listeners again.
        lastOrientation = null;
        lastViewsHash = null;

        // The touch callback set by start and the scroll listeners set by the frames are removed;
        // start and its next frame set them again.
        final TouchOverlayManager touchOverlayManager =
            JalvibexCore.getInstance().getTouchOverlayManager();
        if (touchOverlayManager != null) {
            touchOverlayManager.setCallback(null);
        }

        for (View v : scrollViews) {
            v.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        scrollViews.clear();
    }

    @Override
    public CaptureState getCaptureState() {
        return captureState;
    }

    @Override
    public ByteBuffer getPixelBuffer() {
        return frameBuffer;
    }

    @Override
    public FrameInfo getFrameInfo() {
        return frameInfo;
    }

    @Override
    public boolean captureSingleFrame() {
        // Single frames are only taken up to API 27; on later versions this returns false without
        // drawing.
        if (Build.VERSION.SDK_INT <= 27) {
            beginCapture(CaptureType.SingleFrame);
            // forced makes obtainFrame wait for the capture lock instead of giving up, so the
            // frame is drawn before this returns.
            obtainFrame(CaptureType.SingleFrame, true);
            // lastFrameTime is set when a frame was drawn and also when the capture state was not
            // ready. Only a ready state copies the bitmap pixels into the buffer.
            if (lastFrameTime != null) {
                if (captureState.isReady()) {
                    ((Buffer) frameBuffer).rewind();
                    frameBitmap.copyPixelsToBuffer(frameBuffer);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Reports whether any of the three timed flags is active: recent scrolling, a recent
     * orientation change, or an active touch. The scroll and touch flags are read under their own
     * monitors because their listeners write them from callbacks.
     */
    private boolean shouldSkipFrame() {
        final boolean hasScroll;
        synchronized (scrollFlag) {
            hasScroll = scrollFlag.isActive();
        }

        final boolean hasAnimation;
        synchronized (frameDebouncer) {
            hasAnimation = frameDebouncer.isActive();
        }

        return
            hasScroll ||
            changedFlag.isActive() ||
            hasAnimation;
    }

    /**
     * Prefers the full window-manager list. If that is empty or null, it uses the activity's decor
     * view alone, and returns null when that is also missing.
     */
    private List<View> getViewsToDraw(Activity activity) {
        List<View> viewList = getWindowManagerViews(activity);

        if (CollectionUtils.isEmpty(viewList)) {
            View activityView = getDecorView(activity);
            if (activityView != null) {
                viewList = Collections.singletonList(activityView);
            } else {
                viewList = null;
            }
        }

        return viewList;
    }

    /**
     * Returns windows from bottom to top. It walks the ordered list from the top down and stops at
     * the first opaque activity or dialog window, because nothing below it can show. For example,
     * with [A, D, P] and D opaque, P is added, then D, then the walk stops, giving [D, P].
     */
    private List<View> getWindowManagerViews(Activity activity) {
        List<View> viewList = null;
        // Once reflection is disabled this returns null every time, so getViewsToDraw always falls
        // back to the decor view.
        if (!reflectionDisabled) {
            viewList = new LinkedList<>();

            try {
                WindowManager manager = (WindowManager) JalvibexCore.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);

                Object windowManagerGlobal = null;
                try {
                    Field primaryWindowManagerGlobal = WindowFields.getWindowManagerGlobalField();
                    windowManagerGlobal = primaryWindowManagerGlobal.get(manager);
                } catch (NoSuchFieldException e) {
                    // A missing field disables every later reflective path in this class, not just
                    // this lookup.
                    reflectionDisabled = true;
                }

                if (windowManagerGlobal == null) {
                    return null;
                }

                List<?> views = WindowFields.getViewList(windowManagerGlobal);
                if (views != null) {
                    orderedViews.clear();
                    collectViews(views, activity, orderedViews);

                    for (int k = orderedViews.size() - 1; k >= 0; k--) {
                        final View currentView = orderedViews.get(k);

                        final Context context = ViewUtils.getContext(currentView);
                        if (context == null)
                            continue;

                        // Prepending keeps the result in bottom-to-top order while the loop walks
                        // from the top.
                        viewList.add(0, currentView);

                        WindowManager.LayoutParams params = (WindowManager.LayoutParams)currentView.getLayoutParams();
                        // The cast is valid because collectWindowViews only keeps views whose
                        // layout params are WindowManager.LayoutParams.
                        if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                            Activity currentActivity = (Activity)context;
                            // When the activity that owns a full window is not on top, the whole
                            // frame is abandoned by returning null.
                            if (isNotOnTop(currentActivity)) {
                                return null;
                            }

                            final ActivityThemeInfo themeInfo = getThemeInfo(currentActivity);
                            if (isOpaqueView(currentView, themeInfo)) {
                                break;
                            }
                        } else if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION &&
                                context instanceof ContextThemeWrapper) {
                            final ActivityThemeInfo themeInfo = getThemeInfo(((ContextThemeWrapper) context).getTheme());
                            if (isOpaqueView(currentView, themeInfo)) {
                                break;
                            }
                        }
                    }

                    orderedViews.clear();
                } else {
                    viewList = null;
                }
            } catch (Exception e) {
                Logger.error(TAG, "getViewsToDrawFromWindowManager failed", e);
            }
        }

        return viewList;
    }

    /**
     * Removing before adding keeps a view that was already registered from getting the listener
     * twice. Adding the view to the set lets stop remove the listener later.
     */
    private void registerScrollListeners(List<View> views) {
        for (View v : views) {
            v.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            v.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            scrollViews.add(v);
        }
    }

    /**
     * Builds a time-ordered window list, then moves the current activity's window up, then places
     * each dialog after its activity's window.
     */
    private void collectViews(List<?> windowViews, Activity activity, ArrayList<View> viewList) {
        if (windowViews.size() == 0)
            return;

        collectWindowViews(windowViews, viewList);

        sortActivityViews(viewList, activity);

        sortDialogViews(viewList);
    }

    /**
     * Looks from the top down to the activity's window for the first window that satisfies
     * isNotFloating, and swaps it with the activity window. For example, [X, A, F, N] with N
     * qualifying becomes [X, N, F, A]. If nothing qualifies, or only A does, fullViewPos is at
     * most activityPos and nothing moves.
     */
    private static void sortActivityViews(ArrayList<View> viewList, Activity activity) {
        int activityPos = indexOfActivityWindow(viewList, activity);
        // Nothing changes when the activity has no window in the list or its window is already
        // last.
        if (activityPos < 0 || activityPos >= viewList.size() - 1)
            return;

        int fullViewPos = 0;
        for (int i = viewList.size() - 1; i >= activityPos; i--) {
            View v = viewList.get(i);
            if (!isNotFloating(v))
                continue;

            fullViewPos = i;
            break;
        }

        if (fullViewPos > activityPos) {
            final View activityView = viewList.get(activityPos);
            viewList.set(activityPos, viewList.get(fullViewPos));
            viewList.set(fullViewPos, activityView);
        }
    }

    /**
     * For each application-type window whose context wraps an Activity, moves that activity's base
     * window ahead of it when the base window sits later in the list. For example, [D, A] becomes
     * [A, D].
     */
    private static void sortDialogViews(ArrayList<View> viewList) {
        for (int i = 0; i < viewList.size(); i++) {
            final View view = viewList.get(i);
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams)view.getLayoutParams();

            if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION && view.getContext() instanceof ContextThemeWrapper) {
                ContextThemeWrapper wrapper = (ContextThemeWrapper)view.getContext();
                if (wrapper.getBaseContext() instanceof Activity) {
                    int activityPos = indexOfActivityWindow(viewList, (Activity)wrapper.getBaseContext());

                    if (activityPos > i) {
                        viewList.set(i, viewList.get(activityPos));
                        viewList.set(activityPos, view);
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first full-application window whose context is this activity, or -1
     * if there is none.
     */
    private static int indexOfActivityWindow(ArrayList<View> viewList, Activity activity) {
        int index = -1;
        for (int i = 0; i < viewList.size(); i++) {
            View v = viewList.get(i);

            WindowManager.LayoutParams params = (WindowManager.LayoutParams)v.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION &&
                activity == (Activity)ViewUtils.getContext(v)) {
                index = i;
                break;
            }
        }

        return index;
    }

    private void collectWindowViews(List<?> windowViews, ArrayList<View> viewList) {
        // Both lists are rebuilt from scratch on every frame.
        windowTimes.clear();

        activityTimes.clear();
        JalvibexCore.getInstance().getActivityTracker().collectActivities(activityTimes);

        // Sort window views based on matching activity start times. Views of
        // activities without a known start time are skipped.
        for (int i = 0; i < windowViews.size(); i++) {
            View v = (View)windowViews.get(i);
            if (v == null ||
                !(v.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                // Skipping these views keeps the later LayoutParams casts in the sort helpers from
                // failing.
                continue;
            }

            WindowManager.LayoutParams params = (WindowManager.LayoutParams)v.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Context context = ViewUtils.getContext(v);
                if (context == null || !(context instanceof Activity))
                    continue;

                Activity a = (Activity)context;

                String instanceKey = ObjectUtils.getInstanceKey(a);
                Long activityStartTime = getActivityOrder(activityTimes, instanceKey);
                if (activityStartTime == null)
                    continue;

                // Sort views by activity started time
                insertViewSorted(viewList, windowTimes, v, activityStartTime);
            } else {
                // Windows that are not activity windows are appended in the order the window
                // manager lists them, with time 0.
                viewList.add(v);
                windowTimes.add(0L);
            }
        }
    }

    /**
     * Inserts view before the first entry whose time is not lower than startTime, so the list
     * stays sorted wherever entries were inserted here. For example, times [0, 100] with startTime
     * 50 give index 1 and end as [0, 50, 100]. A view with an equal time goes before the existing
     * one.
     */
    private static void insertViewSorted(ArrayList<View> viewList, ArrayList<Long> times, View view, Long startTime) {
        int i = 0;

        while(i < viewList.size() && times.get(i) < startTime) {
            i++;
        }

        viewList.add(i, view);
        times.add(i, startTime);
    }

    /**
     * Draws each window in order. Before drawing a window it clears its active ripples; after
     * drawing it restores them.
     */
    private void drawViews(List<View> views, OrientationMode currentOrientation) {
        hasPendingRipple = false;
        // Read once, so the whole loop runs in the same ripple mode.
        boolean layoutChanged = layoutFlag.isActive();

        for (int k = 0; k < views.size(); k++) {
            if (!needsRedraw) {
                needsRedraw = !findRippleViews(views.get(k), layoutChanged);
            }

            // Since layoutChanged holds for the whole loop, no drawable was cleared in this mode,
            // so leaving without a restore is consistent.
            if (hasPendingRipple) {
                lastFrameTime = null;
                break;
            }

            // The orientation is checked again for each window. A rotation in the middle of a
            // frame drops the frame and restores the ripples already cleared for this window.
            if (OrientationMode.fromContext(JalvibexCore.getInstance().getContext()) != currentOrientation) {
                lastFrameTime = null;

                if (!needsRedraw) {
                    needsRedraw = !restoreRippleStates();
                }

                break;
            }

            View root = views.get(k);

            // Before API 28 this may fill viewChildren for this root, and drawViewTree then draws
            // those views one by one.
            drawNestedViews(root, root);

            boolean viewDrawn = false;
            // Below API 28 the window frame comes from the decor view's window frame; from 28 on
            // it comes from the inherited getViewRect.
            if (Build.VERSION.SDK_INT < 28) {
                Rect viewRect = ViewUtils.getDecorViewWinFrame(root);
                viewDrawn |= drawViewTree(root, viewRect, currentOrientation);
            } else {
                viewDrawn |= drawViewTree(root, getViewRect(root), currentOrientation);
            }

            // Only the last, topmost window decides whether the frame counts. If that window was
            // not drawn, the frame is marked invalid.
            if (!viewDrawn && k == views.size() - 1) {
                lastFrameTime = null;
            }

            if (!needsRedraw) {
                needsRedraw = !restoreRippleStates();
            }
        }
    }

    /**
     * Searches depth-first for the first ViewGroup that ViewProbe.isRippleHost accepts, gathers
     * views for it, and returns true so the search stops there.
     */
    private boolean drawNestedViews(View root, View view) {
        if (Build.VERSION.SDK_INT >= 28) {
            return false;
        }

        if (!ViewProbe.available) {
            return false;
        }

        if (view == null) {
            return false;
        }

        if (view instanceof ViewGroup && ViewProbe.isRippleHost(view)) {
            collectChildViews(root, (ViewGroup)view);
            return true;
        }

        if (view instanceof ViewGroup) {
            int count = ((ViewGroup)view).getChildCount();
            for (int i = 0; i < count; i++) {
                View child = ((ViewGroup)view).getChildAt(i);
                if (drawNestedViews(root, child)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gathers a flat draw list for root: first the children of parent, then, going up through each
     * ancestor, the ancestor's other children. The list is emptied again when no child's layout
     * params have a behavior with nonzero flags, and drawViewTree then draws root normally.
     */
    private void collectChildViews(View root, ViewGroup parent) {
        List<View> siblings = this.viewChildren.get(root);
        if (siblings == null) {
            siblings = new ArrayList<>();
            this.viewChildren.put(root, siblings);
        } else {
            siblings.clear();
        }

        View child = parent;

        int flags = 0;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            siblings.add(view);

            final ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (ViewProbe.hasBehavior(lp)) {
                // flags only records whether any child qualified, so it is either 0 or 1.
                flags |= ((ViewProbe.getFlags(lp, 0) != 0) ? 1 : 0);
            }
        }

        if (flags == 0) {
            siblings.clear();
            return;
        }

        ViewParent pp = parent.getParent();
        while (pp instanceof ViewGroup) {
            boolean collected = false;

            ViewGroup p = (ViewGroup)pp;
            if (ViewProbe.isCoordinatorLayout(p)) {
                // For a coordinator, its own ordered child list is used when it can be read.
                // Otherwise the plain child order is used.
                collected = collectCoordinatorDependents(p, child, siblings);
            }

            if (!collected) {
                int count = p.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = p.getChildAt(i);
                    if (view != child) {
                        siblings.add(view);
                    }
                }
            }

            // The cast holds because the loop only continues while pp is a ViewGroup. child tracks
            // the branch already covered so it is not added twice.
            child = (ViewGroup)pp;
            pp = pp.getParent();
        }
    }

    /**
     * Adds every view from the coordinator's reflected children list except child, and returns
     * true. It returns false when the value is not a List or reading fails, so the caller uses the
     * plain child order.
     */
    private boolean collectCoordinatorDependents(ViewGroup coordinator, View child, List<View> siblings) {
        if (coordinatorFailed) {
            return false;
        }

        try {
            Field childrenField = ReflectionHelper.getCoordinatorChildrenField(coordinator);

            Object children = childrenField.get(coordinator);
            if (children instanceof List<?>) {
                for (View view : (List<View>)children) {
                    if (view != child) {
                        siblings.add(view);
                    }
                }

                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to process CoordinatorLayout.mDependencySortedChildren", e);
            coordinatorFailed = true;
        }

        return false;
    }

    // ripple animations

    private static class RippleState {

        /**
         * Values read before clearing, written back by restoreState.
         */
        boolean savedFlags;
        boolean savedPressed;
        Object savedBackground;
        Object savedMask;

        /**
         * Each field is read before it is overwritten. The flag and pressed fields are set to
         * false and the background and mask fields to null, so the drawable is drawn without its
         * ripple until restoreState runs.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        void saveState(RippleDrawable drawable) throws NoSuchFieldException, IllegalAccessException {
            savedFlags = ReflectionHelper.getFlagsField().getBoolean(drawable);
            ReflectionHelper.getFlagsField().setBoolean(drawable, false);

            savedPressed = ReflectionHelper.getPressedField().getBoolean(drawable);
            ReflectionHelper.getPressedField().setBoolean(drawable, false);

            savedBackground = ReflectionHelper.getBackgroundField().get(drawable);
            ReflectionHelper.getBackgroundField().set(drawable, null);

            savedMask = ReflectionHelper.getMaskField().get(drawable);
            ReflectionHelper.getMaskField().set(drawable, null);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        void restoreState(RippleDrawable drawable) throws NoSuchFieldException, IllegalAccessException {
            ReflectionHelper.getFlagsField().setBoolean(drawable, savedFlags);
            ReflectionHelper.getPressedField().setBoolean(drawable, savedPressed);
            ReflectionHelper.getBackgroundField().set(drawable, savedBackground);
            ReflectionHelper.getMaskField().set(drawable, savedMask);
        }
    }

    /**
     * Returns true when there is nothing to do (outside API 21 to 27 or a null view) or when the
     * walk succeeds. It returns false only on a reflection failure, which makes drawViews set
     * needsRedraw.
     */
    private boolean findRippleViews(View view, boolean layoutChanged) {
        if (Build.VERSION.SDK_INT < 21 || Build.VERSION.SDK_INT >= 28 || view == null) {
            return true;
        }

        try {
            collectRippleDrawables(view, layoutChanged);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to find views with animations", e);
            // The drawables cleared so far get their state back before the lists are emptied.
            restoreRippleStates();
            return false;
        }

        // Children are not visited once a pending ripple is found, because the frame will be
        // dropped anyway.
        if (!hasPendingRipple && view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                if (!findRippleViews(child, layoutChanged)) {
                    return false;
                }

                if (hasPendingRipple) {
                    return true;
                }
            }
        }

        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void collectRippleDrawables(View view, boolean layoutChanged) throws NoSuchFieldException, IllegalAccessException {
        final Drawable background = view.getBackground();
        if (background != null) {
            collectRippleDrawable(view, background, layoutChanged);
        }
    }

    /**
     * Unwraps container drawables recursively until a RippleDrawable is found. RippleDrawable is
     * checked before LayerDrawable, which it extends, so a ripple is never treated as plain
     * layers.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void collectRippleDrawable(View view, Drawable background, boolean layoutChanged) throws NoSuchFieldException, IllegalAccessException {
        if (background == null) {
            return;
        }

        if (background instanceof RippleDrawable) {
            final RippleDrawable rippleDrawable = (RippleDrawable)background;

            final Field flags = ReflectionHelper.getFlagsField();
            final Field pressed = ReflectionHelper.getPressedField();
            final int count = ReflectionHelper.getCountField().getInt(rippleDrawable);

            // A ripple counts as active if its flag or pressed field is true or its count is above
            // zero.
            if (flags.getBoolean(rippleDrawable) || pressed.getBoolean(rippleDrawable) || count > 0) {
                if (layoutChanged) {
                    hasPendingRipple = true;
                } else {
                    rippleDrawables.add(rippleDrawable);
                    // The state index matches the drawable's new index, so restoreRippleStates can
                    // pair them by position.
                    getRippleState(rippleDrawables.size() - 1).saveState(rippleDrawable);
                    if (count > 0) {
                        rippleViews.add(view);
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= 23 && background instanceof DrawableWrapper) {
            Drawable subDrawable = ((DrawableWrapper) background).getDrawable();
            collectRippleDrawable(view, subDrawable, layoutChanged);
        } else if (background instanceof InsetDrawable) {
            final Drawable subDrawable = ((InsetDrawable)background).getDrawable();

            collectRippleDrawable(view, subDrawable, layoutChanged);

        } else if (background instanceof ClipDrawable && background.getConstantState() != null) {
            // ClipDrawable is unwrapped through a reflected field of its constant state. Nothing
            // happens when that field is not found.
            final Field clipState = ReflectionHelper.getClipStateField(background.getConstantState().getClass());
            if (clipState != null) {
                final Object subDrawable = clipState.get(background.getConstantState());
                if (subDrawable instanceof Drawable) {
                    collectRippleDrawable(view, (Drawable)subDrawable, layoutChanged);
                }
            }
        } else if (background instanceof RotateDrawable) {
            final Drawable subDrawable = ((RotateDrawable)background).getDrawable();

            collectRippleDrawable(view, subDrawable, layoutChanged);
        } else if (background instanceof ScaleDrawable) {
            final Drawable subDrawable = ((ScaleDrawable)background).getDrawable();

            collectRippleDrawable(view, subDrawable, layoutChanged);
        } else if (background instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable)background;
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                collectRippleDrawable(view, layerDrawable.getDrawable(i), layoutChanged);
            }
        }
    }

    /**
     * Adds RippleState objects until index pos exists, then returns the one at pos, so existing
     * objects are reused.
     */
    private RippleState getRippleState(int pos) {
        while (pos >= rippleStates.size()) {
            rippleStates.add(new RippleState());
        }

        return rippleStates.get(pos);
    }

    /**
     * Returns true outside API 21 to 27 or when every saved state was written back, and false on a
     * reflection failure. The finally empties both lists in every case, while rippleStates is kept
     * for reuse.
     */
    private boolean restoreRippleStates() {
        if (Build.VERSION.SDK_INT < 21 || Build.VERSION.SDK_INT >= 28) {
            return true;
        }

        try {
            for (int i = 0; i < rippleDrawables.size(); i++) {
                RippleDrawable rippleDrawable = rippleDrawables.get(i);
                RippleState rippleState = rippleStates.get(i);
                rippleState.restoreState(rippleDrawable);
            }

            for (int i = 0; i < rippleViews.size(); i++) {
                View view = rippleViews.get(i);
                // Invalidating these views makes them draw again with their restored state.
                view.invalidate();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to restore views state", e);
            return false;
        } finally {
            rippleDrawables.clear();
            rippleViews.clear();
        }

        return true;
    }

    /**
     * Adds the top-left offsets of view and each of its ancestors below root to rect. For example,
     * a child at (10, 20) inside a parent at (5, 5) under root moves rect by (15, 25). It stops
     * early when a parent is not a View.
     */
    private void accumulateOffset(View root, View view, Rect rect) {
        if (view == root) {
            return;
        }

        for (;;) {
            rect.top += view.getTop();
            rect.left += view.getLeft();

            if (!(view.getParent() instanceof View)) {
                return;
            }

            final View parent = (View)view.getParent();
            if (parent == root) {
                return;
            }

            view = parent;
        }
    }

    /**
     * Returns whether anything was drawn. When views were collected, only they count, not the
     * root's background pass.
     */
    private boolean drawViewTree(View view, Rect viewRect, OrientationMode currentOrientation) {
        boolean viewDrawn;
        List<View> children = this.viewChildren.get(view);
        if (CollectionUtils.isEmpty(children)) {
            viewDrawn = drawView(view, viewRect, currentOrientation, false);
        } else {
            // Only the root's background is drawn here, the collected views are drawn one by one
            drawView(view, viewRect, currentOrientation, true);
            viewDrawn = false;
            for (int i = 0; i < children.size(); i++) {
                final View child = children.get(i);
                tmpRect.set(viewRect);
                accumulateOffset(view, child, tmpRect);

                // accumulateOffset only moves the top-left corner, so the right and bottom edges
                // come from the child's own size.
                tmpRect.right = tmpRect.left + child.getWidth();
                tmpRect.bottom = tmpRect.top + child.getHeight();

                viewDrawn |= drawView(child, tmpRect, currentOrientation, false);
            }

            // Emptied so the next frame collects the views again instead of drawing stale ones.
            children.clear();
        }

        return viewDrawn;
    }

    /**
     * Returns false without touching the canvas for views that are zero-sized, not laid out,
     * detached or hidden. It also returns false when updateFrameBitmap rejects the view's
     * rectangle.
     */
    private boolean drawView(View view, Rect viewRect, OrientationMode currentOrientation, boolean drawBackground) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0 ||
            !ViewUtils.isLaidOutSafe(view, true) ||
            !ViewUtils.isAttachedToWindowSafe(view) ||
            !view.isShown()) {
            return false;
        }

        if (!updateFrameBitmap(view, viewRect, currentOrientation)) {
            return false;
        }

        int saveCount = canvas.save();
        // The canvas is scaled down by scale, so the translation is multiplied by it first.
        // With scale 2 and destRect.left 100, it translates by 200, which lands at 100 in
        // bitmap pixels.
        canvas.scale(1 / scale, 1 / scale);
        canvas.translate(destRect.left * scale, destRect.top * scale);
        // When the video is scaled below 1.0, a filter adds anti-aliasing, dithering and text
        // smoothing to every paint. The filter is created once and reused.
        if (JalvibexCore.getInstance().getOptions().getVideoScale() < 1.0) {
            if (drawFilter == null) {
                drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG, 0);
            }

            canvas.setDrawFilter(drawFilter);
        }

        // A nonzero drawing-cache background color is painted under the view first, and the shared
        // paint gets its previous color back afterward.
        final int bgColor = view.getDrawingCacheBackgroundColor();
        boolean drawBgColor = bgColor != 0;
        if (drawBgColor) {
            final int prevColor = backgroundPaint.getColor();
            backgroundPaint.setColor(bgColor);
            canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), backgroundPaint);
            backgroundPaint.setColor(prevColor);
        }

        if (drawBackground) {
            drawBackground(view);
        } else if (!drawWithoutBackground(view)) {
            if (capturing && !reflectionDisabled) {
                // The background is drawn through reflection once after capturing starts.
                drawBackground(view);
                capturing = false;
            }

            view.draw(canvas);
        }

        // Undoes this view's scale and translation, so the next view starts from the same canvas
        // state.
        canvas.restoreToCount(saveCount);

        return true;
    }

    /**
     * Draws only the view's background through a reflected method. A missing member disables
     * reflection for all later frames.
     */
    private void drawBackground(View view) {
        try {
            Method m = ReflectionHelper.getDrawBackgroundMethod();
            m.invoke(view, canvas);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to draw view background.", e);
            if (ReflectionUtils.isFieldMissing(e)) {
                reflectionDisabled = true;
            }
        }
    }

    /**
     * Reads the view's flags through reflection and, when the masked test holds, draws the view
     * through the reflected method and then draws a non-empty overlay's view on top. It returns
     * true only after doing that on API 18 or higher.
     */
    private boolean drawWithoutBackground(View view) {
        if (reflectionDisabled) {
            return false;
        }

        try {
            final Field f = ReflectionHelper.getViewFlagsField();
            final int flags = ((Integer) f.get(view)).intValue();

            final boolean willNotDraw = (flags & ~0x600000 & 0x80) == 128;

            if (willNotDraw) {
                Method m = ReflectionHelper.getDrawWithoutBackgroundMethod();
                m.invoke(view, canvas);

                if (Build.VERSION.SDK_INT >= 18) {
                    final Method getEmpty = ReflectionHelper.getOverlayEmptyMethod();
                    if (view.getOverlay() != null && !(Boolean)getEmpty.invoke(view.getOverlay())) {
                        Method getView = ReflectionHelper.getOverlayViewMethod();
                        View overlay = (View)getView.invoke(view.getOverlay());
                        overlay.draw(canvas);
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to draw view without background.", e);
            if (ReflectionUtils.isFieldMissing(e)) {
                reflectionDisabled = true;
            }
        }

        return false;
    }

    private boolean updateFrameBitmap(View view, Rect viewRect, OrientationMode currentOrientation) {
        // destRect is reset from the orientation rectangle on every call, so offsets from an
        // earlier window do not build up.
        RectUtils.copy(currentOrientation == OrientationMode.Landscape ? landscapeRect : portraitRect, destRect);

        // A null rectangle is accepted only when the view is the size of the screen, in which case
        // it fills the whole orientation rectangle.
        if (viewRect == null && !isSameSize(view.getWidth(), screenSize.getWidth(), view.getHeight(), screenSize.getHeight())) {
            Logger.warn(TAG, "viewRect is null in updateFrameBitmap() method");
            return false;
        }

        // If the window is smaller than the frame, it is placed at its own window position, scaled
        // down. With scale 2 and a viewRect of left 100, top 200 and width 300, destRect
        // moves by (50, 100) and gets width 150. If the sizes match, destRect stays the
        // orientation rectangle.
        if (viewRect != null && !isSameSize(viewRect.width(), screenSize.getWidth(), viewRect.height(), screenSize.getHeight())) {
            // Place the view at its scaled window position
            destRect.left += viewRect.left / scale;
            destRect.top += viewRect.top / scale;
            destRect.right = destRect.left + Math.round(viewRect.width() / scale);
            destRect.bottom = destRect.top + Math.round(viewRect.height() / scale);
        }

        return true;
    }

    /**
     * A forced call waits for the capture lock. A video call gives up when the lock is busy and
     * schedules itself again, so it never blocks the handler.
     */
    private void obtainFrame(CaptureType captureType, boolean forced) {
        if (forced) {
            JalvibexCore.getInstance().getCaptureLock().lock();
        } else {
            if (!JalvibexCore.getInstance().getCaptureLock().tryLock()) {
                HandlerUtils.postDelayed(drawVideoRunnable, getNextFrameDelay(null));
                return;
            }
        }
        try {
            obtainFrameInternal(captureType);
        } finally {
            JalvibexCore.getInstance().getCaptureLock().unlock();
        }
    }

    /**
     * Video frames are only drawn while the inherited isActive holds. Every other capture type
     * always runs. Each early return inside the try still reaches the finally, so the video loop
     * keeps going whatever happens.
     */
    private void obtainFrameInternal(CaptureType captureType) {
        if (isActive() || captureType != CaptureType.Video) {
            try {
                // Starting from null means any path that does not set it again marks this frame as
                // invalid.
                lastFrameTime = null;

                captureState.update(JalvibexCore.getInstance());

                prepareFrame(captureType);

                // While the capture state is not ready, the frame still gets a timestamp.
                // obtainFrameRunnable then sends the buffer without copying the bitmap.
                if (!captureState.isReady()) {
                    if (frameBitmap == null) {
                        prepareFrame(captureType);
                    }

                    lastFrameTime = System.currentTimeMillis();
                    return;
                }

                if (hasRunningAnimations()) {
                    lastFrameTime = null;
                    return;
                }

                Activity activity = JalvibexCore.getInstance().getActivityTracker().getCurrentActivity();
                if (activity == null) {
                    lastFrameTime = null;
                    return;
                }

                List<View> views = getViewsToDraw(activity);

                if (CollectionUtils.isEmpty(views)) {
                    return;
                }

                // A change in window count triggers layoutFlag, which switches ripple handling to
                // dropping frames.
                if (previousViewCount != -1 && previousViewCount != views.size()) {
                    layoutFlag.triggerIfChanged(true);
                }
                previousViewCount = views.size();

                lastFrameTime = System.currentTimeMillis();

                OrientationMode currentOrientation = OrientationMode.fromContext(JalvibexCore.getInstance().getContext());

                // List.hashCode depends on element order, so reordered windows count as a change
                // too.
                int viewsHash = views.hashCode();
                boolean orientationChanged = lastOrientation != null && currentOrientation != lastOrientation;

                // The canvas is cleared to black for a single frame, a rotation or a new window
                // list, so pixels left from the previous layout do not stay visible.
                if (captureType == CaptureType.SingleFrame || orientationChanged || lastViewsHash != null && lastViewsHash != viewsHash) {
                    canvas.drawRGB(0, 0, 0);
                }

                if (lastViewsHash == null || lastViewsHash != viewsHash) {
                    registerScrollListeners(views);
                }

                lastOrientation = currentOrientation;
                lastViewsHash = viewsHash;

                if (orientationChanged) {
                    // A rotation activates changedFlag, so the next frames are skipped while it is
                    // active.
                    changedFlag.triggerIfChanged(true);
                }

                if (!shouldSkipFrame()) {
                    drawViews(views, currentOrientation);
                } else {
                    lastFrameTime = null;
                }

            } catch (Exception | OutOfMemoryError e) {
                Logger.error(TAG, "mObtainNextFrameRunnable failed", e);
                lastFrameTime = null;
            } finally {
                if (captureType == CaptureType.Video) {
                    captureHandler.post(obtainFrameRunnable);
                }
            }
        }
    }

    /**
     * Before API 21 and from API 28 on, this always reports false. Otherwise it reports true when
     * the platform animation handler holds a ValueAnimator, or an AnimatorSet containing one, that
     * does not repeat forever. Animators that repeat forever are ignored, so on their own they do
     * not block frames.
     */
    private boolean hasRunningAnimations() {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 28) {
            return false;
        }

        if (!animationHandlerReady) {
            try {
                // The handler instance and its callback field are looked up once. The field's list
                // is kept and read again on each later call.
                Class cls = Class.forName("android.animation.AnimationHandler");
                Method m = cls.getMethod("getInstance");
                Object instance = m.invoke(cls);

                Field f = ReflectionUtils.getField(cls, "mAnimationCallbacks");
                f.setAccessible(true);

                Object callbacks = f.get(instance);
                if (callbacks instanceof List<?>) {
                    animationCallbacks = (List<?>)callbacks;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Failed to initialize AnimationHandler.", e);
            }

            animationHandlerReady = true;
        }

        if (animationCallbacks != null) {
            try {
                for (Object callback : animationCallbacks) {
                    if (callback instanceof ValueAnimator) {
                        if (((ValueAnimator)callback).getRepeatCount() != ValueAnimator.INFINITE) {
                            return true;
                        }
                    } else if (callback instanceof AnimatorSet) {
                        if (hasFiniteAnimation((AnimatorSet)callback)) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Failed to invoke getAnimationCountMethod()", e);
                animationCallbacks = null;
            }
        }

        return false;
    }

    /**
     * Returns true as soon as a ValueAnimator that does not repeat forever is found at any nesting
     * depth, and false for a null set.
     */
    private static boolean hasFiniteAnimation(AnimatorSet animatorSet) {
        if (animatorSet == null) {
            return false;
        }

        ArrayList<Animator> list = animatorSet.getChildAnimations();

        boolean hasFinite = false;
        for (int i = 0; i < list.size(); i++) {
            Animator animator = list.get(i);

            if (animator instanceof AnimatorSet) {
                hasFinite |= hasFiniteAnimation((AnimatorSet)animator);
            } else if (animator instanceof ValueAnimator) {
                hasFinite |= ((ValueAnimator)animator).getRepeatCount() != ValueAnimator.INFINITE;
            }

            if (hasFinite) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the activity's decor view only when the activity can be used, has a window, is on
     * top and the view is attached. Otherwise it returns null.
     */
    private static View getDecorView(Activity activity) {
        View decorView = null;

        if (ViewUtils.canBeUsed(activity)) {
            if (activity.getWindow() != null && !isNotOnTop(activity)) {
                decorView = activity.getWindow().getDecorView();
                if (decorView != null && !ViewUtils.isAttachedToWindowSafe(decorView)) {
                    decorView = null;
                }

                if (decorView != null && decorView.isDrawingCacheEnabled()) {
                    // The drawing cache is turned off on the decor view before it is drawn.
                    decorView.setDrawingCacheEnabled(false);
                }
            }
        }

        return decorView;
    }

    /**
     * A window is opaque unless it floats, or is translucent without a solid background. For
     * example, translucent with a solid background and not floating counts as opaque, while any
     * floating window does not.
     */
    private static boolean isOpaqueView(View v, ActivityThemeInfo themeInfo) {
        boolean hasSolidBackground = ViewUtils.hasSolidBackground(v, false);

        return !(themeInfo.IsWindowTranslucent && !hasSolidBackground) &&
            !themeInfo.IsWindowFloating;
    }

    /**
     * Passes each touch-state change into frameDebouncer under its monitor.
     */
    private final TouchOverlayManager.TouchCallback animationListener = new TouchOverlayManager.TouchCallback() {
        @Override
        public void onTouchStateChanged(boolean active) {
            synchronized (frameDebouncer) {
                frameDebouncer.setState(active);
            }
        }
    };

    /**
     * Any scroll in a registered view tree triggers scrollFlag, so the next frames are skipped.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            synchronized (scrollFlag) {
                scrollFlag.triggerIfChanged(true);
            }
        }
    };

    private final Runnable drawVideoRunnable = new Runnable() {
        @Override
        public void run() {
            // Not forced, so a busy capture lock makes this frame try again later instead of
            // waiting.
            obtainFrame(CaptureType.Video, false);
        }
    };

    /**
     * Posted on the capture handler after each video frame. When capture is no longer active it
     * returns without scheduling, which ends the loop.
     */
    private final Runnable obtainFrameRunnable = new Runnable() {
        @Override
        public void run() {
            JalvibexCore.getInstance().getCaptureLock().lock();

            try {
                if (!isActive()) {
                    return;
                }

                // The next draw is scheduled before this frame is delivered, and its delay comes
                // from getNextFrameDelay with this frame's time.
                HandlerUtils.postDelayed(drawVideoRunnable, getNextFrameDelay(lastFrameTime));

                if (lastFrameTime == null) {
                    frameWriter.onFrame(frameBuffer, frameInfo, captureState, System.currentTimeMillis(), true);
                } else {
                    // The bitmap is only copied when the capture state is ready. Otherwise the
                    // buffer goes out as it is, with this frame's timestamp.
                    if (captureState.isReady()) {
                        ((Buffer) frameBuffer).rewind();
                        frameBitmap.copyPixelsToBuffer(frameBuffer);
                    }

                    frameWriter.onFrame(frameBuffer, frameInfo, captureState, lastFrameTime, false);
                }
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(TAG, "mObtainNextFrameRunnable failed", e);
            } finally {
                JalvibexCore.getInstance().getCaptureLock().unlock();
            }
        }
    };
}
