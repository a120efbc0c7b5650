/*
 * Runs the test app against a local server and checks what the SDK uploads: a crash report kept on
 * disk and sent on the next launch, a report whose signatures the server blacklists, a report held
 * while the server is down, a session the server has forgotten, and a report the user writes on
 * the SDK's screen. A crash is a throw on a new thread, and relaunch shuts the core down and calls
 * the app's onCreate again. Kept reports are read from the storage's reports directory, and the
 * server's store is read under its lock; each bundle is checked against the MD5 and size its issue
 * holds before its zip entries are unpacked.
 */
package com.jalvibex.library.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;
import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.capture.VideoDevice;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.json.JsonUtils;
import com.test.user.AppHost;
import com.test.user.activities.LoginActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import backend.StubServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SDK's reports reaching its server (the stand-in's SdkRoutes) from the running app: a crash's
 * report on the next launch, and the report the user sends from the SDK's screen.
 */
public class ReportSendingTest extends AppHost {

    @Test
    @Config(shadows = VideoDevice.Mp4Muxer.class)
    public void crashIsSentWithItsBundleOnTheNextLaunch() throws Exception {
        // With the muxer shadow counting samples, waiting for three more than before launch means
        // video was recorded before the crash.
        VideoDevice.install();
        long samples = VideoDevice.Mp4Muxer.written.get();
        launch(LoginActivity.class);
        waitFor("frames recorded", () -> VideoDevice.Mp4Muxer.written.get() >= samples + 3);
        crashOnAThread(() -> {
            throw new IllegalStateException("Fault in the app");
        });
        // The signatures are taken from the report kept on disk before relaunch, to match them
        // with the uploaded issue's.
        JsonArray signatures = new Gson().toJsonTree(keptReports().get(0).crashInfo.signatures).getAsJsonArray();

        // Relaunching sends the kept report.
        relaunch();
        JsonObject issue = uploadedIssue(1);

        assertEquals("Crash", issue.get("type").getAsString());
        assertEquals(signatures, issue.get("signatures"));
        Map<String, byte[]> bundle = bundle(issue);
        List<String> streams = streams(bundle);
        // streams also checks that each file the manifest lists is in the zip.
        assertTrue(streams.toString(), streams.containsAll(Arrays.asList("Video", "Touches", "Logs", "Internal Logs", "Network Events", "Crash")));
        JSONObject time = manifest(bundle).getJSONObject("time");
        assertTrue(time.getLong("end") > time.getLong("start"));
        assertTrue(new String(bundle.get("crash.json"), StandardCharsets.UTF_8).contains("Fault in the app"));
        // Once uploaded, the report file is deleted from the reports directory.
        waitFor("the report gone", () -> keptReports().isEmpty());
    }

    @Test
    public void blacklistedCrashIsDroppedAndIgnoredFromThenOn() throws Exception {
        launch(LoginActivity.class);
        Runnable fault = () -> {
            throw new UnsupportedOperationException("Blacklisted fault");
        };
        // The first crash's report is kept; its signatures are blacklisted on the server and a
        // relaunch drops the report. The second crash of the same fault then leaves no report and
        // no issue.
        for (int i = 0; i < 2; i++) {
            crashOnAThread(fault);
            if (i == 0) {
                List<String> signatures = keptReports().get(0).crashInfo.signatures;
                // The signatures go into the first app's blacklist while the store's lock is held,
                // as every access to the store here is.
                synchronized (server.store) {
                    for (String signature : signatures) {
                        server.store.list("sdk_apps").get(0).getAsJsonArray("blacklist").add(signature);
                    }
                }
                relaunch();
                // The storage holding the signatures shows the SDK read the blacklist on relaunch.
                waitFor("the report dropped", () -> keptReports().isEmpty()
                        && JalvibexCore.getInstance().getStorage().load() != null
                        && JalvibexCore.getInstance().getStorage().load().signatures.containsAll(signatures));
            }
        }

        assertTrue(keptReports().isEmpty());
        assertEquals(0, issues().size());
    }

