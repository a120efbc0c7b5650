/*
 * Records the app's screen as a series of frames. It asks PixelCopy to copy each visible window,
 * and any SurfaceView inside one, into pooled bitmaps, then composites those bitmaps onto the
 * shared canvas and hands the buffer to the frame writer. Windows come from the window manager's
 * internal view and root lists, read by reflection and ordered by activity order and window type;
 * on API 26 and up the current activity's window is the fallback. A self-rescheduling runnable
 * drives the loop: requestFrame takes the core capture lock, obtainNextFrame issues the copies,
 * and each copy callback takes the same lock, counts completions and composites once all expected
 * copies have arrived. While copies are outstanding, expectedFrameCount stays above zero, which
 * makes new video requests return early until the last callback resets it.
 */
package com.jalvibex.library.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.OrientationMode;
import com.jalvibex.library.SdkException;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.events.touch.WindowFields;
import com.jalvibex.library.tracking.TimedFlag;
import com.jalvibex.library.tracking.ViewStateTracker;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.HandlerUtils;
import com.jalvibex.library.util.IndexCounter;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Targets API 24 and up; window-level PixelCopy requests, and the activity-window fallback that
 * needs them, are used only on API 26 and up.
 */
@TargetApi(Build.VERSION_CODES.N)
public class WindowFrameCapturer extends BaseFrameCapturer {
    private static final String TAG = WindowFrameCapturer.class.getSimpleName();
    /**
     * At most this many of the topmost windows are copied per frame; each can need a window copy
     * plus a SurfaceView copy, so the listener and bitmap pools hold twice this number.
     */
    private static final int CAPTURE_NUMBER_OF_FRAMES = 3;

    /**
     * One listener per possible copy in a frame, indexed by copyIndex; the listeners are reused
     * every frame, so their fields describe only the current frame's copies.
     */
    private final FrameCopyListener[] frameCopies = new FrameCopyListener[CAPTURE_NUMBER_OF_FRAMES * 2];
    /**
     * Holds up to six bitmaps keyed by size and slot (see bitmapKey), so frames with an unchanged
     * layout reuse their bitmaps instead of allocating new ones.
     */
    private final BitmapCache bitmapCache = new BitmapCache(CAPTURE_NUMBER_OF_FRAMES * 2);

    /**
     * Caches the SurfaceView found under each window view; a WeakReference to null also records
     * that none was found, so the search runs once per view until invalidateView drops the entry.
     */
    private final WeakHashMap<View, WeakReference<SurfaceView>> surfaceViews = new WeakHashMap<>();
    /**
     * Screen offsets of scroll containers, guarded by their own monitor because the layout
     * listener below also removes entries.
     */
    private final WeakHashMap<View, Point> viewOffsets = new WeakHashMap<>();
    /**
     * Scratch list filled by collectWindowTargets and cleared after each collection.
     */
    private final ArrayList<ViewTarget> tempTargets = new ArrayList<>();

    private final Rect srcRect = new Rect();
    /**
     * Pooled targets reused every frame; targetIndex counts how many the current collection has
     * handed out.
     */
    private final List<ViewTarget> targetPool = new ArrayList<>();
    /**
     * Counts the copies requested in the current frame, which is also the index of the next free
     * FrameCopyListener.
     */
    private final IndexCounter copyIndex = new IndexCounter();
    /**
     * One-element list reused for the activity-window fallback; the constructor seeds it with null
     * so that set(0, ...) has a slot to replace.
     */
    private final ArrayList<ViewTarget> singleTargetList = new ArrayList<>();

    /**
     * Copies still awaiting callbacks in the current frame; while this is above zero, video frame
     * requests return without capturing.
     */
    private int expectedFrameCount;
    /**
     * Callbacks received for the current frame; when this reaches expectedFrameCount, the frame is
     * composited.
     */
    private int completedFrameCount;
    private int targetIndex;

    /**
     * Time the current frame's content was taken; null marks the frame as unusable, and drawFrames
     * then writes an empty frame instead.
     */
    private Long frameTimestamp;
    /**
     * Hash of the last target list, used to detect a changed window set; null means no frame has
     * been compared yet.
     */
    private Integer lastTargetsHash;
    /**
     * Stays -1 until the first non-empty target list, so the first frame never counts as a change
     * in window count.
     */
    private int lastWindowCount = -1;
    /**
     * Set once the window manager's global field is missing; from then on only the activity-window
     * fallback can supply targets.
     */
    private boolean reflectionFailed;
    private final int[] location = new int[2];
    private final Paint paint = new Paint();
    private final ArrayList<Long> windowOrderKeys = new ArrayList<>();
    private final HashMap<String, Long> activityRecords = new HashMap<>();
    /**
     * Raised by the scroll listener; while it is active, isBusy makes obtainNextFrame skip the
     * capture.
     */
    private final TimedFlag scrollChanged = new TimedFlag(250, TimedFlag.TriggerMode.OnTrue);
    private final TimedFlag orientationChanged = new TimedFlag(250, TimedFlag.TriggerMode.OnTrue);
    private final TimedFlag windowsChanged = new TimedFlag(250, TimedFlag.TriggerMode.OnTrue);

