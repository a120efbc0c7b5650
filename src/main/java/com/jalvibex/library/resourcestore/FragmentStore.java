package com.jalvibex.library.resourcestore;

import android.content.Context;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.util.FileHelper;

import org.apache.commonscopy.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Where the SDK keeps its recorded fragments. A fragment of the SDK's internal log is a file of
 * its own in the fragments folder, named by the time it was started. A video fragment is an mp4
 * in the folder of its run's generation, named by the time it starts. The events recorded with a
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
     * The path of the video fragment that starts at the timestamp, in the generation's folder.
     */
    public String createFragmentPath(long timestamp, int generation, boolean createFolders) {
        File folder = new File(fragmentsFolder, String.valueOf(generation));
        if (createFolders) {
            FileHelper.createFolders(folder, false);
        }
        return new File(folder, timestamp + ".mp4").getPath();
    }

    /**
     * Where the generation's fragments are described: their times, durations and frames.
     */
    public String getVideoInfoPath(int generation) {
        return new File(new File(fragmentsFolder, String.valueOf(generation)), "video_info.json").getPath();
    }

    /**
     * The generation's fragments as its video info lists them, with or without video, oldest
     * first, leaving out the video of that name made from them.
     */
    public String[] getFragmentPaths(int generation, String videoFileName) {
        List<String> paths = new ArrayList<>();

        for (Map.Entry<String, VideoInfoItem> entry : new PersistentCompositeVideoInfo(getVideoInfoPath(generation)).getEntries()) {
            if (!new File(entry.getKey()).getName().equals(videoFileName)) {
                paths.add(entry.getKey());
            }
        }

        String[] result = paths.toArray(new String[0]);
        Arrays.sort(result, (first, second) -> Long.compare(getFragmentTimestamp(first), getFragmentTimestamp(second)));
        return result;
    }

    /**
     * Deletes the generation's video fragments that start at or before the timestamp, and with
     * {@code withEvents} the events kept beside them.
     */
    public void removeFragments(int generation, long timestamp, boolean withEvents) {
        File[] files = new File(fragmentsFolder, String.valueOf(generation)).listFiles();

        for (int i = 0; files != null && i < files.length; i++) {
            String name = FilenameUtils.getBaseName(files[i].getName());
            boolean fragmentFile = withEvents || files[i].getName().endsWith(".mp4");

            if (fragmentFile && name.matches("\\d+") && Long.parseLong(name) <= timestamp) {
                FileHelper.deleteFile(files[i]);
            }
        }
    }

    public int getCurrentGeneration() {
        return JalvibexCore.getInstance().getRecordingConfig().getGeneration();
    }

    /**
     * The path of a black filler that a merged video puts in a gap, the index-th in the folder.
     */
    public String getFillerFragmentPath(String outputDirectory, int index) {
        return new File(outputDirectory, "filler_" + index + ".mp4").getPath();
    }

    /**
     * The time a video fragment starts at, from its name.
     */
    public static long getFragmentTimestamp(String path) {
        return Long.parseLong(FilenameUtils.getBaseName(path));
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
