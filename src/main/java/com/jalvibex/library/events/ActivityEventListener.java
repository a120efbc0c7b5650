package com.jalvibex.library.events;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks of an SDK part, each doing nothing until the part overrides it.
 * {@link #activate()} and {@link #deactivate()} switch the part's own work on and off.
 */
public abstract class ActivityEventListener implements Application.ActivityLifecycleCallbacks {

    public void activate() {
    }

    public void deactivate() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
