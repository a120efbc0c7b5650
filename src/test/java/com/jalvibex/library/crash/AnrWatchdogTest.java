package com.jalvibex.library.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.SendBundleInfo;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnrWatchdogTest {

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
    public void blockedMainThreadYieldsAnrReport() throws Exception {
        // The test runs on the main thread and never lets its looper run, so the watchdog's ticks
        // wait there as they would behind a blocked main thread. Five stalled checks 2 s apart.
        List<SendBundleInfo> reports = CrashReportTest.keptReports();
        long deadline = System.currentTimeMillis() + 20000;
        // A report file is made before its text is written; until then it reads back as null.
        while ((reports.isEmpty() || reports.contains(null)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            reports = CrashReportTest.keptReports();
        }

        assertEquals(1, reports.size());
        assertEquals(Report.Type.Crash, reports.get(0).type);
        CrashInfo anr = reports.get(0).crashInfo;
        assertEquals(AnrException.class.getName(), anr.exception.name);
        assertEquals("Anr error thread", anr.thread);
        // The report shows where the main thread was held.
        boolean here = false;
        for (CrashInfo.FrameInfo frame : anr.exception.frames) {
            here |= frame.trace.contains("blockedMainThreadYieldsAnrReport");
        }
        assertTrue(here);
    }

    @Test
    public void stopTakesTheMonitorOffTheScheduler() throws Exception {
        int before = liveTasks();
        AnrWatchdog watchdog = new AnrWatchdog();
        watchdog.start();
        assertEquals(before + 1, liveTasks());
        watchdog.stop();

        // Only the core's own periodic tasks are left: a check that was running when stop came is
        // not queued again.
        assertEquals(before, liveTasks());
    }

    /**
     * Counted on the scheduler's one thread, when none of its tasks is running, so that every
     * periodic task is back in its queue.
     */
    private int liveTasks() throws Exception {
        return core.getScheduler().submit(() -> {
            int live = 0;
            for (Runnable task : core.getScheduler().getQueue()) {
                // One-shot tasks come and go; the periodic ones are the watchdogs and pollers.
                if (((RunnableScheduledFuture<?>) task).isPeriodic() && !((Future<?>) task).isCancelled()) {
                    live++;
                }
            }
            return live;
        }).get();
    }
}
