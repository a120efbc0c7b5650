package com.jalvibex.library;

import android.content.Context;

import com.jalvibex.library.crash.SignatureBlacklist;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.util.FileHelper;
import com.jalvibex.library.util.Logger;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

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
     * Keeps a report of the run of that generation until it is sent: one JSON file a report in
     * {@link #getReportsDirectory()}, which {@link SendBundleInfo#FROM_JSON_CREATOR} reads back,
     * named "generation_storage type_time_...".
     */
    public void saveReport(SendBundleInfo report, int generation) {
        try {
            String prefix = generation + "_" + StorageType.of(report.type) + "_" + System.currentTimeMillis() + "_";
            File file = File.createTempFile(prefix, ".json", new File(getReportsDirectory()));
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

    /**
     * The oldest report kept of the generation's run in that storage, or null when none is.
     */
    public File getReport(int generation, StorageType storageType) {
        File[] files = new File(getReportsDirectory()).listFiles();
        if (files == null) {
            return null;
        }

        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith(generation + "_" + storageType + "_")) {
                return file;
            }
        }
        return null;
    }

    private File getBlacklistFile() {
        return new File(directory, "signature_blacklist.json");
    }
}