    /**
     * Drops the cached offset of the view whose layout changed, so that getViewOffset computes it
     * again.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            synchronized (viewOffsets) {
                viewOffsets.remove(v);
            }
        }
    };

    /**
     * Reposted by obtainNextFrame when it issued no copies, and by drawFrames once the copies have
     * completed.
     */
    private final Runnable nextFrameRunnable = new Runnable() {
        @Override
        public void run() {
            // Non-blocking, so if a copy callback holds the lock this frame is deferred rather
            // than stalling the thread.
            requestFrame(CaptureType.Video, false);
        }
    };

    /**
     * Scroll events from any registered window tree raise the flag under its own monitor, which
     * isBusy also takes.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            synchronized (scrollChanged) {
                scrollChanged.triggerIfChanged(true);
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.N)
    WindowFrameCapturer(@NonNull EncoderCallback encoderCallback,
                        Handler workerHandler,
                        final ScreenCapture screenCapture) {
        super(encoderCallback, workerHandler, screenCapture);

        // All listeners are created up front so callbacks never allocate; at most six copies are
        // issued per frame (two for each of three targets).
        for (int i = 0; i < frameCopies.length; i++) {
            frameCopies[i] = new FrameCopyListener();
        }
        singleTargetList.add(null);
    }

    public void start() {
        // Clears any stale in-flight count so the first video request isn't blocked, then
        // schedules the first frame 50 ms later.
        expectedFrameCount = 0;
        beginCapture(CaptureType.Video);
        HandlerUtils.postDelayed(nextFrameRunnable, 50);
    }

    void reset() {
        // Eviction recycles every cached bitmap through entryRemoved; clearing the orientation and
        // the hash makes the next frame register scroll listeners again and skip the
        // orientation-change check.
        bitmapCache.evictAll();
        expectedFrameCount = 0;
        lastOrientation = null;
        lastTargetsHash = null;
    }

    /**
     * True while a recent scroll or orientation change is still active; obtainNextFrame then marks
     * the frame unusable and retries later.
     */
    private boolean isBusy() {
        synchronized (scrollChanged) {
            if (scrollChanged.isActive()) {
                return true;
            }
        }

        if (orientationChanged.isActive()) {
            return true;
        }

        return false;
    }

    /**
     * Builds this frame's window list: the window-manager list when it has entries, otherwise, on
     * API 26 and up, the current activity's window alone. It resets targetIndex first so pooled
     * targets are reused from slot zero, and returns null when nothing can be captured.
     */
    private List<ViewTarget> collectTargets(@NonNull Activity activity) {
        targetIndex = 0;

        List<ViewTarget> vws = collectWindowManagerTargets(activity);

        if (CollectionUtils.isEmpty(vws)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return null;
            }

            Window window = getActivityWindow(activity);
            if (window != null) {
                ViewTarget target = obtainTarget();
                target.setWindowTarget(window);
                singleTargetList.set(0, target);
                vws = singleTargetList;
            } else {
                return null;
            }
        }

