package com.jalvibex.library;

import android.app.Activity;

import com.jalvibex.library.events.ActivityEventListener;
import com.jalvibex.library.util.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Follows the app's activities: which are started, in what order, and which one is in front.
 */
public class ActivityTracker extends ActivityEventListener {

    /**
     * Started activities by instance key, with the time each was last started. Guarded by this.
     */
    private final Map<String, Long> startTimes = new HashMap<>();
    private long lastStartTime;
    private volatile WeakReference<Activity> currentActivity;

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (this) {
            // Start times only grow, so two starts in the same millisecond keep their order.
            lastStartTime = Math.max(System.currentTimeMillis(), lastStartTime + 1);
            startTimes.put(ObjectUtils.getInstanceKey(activity), lastStartTime);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (this) {
            startTimes.remove(ObjectUtils.getInstanceKey(activity));
        }

        if (getCurrentActivity() == activity) {
            currentActivity = null;
        }
    }

    /**
     * The activity resumed last, until it stops; null when none is in front.
     */
    public Activity getCurrentActivity() {
        WeakReference<Activity> ref = currentActivity;
        return ref == null ? null : ref.get();
    }

    public boolean hasWindowFocus() {
        Activity activity = getCurrentActivity();
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Puts the started activities into {@code records}: instance key (as
     * {@link ObjectUtils#getInstanceKey}) to start time. A later start time means an activity
     * further in front.
     */
    public synchronized void collectActivities(Map<String, Long> records) {
        records.putAll(startTimes);
    }
}
