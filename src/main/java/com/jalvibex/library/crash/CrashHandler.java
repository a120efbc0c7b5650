/*
 * Reports exceptions to a CrashListener after dropping two exception types and crashes whose
 * signatures are all blacklisted. The constructor installs an UncaughtHandler as the process
 * default unless one already is. Uncaught exceptions and handleCrash both go through processCrash,
 * which reports first and then may chain to the earlier default handler. The blacklist is loaded
 * lazily from storage and grown by addSignatures, all under lock.
 */
package com.jalvibex.library.crash;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.StringUtils;

import java.util.ArrayList;

public class CrashHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();
    private final Object lock = new Object();
    private SignatureBlacklist blacklist;
    private CrashListener listener;
    private UncaughtHandler handler;

    public interface CrashListener {
        void onCrash(final CrashInfo info);
    }

    private class UncaughtHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Captured at construction, so it is whichever handler was the default before this one was
         * installed.
         */
        private Thread.UncaughtExceptionHandler previousHandler;

        public UncaughtHandler() {
            this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            processCrash(thread, ex, true);
        }

        public void processCrash(Thread thread, Throwable ex, boolean notifyCrashManager) {
            reportCrash(thread, ex);

            // Reporting runs before forwarding, so the listener sees the crash before control
            // passes to the earlier handler.
            if (notifyCrashManager && previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }

        private void reportCrash(Thread thread, Throwable ex) {
            if (listener == null) {
                return;
            }

            try {
                CrashInfo info = new CrashInfo(thread, ex, false);

                if (!StringUtils.isNullOrEmpty(info.exception.name)) {
                    if (info.exception.name.contains("JavaProxyThrowable")) {
                        Logger.error(TAG, "Got JavaProxyThrowable. Ignoring.", true);
                        return;
                    }

                    if (info.exception.name.contains("react.common.JavascriptException")) {
                        Logger.error(TAG, "Got JavascriptException. Ignoring.", true);
                        return;
                    }
                }

                // Skipped only when every signature is already blacklisted. An empty signature
                // list also passes containsAll and is skipped. Read under the lock that additions
                // take.
                synchronized (lock) {
                    if (getBlacklist().signatures.containsAll(info.signatures)) {
                        Logger.error(TAG, "Got crash from black list", true);
                        return;
                    }
                }

                // The timestamp is set only for crashes that pass every filter, just before the
                // listener gets them.
                info.timestamp = System.currentTimeMillis();
                listener.onCrash(info);
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(TAG, "Failed to handle crash", e);
            }
        }
    }

    public CrashHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        handler = new UncaughtHandler();
        // When the default is already an UncaughtHandler, this instance is not installed, but
        // handleCrash still goes through it.
        if (!(current instanceof UncaughtHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    public void setListener(CrashListener listener) {
        this.listener = listener;
    }

    /**
     * Its only caller already holds lock; the monitor is reentrant, so the nested synchronized
     * does not block.
     */
    private SignatureBlacklist getBlacklist() {
        synchronized (lock) {
            ensureBlacklist();
        }
        return blacklist;
    }

    public void addSignatures(ArrayList<String> signatures) {
        // An empty list returns before storage is touched.
        if (CollectionUtils.isEmpty(signatures)) {
            return;
        }

        synchronized (lock) {
            ensureBlacklist();
            // The set drops duplicates, and the whole blacklist is saved on every call that adds,
            // under the same lock.
            blacklist.signatures.addAll(signatures);

            JalvibexCore.getInstance().getStorage().save(blacklist);
        }
    }

    /**
     * Callers must hold lock. A null from the storage load yields a new empty blacklist, which is
     * kept for later calls.
     */
    private void ensureBlacklist() {
        if (blacklist == null) {
            blacklist = JalvibexCore.getInstance().getStorage().load();

            if (blacklist == null) {
                blacklist = new SignatureBlacklist();
            }
        }
    }

    /**
     * Passing false reports the exception without chaining to the previous handler.
     */
    public void handleCrash(Thread thread, Throwable ex, boolean notifyCrashManager) {
        handler.processCrash(thread, ex, notifyCrashManager);
    }
}
