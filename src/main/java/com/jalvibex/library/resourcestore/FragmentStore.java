package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.FileHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Where the SDK keeps its recorded fragments. A fragment of the SDK's internal log is a file of
 * its own in the fragments folder, named by the time it was started. A video fragment is an mp4
 * in the folder of its run's generation, named by the time it starts. The events recorded with a
 * fragment are kept beside the fragment's file, one file per kind of event, named after it.
 * A report's bundle is formed in a folder of its own, by storage type and generation: the files
 * it is archived from, the archive, and the issue request made for it.
 */
public class FragmentStore {
    private static final String BUNDLE_FILE_NAME = "bundle.zip";
    private static final String ISSUE_REQUEST_FILE_NAME = "issue_request.json";
    private static final String METADATA_FILE_NAME = "manifest.json";
    private static final String SCREENSHOT_FILE_NAME = "screenshot.png";
    private static final String ATTACHMENTS_FOLDER_NAME = "attachments";
    private static final String[] WORK_FILE_NAMES = {METADATA_FILE_NAME, getTouchesFileName(), getSystemTracesFileName(),
            getUserTracesFileName(), getSystemEventsFileName(), getUserEventsFileName(), getLogsFileName(),
            getInternalLogFileName(), getNetworkFileName(), getCrashFileName(), ATTACHMENTS_FOLDER_NAME};

    private final File fragmentsFolder;
    private final File bundlesFolder;
    private volatile String currentFragment;
    private final Map<Integer, String> videoFileNames = new ConcurrentHashMap<>();

