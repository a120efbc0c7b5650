/*
 * Uploads native crash reports left in the NDK crash directory and starts a native crash
 * interceptor that will write the next crash into that directory. processNativeCrashes sends each
 * non-empty file as an error report and deletes it, then reuses or creates an empty file whose
 * path goes to the interceptor. The interceptor class is found and driven through reflection, so
 * its instance and two Method handles sit in static fields guarded by LOCK. gotSignal and
 * onJavaCodeFinishedRecording do nothing until initializeInterceptor has set those fields.
 */
package com.jalvibex.library.crash2;

import android.text.TextUtils;
import android.util.Log;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileHelper;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.TimeUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class NativeCrashHandler {

    private static final String TAG = NativeCrashHandler.class.getSimpleName();
    private static final Object LOCK = new Object();

    /**
     * Created by initializeInterceptor; stays null when the interceptor class cannot be found or
     * instantiated.
     */
    private static Object nativeInterceptor;
    private static Method gotSignalMethod;
    private static Method setJavaCodeFinishedMethod;
    private static boolean gotSignalFailed;

    /**
     * Returns true when at least one crash file was uploaded during this call. Any exception while
     * listing, sending, creating the file or starting the interceptor is logged and yields false,
     * whatever was sent before it.
     */
    public static boolean processNativeCrashes(final boolean initializeInterceptor, String logTag) {
        boolean isNativeCrashSent = false;
        try {

            final String directoryWithFiles = JalvibexCore.getInstance().getStorage().getNdkCrashDirectory();
            File filesDirectory = new File(directoryWithFiles);

            // try to upload NDK crashes if present
            File[] crashFiles = filesDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.length() > 0;
                }
            });

            // Sending runs before the empty-file search. Uploaded files are deleted, and
            // unreadable ones stay on disk for a later call.
            isNativeCrashSent = sendCrashFiles(crashFiles);

            // now find any empty crash files
            File[] emptyCrashFiles = filesDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.length() == 0;
                }
            });

            // got no files - create new one for crash info
            String filePath = "";
            // The empty file is where the interceptor will write, so an existing one is reused.
            // Otherwise a new name is built from "crashInfo_" plus System.currentTimeMillis().
            if (CollectionUtils.isEmpty(emptyCrashFiles)) {
                String fileName = "crashInfo_" + System.currentTimeMillis();
                filePath = FilenameUtils.concat(directoryWithFiles, fileName);
                File file = new File(filePath);
                FileHelper.createFile(file, true);
            } else {
                // got some. just use the first one
                filePath = emptyCrashFiles[0].getPath();
            }

            // Without the flag the directory is still swept and the empty file still prepared, but
            // no interceptor is started.
            if (initializeInterceptor) {
                initializeInterceptor(filePath, logTag);
            }
        } catch (Exception e) {
            Logger.error(TAG, "NativeCrashHandler failed", e);
            return false;
        }

        return isNativeCrashSent;
    }

    /**
     * Nothing happens until both an interceptor instance and its method handle are set; failures
     * are only logged.
     */
    public static void onJavaCodeFinishedRecording() {
        synchronized (LOCK) {
            if ((nativeInterceptor != null) && (setJavaCodeFinishedMethod != null)) {
                try {
                    setJavaCodeFinishedMethod.invoke(nativeInterceptor);
                } catch (Exception | UnsatisfiedLinkError e) {
                    Logger.error(TAG, "Failed to call setJavaCodeFinishedRecording() method", e);
                }
            }
        }
    }

    /**
     * Calls the interceptor's ndkCrashed method. Returns false when no interceptor is set, or when
     * the call fails. After the first failure, gotSignalFailed stays true, so every later call
     * returns false without using reflection.
     */
    public static boolean gotSignal() {
        synchronized (LOCK) {
            boolean gotSignal = false;

            if ((nativeInterceptor != null) && (gotSignalMethod != null)) {
                if (!gotSignalFailed) {
                    try {
                        gotSignal = (boolean) gotSignalMethod.invoke(nativeInterceptor);
                    } catch (Exception | UnsatisfiedLinkError e) {
                        Logger.error(TAG, "Failed to call gotSignal() method", e);
                        // prevent future unneeded reflection usage
                        gotSignalFailed = true;
                    }
                }
            }

            return gotSignal;
        }
    }

    /**
     * Uploads each readable file with at least one line, in the order TimeUtils.compare gives for
     * modification times, and deletes it after the upload call. Files that fail to read, or read
     * as no lines, stay on disk and are met again on a later call.
     */
    private static boolean sendCrashFiles(File[] crashFiles) {
        boolean isNativeCrashSent = false;
        if (crashFiles != null) {
            // Order files by modification time
            Arrays.sort(crashFiles, new Comparator<File>() {
                @Override
                public int compare(final File f1, final File f2) {
                    return TimeUtils.compare(f1.lastModified(), f2.lastModified());
                }
            });

            for (int i = 0; i < crashFiles.length; i++) {
                File file = crashFiles[i];

                List<String> lines;
                try {
                    lines = FileUtils.readLines(file, Charset.defaultCharset());
                } catch (IOException e) {
                    Logger.error(TAG, "Failed to read crash file with path: " + file.getPath(), e);
                    // Skip unreadable file
                    continue;
                }

                if (CollectionUtils.isEmpty(lines)) {
                    Logger.warn(TAG, "Got empty crash info from crash file with path: " +
                            file.getPath());
                } else {
                    CrashInfo crashInfo = new CrashInfo();
                    crashInfo.isNdkCrash = true;
                    crashInfo.uuid = JalvibexCore.getInstance().getUuid();
                    crashInfo.timestamp = System.currentTimeMillis();

                    // For a file holding the lines "A" and "B", the title is "Native crash: A" and
                    // the body is "A\nB".
                    SendBundleInfo sendBundleInfo = new SendBundleInfo(
                            JalvibexCore.getInstance().getSessionId(),
                            "Native crash: " + lines.get(0),
                            TextUtils.join("\n", lines),
                            JalvibexCore.getInstance().getOptions().getReportPriority());

                    sendBundleInfo.type = Report.Type.Error;
                    sendBundleInfo.crashInfo = crashInfo;
                    sendBundleInfo.Email = JalvibexCore.getInstance().getUserEmail();
                    // The second argument is true only for the file at the last index of the
                    // sorted array.
                    JalvibexInternalAdapter.uploadNativeCrash(sendBundleInfo, i == crashFiles.length - 1);

                    // Remove the processed crash file
                    if (!FileHelper.deleteFile(file)) {
                        // A file that stays behind keeps its content and is uploaded again on the
                        // next call.
                        Logger.warn(TAG, "Failed to remove native crash file with path: " +
                                file.getPath());
                    }

                    isNativeCrashSent = true;
                }
            }
        }

        return isNativeCrashSent;
    }

    /**
     * Loads the interceptor class by name and creates an instance. It then calls initialize with
     * the crash file path and the logging switch, and looks up the two signal methods.
     * UnsatisfiedLinkError is caught alongside exceptions because native library loading can raise
     * it, and failure only logs warnings.
     */
    private static void initializeInterceptor(String crashFilePath, String logTag) {
        try {
            Class<?> interceptorClass = Class.forName("com.jalvibex.library.ndk.NativeCrashInterceptor");
            synchronized (LOCK) {
                nativeInterceptor = interceptorClass.newInstance();
                Method initMethod = interceptorClass.getMethod("initialize", String.class, boolean.class);
                initMethod.invoke(nativeInterceptor, crashFilePath, Logger.loggingEnabled);
                gotSignalMethod = interceptorClass.getMethod("ndkCrashed");
                setJavaCodeFinishedMethod = interceptorClass.getMethod("setJavaCodeFinishedRecording");
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.w(logTag, "Can't start NDK crashes interception. Is \"jalvibex-android-ndk\" library added to the app's dependency list?");
            Logger.warn(TAG, "Can't start NDK crashes interception. Is \"jalvibex-android-ndk\" library added to the app's dependency list?");
        }
    }
}
