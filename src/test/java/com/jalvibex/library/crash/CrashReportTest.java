/*
 * Tests crash reporting in the host app through the SDK that its Application launched. Kept
 * reports are JSON files in the storage's reports directory, and keptReports() reads them back for
 * the assertions. The tests cover blacklisting by crash signature, and a CrashHandler passing
 * crashes on to the handler that was the default before it, or only reporting them. They also
 * cover a native crash file being turned into a report at the next launch. Several tests swap or
 * relaunch global state, such as the default uncaught-exception handler and the core, and restore
 * or refetch it before finishing.
 */
package com.jalvibex.library.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.json.JsonUtils;
import com.test.user.AppHost;
import com.test.user.R;
import com.test.user.activities.LoginActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

public class CrashReportTest extends AppHost {

    private JalvibexCore core;

    /**
     * The core is fetched for every test, and the native crash test replaces it after relaunching.
     */
    @Before
    public void sdk() {
        // The app's Application launched the SDK.
        core = JalvibexCore.getInstance();
    }

    /**
     * The reports the SDK keeps for sending.
     */
    static List<SendBundleInfo> keptReports() throws IOException {
        // Lists every file in the reports directory, whatever produced it.
        File[] files = new File(JalvibexCore.getInstance().getStorage().getReportsDirectory()).listFiles();
        List<SendBundleInfo> reports = new ArrayList<>();
        for (File file : files) {
            // Each file is parsed whole; AnrWatchdogTest relies on a file that exists but is not
            // yet written reading back as null.
            reports.add(JsonUtils.parseObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8), SendBundleInfo.FROM_JSON_CREATOR));
        }
        return reports;
    }

    /**
     * Clicks the app's button. In the app the exception leaves the main looper and the runtime
     * hands it to the default handler; the test host throws it back here, so the test does that
     * step.
     */
    private static void clickIntoCrash(View button) {
        try {
            button.performClick();
            // fail throws an AssertionError, which the catch below does not take, so a click that
            // does not throw fails the test.
            fail("The click did not throw");
        } catch (IllegalStateException e) {
            // Only IllegalStateException is passed on, and it goes in with the current thread, as
            // the runtime would hand it over.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }

    @Test
    public void crashFromAClickInTheAppIsKeptUntilItsSignaturesAreBlacklisted() throws Exception {
        launch(LoginActivity.class);
        View login = front().findViewById(R.id.login_btn);
        // The thrown exception comes from this lambda, so its first stack frame lies in this
        // class.
        login.setOnClickListener(v -> {
            throw new IllegalStateException("Clicked into a fault");
        });
        // The same click twice, from the same place, so with the same signatures: the second comes
        // after they are blacklisted.
        for (int i = 0; i < 2; i++) {
            clickIntoCrash(login);
            if (i == 0) {
                // After the first click the only kept report is that click's, and its signatures
                // go into the blacklist before the second click.
                core.getSignatureStore().addSignatures(keptReports().get(0).crashInfo.signatures);
            }
        }

        List<SendBundleInfo> reports = keptReports();
        // The second click has the same signatures, so it adds no report.
        assertEquals(1, reports.size());
        SendBundleInfo report = reports.get(0);
        assertEquals(Report.Type.Crash, report.type);
        assertEquals("Crash: java.lang.IllegalStateException", report.Title);
        assertEquals(core.getSessionId(), report.SessionId);
        CrashInfo crash = report.crashInfo;
        // The thread name recorded is the one passed to the handler, which is the test thread.
        assertEquals(Thread.currentThread().getName(), crash.thread);
        assertEquals("Clicked into a fault", crash.exception.message);
        // The top frame is the throwing listener declared in this class.
        assertTrue(crash.exception.frames.get(0).trace.startsWith(CrashReportTest.class.getName()));
        assertEquals(1, crash.signatures.size());
        assertEquals(core.getUuid(), crash.uuid);
        assertTrue(crash.timestamp > 0);
        // The blacklisted signatures must also be in the state saved to storage, not only in the
        // signature store.
        assertTrue(core.getStorage().load().signatures.containsAll(crash.signatures));
    }

    @Test
    public void crashWithASignatureOutsideTheBlacklistIsKept() throws Exception {
        // A crash caused by a blacklisted one has a signature of its own, so it is still kept.
        IllegalArgumentException cause = new IllegalArgumentException("cause");
        RuntimeException wrapper = new RuntimeException("wrapper", cause);
        // Signatures come from the cause alone, so the wrapper's signatures differ.
        core.getSignatureStore().addSignatures(new CrashInfo(Thread.currentThread(), cause, false).signatures);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), cause);
        // The cause thrown on its own matches the blacklist, and no report is kept.
        assertEquals(0, keptReports().size());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), wrapper);
        List<SendBundleInfo> reports = keptReports();
        assertEquals(1, reports.size());
        // The report is named after the outer exception, not its blacklisted cause.
        assertEquals(RuntimeException.class.getName(), reports.get(0).crashInfo.exception.name);
    }

    @Test
    public void crashIsHandedOnToThePreviousHandlerUnlessOnlyReported() {
        final List<Throwable> handedOn = new ArrayList<>();
        final List<CrashInfo> reported = new ArrayList<>();
        Thread.UncaughtExceptionHandler sdkHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler becomes the default before the CrashHandler is built, so the
        // CrashHandler finds it as the handler it passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn.add(e);
            }
        });
        try {
            CrashHandler handler = new CrashHandler();
            handler.setListener(new CrashHandler.CrashListener() {
                @Override
                public void onCrash(CrashInfo info) {
                    reported.add(info);
                }
            });

            Throwable crash = new UnsupportedOperationException("crash");
            // In this setup an uncaught crash must be both reported and passed on, and it must
            // arrive as the same object.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // handleCrash with false is expected to report without passing on, giving two reports
            // but one passed-on crash.
            handler.handleCrash(Thread.currentThread(), new UnsupportedOperationException("only reported"), false);

            assertEquals(2, reported.size());
            assertEquals(1, handedOn.size());
            assertSame(crash, handedOn.get(0));
        } finally {
            // The SDK's handler is put back so later tests report crashes through it again.
            Thread.setDefaultUncaughtExceptionHandler(sdkHandler);
        }
    }

    @Test
    public void handlerMadeWhileTheSdkHandlerIsTheDefaultReportsToItsListener() {
        final List<CrashInfo> reported = new ArrayList<>();
        Thread.UncaughtExceptionHandler sdkHandler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            CrashHandler handler = new CrashHandler();
            handler.setListener(new CrashHandler.CrashListener() {
                @Override
                public void onCrash(CrashInfo info) {
                    reported.add(info);
                }
            });

            handler.handleCrash(Thread.currentThread(), new UnsupportedOperationException("only reported"), false);

            assertEquals(1, reported.size());
            // Building a CrashHandler while the SDK's handler is the default must leave the SDK
            // handler in place.
            assertSame(sdkHandler, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(sdkHandler);
        }
    }

    @Test
    public void nativeCrashFileIsPickedUpAtLaunch() throws Exception {
        // The first launch's pass over the native crash folder is over before the file is left.
        core.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
        File folder = new File(core.getStorage().getNdkCrashDirectory());
        File crashFile = new File(folder, "crashInfo_1");
        // The file has two lines: the first becomes the report title and both together become its
        // description.
        FileUtils.writeLines(crashFile, Arrays.asList("signal 11 (SIGSEGV)", "#00 pc 00001234 libgame.so"));

        core.shutdown();
        // Relaunching makes a new core, whose launch pass over the native crash folder should pick
        // up the file.
        Jalvibex.launch(app, "test-token");
        core = JalvibexCore.getInstance();
        // The same empty-task wait lets that pass finish before the checks.
        core.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);

        assertFalse(crashFile.exists());
        List<SendBundleInfo> reports = keptReports();
        assertEquals(1, reports.size());
        SendBundleInfo report = reports.get(0);
        assertEquals(Report.Type.Error, report.type);
        assertEquals("Native crash: signal 11 (SIGSEGV)", report.Title);
        // The lines are joined with a newline and no trailing newline.
        assertEquals("signal 11 (SIGSEGV)\n#00 pc 00001234 libgame.so", report.Description);
        assertNotNull(report.crashInfo);
        assertTrue(report.crashInfo.isNdkCrash);
        assertEquals(core.getUuid(), report.crashInfo.uuid);
        // One empty file stays for the native interceptor to write the next crash into.
        File[] slots = folder.listFiles();
        assertEquals(1, slots.length);
        assertEquals(0, slots[0].length());
    }
}
