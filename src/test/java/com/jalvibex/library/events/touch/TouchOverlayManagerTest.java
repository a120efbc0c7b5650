/*
 * Sends touches through real windows of a test app and checks that the SDK's overlay records them
 * as Begin, Move and End steps the event store writes out, while the touches still reach the app's
 * views. The first test drives the app's home screen through AppHost's helpers; the second uses a
 * bare ButtonActivity and a dialog opened after the overlay's window polling has already seen the
 * activity. Both wait on the core's executor, have the event store write the touches of the
 * recorded fragments to a file, and compare positions divided by the screen density.
 */
package com.jalvibex.library.events.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.recording.EventStore;
import com.test.user.AppHost;
import com.test.user.R;
import com.test.user.activities.MainActivity;
import com.test.user.activities.SplashActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TouchOverlayManagerTest extends AppHost {

    /**
     * One 300 by 120 button in a linear layout, a minimal activity window for the overlay to
     * watch.
     */
    public static class ButtonActivity extends Activity {
        Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            button = new Button(this);
            button.setText("Ride now");
            layout.addView(button, 300, 120);
            setContentView(layout);
        }
    }

    private JalvibexCore core;

    @Before
    public void sdk() {
        // The app's Application launched the SDK.
        core = JalvibexCore.getInstance();
    }

    private static void touch(View window, int action, float x, float y) {
        // Down time and event time are both the current uptime; the event goes to the window's
        // decor view, as the system delivers touches, and is recycled since obtain takes it from a
        // pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void touchingAHomeScreenButtonRecordsItsStepsAndStillClicksIt() throws Exception {
        logIn();
        placeDevice(LONDON);
        launch(SplashActivity.class);
        waitFor("the home screen", () -> front() instanceof MainActivity && shows("Normal"));
        View window = front().getWindow().getDecorView();
        View menu = front().findViewById(R.id.menu_btn);
        int[] at = new int[2];
        menu.getLocationOnScreen(at);
        // The touch starts at the menu button's centre in screen coordinates, with integer halves
        // of its size: a width of 45 adds 22.
        float x = at[0] + menu.getWidth() / 2;
        float y = at[1] + menu.getHeight() / 2;
        long start = System.currentTimeMillis();
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        // The move and the lift land 20 px right and 10 px down of the start.
        touch(window, MotionEvent.ACTION_MOVE, x + 20, y + 10);
        touch(window, MotionEvent.ACTION_UP, x + 20, y + 10);
        DrawerLayout drawer = (DrawerLayout) front().findViewById(R.id.drawer_layout);
        // The drawer opening shows the overlay let the touch through to the menu button.
        waitFor("the drawer", () -> drawer.isDrawerOpen(Gravity.LEFT));

        core.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        String result = new File(app.getCacheDir(), "touches.json").getPath();
        // Fragment paths of the recording's current generation, as the screen recorder opened
        // them.
        List<String> fragments = Arrays.asList(core.getFragmentStore().getFragmentPaths(core.getRecordingConfig().getGeneration(), null));
        core.getEventStore().writeTouches(fragments, start, result);
        JSONArray touches = new JSONObject(FileUtils.readFileToString(new File(result), "UTF-8")).getJSONArray("events");

        // Three steps sharing one id, each at its screen pixel position divided by the density and
        // rounded: x 540 at density 2.0 is stored as 270.
        assertEquals(3, touches.length());
        float scale = front().getResources().getDisplayMetrics().density;
        String[] types = {"Begin", "Move", "End"};
        for (int i = 0; i < 3; i++) {
            JSONObject step = touches.getJSONObject(i);
            assertEquals(types[i], step.getString("type"));
            assertEquals(touches.getJSONObject(0).getString("id"), step.getString("id"));
            assertEquals(Math.round((i == 0 ? x : x + 20) / scale), step.getInt("x"));
            assertEquals(Math.round((i == 0 ? y : y + 10) / scale), step.getInt("y"));
        }
        // The last touch id kept in the preferences is at least this touch's id.
        assertTrue(core.getPreferences().getLastTouchId() >= Integer.parseInt(touches.getJSONObject(0).getString("id")));
    }

    /**
     * The fragment, and those the screen recording opened since the activity started.
     */
    private List<String> recorded(String fragment) {
        // The given fragment first, then the current generation's fragment paths; a path in both
        // appears twice.
        List<String> fragments = new ArrayList<>(Collections.singletonList(fragment));
        fragments.addAll(Arrays.asList(core.getFragmentStore().getFragmentPaths(core.getRecordingConfig().getGeneration(), null)));
        return fragments;
    }

    /**
     * Lets the overlay's window polling, which runs every 100 ms on the SDK's scheduler, reach
     * the main thread until the condition holds (at most 5 s).
     */
    private static void pollUntil(Callable<Boolean> condition) throws Exception {
        // Each round sleeps 50 ms, then runs what was posted to the main looper; the condition is
        // checked after every round, and the loop stops when it holds or 5 s have passed.
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!condition.call() && System.currentTimeMillis() < end);
    }

    @Test
    public void aDialogOpenedLaterIsFoundAndItsTouchesRecorded() throws Exception {
        EventStore store = core.getEventStore();
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fragments");
        long start = System.currentTimeMillis() - 1000;
        // A fragment opened by hand a second before now, so the touches stamped now fall after its
        // start.
        String fragment = new File(folder, start + ".mp4").getPath();
        store.onNewFragment(fragment, start, true);
        // setup runs the activity through create, start and resume, and windowFocusChanged(true)
        // marks its window focused.
        ButtonActivity activity = Robolectric.buildActivity(ButtonActivity.class).setup().windowFocusChanged(true).get();
        // A poll that saw the activity's focused window counts it as a window already there.
        pollUntil(() -> core.appState.getLastAppWindowFocusedTimestamp() > 0);

        // The dialog opens after the poll that saw the activity, so only a later poll can find it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Cancel the ride?").setPositiveButton("Yes", null).show();
        View window = dialog.getWindow().getDecorView();
        // The overlay appears inside the dialog's window as the view with this id once a poll has
        // added it.
        pollUntil(() -> window.findViewById(com.jalvibex.library.R.id.jalvibex_invisible_view) != null);
        View overlay = window.findViewById(com.jalvibex.library.R.id.jalvibex_invisible_view);
        int[] at = new int[2];
        // The dialog window's offset on screen, since the touch point is given relative to the
        // window.
        window.getLocationOnScreen(at);
        float x = overlay.getLeft() + 30;
        float y = overlay.getTop() + 20;
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        touch(window, MotionEvent.ACTION_UP, x, y);

        core.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        String result = new File(folder, "touches.json").getPath();
        store.writeTouches(recorded(fragment), start, result);
        JSONArray touches = new JSONObject(FileUtils.readFileToString(new File(result), "UTF-8")).getJSONArray("events");

        // Down and up give two steps.
        assertEquals(2, touches.length());
        float scale = activity.getResources().getDisplayMetrics().density;
        assertEquals("End", touches.getJSONObject(1).getString("type"));
        // The recorded End is the window offset plus the touch point, divided by the density and
        // rounded.
        assertEquals(Math.round((at[0] + x) / scale), touches.getJSONObject(1).getInt("x"));
        assertEquals(Math.round((at[1] + y) / scale), touches.getJSONObject(1).getInt("y"));
    }
}
