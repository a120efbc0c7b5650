/*
 * Exercises EventStore under Robolectric: events are added for a fragment opened with
 * onNewFragment, then one of the store's write methods turns the events of the listed fragments,
 * from a start time on, into a JSON file the tests parse. The store's work runs on the core's
 * executor, so the tests submit an empty task and wait for it before reading. Fragment starts are
 * either a second before now, so real timestamps fall after them, or fixed numbers like 1000, so
 * events can be stamped by hand. Each test launches the SDK and shuts the core down afterwards.
 */
package com.jalvibex.library.events.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    private JalvibexCore core;
    private EventStore store;
    /**
     * The fragments folder under the app's cache; fragment paths and written result files are both
     * named inside it.
     */
    private File folder;

    @Before
    public void launch() {
        Jalvibex.launch((Application) RuntimeEnvironment.getApplication(), "test-token");
        core = JalvibexCore.getInstance();
        store = core.getEventStore();
        folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fragments");
    }

    @After
    public void shutdown() {
        core.shutdown();
    }

    /**
     * Opens the store's files for a new fragment as the screen recorder does, named by its start.
     */
    static String newFragment(EventStore store, File folder, long start) {
        // For start 1000 the path ends in "1000.mp4"; the store gets the path, the start and true,
        // the same way for every fragment these tests open.
        String path = new File(folder, start + ".mp4").getPath();
        store.onNewFragment(path, start, true);
        return path;
    }

    /**
     * Waits for the store's queued writes, then reads what the writer gives back.
     */
    static JSONObject read(JalvibexCore core, String path) throws Exception {
        // Waiting up to 5 s for an empty task queued behind the store's writes lets them finish
        // before the file is read; a longer wait fails with a TimeoutException.
        core.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        return new JSONObject(FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8));
    }

    /**
     * Waits once so the added events reach the store, asks for the file, then read waits again so
     * the write itself has finished.
     */
    private JSONObject write(String kind, List<String> fragments, long from) throws Exception {
        core.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        String result = new File(folder, "out." + kind).getPath();
        // "touches", and any kind not listed, falls to the default branch and writeTouches.
        switch (kind) {
            case "logs": store.writeLogs(fragments, from, result); break;
            case "user_traces": store.writeUserTraces(fragments, from, result); break;
            case "system_traces": store.writeSystemTraces(fragments, from, result); break;
            case "network": store.writeNetworkEvents(fragments, from, result); break;
            case "user_events": store.writeUserEvents(fragments, from, result); break;
            default: store.writeTouches(fragments, from, result); break;
        }
        return read(core, result);
    }

    private static TouchEvent touch(long timestamp, String type) {
        TouchEvent touch = new TouchEvent(timestamp);
        // Every touch made here gets id "1".
        touch.id = "1";
        touch.type = type;
        return touch;
    }

    /**
     * Scans the "traces" array in order for the first trace with that name, giving null when none
     * has it.
     */
    private static JSONObject findTrace(JSONObject traces, String name) throws Exception {
        JSONArray array = traces.getJSONArray("traces");
        for (int i = 0; i < array.length(); i++) {
            if (name.equals(array.getJSONObject(i).getString("name"))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void loggedLinesAreReadBackWithTheirLevels() throws Exception {
        // A start a second before now puts events stamped with the current time after both the
        // fragment start and the read bound.
        long start = System.currentTimeMillis() - 1000;
        String fragment = newFragment(store, folder, start);
        // Logged with no level, this line is read back as Info.
        store.log("driver found");
        store.log("ride cancelled", JalvibexLogLevel.Warning);

        JSONObject logs = write("logs", Collections.singletonList(fragment), start);

        // The logs file carries version 1 and keeps the lines in the order they were logged.
        assertEquals(1, logs.getInt("version"));
        JSONArray lines = logs.getJSONArray("logs");
        assertEquals(2, lines.length());
        assertEquals("driver found", lines.getJSONObject(0).getString("message"));
        assertEquals(JalvibexLogLevel.Info.getIntValue(), lines.getJSONObject(0).getInt("level"));
        assertEquals(JalvibexLogLevel.Warning.getIntValue(), lines.getJSONObject(1).getInt("level"));
    }

    @Test
    public void userEventsAreReadBackWithPlainParameterValues() throws Exception {
        long start = System.currentTimeMillis() - 1000;
        String fragment = newFragment(store, folder, start);
        GeneralEvent event = new GeneralEvent();
        event.params = new HashMap<>();
        event.params.put("seats", 3);
        event.params.put("paid", true);
        event.params.put("stops", Arrays.asList("Home", "Work"));
        store.addUserGeneralEvent(event);

        JSONObject params = write("user_events", Collections.singletonList(fragment), start)
                .getJSONArray("events").getJSONObject(0).getJSONObject("params");

        assertEquals(3, params.getInt("seats"));
        assertTrue(params.getBoolean("paid"));
        // A list parameter comes back as its display string, not a JSON array, while the number
        // and the boolean keep their JSON types.
        assertEquals("[\"Home\", \"Work\"]", params.getString("stops"));
    }

    @Test
    public void traceValuesAreReadBackWithTheirTypes() throws Exception {
        long start = System.currentTimeMillis() - 1000;
        String fragment = newFragment(store, folder, start);
        // addTrace returns true when the value changes the trace and false for a repeat of the
        // current value, and the repeat is not written, as the single event read back shows.
        assertTrue(store.addTrace("fare", new TraceEvent(42)));
        assertFalse(store.addTrace("fare", new TraceEvent(42)));
        TraceEvent view = new TraceEvent("BookingScreen");
        // A name starting with "___" goes to the system traces, where it is read back without the
        // prefix, here as "view".
        store.addTrace("___view", view);

        JSONObject fare = findTrace(write("user_traces", Collections.singletonList(fragment), start), "fare");
        assertEquals("Number", fare.getString("type"));
        assertEquals(1, fare.getJSONArray("events").length());
        assertEquals(42, fare.getJSONArray("events").getJSONObject(0).getInt("value"));

        // The system traces hold the "___" trace and the generator's readings of the new file.
        JSONObject system = write("system_traces", Collections.singletonList(fragment), start);
        JSONArray views = findTrace(system, "view").getJSONArray("events");
        // The newest view event holds the value set, and getTrace gives the same value by the name
        // without the prefix.
        assertEquals("BookingScreen", views.getJSONObject(views.length() - 1).getString("value"));
        assertEquals("BookingScreen", store.getTrace("view"));
        // The system traces also hold a free-disk reading taken with the new fragment, which is
        // above 0.
        assertTrue(findTrace(system, "disk_mem_free").getJSONArray("events").getJSONObject(0).getLong("value") > 0);
        // getLastTimestamp over the fragment gives the timestamp of the latest event added, here
        // the view trace.
        assertEquals(view.timestamp, store.getLastTimestamp(Collections.singletonList(fragment)));
    }

    @Test
    public void tracesReadBackAreClampedToTheBoundAndRepeatsCollapse() throws Exception {
        String first = newFragment(store, folder, 1000);
        TraceEvent early = new TraceEvent("on");
        early.timestamp = 1100;
        store.addTrace("lights", early);
        // Waiting here lets "on" reach the first fragment before the second one opens.
        core.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        // The new file starts with the value in force, stamped with its start.
        String second = newFragment(store, folder, 2000);
        TraceEvent later = new TraceEvent("off");
        later.timestamp = 2500;
        store.addTrace("lights", later);

        // Read from 1500: "on" at 1100 lies before the bound and comes back stamped 1500 instead
        // of being dropped, the "on" that opens the second fragment at 2000 repeats it and
        // collapses, and "off" at 2500 follows, two events in all.
        JSONArray events = findTrace(write("user_traces", Arrays.asList(first, second), 1500), "lights")
                .getJSONArray("events");

        assertEquals(2, events.length());
        assertEquals(1500, events.getJSONObject(0).getLong("timestamp"));
        assertEquals("on", events.getJSONObject(0).getString("value"));
        assertEquals("off", events.getJSONObject(1).getString("value"));
    }

    @Test
    public void onlyNetworkAndAppStateChangesReachTheListener() {
        final List<String> heard = new ArrayList<>();
        // The listener records each call as "name=value".
        store.setTraceValueListener((name, value) -> heard.add(name + "=" + value));

        store.putTrace("network", new TraceEvent("WIFI"));
        // The repeated WIFI and the cpu value are not heard.
        store.putTrace("network", new TraceEvent("WIFI"));
        store.putTrace("cpu", new TraceEvent(12));
        // AppState.Paused prints as "paused", the value the listener hears.
        store.putTrace("app_state", new TraceEvent(EventStore.AppState.Paused.toString()));

        assertEquals(Arrays.asList("network=WIFI", "app_state=paused"), heard);
    }

    @Test
    public void networkEventsAreSentWithTheirSupplementsMerged() throws Exception {
        long start = System.currentTimeMillis() - 1000;
        String fragment = newFragment(store, folder, start);
        NetworkEvent complete = new NetworkEvent();
        complete.id = "req-1";
        complete.type = "Complete";
        NetworkEvent other = new NetworkEvent();
        other.id = "req-2";
        other.type = "Complete";
        NetworkEvent supplement = new NetworkEvent();
        supplement.id = "req-1";
        supplement.type = "Complete";
        // The supplement shares req-1's id, comes 300 ms later and carries a reason for the
        // missing body.
        supplement.isSupplement = true;
        supplement.timestamp = complete.timestamp + 300;
        supplement.custom = new NetworkEvent.Custom();
        supplement.custom.no_body_reason = "too_large";
        store.addNetworkEvent(complete);
        store.addNetworkEvent(other);
        store.addNetworkEvent(supplement);

        JSONArray events = write("network", Collections.singletonList(fragment), start).getJSONArray("events");

        // The supplement is merged into the event with its id instead of being written on its own,
        // so three added events give two; the merged event keeps the first timestamp and shows the
        // reason both at the top and under "custom".
        assertEquals(2, events.length());
        JSONObject merged = events.getJSONObject(0);
        assertEquals("req-1", merged.getString("id"));
        assertEquals(complete.timestamp, merged.getLong("timestamp"));
        assertEquals("too_large", merged.getString("no_body_reason"));
        assertEquals("too_large", merged.getJSONObject("custom").getString("no_body_reason"));
        // req-2 had no supplement and is written with no "custom" at all.
        assertFalse(events.getJSONObject(1).has("custom"));
    }

    @Test
    public void touchesInSkippedFramesAndAfterTheFinishAreLeftOut() throws Exception {
        String first = newFragment(store, folder, 1000);
        store.add(touch(1100, "Begin"));
        // The Move at 1500 falls between the skip Start at 1200 and the End at 1800, so it is left
        // out, while the one at 1900 after the End is kept.
        store.add(new SkipFrameEvent(1200, SkipFrameEvent.Type.Start));
        store.add(touch(1500, "Move"));
        store.add(new SkipFrameEvent(1800, SkipFrameEvent.Type.End));
        // A synthetic frame of the type just recorded adds nothing.
        store.add(new SkipFrameEvent(1850, SkipFrameEvent.Type.End).withIsSynthetic(true));
        store.add(touch(1900, "Move"));
        // finish(2000) cuts off the End touch at 2100.
        store.finish(2000);
        store.add(touch(2100, "End"));
        // A new fragment lifts the limit that finish set.
        String second = newFragment(store, folder, 3000);
        store.add(touch(3100, "Begin"));

        // Reading from 0 cuts nothing by time, leaving 1100, 1900 and 3100.
        JSONArray touches = write("touches", Arrays.asList(first, second), 0).getJSONArray("events");

        List<Long> times = new ArrayList<>();
        for (int i = 0; i < touches.length(); i++) {
            times.add(touches.getJSONObject(i).getLong("timestamp"));
        }
        assertEquals(Arrays.asList(1100L, 1900L, 3100L), times);
    }

    /**
     * Starts a new internal log fragment, then sends the earlier ones.
     */
    private boolean sendInternalLog(String result) throws Exception {
        // Puts the rotation at least 5 ms after the logs just added.
        Thread.sleep(5);
        // Rotating, then waiting on the executor, leaves the logs in earlier fragments before
        // writeInternalLog sends them into result and reports true or false.
        store.rotateFragment(true);
        core.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        return store.writeInternalLog(result);
    }

    @Test
    public void internalLogSentStopsAfterTheLineThatReachesOneMegabyte() throws Exception {
        // Each message is 600 KiB of 'a': after the first line the total is 614,400 bytes, under 1
        // MiB (1,048,576), and the second brings it to 1,228,800, past it, so the file stops there
        // with two of the three lines.
        char[] text = new char[600 * 1024];
        Arrays.fill(text, 'a');
        for (int i = 0; i < 3; i++) {
            store.addInternalLog(new InternalLogEvent().withMessage(new String(text)));
        }
        String result = new File(folder, "internal.json").getPath();

        // writeInternalLog returns false here even though the file holds two lines.
        assertFalse(sendInternalLog(result));
        assertEquals(2, read(core, result).getJSONArray("logs").length());
    }

    @Test
    public void internalLogsOfEarlierFragmentsAreSentCappedAndRemoved() throws Exception {
        // The logged error becomes the first internal log line, with the exception's class and
        // message in its text.
        Logger.logError("Test", "Upload failed", new IllegalStateException("no session"));
        // With the error line there are 1006 lines; the file keeps the first 1000 and adds a "Too
        // many" line as the 1001st.
        for (int i = 0; i < 1005; i++) {
            store.addInternalLog(new InternalLogEvent().withMessage("line " + i));
        }
        core.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        // The first fragment file listed before sending, which no longer exists once the send is
        // done.
        File written = core.getFragmentStore().listFragments(false)[0];
        String result = new File(folder, "internal.json").getPath();
        assertTrue(sendInternalLog(result));

        JSONArray logs = read(core, result).getJSONArray("logs");
        assertEquals(1001, logs.length());
        assertTrue(logs.getJSONObject(0).getString("message").contains("IllegalStateException: no session"));
        assertEquals("Too many internal logs for the fragment.", logs.getJSONObject(1000).getString("message"));
        assertFalse(written.exists());
        // A second send, with no earlier fragment left, returns false.
        assertFalse(store.writeInternalLog(result));
    }
}
