package com.jalvibex.library.resourcestore;

import android.content.Context;

import com.jalvibex.library.util.FileHelper;

import org.apache.commonscopy.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the SDK keeps its recorded fragments. A fragment of the SDK's internal log is a file of
 * its own in the fragments folder, named by the time it was started. The events recorded with a
 * fragment are kept beside the fragment's file, one file per kind of event, named after it.
 */
public class FragmentStore {
    private final File fragmentsFolder;
    private volatile String currentFragment;

    public FragmentStore(Context context) {
        fragmentsFolder = new File(new File(context.getFilesDir(), "jalvibex"), "fragments");
    }

    /**
     * The path of the fragment of that name, its folder made when missing.
     */
    public String createFragmentPath(String name) {
        FileHelper.createFolders(fragmentsFolder, false);
        return new File(fragmentsFolder, name).getPath();
    }

    /**
     * Names the fragment that is being written now.
     */
    public void setCurrentFragment(String name) {
        currentFragment = name;
    }

    /**
     * The fragments in the folder, oldest first; with skipCurrent the one being written is left
     * out.
     */
    public File[] listFragments(boolean skipCurrent) {
        File[] files = fragmentsFolder.listFiles();
        List<File> fragments = new ArrayList<>();

        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && !(skipCurrent && file.getName().equals(currentFragment))) {
                    fragments.add(file);
                }
            }
        }

        return fragments.toArray(new File[0]);
    }

    /**
     * Deletes the fragments' files.
     */
    public void removeFragments(List<String> filePaths) {
        for (String path : filePaths) {
            FileHelper.deleteFile(new File(path));
        }
    }

    public String getUserTracePath(String fragmentPath) {
        return getKindPath(fragmentPath, "user_traces");
    }

    public String getSystemTracePath(String fragmentPath) {
        return getKindPath(fragmentPath, "system_traces");
    }

    public String getTouchEventsPath(String fragmentPath) {
        return getKindPath(fragmentPath, "touches");
    }

    public String getUserGeneralEventsPath(String fragmentPath) {
        return getKindPath(fragmentPath, "user_events");
    }

    public String getSystemGeneralEventsPath(String fragmentPath) {
        return getKindPath(fragmentPath, "system_events");
    }

    public String getLogsPath(String fragmentPath) {
        return getKindPath(fragmentPath, "logs");
    }

    public String getInternalLogsPath(String fragmentPath) {
        return getKindPath(fragmentPath, "internal_logs");
    }

    public String getNetworkEventsPath(String fragmentPath) {
        return getKindPath(fragmentPath, "network");
    }

    public String getNetworkSupplementsPath(String fragmentPath) {
        return getKindPath(fragmentPath, "network_supplements");
    }

    public String getSkippedFramesPath(String fragmentPath) {
        return getKindPath(fragmentPath, "skipped_frames");
    }

    /**
     * The fragment's path with the kind for its extension: "1000.mp4" gives "1000.touches".
     */
    private static String getKindPath(String fragmentPath, String kind) {
        return FilenameUtils.removeExtension(fragmentPath) + "." + kind;
    }
}