        return vws;
    }

    /**
     * Reads the window manager's internal root views and root objects by reflection and returns
     * the visible stack from bottom to top, cut off below the first opaque window. Returns null
     * when reflection fails, when the lists disagree or when a base activity window is reported as
     * not on top. Any other exception is logged, and the targets collected up to that point are
     * returned.
     */
    private List<ViewTarget> collectWindowManagerTargets(Activity activity) {
        if (reflectionFailed) {
            return null;
        }

        List<ViewTarget> views = new LinkedList<>();
        try {
            WindowManager m = (WindowManager) JalvibexCore.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
            Object windowManagerGlobal;
            try {
                windowManagerGlobal = WindowFields.getWindowManagerGlobalField().get(m);
            } catch (NoSuchFieldException e) {
                reflectionFailed = true;
                windowManagerGlobal = null;
            }

            if (windowManagerGlobal == null) {
                return null;
            }

            List windowManagerRoots = (List) WindowFields.getRootsField(windowManagerGlobal).get(windowManagerGlobal);
            List windowViews = WindowFields.getViewList(windowManagerGlobal);

            // Views and roots are paired by index, so lists of different sizes can't be matched.
            if (windowViews == null || windowManagerRoots == null || windowViews.size() != windowManagerRoots.size()) {
                return null;
            }

            tempTargets.clear();
            collectWindowTargets(windowViews, windowManagerRoots, activity, tempTargets);

            // Walks from the top window downward and prepends each one, so the result stays
            // ordered bottom to top.
            for (int i = tempTargets.size() - 1; i >= 0; i--) {
                ViewTarget target = tempTargets.get(i);

                Context ctx = ViewUtils.getContext(target.view);
                if (ctx == null) {
                    continue;
                }

                views.add(0, target);
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) target.view.getLayoutParams();

                // An activity window whose theme isn't floating hides everything below it, so the
                // walk stops after including it.
                if (lp.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    Activity act = (Activity) ctx;
                    if (isNotOnTop(act)) {
                        return null;
                    }

                    boolean notFloating = isNotFloating(getThemeInfo(act));
                    if (notFloating) {
                        break;
                    }
                } else if (lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) {
                    if (ctx instanceof ContextThemeWrapper) {
                        ContextThemeWrapper wrapper = (ContextThemeWrapper) ctx;
                        boolean notFloating = isNotFloating(getThemeInfo(wrapper.getTheme()));
                        if (notFloating) {
                            break;
                        }
                    }
                }
            }

            tempTargets.clear();
        } catch (Exception e) {
            Logger.error(TAG, "getViewsToDrawFromWindowManager failed", e);
        }

        return views;
    }

    /**
     * Hands out the next pooled target, growing the pool on demand; targets keep their contents
     * until releaseTargets clears them.
     */
    private  ViewTarget obtainTarget() {
        while (targetPool.size() <= targetIndex) {
            targetPool.add(new ViewTarget());
        }
        ViewTarget target = targetPool.get(targetIndex);
        targetIndex++;
        return target;
    }

    /**
     * Clears every pooled target so no window views stay referenced between attempts; the pool
     * keeps its size.
     */
    private void releaseTargets() {
        for (ViewTarget target : targetPool) {
            target.clear();
        }
    }

    /**
     * Removing before adding leaves each window tree with exactly one registration of
     * scrollListener, however often the set changes.
     */
    private void registerScrollListeners(List<ViewTarget> webViews) {
        for (ViewTarget item : webViews) {
            View view = item.getView();
            if (view == null) {
                continue;
            }

            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * Orders the raw windows: activity windows by activity order with other windows appended, then
     * the current activity's window and any panels are repositioned.
     */
    private void collectWindowTargets(List<?> windows, List<?> windowManagerRoots, Activity activity, ArrayList<ViewTarget> targets) {
        if (windows.size() == 0) {
            return;
        }

        addWindowTargets(windows, windowManagerRoots, targets);

        moveActivityWindowToFront(targets, activity);

        sortWindowTargets(targets);
    }

    /**
     * Swaps the current activity's window with the topmost non-floating window above it. For
     * example, [A, current, dialog, B] with B non-floating becomes [A, B, dialog, current]; if
     * nothing above is non-floating, topIndex stays at or below windowIndex and nothing moves.
     */
    private static void moveActivityWindowToFront(ArrayList<ViewTarget> targets, Activity activity) {
        int windowIndex = indexOfActivityWindow(targets, activity);

        // Nothing to do when the activity's window is absent or already last.
        if (windowIndex < 0 || windowIndex >= targets.size() - 1) {
            return;
        }

        int topIndex = 0;
        for (int i = targets.size() - 1; i >= windowIndex; i--) {
            View tv = targets.get(i).view;

            if (isNotFloating(tv)) {
                topIndex = i;
                break;
            }
        }

        if (topIndex > windowIndex) {
            ViewTarget temp = targets.get(windowIndex);
            targets.set(windowIndex, targets.get(topIndex));
            targets.set(topIndex, temp);
        }
    }

    /**
     * Makes a panel built on an activity's themed context come after that activity's window, so it
     * is drawn over it: [panel, activity] becomes [activity, panel].
     */
    private static void sortWindowTargets(ArrayList<ViewTarget> targets) {
        for (int i = 0; i < targets.size(); i++) {
            ViewTarget v = targets.get(i);
            WindowManager.LayoutParams vLayoutParams = (WindowManager.LayoutParams) v.view.getLayoutParams();
            if (vLayoutParams.type != WindowManager.LayoutParams.TYPE_APPLICATION_PANEL || !(v.view.getContext() instanceof ContextThemeWrapper)) {
                continue;
            }
            ContextThemeWrapper wrapper = (ContextThemeWrapper) v.view.getContext();
            if (!(wrapper.getBaseContext() instanceof Activity)) {
                continue;
            }
            int windowIndex = indexOfActivityWindow(targets, (Activity) wrapper.getBaseContext());
            if (windowIndex > i) {
                // swap views
                targets.set(i, targets.get(windowIndex));
                targets.set(windowIndex, v);
            }
        }
    }

    /**
     * Finds the base application window whose context is the given activity, compared by identity;
     * returns -1 if there is none.
     */
    private static int indexOfActivityWindow(ArrayList<ViewTarget> targets, Activity activity) {
        for (int i = 0; i < targets.size(); i++) {
            View targetParent = targets.get(i).view;
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) targetParent.getLayoutParams();
            if (lp.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                continue;
            }

            Activity currentActivity = (Activity) ViewUtils.getContext(targetParent);
            if (currentActivity == activity) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Turns each root view that has window layout params and a live Surface into a target.
     * Activity windows are placed by their activity's order key from the tracker and skipped when
     * it has none. Other windows are appended with key 0, which keeps windowOrderKeys parallel to
     * targets.
     */
    private void addWindowTargets(List<?> windows, List<?> windowManagerRoots, ArrayList<ViewTarget> targets) {
        windowOrderKeys.clear();
        activityRecords.clear();
        JalvibexCore.getInstance().getActivityTracker().collectActivities(activityRecords);

        for (int i = 0; i < windows.size(); i++) {
            View cv = (View) windows.get(i);

            if (cv == null || !(cv.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }

            Object windowManagerRoot = windowManagerRoots.get(i);

            Object surface;
            try {
                Field surfaceField = ReflectionHelper.getSurfaceField(windowManagerRoot);
                surface = surfaceField.get(windowManagerRoot);

                if (!(surface instanceof Surface)) {
                    continue;
                }
            } catch (Exception e) {
                continue;
            }

            if (((WindowManager.LayoutParams) cv.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                Activity act;
                Context actContext = ViewUtils.getContext(cv);
                if (actContext == null || !(actContext instanceof Activity)) {
                    continue;
                }
                act = (Activity) actContext;
                String actId = ObjectUtils.getInstanceKey(act);
                Long key = getActivityOrder(activityRecords, actId);
                if (key != null) {
                    insertTargetSorted(targets, windowOrderKeys, cv, (Surface) surface, key);
                }
            } else {
                ViewTarget target = obtainTarget();
                target.setViewAndSurface(cv, (Surface) surface);
                targets.add(target);
                windowOrderKeys.add(0L);
            }
        }
    }

    /**
     * Inserts before the first entry whose key is not smaller. With keys [0, 5], key 3 goes to
     * index 1 and gives [0, 3, 5]; an equal key goes before the existing entry.
     */
    private void insertTargetSorted(ArrayList<ViewTarget> targets, ArrayList<Long> keys, View view, Surface surface, Long key) {
        int index = 0;
        for (; index < targets.size(); index++) {
            Long k = keys.get(index);
            if (k < key) {
                continue;
            }
            break;
        }
        ViewTarget target = obtainTarget();
        target.setViewAndSurface(view, surface);
        targets.add(index, target);
        keys.add(index, key);
    }

    /**
     * Requests copies for the last three targets, which are the topmost ones: with five targets it
     * starts at index 2. A target that can't be copied is skipped unless it is the topmost one,
     * which aborts the frame, as does an orientation change during the loop. Returning true hands
     * scheduling of the next frame to the copy callbacks.
     */
    private boolean captureFrames(List<ViewTarget> targets,
                                  final OrientationMode orientationMode,
                                  final CaptureType captureType) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, NoSuchFieldException {
        expectedFrameCount = Math.min(targets.size(), CAPTURE_NUMBER_OF_FRAMES);
        completedFrameCount = 0;

        int startPosition = Math.max(0, targets.size() - CAPTURE_NUMBER_OF_FRAMES);
        copyIndex.value = 0;
        for (int i = startPosition; i < targets.size(); i++) {
            if (OrientationMode.fromContext(JalvibexCore.getInstance().getContext()) != orientationMode) {
                frameTimestamp = null;
                expectedFrameCount = 0;
                return false;
            }

            if (captureTarget(targets.get(i), orientationMode, captureType, copyIndex)) {
                continue;
            }

            if (i == targets.size() - 1) {
                frameTimestamp = null;
                expectedFrameCount = 0;
                return false;
            }
        }

        // The final count is the number of requests actually made, up to six when SurfaceViews get
        // their own copy. Callbacks can't see an earlier value because they wait for the capture
        // lock that requestFrame holds.
        expectedFrameCount = copyIndex.value;
        return true;
    }

    /**
     * Returns a cached bitmap of the rect's scaled size that no earlier copy of this frame uses,
     * checking slots 0 to 5 in order; at the first empty slot it allocates a new bitmap and stores
     * it there.
     */
    private Bitmap obtainBitmap(Rect rect, int usedCopies) {
        Long key = null;

        for (int i = 0; i < CAPTURE_NUMBER_OF_FRAMES * 2; i++) {
            key = bitmapKey(rect, i);

            Bitmap bmp = bitmapCache.get(key);
            if (bmp == null) {
                break;
            }

            boolean usedBitmap = false;
            for (int j = 0; j < usedCopies; j++) {
                if (frameCopies[j].bitmap == bmp) {
                    usedBitmap = true;
                    break;
                }
            }

            if (usedBitmap) {
                continue;
            }

            return bmp;
        }

        // The bitmap size is the rect divided by scale, matching the destination area computed in
        // updateDestRect.
        Bitmap bmp = Bitmap.createBitmap(Math.round(rect.width() / scale),
                Math.round(rect.height() / scale),
                Bitmap.Config.ARGB_8888);
        bitmapCache.put(key, bmp);
        return bmp;
    }

    /**
     * Packs width, height and slot into one long: a 1080x1920 rect gives 1080 + 19,200,000 =
     * 19,201,080 for slot 0 and 119,201,080 for slot 1. Keys stay distinct while width and height
     * are both below 10,000.
     */
    private static Long bitmapKey(Rect rect, int i) {
        return rect.width() + rect.height() * 10000L + i * 100000000L;
    }

    /**
     * Issues one or two copies for a window and returns false when it can't be copied: it isn't
     * sized, laid out, attached or shown, has no valid surface, or has no usable rect. A window
     * containing a SurfaceView gets a window copy plus a SurfaceView copy when the SurfaceView is
     * small; otherwise it gets only the SurfaceView copy.
     */
    private boolean captureTarget(ViewTarget viewTarget, OrientationMode orientationMode, CaptureType captureType, IndexCounter copiedFrames) throws NoSuchMethodException, NoSuchFieldException, IllegalAccessException, InvocationTargetException {

        DisplayMetrics metrics = JalvibexCore.getInstance().getDeviceInfoProvider().getMetrics(JalvibexCore.getInstance().getContext());

        View view = viewTarget.getView();

        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0 || !ViewUtils.isLaidOutSafe(view, true) || !ViewUtils.isAttachedToWindowSafe(view) || !view.isShown()) {
            return false;
        }
        if (!hasValidSurface(view)) {
            return false;
        }

        Rect ivRect = getViewRect(view);
        if (!isViewRectValid(view, ivRect))  {
            return false;
        }

        boolean hasViewPosition = ivRect != null && ivRect.width() > 0 && ivRect.height() > 0;
        SurfaceView sv = getSurfaceView(view);
        if (sv != null && sv.getHolder() != null && sv.getHolder().getSurface() != null && sv.getHolder().getSurface().isValid() && sv.getWidth() > 0 && sv.getHeight() > 0) {
            // Averages the SurfaceView's share of the window's width and height. A 1080x600
            // SurfaceView in a 1080x1920 window gives (100 + 31.25) / 2 ≈ 65.6, below 85, so both
            // copies are made; a 1080x1800 one gives about 96.9, and only the SurfaceView is
            // copied.
            boolean hasSurfacePosition = hasViewPosition && (sv.getWidth() / (float) ivRect.width() * 100f + sv.getHeight() / (float) ivRect.height() * 100f) / 2f < 85f;

            if (hasSurfacePosition) {
                requestCopy(viewTarget, null, ivRect, orientationMode, captureType, copiedFrames);

                // The scratch rect belongs to the listener slot that the next request uses, so the
                // rect that slot stores stays valid without allocating.
                Rect svRect = frameCopies[copiedFrames.value].getScratchRect();
                svRect.set(ivRect);
                offsetRectToWindow(svRect, sv);
                // An off-screen SurfaceView needs no second copy; the window copy alone covers
                // this target.
                if (!RectUtils.isOnScreen(metrics, svRect)) {
                    return true;
                }

                // ViewRoot is drawn first, then SurfaceView
                expectedFrameCount++;
                requestCopy(null, sv, svRect, orientationMode, captureType, copiedFrames);
            } else {
                if (ivRect == null) {
                    // A screen-sized window without a rect covers the screen from its origin.
                    ivRect = new Rect(0, 0, view.getWidth(), view.getHeight());
                }
                offsetRectToWindow(ivRect, sv);
                requestCopy(null, sv, ivRect, orientationMode, captureType, copiedFrames);
            }
        } else if (hasViewPosition) {
            requestCopy(viewTarget, null, ivRect, orientationMode, captureType, copiedFrames);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Reads the Surface held by the view's root implementation through reflection; anything other
     * than a valid Surface counts as having no surface.
     */
    private boolean hasValidSurface(View view) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException {
        Object rootImpl = ReflectionHelper.getViewRootImplMethod().invoke(view);
        Field surfaceField = ReflectionHelper.getSurfaceField(rootImpl);
        Object surface = surfaceField.get(rootImpl);
        if (surface instanceof Surface) {
            return ((Surface) surface).isValid();
        }
        return false;
    }

    /**
     * Returns the screen position of the view's scroll container, or (0, 0), which is cached, for
     * a view without one. The container gets the layout listener, so a layout change drops any
     * entry cached under it.
     */
    private Point getViewOffset(View v) {
        synchronized (viewOffsets) {
            Point offset = viewOffsets.get(v);
            if (offset != null) {
                return offset;
            }

            View rootContainer = ViewStateTracker.findScrollContainer(v);
            if (rootContainer == null) {
                offset = new Point(0, 0);
                viewOffsets.put(v, offset);
                return offset;
            }

            rootContainer.getLocationOnScreen(location);
            offset = new Point(location[0], location[1]);

            rootContainer.removeOnLayoutChangeListener(layoutChangeListener);
            rootContainer.addOnLayoutChangeListener(layoutChangeListener);
            return offset;
        }
    }

    /**
     * Returns the first SurfaceView found under the view, cached per view; the view also receives
     * viewLayoutListener, registered only once.
     */
    private SurfaceView getSurfaceView(View view) {
        synchronized (surfaceViews) {
            WeakReference<SurfaceView> svr = surfaceViews.get(view);
            if (svr != null) {
                return svr.get();
            }

            SurfaceView sv = ViewUtils.getViewOfType(view, SurfaceView.class);
            surfaceViews.put(view, new WeakReference<>(sv));
            view.removeOnLayoutChangeListener(viewLayoutListener);
            view.addOnLayoutChangeListener(viewLayoutListener);
            return sv;
        }
    }

    /**
     * Shifts the rect's origin by the SurfaceView's position in its window and gives the rect the
     * SurfaceView's size: a rect at (0, 100) with the view at (0, 400) and 1080x600 becomes (0,
     * 500, 1080, 1100).
     */
    private void offsetRectToWindow(Rect rect, View surfaceView) {
        surfaceView.getLocationInWindow(location);
        rect.left += location[0];
        rect.top += location[1];
        rect.right = rect.left + surfaceView.getWidth();
        rect.bottom = rect.top + surfaceView.getHeight();
    }

    /**
     * Claims the next listener slot and a bitmap, then starts an asynchronous PixelCopy of a
     * Window, a window Surface or a SurfaceView. The bitmap is picked before the index advances,
     * so only copies made earlier in this frame count as in use. Video callbacks go to
     * captureHandler and all others to the handler from HandlerUtils.
     */
    private void requestCopy(ViewTarget viewTarget, SurfaceView surfaceTarget, Rect rect, OrientationMode orientation, CaptureType captureType, IndexCounter copiedFrames) {
        if (viewTarget == null && surfaceTarget == null) {
            return;
        }

        Bitmap bmp = obtainBitmap(rect, copiedFrames.value);
        FrameCopyListener frameCopy = frameCopies[copiedFrames.value++];

        Handler h = captureType == CaptureType.Video ? captureHandler : HandlerUtils.getHandler();

        if (viewTarget != null) {
            frameCopy.set(rect, bmp, orientation, false, null);
            // Window targets come only from the fallback in collectTargets, which exists only on
            // API 26 and up, where PixelCopy accepts a Window.
            if (viewTarget.window != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PixelCopy.request(viewTarget.window, bmp, frameCopy, h);
                }
            } else {
                PixelCopy.request(viewTarget.surface, bmp, frameCopy, h);
            }
        } else {
            // SurfaceView copies are marked for bottom clipping and carry their scroll container's
            // offset, which drawFrames uses for top clipping.
            frameCopy.set(rect, bmp, orientation, true, getViewOffset(surfaceTarget));
            PixelCopy.request(surfaceTarget, bmp, frameCopy, h);
        }
    }

    /**
     * A missing rect is accepted only for a window whose size matches the screen per isSameSize;
     * captureTarget then covers that window from its origin.
     */
    private boolean isViewRectValid(View view, Rect ivRect) {
        if (ivRect == null) {
            if (!isSameSize(view.getWidth(), screenSize.getWidth(), view.getHeight(), screenSize.getHeight())) {
                Logger.d(TAG, "viewRect is null in updateFrameBitmap() method");
                return false;
            }
        }
        return true;
    }

    /**
     * Starts from the orientation's base rect and, for a copy that doesn't match the screen size,
     * shifts and sizes it by the copy's rect divided by scale. With scale 2, a rect of (0, 1200,
     * 1080, 1800) moves the top down by 600 and gives a 540x300 area.
     */
    private void updateDestRect(Rect updatedRect, OrientationMode orientation) {
        RectUtils.copy((orientation == OrientationMode.Landscape ? landscapeRect : portraitRect), destRect);

        if (updatedRect != null && !isSameSize(updatedRect.width(), screenSize.getWidth(), updatedRect.height(), screenSize.getHeight())) {
            destRect.left += updatedRect.left / scale;
            destRect.top += (updatedRect.top / scale);
            destRect.right = destRect.left + Math.round(updatedRect.width() / scale);
            destRect.bottom = destRect.top + Math.round(updatedRect.height() / scale);
        }
    }

    /**
     * Holds what one outstanding copy needs in order to be drawn, and on completion counts that
     * copy toward the frame under the capture lock.
     */
    private class FrameCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
        private Rect rect;
        private Bitmap bitmap;
        private OrientationMode captureMode;
        /**
         * True for SurfaceView copies; it selects bottom clipping and the more tolerant error
         * handling in the callback.
         */
        private boolean clipBottom;
        private Point offset;
        private Rect scratchRect;
        /**
         * Reset to true by set(); false makes drawFrames paint a black rectangle in place of the
         * bitmap.
         */
        private boolean hasFrame;

        boolean hasOffset() {
            return offset != null && (offset.x != 0 || offset.y != 0);
        }

        Rect getScratchRect() {
            if (scratchRect == null) {
                scratchRect = new Rect();
            }
            return scratchRect;
        }

        void set(Rect rect, Bitmap bitmap, OrientationMode captureMode, boolean clipBottom, Point offset) {
            this.rect = rect;
            this.bitmap = bitmap;
            this.captureMode = captureMode;
            this.clipBottom = clipBottom;
            this.offset = offset;
            this.hasFrame = true;
        }

        @Override
        public void onPixelCopyFinished(int copyResult) {
            try {
                JalvibexCore.getInstance().getCaptureLock().lock();
                boolean draw = false;

                // Callbacks arriving after capture stopped, or beyond the expected count, are
                // dropped.
                if (!isActive()) {
                    return;
                }

                if (completedFrameCount >= expectedFrameCount) {
                    return;
                }

                try {
                    // A SurfaceView copy with no content blanks only its own area; any other
                    // failure marks the whole frame unusable.
                    if (clipBottom && (copyResult == PixelCopy.ERROR_SOURCE_INVALID || copyResult == PixelCopy.ERROR_SOURCE_NO_DATA)) {
                        hasFrame = false;
                    } else if (copyResult != PixelCopy.SUCCESS || expectedFrameCount == 0) {
                        frameTimestamp = null;
                    }

                    completedFrameCount++;
                    if (completedFrameCount == expectedFrameCount) {
                        draw = true;
                        drawFrames();
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(TAG, "mObtainNextFrameRunnable failed", e);
                }

                // draw is set before drawFrames runs, so the count is cleared even if compositing
                // throws, which lets the next video request proceed.
                if (draw) {
                    expectedFrameCount = 0;
                }
            } finally {
                JalvibexCore.getInstance().getCaptureLock().unlock();
            }
        }
    }

    /**
     * Runs one capture attempt under the core capture lock. Video requests use tryLock and retry
     * later if the lock is held, while blocking requests wait for it. Pooled targets are cleared
     * afterwards.
     */
    private void requestFrame(CaptureType captureType, boolean blocking) {
        if (blocking) {
            JalvibexCore.getInstance().getCaptureLock().lock();
        } else if (!JalvibexCore.getInstance().getCaptureLock().tryLock()) {
            HandlerUtils.postDelayed(nextFrameRunnable, getNextFrameDelay(null));
            return;
        }

        try {
            obtainNextFrame(captureType);
        } finally {
            releaseTargets();
            JalvibexCore.getInstance().getCaptureLock().unlock();
        }
    }

    /**
     * Ignores video requests while capture is inactive or copies are still in flight. Otherwise it
     * refreshes the capture state, collects targets, clears the canvas when needed and starts the
     * copies. When no copies were started it schedules the next attempt itself, passing
     * frameTimestamp, which is null for an unusable frame.
     */
    private void obtainNextFrame(CaptureType captureType) {
        boolean draw = false;

        if ((!isActive() || expectedFrameCount > 0) && captureType == CaptureType.Video) {
            return;
        }

        releaseTargets();

        try {
            frameTimestamp = null;
            captureState.update(JalvibexCore.getInstance());
            prepareFrame(captureType);

            // Not ready: the frame buffer is prepared again if it is missing and the attempt is
            // timestamped, but nothing is copied.
            if (!captureState.isReady()) {
                if (frameBuffer == null) {
                    prepareFrame(captureType);
                }

                frameTimestamp = System.currentTimeMillis();
                return;
            }

            Activity activity = JalvibexCore.getInstance().getActivityTracker().getCurrentActivity();

            if (activity == null) {
                frameTimestamp = null;
                return;
            }

            List<ViewTarget> targets = collectTargets(activity);
            if (!CollectionUtils.isEmpty(targets)) {
                if (lastWindowCount != -1 && lastWindowCount != targets.size()) {
                    windowsChanged.triggerIfChanged(true);
                }
                lastWindowCount = targets.size();

                frameTimestamp = System.currentTimeMillis();

                final OrientationMode orientationMode = OrientationMode.fromContext(JalvibexCore.getInstance().getContext());
                // A list's hashCode depends on each element's hash and its position, so reordered
                // windows also count as a change.
                int currentTargetsHash = targets.hashCode();
                boolean modeChanged = lastOrientation != null && orientationMode != lastOrientation;
                // Comparing an Integer with an int unboxes it, so the hash values are compared.
                // Clearing to black removes pixels left by windows that are gone or have moved.
                if (captureType == CaptureType.SingleFrame || modeChanged || (lastTargetsHash != null && lastTargetsHash != currentTargetsHash)) {
                    canvas.drawRGB(0, 0, 0);
                }
                if (lastTargetsHash == null || lastTargetsHash != currentTargetsHash) {
                    registerScrollListeners(targets);
                }
                lastOrientation = orientationMode;
                lastTargetsHash = currentTargetsHash;
                if (modeChanged) {
                    orientationChanged.triggerIfChanged(true);
                }
                // While a scroll or orientation change is active, the frame is marked unusable and
                // retried later.
                if (isBusy()) {
                    frameTimestamp = null;
                } else {
                    draw = captureFrames(targets, orientationMode, captureType);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "mObtainNextFrameRunnable failed", e);
            frameTimestamp = null;
        }

        if (draw) {
            return;
        }

        // Reached when no copies are outstanding; otherwise drawFrames schedules the next frame
        // once the copies complete.
        HandlerUtils.postDelayed(nextFrameRunnable, getNextFrameDelay(frameTimestamp));
    }

    /**
     * Passes the buffer to the writer stamped with the current time and true as the final
     * argument; used whenever a frame has nothing valid to draw.
     */
    private void writeEmptyFrame() throws IOException, SdkException {
        frameWriter.onFrame(frameBuffer, frameInfo, captureState, System.currentTimeMillis(), true);
    }

    /**
     * Composites the completed copies onto the canvas in request order, so higher windows paint
     * over lower ones, then passes the buffer and timestamp to the writer. The next frame is
     * scheduled first, so it stays scheduled even if writing throws.
     */
    private void drawFrames() throws IOException, SdkException {
        HandlerUtils.postDelayed(nextFrameRunnable, getNextFrameDelay(frameTimestamp));
        DisplayMetrics metrics = JalvibexCore.getInstance().getDeviceInfoProvider().getMetrics(JalvibexCore.getInstance().getContext());
        if (frameTimestamp == null) {
            writeEmptyFrame();
            return;
        }

        int validFrameCount = 0;
        for (int i = 0; i < expectedFrameCount; i++) {
            FrameCopyListener frameCopy = frameCopies[i];
            updateDestRect(frameCopy.rect, frameCopy.captureMode);

            if (!frameCopy.hasFrame) {
                paint.setColor(Color.BLACK);
                canvas.drawRect(destRect, paint);
                continue;
            }

            if (JalvibexCore.getInstance().getOptions().getVideoScale() < 1) {
                if (drawFilter == null) {
                    drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG, 0);
                }
                canvas.setDrawFilter(drawFilter);
            }

            // A SurfaceView extending past the screen bottom loses its hidden rows: a bottom of
            // 2100 on a 1920-pixel screen with scale 2 clips 90 rows from both the bitmap and the
            // destination. srcRect.left is never assigned, so it stays 0.
            if (frameCopy.clipBottom && frameCopy.rect.bottom > metrics.heightPixels) {
                int clipY = Math.round((frameCopy.rect.bottom - metrics.heightPixels) / scale);
                srcRect.top = 0;
                srcRect.right = frameCopy.bitmap.getWidth();
                srcRect.bottom = frameCopy.bitmap.getHeight() - clipY;
                destRect.bottom -= clipY;
                canvas.drawBitmap(frameCopy.bitmap, srcRect, destRect, paint);
            } else if (frameCopy.hasOffset() && frameCopy.offset.y > frameCopy.rect.top) {
                 int clipY = Math.round((frameCopy.offset.y - frameCopy.rect.top) / scale);
                 srcRect.top = clipY;
                 srcRect.bottom = frameCopy.bitmap.getHeight();
                 srcRect.right = frameCopy.bitmap.getWidth();
                 destRect.top += clipY;
                 canvas.drawBitmap(frameCopy.bitmap, srcRect, destRect, paint);
            } else {
                canvas.drawBitmap(frameCopy.bitmap, destRect.left, destRect.top, paint);
            }

            validFrameCount++;
        }

        // With no usable copy the frame is written empty; otherwise the canvas bitmap is copied
        // into the buffer, which is rewound first because copyPixelsToBuffer writes from the
        // current position.
        if (validFrameCount == 0) {
            writeEmptyFrame();
            return;
        } else if (captureState.isReady()) {
            ((Buffer) frameBuffer).rewind();
            frameBitmap.copyPixelsToBuffer(frameBuffer);
        }

        frameWriter.onFrame(frameBuffer, frameInfo, captureState, frameTimestamp, false);
    }

    /**
     * Returns the activity's window only when the activity is usable and on top and its decor view
     * exists and is attached; peekDecorView returns null rather than creating the decor view.
     */
    private static Window getActivityWindow(Activity activity) {
        Window window = null;
        if (ViewUtils.canBeUsed(activity) && activity.getWindow() != null && (!isNotOnTop(activity))) {

            View decorView = activity.getWindow().peekDecorView();
            if (decorView != null && ViewUtils.isAttachedToWindowSafe(decorView)) {
                window = activity.getWindow();
            }
        }
        return window;
    }

    private static boolean isNotFloating(ActivityThemeInfo info) {
        return !info.IsWindowFloating;
    }

    /**
     * Also forgets the cached SurfaceView, so the next capture searches the view again.
     */
    @Override
    protected void invalidateView(View view) {
        super.invalidateView(view);
        synchronized (surfaceViews) {
            surfaceViews.remove(view);
        }
    }

    /**
     * Entry-counted cache; every removed bitmap that isn't replaced by itself is recycled, so a
     * bitmap must not be drawn after it leaves the cache.
     */
    private static class BitmapCache extends LruCache<Long, Bitmap> {
        BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (oldValue != newValue) {
                oldValue.recycle();
            }
        }
    }

    /**
     * Either a window view with its Surface or, in the fallback, a whole Window; setting one form
     * clears the other, and clear() empties both.
     */
    private static class ViewTarget {
        View view;
        Surface surface;
        Window window;

        void setViewAndSurface(View view, Surface surface) {
            this.view = view;
            this.surface = surface;
            this.window = null;
        }

        void setWindowTarget(Window window) {
            this.window = window;
            this.view = null;
            this.surface = null;
        }

        /**
         * For a Window target the view is its decor view, which is null if that view hasn't been
         * created.
         */
        View getView() {
            if (window != null) {
               return window.peekDecorView();
            }

            return view;
        }

        void clear() {
            setWindowTarget(null);
        }

        @Override
        public int hashCode() {
            // Targets are pooled, so a list of them hashes by the windows they hold.
            View view = getView();
            return view == null ? 0 : view.hashCode();
        }
    }
}