    public FragmentStore(Context context) {
        fragmentsFolder = new File(new File(context.getFilesDir(), "jalvibex"), "fragments");
        bundlesFolder = new File(new File(context.getFilesDir(), "jalvibex"), "bundles");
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

    /**
     * Waits, on the SDK's scheduler, for the event writes already queued on the SDK's executor,
     * so that the fragments' event files are whole when a bundle is formed from them.
     */
    public ScheduledFuture<?> flushPending() {
        final JalvibexCore core = JalvibexCore.getInstance();
        return core.getScheduler().schedule(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return core.getExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get();
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * The oldest report kept of the generation's run in that storage, with the fragments its run
     * recorded and, when the bundle has a screenshot, the screenshot's size.
     */
    public SendBundleInfo loadBundleInfo(int generation, StorageType storageType) throws IOException, JSONException {
        File report = JalvibexCore.getInstance().getStorage().getReport(generation, storageType);
        if (report == null) {
            throw new IOException("No report kept of generation " + generation + " in " + storageType);
        }

        SendBundleInfo info = JsonUtils.parseObject(FileUtils.readFileToString(report, StandardCharsets.UTF_8), SendBundleInfo.FROM_JSON_CREATOR);
        if (info == null) {
            throw new IOException("Unreadable report " + report.getPath());
        }
        info.VideoInfo = new PersistentCompositeVideoInfo(getVideoInfoPath(generation));

        if (hasScreenshot(generation, storageType)) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getScreenshotPath(generation, storageType), bounds);
            info.screenshotAttrs = new JSONObject().put("width", bounds.outWidth).put("height", bounds.outHeight);
        }
        return info;
    }

    public void saveIssueRequest(int generation, StorageType storageType, CreateIssueRequest request) throws IOException {
        FileUtils.write(getBundleFile(generation, storageType, ISSUE_REQUEST_FILE_NAME), request.toJsonObject().toString(), StandardCharsets.UTF_8, false);
    }

    /**
     * The issue request saved when the bundle was formed, or null when it cannot be read.
     */
    public CreateIssueRequest loadIssueRequest(int generation, StorageType storageType) throws IOException {
        return JsonUtils.parseObject(FileUtils.readFileToString(getBundleFile(generation, storageType, ISSUE_REQUEST_FILE_NAME),
                StandardCharsets.UTF_8), CreateIssueRequest.FROM_JSON_CREATOR);
    }

    /**
     * Names the video of the generation's bundles; until then the recording's own name is used.
     */
    public void setVideoFileName(int generation, String videoFileName) {
        videoFileNames.put(generation, videoFileName);
    }

    /**
     * Whether the generation's fragments may go: only this run still records into its own.
     */
    public boolean isReleasable(int generation) {
        return generation != getCurrentGeneration();
    }

    /**
     * Frees the space of the storage's bundles once archived: the files they were archived from
     * go, while the archives, issue requests and screenshots stay for as long as their bundles do.
     */
    public void releaseStorage(StorageType storageType) {
        File[] bundles = new File(bundlesFolder, storageType.toString()).listFiles();

        for (int i = 0; bundles != null && i < bundles.length; i++) {
            FileHelper.deleteFile(new File(bundles[i], toVideoFileName(getVideoFileName(Integer.parseInt(bundles[i].getName())))));
            for (String name : WORK_FILE_NAMES) {
                FileUtils.deleteQuietly(new File(bundles[i], name));
            }
        }
    }

    /**
     * Deletes the generation's bundle of that storage.
     */
    public void removeBundle(int generation, StorageType storageType) {
        FileUtils.deleteQuietly(getBundleFolder(generation, storageType));
    }

    /**
     * Deletes the generation's fragments, the events recorded with them and their info.
     */
    public void removeGeneration(int generation) {
        FileUtils.deleteQuietly(new File(fragmentsFolder, String.valueOf(generation)));
    }

    public boolean hasScreenshot(int generation, StorageType storageType) {
        return new File(getScreenshotPath(generation, storageType)).isFile();
    }

    public String getVideoPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, toVideoFileName(getVideoFileName(generation))).getPath();
    }

    public String getBundlePath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, BUNDLE_FILE_NAME).getPath();
    }

    public String getMetadataPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, METADATA_FILE_NAME).getPath();
    }

    public String getTouchesPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, getTouchesFileName()).getPath();
    }

    public String getSystemTracesPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, getSystemTracesFileName()).getPath();
    }

    public String getUserTracesPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, getUserTracesFileName()).getPath();
    }

    public String getSystemEventsPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, getSystemEventsFileName()).getPath();
    }

    public String getUserEventsPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, getUserEventsFileName()).getPath();
    }

    public String getLogsPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, getLogsFileName()).getPath();
    }

    public String getNetworkEventsPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, getNetworkFileName()).getPath();
    }

    public String getInternalLogPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, getInternalLogFileName()).getPath();
    }

    public String getCrashPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, getCrashFileName()).getPath();
    }

    public String getScreenshotPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, SCREENSHOT_FILE_NAME).getPath();
    }

    /**
     * The folder the attachments' folder is made in: the bundle's own, where it is archived.
     */
    public String getAttachmentsPath(int generation, StorageType storageType) {
        return getBundleFile(generation, storageType, ATTACHMENTS_FOLDER_NAME).getParent();
    }

    /**
     * The file's name in a bundle for the video of that name: always an mp4.
     */
    public static String toVideoFileName(String videoFileName) {
        return FilenameUtils.getBaseName(videoFileName) + ".mp4";
    }

    public static String getScreenshotFileName() {
        return SCREENSHOT_FILE_NAME;
    }

    public static String getTouchesFileName() {
        return "touches.json";
    }

    public static String getSystemTracesFileName() {
        return "system_traces.json";
    }

    public static String getUserTracesFileName() {
        return "user_traces.json";
    }

    public static String getSystemEventsFileName() {
        return "system_events.json";
    }

    public static String getUserEventsFileName() {
        return "user_events.json";
    }

    public static String getLogsFileName() {
        return "logs.json";
    }

    public static String getInternalLogFileName() {
        return "internal_log.json";
    }

    public static String getNetworkFileName() {
        return "network.json";
    }

    public static String getCrashFileName() {
        return "crash.json";
    }

    private String getVideoFileName(int generation) {
        String name = videoFileNames.get(generation);
        return name != null ? name : JalvibexCore.getInstance().getRecordingConfig().getVideoFileName();
    }

    /**
     * The file of that name in the generation's bundle folder for the storage, the folder made
     * when missing.
     */
    private File getBundleFile(int generation, StorageType storageType, String name) {
        File folder = getBundleFolder(generation, storageType);
        FileHelper.createFolders(folder, false);
        return new File(folder, name);
    }

    private File getBundleFolder(int generation, StorageType storageType) {
        return new File(new File(bundlesFolder, storageType.toString()), String.valueOf(generation));
    }
}
