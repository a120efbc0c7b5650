package com.jalvibex.library.util;

import java.io.File;
import java.io.IOException;

/**
 * File and folder helpers for the SDK's stored data.
 */
public final class FileHelper {
    private static final String TAG = FileHelper.class.getSimpleName();

    private FileHelper() {
    }

    /**
     * Creates the folder, or with {@code isFile} the folder that holds the file. True when the
     * folder exists afterwards.
     */
    public static boolean createFolders(File file, boolean isFile) {
        File folder = isFile ? file.getParentFile() : file;
        return folder == null || folder.isDirectory() || folder.mkdirs();
    }

    /**
     * Creates the file when it does not exist, with {@code createFolders} its folders too. True
     * when the file exists afterwards.
     */
    public static boolean createFileIfNeeded(File file, boolean createFolders) {
        if (createFolders && !createFolders(file, true)) {
            return false;
        }

        try {
            return file.exists() || file.createNewFile() || file.exists();
        } catch (IOException e) {
            Logger.error(TAG, "Failed to create file " + file.getPath(), e);
            return false;
        }
    }

    public static boolean createFile(File file, boolean createFolders) {
        return createFileIfNeeded(file, createFolders);
    }

    /**
     * True when the file is gone afterwards.
     */
    public static boolean deleteFile(File file) {
        return !file.exists() || file.delete();
    }

    /**
     * Makes the path ready to be written from its start: its folders exist and no older file
     * stays there.
     */
    public static void prepareFile(String path) throws IOException {
        File file = new File(path);

        if (!createFolders(file, true)) {
            throw new IOException("Failed to create folders for " + path);
        }

        if (!deleteFile(file)) {
            throw new IOException("Failed to delete " + path);
        }
    }

    public static void prepareDestination(String path) throws IOException {
        prepareFile(path);
    }
}
