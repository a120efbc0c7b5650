package com.jalvibex.library;

import android.content.Context;

import com.jalvibex.library.crash.SignatureBlacklist;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.util.FileHelper;
import com.jalvibex.library.util.Logger;

import org.apache.commonscopy.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's files under the app's files folder: the crash signature blacklist, the folder
 * for native crash files and the reports kept for sending.
 */
public class Storage {
    private static final String TAG = Storage.class.getSimpleName();

    private final File directory;

    Storage(Context context) {
        directory = new File(context.getFilesDir(), "jalvibex");
    }

    /**
     * The stored blacklist, or null when none is stored or it cannot be read.
     */
    public SignatureBlacklist load() {
        File file = getBlacklistFile();

        if (!file.exists()) {
            return null;
        }

        try {
            return SignatureBlacklist.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error(TAG, "Failed to read " + file.getPath(), e);
            return null;
        }
    }

    public void save(SignatureBlacklist blacklist) {
        File file = getBlacklistFile();

        try {
            FileUtils.write(file, blacklist.toJsonObject().toString(), StandardCharsets.UTF_8, false);
        } catch (IOException e) {
            Logger.error(TAG, "Failed to write " + file.getPath(), e);
        }
    }

    /**
     * The folder for native crash files, created when missing.
     */
    public String getNdkCrashDirectory() {
        File folder = new File(directory, "ndk");
        FileHelper.createFolders(folder, false);
        return folder.getPath();
    }

    /**
     * Keeps a report until it is sent: one JSON file a report in {@link #getReportsDirectory()},
     * which {@link SendBundleInfo#FROM_JSON_CREATOR} reads back.
     */
    public void saveReport(SendBundleInfo report) {
        try {
            File file = File.createTempFile("report_", ".json", new File(getReportsDirectory()));
            FileUtils.write(file, report.toJsonObject().toString(), StandardCharsets.UTF_8, false);
        } catch (IOException e) {
            Logger.error(TAG, "Failed to keep report " + report.Title, e);
        }
    }

    /**
     * The folder of the reports kept for sending, created when missing.
     */
    public String getReportsDirectory() {
        File folder = new File(directory, "reports");
        FileHelper.createFolders(folder, false);
        return folder.getPath();
    }

    private File getBlacklistFile() {
        return new File(directory, "signature_blacklist.json");
    }
}
