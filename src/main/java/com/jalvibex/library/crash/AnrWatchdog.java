/*
 * Watches for a stall by posting a counter increment through HandlerUtils and checking, on the
 * core scheduler every 2000 ms, whether the counter moved. ticks, lastTicks and stallCount are
 * shared between the scheduler thread and the thread running the tick, so every access holds the
 * AnrWatchdog monitor. start resets the counters before scheduling, and stop cancels the check and
 * resets them.
 */
package com.jalvibex.library.crash;

import android.os.Debug;
import android.os.Looper;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.Startable;
import com.jalvibex.library.util.HandlerUtils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AnrWatchdog implements Startable {
    private static final int CHECK_PERIOD_MS = 2000;
    /**
     * Five checks of 2000 ms each, so a stall is reported after about ten seconds without
     * progress.
     */
    private static final int ANR_TIMEOUT_COUNT = 5;
    private static final String TAG = AnrWatchdog.class.getSimpleName();

    private boolean enabled;

    private int ticks;
    private int lastTicks;
    private int stallCount;
    private ScheduledFuture<?> monitorFuture;

    // Raises an ANR when the main thread has not advanced the tick counter for several checks in a row.
    @SuppressWarnings("FieldCanBeLocal")
    private final Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
            final boolean needPostTick;
            final boolean needPostAnr;
            synchronized (AnrWatchdog.this) {
                // An unchanged counter means the previously posted tick has not run yet; no
                // further tick is posted, so at most one is pending.
                if (lastTicks == ticks) {
                    needPostTick = false;
                    stallCount++;
                } else {
                    needPostTick = true;
                    stallCount = 0;
                }

                // Equality rather than >= raises the ANR once per stall; later checks keep
                // counting past 5 until a tick lands and resets the count.
                needPostAnr = (stallCount == ANR_TIMEOUT_COUNT);
                lastTicks = ticks;
            }
            if (needPostAnr) {
                Thread t = new Thread(anrTask);
                t.setName("Anr error thread");
                t.start();
            }
            if (needPostTick) {
                HandlerUtils.post(tickTask);
            }
        }
    };

    /**
     * Modulo Integer.MAX_VALUE wraps the counter from MAX_VALUE - 1 to 0 instead of overflowing to
     * a negative value.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() { synchronized (AnrWatchdog.this) { AnrWatchdog.this.ticks = (AnrWatchdog.this.ticks + 1) % Integer.MAX_VALUE; } }
    };

    /**
     * Thrown on its own thread, so the exception, carrying the main looper thread's stack, goes to
     * that thread's uncaught exception handling.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Runnable anrTask = new Runnable() {
        @Override
        public void run() {
            throw new AnrException(Looper.getMainLooper().getThread().getStackTrace());
        }
    };

    public void setEnabled(boolean enabledState) {
        enabled = enabledState;
    }

    @Override
    public void stop() {
        // The scheduler queues the task wrapped in its future, so only the future can stop it.
        if (monitorFuture != null) {
            monitorFuture.cancel(false);
        }
        reset();
    }

    @Override
    public void start() {
        // When disabled and a debugger is attached, nothing is scheduled; when disabled without a
        // debugger, the watchdog still runs.
        if (!enabled && Debug.isDebuggerConnected()) {
            return;
        }

        reset();

        JalvibexCore core = JalvibexCore.getInstance();
        monitorFuture = core.getScheduler().scheduleAtFixedRate(monitorTask, 0, CHECK_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    private void reset() {
        synchronized (this) {
            ticks = 0;
            // -1 differs from the reset ticks of 0, so the first check, which runs at once, counts
            // as progress and posts a tick.
            lastTicks = -1;
            stallCount = 0;
        }
    }
}
