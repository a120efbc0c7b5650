/*
 * Entry point for recording and exporting events. Each add or log method checks the disk memory
 * level and hands the event to one per-kind writer. Each write method maps fragment base paths to
 * that kind's files before asking the writer to emit them into a result file. The writers
 * registered in writersByType are driven together by finish, onNewFragment and closeAll, while the
 * internal log writer is opened only by rotateFragment. Network and touch exports run in two
 * passes: supplements or skipped frames are read first and then used to merge into or filter the
 * main events.
 */
package com.jalvibex.library.events.recording;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.EventSource;
import com.jalvibex.library.events.TraceValueListener;
import com.jalvibex.library.events.process.EventList;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class EventStore {
    private static final String TAG = EventStore.class.getSimpleName();

    /**
     * Keyed by kind so that onNewFragment can resolve each writer's own file from one base path.
     */
    private final HashMap<StorageKind, AbstractEventFile> writersByType = new HashMap<>();

    private final TraceStore systemTraces = new TraceStore();
    private final TraceStore userTraces = new TraceStore();
    private final TouchStore touchEvents = new TouchStore();
    private final GeneralEventFragmentWriter systemGeneralEvents = new GeneralEventFragmentWriter();
    private final GeneralEventFragmentWriter userGeneralEvents = new GeneralEventFragmentWriter();
    private final LogFragmentWriter logs = new LogFragmentWriter();
    private final NetworkEventFragmentWriter networkEvents = new NetworkEventFragmentWriter();
    /**
     * Supplements are stored in their own files and are combined with the main network events only
     * at export.
     */
    private final NetworkEventFragmentWriter networkSupplements = new NetworkEventFragmentWriter();
    private final InternalLogFragmentWriter internalLogs = new InternalLogFragmentWriter();
    private final SkipFrameStore skippedFrames = new SkipFrameStore();

    /**
     * internalLogs is not registered in this map, so finish, onNewFragment and closeAll
     * leave it alone. It is opened only through rotateFragment.
     */
    public EventStore() {
        writersByType.put(StorageKind.SystemTraces, systemTraces);
        writersByType.put(StorageKind.UserTraces, userTraces);
        writersByType.put(StorageKind.TouchEvents, touchEvents);
        writersByType.put(StorageKind.SystemGeneralEvents, systemGeneralEvents);
        writersByType.put(StorageKind.UserGeneralEvents, userGeneralEvents);
        writersByType.put(StorageKind.Logs, logs);
        writersByType.put(StorageKind.NetworkEvents, networkEvents);
        writersByType.put(StorageKind.NetworkEventsSupplements, networkSupplements);
        writersByType.put(StorageKind.SkippedFrames, skippedFrames);

        // Registers the built-in system trace definitions before any value arrives.
        createDefaultTraces();
    }

    public void addNetworkEvent(NetworkEvent networkEvent) {
        // Outside the normal disk level the event is dropped silently; callers get no signal.
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            return;
        }

        if (networkEvent.custom != null) {
            // Copies the reason out of the custom data onto the event's own field before it is
            // stored.
            networkEvent.no_body_reason = networkEvent.custom.no_body_reason;
        }
        if (networkEvent.isSupplement) {
            networkSupplements.addEvent(networkEvent, false);
        } else {
            networkEvents.addEvent(networkEvent, false);
        }
    }

    public void writeNetworkEvents(List<String> fragmentPaths, long maxTimestamp, String resultFilePath) throws IOException {
        // This local shadows the field of the same name, which is why the field is reached through
        // this below.
        EventList<NetworkEvent> networkSupplements = new EventList<>();
        List<String> transformedFragmentPaths = resolvePaths(StorageKind.NetworkEventsSupplements, fragmentPaths);
        // The supplement files are read with the same maxTimestamp, and the in-memory list acts as
        // the sink for the events that pass.
        this.networkSupplements.readEvents(transformedFragmentPaths, maxTimestamp, networkSupplements);

        transformedFragmentPaths = resolvePaths(StorageKind.NetworkEvents, fragmentPaths);
        // Supplements are fully loaded before this call, so every main event can be matched
        // against all of them.
        this.networkEvents.sendFragment(transformedFragmentPaths, maxTimestamp, resultFilePath, networkSupplements.getEvents());
    }

    public void log(String log) {
        log(log, null);
    }

    public void log(String log, JalvibexLogLevel logLevel) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            return;
        }

        if (logLevel == null) {
            // With no level given, the log writer's current level is used.
            logLevel = logs.currentLevel();
        }

        logs.addEvent(new LogEvent().withLevel(logLevel.getIntValue()).withMessage(log), false);
    }

    public void addLogs(List<LogEvent> logEventList) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            return;
        }

        logs.addEvents(logEventList);
    }

    public void addLog(LogEvent logEvent) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            return;
        }

        logs.addEvent(logEvent, false);
    }

    public void addInternalLog(InternalLogEvent logEvent) {
        // Internal logs are dropped only at Critical, a looser check than the isNormal check used
        // for user data, and they are always stored with usePending true.
        if (JalvibexCore.getInstance().getDiskMemoryLevel() != DiskMemoryLevel.Critical) {
            internalLogs.addEvent(logEvent, true);
        }
    }

    public void writeLogs(List<String> fragmentPaths, long maxTimestamp, String resultPath) throws IOException {
        fragmentPaths = resolvePaths(StorageKind.Logs, fragmentPaths);
        logs.sendFragment(fragmentPaths, maxTimestamp, resultPath);
    }

    /**
     * Sends the fragments listed by listFragments(true) and returns true if any sent message
     * mentions an exception or an error. The fragments are removed from the store once written.
     * If anything fails, the result file instead holds a version 1 log file with the single error
     * event, and false is returned.
     */
    public boolean writeInternalLog(String resultPath) throws IOException {
        InternalLogFile logFile = new InternalLogFile();
        logFile.version = 1;
        logFile.logs = new ArrayList<>();

        boolean hasError = false;

        try {
            File[] files = JalvibexCore.getInstance().getFragmentStore().listFragments(true);
            List<String> filePaths = toPaths(files);

            InternalLogFragmentWriter.ErrorDetector errorDetector = new InternalLogFragmentWriter.ErrorDetector();
            internalLogs.sendFragment(filePaths, 0L, resultPath, errorDetector);
            // Fragments are removed only after sendFragment returns normally. If it throws, they
            // stay on disk and the catch block rewrites the result file.
            JalvibexCore.getInstance().getFragmentStore().removeFragments(filePaths);

            hasError = errorDetector.hasError();
        } catch (Exception e) {
            // logError may return null, in which case an empty event is written so the file still
            // holds one entry.
            InternalLogEvent logEvent = Logger.logError(TAG, "Failed to get internal log for sending", e);
            if (logEvent == null) {
                logEvent = new InternalLogEvent();
            }

            logFile.logs.add(logEvent);
            String json = JsonUtils.toJsonString(logFile.toJsonObject());
            // Overwrites the result file rather than appending to it, using the platform default
            // charset.
            FileUtils.write(new File(resultPath), json, Charset.defaultCharset(), false);
        }

        return hasError;
    }

    public void addSystemGeneralEvent(GeneralEvent event, boolean usePending) {
        // Like internal logs, system events are dropped only at Critical, and the caller chooses
        // whether to use the pending buffer.
        if (JalvibexCore.getInstance().getDiskMemoryLevel() != DiskMemoryLevel.Critical) {
            systemGeneralEvents.addEvent(event, usePending);
        }
    }

    public void writeSystemEvents(List<String> fragmentPaths, long maxTimestamp, String resultFilePath) throws IOException {
        fragmentPaths = resolvePaths(StorageKind.SystemGeneralEvents, fragmentPaths);
        systemGeneralEvents.sendFragment(fragmentPaths, maxTimestamp, resultFilePath);
    }

    public void writeUserEvents(List<String> fragmentPaths, long maxTimestamp, String resultFilePath) throws IOException {
        fragmentPaths = resolvePaths(StorageKind.UserGeneralEvents, fragmentPaths);
        userGeneralEvents.sendFragment(fragmentPaths, maxTimestamp, resultFilePath);
    }

    public void addUserGeneralEvent(GeneralEvent event) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            return;
        }

        if ((event != null) && (event.params != null)) {
            for (Map.Entry<String, Object> parameter : event.params.entrySet()) {
                Object value = parameter.getValue();
                // Only values that are not Boolean, not String and whose text is not numeric are
                // converted. An Integer 5 ("5") is kept, while a list whose text is "[1, 2]" is
                // replaced by its display string. The event's own params map is changed in place.
                if (value != null &&
                        !(value instanceof Boolean) &&
                        !(value instanceof String) &&
                        !NumberUtils.isNumber(value.toString())) {

                    parameter.setValue(JsonUtils.toDisplayString(parameter.getValue(), false));
                }
            }
        }

        userGeneralEvents.addEvent(event, true);
    }

    // traces
    public boolean addTrace(String traceId, TraceEvent traceEvent) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            return false;
        }

        // A "___" prefix marks a system trace: "___cpu" is stored as cpu in the system traces. A
        // bare "___" goes to the user traces. The isNormal check above runs first, so prefixed ids
        // face the stricter check as well.
        if (traceId != null && traceId.startsWith("___") && traceId.length() > "___".length()) {
            return putTrace(traceId.substring("___".length()), traceEvent);
        }

        return userTraces.putEvent(traceId, traceEvent);
    }

    public void writeUserTraces(List<String> fragmentPaths, long maxTimestamp, String resultFilePath) throws IOException {
        fragmentPaths = resolvePaths(StorageKind.UserTraces, fragmentPaths);
        userTraces.writeTraces(fragmentPaths, maxTimestamp, resultFilePath);
    }

    public Object getTrace(String traceId) {
        return systemTraces.getValue(traceId);
    }

    public boolean putTrace(String traceId, TraceEvent traceEvent) {
        // The disk_memory_level trace is stored even at Critical. Any other id at Critical only
        // notifies the listener and returns false.
        if ("disk_memory_level".equals(traceId) || JalvibexCore.getInstance().getDiskMemoryLevel() != DiskMemoryLevel.Critical) {
            adjustXamarinView(traceId, traceEvent);
            return systemTraces.putEvent(traceId, traceEvent);
        } else {
            systemTraces.notifyListener(traceId, traceEvent);
            return false;
        }
    }

    private static void adjustXamarinView(String traceId, TraceEvent traceEvent) {
        if (!"xamarin".equalsIgnoreCase(JalvibexCore.getInstance().getPlatform())) {
            return;
        }

        // This is platform-specific: keep only the part after the last dot of the view name.
        if ("view".equals(traceId) && traceEvent != null && traceEvent.value instanceof String) {
            String strValue = (String) traceEvent.value;

            int dotIndex = strValue.lastIndexOf('.');
            // Requires at least one character after the last dot: "App.Views.MainPage" becomes
            // "MainPage", while "Views." and "MainPage" stay unchanged.
            if (dotIndex >= 0 && dotIndex + 1 < strValue.length()) {
                traceEvent.value = strValue.substring(dotIndex + 1);
            }
        }
    }

    public void writeSystemTraces(List<String> fragmentPaths, long maxTimestamp, String resultFilePath) throws IOException {
        fragmentPaths = resolvePaths(StorageKind.SystemTraces, fragmentPaths);
        systemTraces.writeTraces(fragmentPaths, maxTimestamp, resultFilePath);
    }

    public void setTraceValueListener(TraceValueListener listener) {
        systemTraces.setValueListener(listener);
    }

    public long getLastTimestamp(List<String> fragmentPaths) throws IOException {
        fragmentPaths = resolvePaths(StorageKind.SystemTraces, fragmentPaths);
        // The last timestamp is taken from the system trace files alone.
        return systemTraces.getLastTimestamp(fragmentPaths);
    }

    public void finish(long maxTimestamp) {
        // Only registered writers get the bound, so internal logs keep whatever bound they already
        // had.
        for (AbstractEventFile writer : writersByType.values()) {
            writer.setMaxTimestamp(maxTimestamp);
        }
    }

    /**
     * Opens each registered writer on its kind-specific path for the fragment. forceOpen is passed
     * as resetMaxTimestamp, and skipRecorderStateCheck is always true.
     */
    public void onNewFragment(String filePath, long startTimestamp, boolean forceOpen) {
        FragmentStore fragmentStore = JalvibexCore.getInstance().getFragmentStore();
        for (Map.Entry<StorageKind, AbstractEventFile> writers : writersByType.entrySet()) {
            String fullPath = StorageKind.resolvePath(writers.getKey(), fragmentStore, filePath);
            writers.getValue().open(fullPath, startTimestamp, forceOpen, true);
        }
    }

    public void rotateFragment(boolean forceOpen) {
        // The new fragment is named after the current time in milliseconds. forceOpen is passed
        // through as skipRecorderStateCheck.
        String newFilePath = JalvibexCore.getInstance().getFragmentStore().createFragmentPath(String.valueOf(System.currentTimeMillis()));
        boolean ok = internalLogs.open(newFilePath, null, true, forceOpen);
        if (ok) {
            // The fragment becomes current only if the internal log file opened, and it is
            // recorded by file name rather than by full path.
            JalvibexCore.getInstance().getFragmentStore().setCurrentFragment(FilenameUtils.getName(newFilePath));
        }
    }

    public boolean isCurrentFile(String name) {
        boolean isCurrentFile = false;
        if (internalLogs != null) {
            String logFilePath = internalLogs.getFilePath();
            // Compares file names only, so a file with the same name in another directory also
            // counts as current.
            if (logFilePath != null && ObjectUtils.equals(FilenameUtils.getName(logFilePath), name)) {
                isCurrentFile = true;
            }
        }
        return isCurrentFile;
    }

    public void closeAll() {
        for (AbstractEventFile writer : writersByType.values()) {
            writer.close();
        }
    }

    public void add(TouchEvent event) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            return;
        }

        touchEvents.addEvent(event, false);
    }

    public void writeTouches(List<String> fragmentPaths, long maxTimestamp, String resultFilePath) throws IOException {
        // Skipped frames are loaded first with the same bound and passed along for filtering the
        // touch events.
        List<SkipFrameEvent> skipFrameEvents = skippedFrames.loadEvents(resolvePaths(StorageKind.SkippedFrames, fragmentPaths), maxTimestamp);
        touchEvents.writeEvents(resolvePaths(StorageKind.TouchEvents, fragmentPaths), maxTimestamp, resultFilePath, skipFrameEvents);
    }

    public void addEventSource(EventSource eventSource) {
        // The event source is attached to the system traces only.
        systemTraces.setSource(eventSource);
    }

    public void add(SkipFrameEvent event) {
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
            return;
        }

        skippedFrames.addEvent(event, false);
    }

    private List<String> toPaths(File[] fragments) {
        // A null array throws here. Inside writeInternalLog that exception is caught and the
        // fallback error file is written.
        List<String> filePaths = new ArrayList<>(fragments.length);
        for (File fragment : fragments) {
            filePaths.add(fragment.getPath());
        }
        return filePaths;
    }

    private List<String> resolvePaths(StorageKind kind, List<String> fragmentPaths) {
        FragmentStore fragmentStore = JalvibexCore.getInstance().getFragmentStore();
        // The list must not be null. Output order matches input order, one resolved path per base
        // path.
        List<String> result = new ArrayList<>(fragmentPaths.size());
        for (int i = 0; i < fragmentPaths.size(); ++i) {
            result.add(StorageKind.resolvePath(kind, fragmentStore, fragmentPaths.get(i)));
        }
        return result;
    }

    /**
     * Declares ten system traces, each with its type: view, network and app_state are String, and
     * the other seven are Number.
     */
    private void createDefaultTraces() {
        Trace trace;

        trace = new Trace().withType(Trace.Type.String.toString()).withName("view");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName("cpu");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName("app_cpu");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName("ram_mem_system_free");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName("disk_mem_free");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName("sd_card_total");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName("sd_card_free");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.String.toString()).withName("network");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.String.toString()).withName("app_state");
        systemTraces.addTrace(trace);

        trace = new Trace().withType(Trace.Type.Number.toString()).withName("orientation");
        systemTraces.addTrace(trace);
    }

    public enum AppState {
        Paused("paused"), Active("active");

        private String value;

        AppState(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Returns the lowercase text value rather than the constant's name.
            return value;
        }
    }

    public enum AppVisibility {
        Foreground("foreground"), Background("background");

        private String value;

        AppVisibility(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        public static AppVisibility fromString(String s) {
            for (AppVisibility f : AppVisibility.values()) {
                // Matching is exact and case-sensitive against the text value: "foreground" gives
                // Foreground, while "Foreground", unknown text and null all give null.
                if (f.toString().equals(s)) {
                    return f;
                }
            }

            return null;
        }
    }

    private enum StorageKind {
        UserTraces,
        SystemTraces,
        TouchEvents,
        UserGeneralEvents,
        SystemGeneralEvents,
        Logs,
        InternalLogs,
        NetworkEvents,
        NetworkEventsSupplements,
        SkippedFrames;

        public static String resolvePath(StorageKind kind, FragmentStore fragmentStore, String basePath) {
            // Each of the ten kinds maps to its own FragmentStore getter, so every kind's file
            // sits beside the same base path.
            String path = null;
            switch (kind) {
                case UserTraces:
                    path = fragmentStore.getUserTracePath(basePath);
                    break;
                case SystemTraces:
                    path = fragmentStore.getSystemTracePath(basePath);
                    break;
                case TouchEvents:
                    path = fragmentStore.getTouchEventsPath(basePath);
                    break;
                case UserGeneralEvents:
                    path = fragmentStore.getUserGeneralEventsPath(basePath);
                    break;
                case SystemGeneralEvents:
                    path = fragmentStore.getSystemGeneralEventsPath(basePath);
                    break;
                case Logs:
                    path = fragmentStore.getLogsPath(basePath);
                    break;
                case InternalLogs:
                    path = fragmentStore.getInternalLogsPath(basePath);
                    break;
                case NetworkEvents:
                    path = fragmentStore.getNetworkEventsPath(basePath);
                    break;
                case NetworkEventsSupplements:
                    path = fragmentStore.getNetworkSupplementsPath(basePath);
                    break;
                case SkippedFrames:
                    path = fragmentStore.getSkippedFramesPath(basePath);
                    break;
            }
            return path;
        }
    }

}
