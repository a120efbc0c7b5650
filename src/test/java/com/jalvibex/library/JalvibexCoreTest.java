package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.jalvibex.library.data.NotOnlyDialogClosedListener;
import com.jalvibex.library.util.ObjectUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JalvibexCoreTest {

    public static class PlainActivity extends Activity {
    }

    private JalvibexCore core;

    @Before
    public void launch() {
        Jalvibex.launch((Application) RuntimeEnvironment.getApplication(), "test-token");
        core = JalvibexCore.getInstance();
    }

    @After
    public void shutdown() {
        core.shutdown();
    }

    @Test
    public void launchMakesOneCoreThatFollowsTheActivities() {
        Jalvibex.launch((Application) RuntimeEnvironment.getApplication(), "other-token");
        assertSame(core, JalvibexCore.getInstance());

        Activity first = Robolectric.buildActivity(PlainActivity.class).setup().get();
        ActivityController<PlainActivity> second = Robolectric.buildActivity(PlainActivity.class).setup();

        assertSame(second.get(), core.getActivityTracker().getCurrentActivity());
        assertSame(second.get(), core.getCurrentContext());
        Map<String, Long> started = new HashMap<>();
        core.getActivityTracker().collectActivities(started);
        assertEquals(2, started.size());
        assertTrue(started.get(ObjectUtils.getInstanceKey(second.get())) > started.get(ObjectUtils.getInstanceKey(first)));

        second.pause().stop();
        started.clear();
        core.getActivityTracker().collectActivities(started);
        assertEquals(1, started.size());
        assertNull(core.getCurrentContext());
    }

    @Test
    public void executorsRunSubmittedTasks() throws Exception {
        Callable<String> task = new Callable<String>() {
            @Override
            public String call() {
                return Thread.currentThread().getName();
            }
        };

        assertEquals("Jalvibex executor", core.getExecutor().submit(task).get(5, TimeUnit.SECONDS));
        assertEquals("Jalvibex scheduler",
                core.getScheduler().schedule(task, 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void stateAnswersWhatTheFilesAsk() throws InterruptedException {
        final boolean[] closed = new boolean[1];
        core.appState.setNotOnlyDialogClosedListener(new NotOnlyDialogClosedListener() {
            @Override
            public void onNotOnlyDialogClosed() {
                closed[0] = true;
            }
        });

        // Focus is reported through appState and read back through windowFocusState.
        core.appState.setAppWindowHasFocus(true);
        long focusedAt = core.windowFocusState.getLastAppWindowFocusedTimestamp();
        assertTrue(focusedAt > 0);
        Thread.sleep(5);
        core.appState.setAppWindowHasFocus(true);
        assertEquals(focusedAt, core.windowFocusState.getLastAppWindowFocusedTimestamp());
        core.appState.setAppWindowHasFocus(false);
        Thread.sleep(5);
        core.appState.setAppWindowHasFocus(true);
        assertTrue(core.windowFocusState.getLastAppWindowFocusedTimestamp() > focusedAt);

        core.appState.updateCloseNotOnlyDialogTimestamp();
        assertTrue(closed[0]);

        ActivityController<PlainActivity> activity = Robolectric.buildActivity(PlainActivity.class).setup();
        activity.windowFocusChanged(true);
        assertTrue(core.getActivityTracker().hasWindowFocus());
        activity.windowFocusChanged(false);
        assertFalse(core.getActivityTracker().hasWindowFocus());
    }
}
