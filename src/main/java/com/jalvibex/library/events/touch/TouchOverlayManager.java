/*
 * Records touches across an app's windows as begin, move and end TouchEvent records in the core
 * event store. Each started activity gets a transparent full-size overlay on its decor view;
 * outside the excluded activities it is an OverlayView that records each MotionEvent through a
 * TouchTracker and then hands the event to its sibling views. While active, a task every 100 ms on
 * the main thread reads the window manager's root view list by reflection, updates focus and
 * dialog-close state, and attaches to any newly added window. Touch ids come from a static counter
 * saved to preferences.
 */
package com.jalvibex.library.events.touch;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.events.ActivityEventListener;
import com.jalvibex.library.events.TraceSource;
import com.jalvibex.library.events.recording.EventStore;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.HandlerUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ReflectionUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TouchOverlayManager extends ActivityEventListener implements TraceSource {
    private static final String LOG_TAG = TouchOverlayManager.class.getSimpleName();
    /**
     * Activities named here get a plain View as overlay, so they still report screen size through
     * the layout listener but record no touches.
     */
    private static final List<String> EXCLUDED_ACTIVITY_NAMES = new ArrayList<>(Arrays.asList(
            RequestPermissionsActivity.class.getName(),
            SendBundleActivity.class.getName(),
            EditScreenshotActivity.class.getName(),
            FeedbackActivity.class.getName()));

    /**
     * Held weakly so that keeping it does not stop the activity from being collected; read through
     * currentActivity(), which yields null once it is cleared.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Gates both recording in TouchTracker and the re-dispatch in OverlayView; only activate and
     * deactivate change it.
     */
    private boolean active;
    private ScheduledFuture pollFuture;
    /**
     * Stays null until the first poll, so windows already open when polling starts are never
     * treated as new.
     */
    private Integer previousViewCount;
    /**
     * Count of TYPE_APPLICATION windows seen in the previous poll; a drop in this count marks a
     * closed dialog.
     */
    private int previousDialogCount;
    /**
     * Read by touch handling on the main thread; volatile makes a value set from another thread
     * visible there.
     */
    private volatile TouchCallback callback;
    /**
     * Set once a poll fails with an error that ReflectionUtils classifies as unrecoverable; from
     * then on every poll returns at once.
     */
    private boolean overlayDisabled;

    public TouchOverlayManager() {
        // The counter is static, so only an instance created while it is still 0 seeds it from the
        // stored last id; later instances keep the running value.
        if (sequenceId == 0) {
            sequenceId = JalvibexCore.getInstance().getPreferences().getLastTouchId();
        }
    }

    public void setCallback(TouchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Runs on every start, but attachOverlay finds an existing overlay by its id, so a
        // restarted activity does not get a second one.
        attachOverlay((ViewGroup) activity.getWindow().getDecorView(),
                isExcludedActivity(activity),
                false);
    }

    @SuppressWarnings("unused")
    @Override
    public void deactivate() {
        active = false;

        if (pollFuture != null) {
            // cancel(false) lets a poll that is already running finish; clearing the field lets a
            // later activate schedule a new task.
            pollFuture.cancel(false);
            pollFuture = null;
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void activate() {
        active = true;

        // The null check keeps repeated activate calls from scheduling a second task. With polling
        // disabled no window scanning happens, but overlays attached on activity start still
        // record touches.
        if (pollFuture == null && !JalvibexCore.getInstance().isPollingDisabled()) {
            pollFuture = JalvibexCore.getInstance()
                    .getScheduler()
                    .scheduleAtFixedRate(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The scheduler thread only posts the work; pollTouches reads
                                    // and changes views, so it runs on the main thread, first at
                                    // once and then every 100 ms.
                                    HandlerUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pollTouches();
                                        }
                                    });
                                }
                            },
                            0,
                            100,
                            TimeUnit.MILLISECONDS);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        return null;
    }

    /**
     * Adds a transparent MATCH_PARENT overlay to parent unless a view with the overlay id is
     * already there. excluded picks a plain View over OverlayView. watchChanges is true only for
     * dialog windows: these also get a DelayedTouchListener on the parent and get no screen-size
     * layout listener.
     */
    private void attachOverlay(ViewGroup parent, boolean excluded, boolean watchChanges) {
        View overlay = parent.findViewById(R.id.jalvibex_invisible_view);
        if (overlay == null) {
            if (excluded) {
                overlay = new View(parent.getContext());
            } else {
                overlay = new OverlayView(parent.getContext());
            }

            overlay.setId(R.id.jalvibex_invisible_view);
            overlay.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.setBackgroundColor(JalvibexCore.getInstance().getContext().getResources().getColor(android.R.color.transparent));
            parent.addView(overlay);

            if (watchChanges) {
                parent.setOnTouchListener(new DelayedTouchListener(parent));
            }
        }

        if (!watchChanges) {
            // Removing first keeps the same listener from being registered twice when the overlay
            // is found again on a later start.
            overlay.removeOnLayoutChangeListener(layoutChangeListener);
            overlay.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    /**
     * Matches the exact class name, so a subclass of an excluded activity is not excluded; a null
     * activity gives false.
     */
    private boolean isExcludedActivity(Activity activity) {
        boolean result = false;

        if (activity != null) {
             String className = activity.getClass().getName();
            result = EXCLUDED_ACTIVITY_NAMES.contains(className);
        }

        return result;
    }

    /**
     * Returns early when the current activity cannot be used or the overlay is disabled. Otherwise
     * it reads the global window manager object and its root views by reflection, updates window
     * state, and attaches to the last view when the list has grown. Example: 1 view in the last
     * poll and 2 now attaches to views.get(1); 2 and then 2 attaches nothing.
     */
    private void pollTouches() {
        try {
            if (!ViewUtils.canBeUsed(currentActivity()) || overlayDisabled) {
                return;
            }

            WindowManager manager = (WindowManager) JalvibexCore.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
            Object global = WindowFields.getWindowManagerGlobalField().get(manager);

            if (global != null) {
                List<?> views = WindowFields.getViewList(global);

                if (views != null) {
                    updateWindowState(views);

                    // Only the last view is attached per poll, so when two windows open between
                    // polls only the newer one is handled.
                    if (previousViewCount != null && views.size() > previousViewCount) {
                        attachToDialog((View) views.get(views.size() - 1));
                    }

                    previousViewCount = views.size();
                }
            }

        } catch (Exception | OutOfMemoryError e) {
            Logger.e(LOG_TAG, "Failed to update touches overlay.", e);
            // Every failure is logged; only those judged unrecoverable stop later polls.
            if (ReflectionUtils.isUnrecoverable(e)) {
                overlayDisabled = true;
            }
        }
    }

    /**
     * Counts TYPE_APPLICATION windows and ORs the focus of every view that has window layout
     * params. Example: 2 dialogs before and 1 now sets both the close-dialog and
     * close-not-only-dialog timestamps; 1 before and 0 now sets only the close-dialog timestamp.
     */
    private void updateWindowState(List<?> viewList) {
        if (viewList != null) {
            boolean focused = false;
            int dialogCount = 0;
            for (Object view : viewList) {
                if (view instanceof View) {
                    View windowView = (View)view;
                    if (windowView.getLayoutParams() instanceof WindowManager.LayoutParams) {
                        focused |= windowView.hasWindowFocus();

                        if ((((WindowManager.LayoutParams) windowView.getLayoutParams()).type) == WindowManager.LayoutParams.TYPE_APPLICATION) {
                            dialogCount++;
                        }
                    }
                }
            }

            if (previousDialogCount > dialogCount) {
                JalvibexCore.getInstance().appState.updateCloseDialogTimestamp();
            }

            if ((dialogCount > 0) && (previousDialogCount > dialogCount)) {
                JalvibexCore.getInstance().appState.updateCloseNotOnlyDialogTimestamp();
            }

            JalvibexCore.getInstance().appState.setAppWindowHasFocus(focused);

            previousDialogCount = dialogCount;
        }
    }

    /**
     * Popup handling is tried first; only when it does not apply does a TYPE_APPLICATION window
     * that is a ViewGroup get an overlay, with watchChanges set.
     */
    private void attachToDialog(View dialog) {
        if (dialog.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) dialog.getLayoutParams();
            if (!attachInterceptor(dialog)) {
                if (params.type == (WindowManager.LayoutParams.TYPE_APPLICATION)
                        && dialog instanceof ViewGroup) {
                    attachOverlay((ViewGroup) dialog, false, true);
                }
            }
        }
    }

    // Popup windows get a touch interceptor instead of an overlay view
    private boolean attachInterceptor(View dialog) {
        // Nested class names contain '$', so other roots are skipped before any reflection; the
        // outer instance field then leads from the root view to its PopupWindow.
        if (dialog.getClass().getName().contains("$")) {
            try {
                Object outerInstance = ReflectionUtils.getOuterInstanceField(dialog).get(dialog);
                if (outerInstance instanceof PopupWindow) {
                    PopupWindow popup = (PopupWindow) outerInstance;

                    // An interceptor of this class that is already installed is kept, so repeated
                    // polls do not replace it; any other interceptor is replaced. The method
                    // returns true for a popup either way.
                    if (!(WindowFields.getTouchInterceptorField().get(popup) instanceof TouchInterceptor)) {
                        popup.setTouchInterceptor(new TouchInterceptor(dialog));
                    }

                    return true;
                }
            } catch (Exception e) {
                // The failure is logged and the method returns false, so the caller may still try
                // to add an overlay.
                Logger.e(LOG_TAG, "Failed to get this$0 field for "
                        + dialog.getClass().getSimpleName(), e);
            }
        }

        return false;
    }

    /**
     * Passes right and bottom to the system generator as the screen size whenever the overlay is
     * laid out; a layout with zero right or bottom is ignored, and nothing happens while the
     * generator is null.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(
                View v,
                int left,
                int top,
                int right,
                int bottom,
                int oldLeft,
                int oldTop,
                int oldRight,
                int oldBottom) {
            if (right != 0 && bottom != 0) {
                try {
                    if (JalvibexCore.getInstance().getSystemGenerator() == null) {
                        Logger.d(LOG_TAG, "System generator is null in mLayoutChangeListener.onLayoutChange()");

                        return;
                    }

                    JalvibexCore.getInstance().getSystemGenerator().updateScreenSize(right, bottom);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.e(LOG_TAG, "Failed to handle onLayoutChange event.", e);
                }
            }
        }
    };

    /**
     * Added last to its parent, so the parent dispatches touches to it before the views below it.
     */
    private class OverlayView extends FrameLayout {
        private final TouchTracker tracker;

        public OverlayView (Context context) {
            this(context, null);
        }

        public OverlayView (Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public OverlayView (Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            tracker = new TouchTracker(this);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            boolean result = false;
            if (active) {
                try {
                    tracker.handleTouch(event, this);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.e(LOG_TAG, "Failed to register touch event.", e);
                    return result;
                }

                result = getParent() instanceof ViewGroup;
                if (result) {
                    ViewGroup parent = (ViewGroup) getParent();
                    boolean propagated = false;
                    for (int i = 0; i < parent.getChildCount(); ++i) {
                        View child = parent.getChildAt(i);
                        if (child != this) {
                            propagated = child.dispatchTouchEvent(event);
                            if (propagated) {
                                break;
                            }
                        }
                    }

                    if (!propagated) {
                        Activity activity = currentActivity();
                        if (activity != null) {
                            activity.onTouchEvent(event);
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Records popup touches and returns false, so PopupWindow still handles each touch as usual.
     */
    private class TouchInterceptor implements View.OnTouchListener {
        private final TouchTracker tracker;

        TouchInterceptor(final View view) {
            tracker = new TouchTracker(view);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                tracker.handleTouch(event, v);
            } catch (Exception | OutOfMemoryError e) {
                Logger.e(LOG_TAG, "Failed to register touch event.", e);
            }

            return false;
        }
    }

    // Registers the down event and a synthesized up event 100 ms later
    private class DelayedTouchListener implements View.OnTouchListener {
        private TouchTracker tracker;

        DelayedTouchListener(View view) {
            tracker = new TouchTracker(view);
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            try {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    tracker.handleTouch(event, view);

                    final MotionEvent upEvent = MotionEvent.obtain(event);
                    upEvent.setAction((event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_UP);

                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tracker.handleTouch(upEvent, view);
                            } catch (Exception | OutOfMemoryError e) {
                                Logger.e(LOG_TAG, "Failed to register touch event.", e);
                            }
                        }
                    }, 100);
                }
            } catch (Exception | OutOfMemoryError e) {
                Logger.e(LOG_TAG, "Failed to register touch event.", e);
            }

            return false;
        }
    }

    /**
     * One tracker per attached view. It maps each pointer id to the last TouchEvent stored for it,
     * and all events for one pointer carry the id of its begin event.
     */
    private class TouchTracker {
        private final int[] screenOffset = new int[2];
        private boolean offsetCaptured;
        private final SparseArray<TouchEvent> activeTouches = new SparseArray<>();

        TouchTracker(View view) {
            view.removeOnLayoutChangeListener(layoutListener);
            view.addOnLayoutChangeListener(layoutListener);
        }

        /**
         * Down and pointer-down begin a touch unless events are being injected. Up, cancel and
         * pointer-up end the touch of the action's pointer if one is known, and tell the callback
         * whether others remain. Move scans every pointer and stores a move event only when
         * something changed.
         */
        void handleTouch(MotionEvent event, View parent) {
            if (active) {
                EventStore store = JalvibexCore.getInstance().getEventStore();

                // The screen offset is captured once and refreshed after a layout change
                captureOffset(parent);

                int count = event.getPointerCount();
                int index = event.getActionIndex();
                // Only the down and up branches use this id; the move branch reads the id of each
                // pointer itself.
                int id = event.getPointerId(index);
                float scale = JalvibexCore.getInstance().getDeviceInfoProvider().getScale(JalvibexCore.getInstance().getContext());
                boolean injecting = JalvibexCore.getInstance().isInjectingEvents();

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (injecting) {
                            return;
                        }

                        beginTouch(event, index, scale, store);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                        // A pointer with no begin, for example one whose down was skipped while
                        // injecting, produces no end event.
                        TouchEvent touch = activeTouches.get(id);
                        if (touch != null) {
                            activeTouches.remove(id);
                            if (callback != null) {
                                callback.onTouchStateChanged(activeTouches.size() > 0);
                            }

                            TouchEvent endTouch = new TouchEvent(System.currentTimeMillis());
                            endTouch.type = TouchEvent.Type.End.toString();
                            endTouch.id = touch.id;
                            endTouch.x = toScreenX(event.getX(index), scale);
                            endTouch.y = toScreenY(event.getY(index), scale);

                            fillTouchDetails(event, index, endTouch);
                            store.add(endTouch);
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        for (int i = 0; i < count; ++i) {
                            int key = event.getPointerId(i);

                            touch = activeTouches.get(key);
                            // A pointer seen first in a move gets a begin here, unless injecting,
                            // so every stored move follows a begin with the same id.
                            if (touch == null) {
                                if (injecting) {
                                    continue;
                                }

                                Logger.d(LOG_TAG, MessageFormat.format("Didn't find ACTION_DOWN event "
                                        + "for ACTION_MOVE event with index = {0}, id = {1}", i, key));
                                beginTouch(event, i, scale, store);
                                touch = activeTouches.get(key);
                            }

                            float force = event.getPressure(i);
                            int screenX = toScreenX(event.getX(i), scale);
                            int screenY = toScreenY(event.getY(i), scale);
                            float majorRadius = event.getToolMajor(i);
                            float minorRadius = event.getToolMinor(i);
                            int tool = TouchEvent.getTool(event.getToolType(i));

                            // Compared with the last stored event for this pointer, after scaling
                            // and rounding. Example: offset 0, scale 2, local x going from 100.4
                            // to 100.9 gives round(50.2) = 50 and round(50.45) = 50, so no move is
                            // stored unless another value changed.
                            if (touch.x != screenX
                                    || touch.y != screenY
                                    || touch.tool != tool
                                    || Math.abs(touch.force - force) >= 1e-3f
                                    || Math.abs(touch.majorRadius - majorRadius) >= 1e-3f
                                    || Math.abs(touch.minorRadius - minorRadius) >= 1e-3f) {

                                TouchEvent moveTouch = new TouchEvent(System.currentTimeMillis());
                                moveTouch.type = TouchEvent.Type.Move.toString();
                                moveTouch.id = touch.id;
                                moveTouch.x = screenX;
                                moveTouch.y = screenY;
                                // Unlike fillTouchDetails, this takes the raw pressure without
                                // capping it at 1.0.
                                moveTouch.force = force;
                                moveTouch.tool = tool;
                                moveTouch.majorRadius = majorRadius;
                                moveTouch.minorRadius = minorRadius;

                                store.add(moveTouch);
                                // Becomes the reference for the next comparison on this pointer.
                                activeTouches.put(key, moveTouch);
                            }
                        }

                        break;
                    default:
                        break;

                }
            }
        }

        /**
         * An existing entry for the same pointer id is logged and then replaced by the new begin.
         */
        private void beginTouch(MotionEvent event, int index, float scale, EventStore store) {
            int key = event.getPointerId(index);
            TouchEvent touch = activeTouches.get(key);
            if (touch != null) {
                Logger.d(LOG_TAG, "mCurrentTouches already contains key = " + key);
            }

            touch = new TouchEvent(System.currentTimeMillis());
            touch.type = TouchEvent.Type.Begin.toString();
            // Each begin takes a fresh id from the static counter, which writes every new value to
            // preferences.
            touch.id = Integer.toString(nextSequenceId());
            touch.x = toScreenX(event.getX(index), scale);
            touch.y = toScreenY(event.getY(index), scale);

            fillTouchDetails(event, index, touch);

            store.add(touch);

            if (callback != null) {
                callback.onTouchStateChanged(true);
            }

            activeTouches.put(key, touch);
        }

        private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Clearing the flag makes the next handled touch read the view's screen position
                // again.
                offsetCaptured = false;
            }
        };

        private void captureOffset(View view) {
            if (!offsetCaptured && view != null) {
                view.getLocationOnScreen(screenOffset);
                offsetCaptured = true;
            }
        }

        private int toScreenX(float originalX, float scale) {
            // Example: screen offset x 40, local x 200.0 and scale 2.0 give round(240 / 2) = 120.
            return Math.round((screenOffset[0] + originalX) / scale);
        }

        private int toScreenY(float originalY, float scale) {
            return Math.round((screenOffset[1] + originalY) / scale);
        }

        private void fillTouchDetails(MotionEvent from, int index, TouchEvent to) {
            // Pressure above 1.0 is capped at 1.0; radii and tool type are copied as they are.
            to.force = Math.min(1.0F, from.getPressure(index));
            to.majorRadius = from.getToolMajor(index);
            to.minorRadius = from.getToolMinor(index);
            to.setTool(from.getToolType(index));
        }
    }

    private Activity currentActivity() {
        // Null before any activity has resumed and after the last resumed one has been collected.
        return currentActivity == null ? null : currentActivity.get();
    }


    // Reports whether any touch is currently active
    @SuppressWarnings("UnusedDeclaration")
    public interface TouchCallback {
        /**
         * Receives true on each begin, and after each end whether that tracker still has any
         * pointer down.
         */
        void onTouchStateChanged(boolean touched);
    }

    private static int sequenceId = 0;
    private static int nextSequenceId() {
        // Wraps from Integer.MAX_VALUE to 0; each new value is saved so a later process resumes
        // after it.
        sequenceId = sequenceId == Integer.MAX_VALUE ? 0 : sequenceId + 1;
        JalvibexCore.getInstance().getPreferences().setLastTouchId(sequenceId);
        return sequenceId;
    }
}