    @Test
    public void withTheServerDownTheReportWaitsForTheNextLaunch() throws Exception {
        launch(LoginActivity.class);
        crashOnAThread(() -> {
            throw new IllegalArgumentException("Fault while offline");
        });
        // The server is stopped before relaunch; waiting on both executors lets the failed send
        // finish, and the report is still kept.
        server.stop();
        relaunch();
        JalvibexCore core = JalvibexCore.getInstance();
        core.getExecutor().submit(() -> { }).get();
        core.getSendExecutor().submit(() -> { }).get();
        assertEquals(1, keptReports().size());

        // Port 0 lets the system pick a free port, and the property points the SDK at the new
        // server before the next launch.
        server = StubServer.start(0);
        System.setProperty("jalvibex.server", server.url());
        relaunch();

        assertTrue(uploadedIssue(1).get("description").getAsString().contains("Fault while offline"));
        waitFor("the report gone", () -> keptReports().isEmpty());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIsOpenedAgain() throws Exception {
        launch(LoginActivity.class);
        crashOnAThread(() -> {
            throw new IllegalStateException("First fault");
        });
        relaunch();
        uploadedIssue(1);
        synchronized (server.store) {
            // Removing the sessions array makes the server forget every session it opened.
            server.store.data.remove("sdk_sessions");
        }

        crashOnAThread(() -> {
            throw new IllegalStateException("Second fault");
        });
        JalvibexCore core = JalvibexCore.getInstance();
        // The first send after the forget creates no issue and no session; the second opens a new
        // session and uploads issue 2.
        core.getSendManager().send();
        core.getExecutor().submit(() -> { }).get();
        core.getSendExecutor().submit(() -> { }).get();
        assertEquals(1, issues().size());
        assertEquals(0, sessions());

        core.getSendManager().send();
        assertTrue(uploadedIssue(2).get("description").getAsString().contains("Second fault"));
        assertEquals(1, sessions());
    }

    @Test
    @Config(shadows = VideoDevice.Mp4Muxer.class)
    public void userSendsAReportFromTheSdkScreen() throws Exception {
        VideoDevice.install();
        long samples = VideoDevice.Mp4Muxer.written.get();
        launch(LoginActivity.class);
        waitFor("frames recorded", () -> VideoDevice.Mp4Muxer.written.get() >= samples + 2);
        // The provider adds one attachment, shown as the stream "Trip" and the zip entry
        // "attachments/trip.txt".
        Jalvibex.setAttachmentsProvider(report -> {
            ArrayList<CustomAttachment> attachments = new ArrayList<>();
            attachments.add(new CustomAttachment("Trip", "booking 42".getBytes(StandardCharsets.UTF_8), "trip.txt"));
            return attachments;
        });
        Jalvibex.showReportScreen();
        waitFor("the report screen", () -> front() instanceof SendBundleActivity);

        type(R.id.jalvibex_description, "The map froze\nafter I picked a drop");
        // Going back with text typed asks whether to discard, and the negative button keeps the
        // screen open.
        front().onBackPressed();
        assertTrue(shows("Discard this report?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertFalse(front().isFinishing());

        type(R.id.jalvibex_email, "asha@ridehub.example");
        click(R.id.jalvibex_send);
        assertTrue(shows("Thanks! Your report is on its way."));
        Dialog info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.positiveButton).performClick();
        waitFor("the app again", () -> front() instanceof LoginActivity);

        JsonObject issue = uploadedIssue(1);
        assertEquals("Bug", issue.get("type").getAsString());
        // The title is the description's first line, up to the newline.
        assertEquals("The map froze", issue.get("title").getAsString());
        assertEquals("asha@ridehub.example", issue.get("email").getAsString());
        Map<String, byte[]> bundle = bundle(issue);
        assertTrue(streams(bundle).containsAll(Arrays.asList("Screenshot", "Trip", "Touches")));
        assertEquals("booking 42", new String(bundle.get("attachments/trip.txt"), StandardCharsets.UTF_8));
        // The core keeps the email the user typed.
        assertEquals("asha@ridehub.example", JalvibexCore.getInstance().getUserEmail());
    }

    /**
     * A thread of the app fails; the runtime hands the failure to the default handler.
     */
    private static void crashOnAThread(Runnable fault) throws InterruptedException {
        // The uncaught throw goes to the default handler, and join returns once the thread has
        // died.
        Thread thread = new Thread(fault, "app worker");
        thread.start();
        thread.join();
    }

    /**
     * The app's process ends and the app is started again.
     */
    private void relaunch() {
        JalvibexCore.getInstance().shutdown();
        app.onCreate();
    }

    private static List<SendBundleInfo> keptReports() {
        List<SendBundleInfo> reports = new ArrayList<>();
        for (File file : new File(JalvibexCore.getInstance().getStorage().getReportsDirectory()).listFiles()) {
            // Each file is parsed as a SendBundleInfo, and an IOException becomes unchecked so
            // this can be called inside waitFor's conditions.
            try {
                reports.add(JsonUtils.parseObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8), SendBundleInfo.FROM_JSON_CREATOR));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return reports;
    }

    private List<JsonObject> issues() {
        List<JsonObject> issues = new ArrayList<>();
        synchronized (server.store) {
            if (server.store.data.has("sdk_issues")) {
                for (int i = 0; i < server.store.data.getAsJsonArray("sdk_issues").size(); i++) {
                    // Deep copies keep the issues returned unchanged when the server edits its
                    // store after the lock is released.
                    issues.add(server.store.data.getAsJsonArray("sdk_issues").get(i).getAsJsonObject().deepCopy());
                }
            }
        }
        return issues;
    }

    private int sessions() {
        synchronized (server.store) {
            JsonArray sessions = server.store.data.getAsJsonArray("sdk_sessions");
            // A missing sessions array, as after the test removes it, counts as 0.
            return sessions == null ? 0 : sessions.size();
        }
    }

    /**
     * The stand-in's issue of that number once its bundle is uploaded.
     */
    private JsonObject uploadedIssue(int number) {
        // Numbers start at 1, so issue 1 is at index 0.
        waitFor("issue " + number + " and its bundle", () -> issues().size() >= number && issues().get(number - 1).has("bundle"));
        return issues().get(number - 1);
    }

    private static JSONObject manifest(Map<String, byte[]> bundle) throws Exception {
        return new JSONObject(new String(bundle.get("manifest.json"), StandardCharsets.UTF_8));
    }

    /**
     * The names of the streams the bundle's manifest lists, each of whose files the bundle holds.
     */
    private static List<String> streams(Map<String, byte[]> bundle) throws Exception {
        JSONArray files = manifest(bundle).getJSONArray("files");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            names.add(files.getJSONObject(i).getString("name"));
            assertTrue(files.getJSONObject(i).getString("filename"), bundle.containsKey(files.getJSONObject(i).getString("filename")));
        }
        return names;
    }

    /**
     * The issue's bundle, whose MD5 is the one the issue was opened with, by entry name.
     */
    private Map<String, byte[]> bundle(JsonObject issue) throws Exception {
        byte[] zip;
        synchronized (server.store) {
            zip = server.store.uploads.get(issue.get("bundle").getAsString());
        }
        // The zip's MD5, Base64 encoded, and its byte length must match what the issue was opened
        // with.
        assertEquals(issue.get("bundle_md5").getAsString(), Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(zip)));
        assertEquals(zip.length, issue.get("bundle_size").getAsLong());
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry's bytes are read in full before moving to the next entry.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), IOUtils.toByteArray(in));
            }
        }
        return entries;
    }
}
