/*
 * Records named trace values: putEvent keeps the latest event per name and appends changed events
 * to a per-name Trace in pendingTraces. write() serializes that map as length-prefixed parts, and
 * close() moves unwritten traces into a snapshot, as the buffered event store does. open() seeds
 * the new file with the current value of every trace, taken from the TraceSource when one is set
 * and otherwise from latestEvents. writeTraces reads the parts back, merges them by name, clamps
 * timestamps to a bound, drops repeated values and single-event traces, and writes one JSON
 * document.
 */
package com.jalvibex.library.events.recording;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.events.TraceSource;
import com.jalvibex.library.events.TraceValueListener;
import com.jalvibex.library.events.process.EventWriter;
import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileHelper;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.TimeUtils;
import com.jalvibex.library.util.ValueHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

class TraceStore extends AbstractEventFile {
    private static final String TAG = TraceStore.class.getSimpleName();
    /**
     * Only changes to these names reach the value listener.
     */
    private static final Set<String> IMPORTANT_TRACE_NAMES = new HashSet<>(Arrays.asList(
            "network",
            "app_state"
    ));
    /**
     * These names are dropped from the export when they hold exactly one event.
     */
    private static final Set<String> SINGLE_EVENT_TRACE_NAMES = new HashSet<>(Arrays.asList(
            "scaled_density"
    ));

    private volatile TraceValueListener valueListener;
    private TraceSource traceSource;

    /**
     * Concurrent because getValue reads it without taking the lock.
     */
    private final ConcurrentHashMap<String, TraceEvent> latestEvents;
    /**
     * Traces collected for the next part, keyed by name; guarded by lock and emptied by each
     * write().
     */
    private final HashMap<String, Trace> pendingTraces;
    /**
     * Set by close() so the last write still flushes the traces of the closed file.
     */
    private HashMap<String, Trace> snapshot;
    /**
     * Reused under the lock to carry the listener flag out of updateTrace.
     */
    private final ValueHolder<Boolean> changed;

    private final Comparator<Event> timestampComparator = new Comparator<Event>() {
        @Override
        public int compare(Event lhs, Event rhs) {
            return TimeUtils.compare(lhs.timestamp, rhs.timestamp);
        }
    };

    public TraceStore() {
        latestEvents = new ConcurrentHashMap<>();
        pendingTraces = new HashMap<>();
        changed = new ValueHolder<>();
    }

    public void setSource(TraceSource source) {
        this.traceSource = source;
    }

    public void setValueListener(TraceValueListener listener) {
        this.valueListener = listener;
    }

    public void addTrace(Trace trace) {
        // Replaces any trace of that name, under the lock that write() takes.
        synchronized (lock) {
            pendingTraces.put(trace.name, trace);
        }
    }

    @Override
    public boolean open(String filePath, Long offset, boolean append, boolean skipRecorderStateCheck) {
        // Cleared before the lock is taken.
        maxTimestamp = null;
        synchronized (lock) {
            // Не смешиваем traces из двух файлов
            if (skipRecorderStateCheck || StringUtils.isNullOrEmpty(this.filePath)) {
                close();

                this.filePath = filePath;

                DiskMemoryLevel memory = JalvibexCore.getInstance().getDiskMemoryLevel();
                // On critical disk space the path is set but no traces are seeded, and true is
                // still returned.
                if (memory == DiskMemoryLevel.Critical) {
                    // can't write into file if there is no disk space,
                    // but continue to work without errors
                    return true;
                }

                if (traceSource != null) {
                    // With a source, its events get the offset in place, and an empty map returns
                    // without scheduling an update.
                    HashMap<String, TraceEvent> all = traceSource.getTraceEvents();
                    if (all.size() == 0) {
                        return true;
                    }
                    for (Map.Entry<String, TraceEvent> it : all.entrySet()) {
                        if (offset != null) {
                            it.getValue().timestamp = offset;
                        }
                        // checkValueChangedFirst is false and storing is true, so every seeded
                        // value is recorded even if it equals the last one.
                        updateTrace(it.getKey(), it.getValue(), false, false, true, null);
                    }
                    scheduleUpdate();
                }
                else {
                    for (Map.Entry<String, TraceEvent> it : latestEvents.entrySet()) {
                        TraceEvent event = it.getValue();
                        if (offset != null) {
                            // A copy takes the offset, so the event still held for the closed
                            // file keeps its own time.
                            event = new TraceEvent(event.value);
                            event.timestamp = offset;
                        }
                        updateTrace(it.getKey(), event, false, false, true, null);
                    }
                    scheduleUpdate();
                }
                return true;
            }
            else {
                // already opened, do nothing
                return false;
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (filePath != null) {
                // Moving the traces to the snapshot lets the write after close find them while
                // pendingTraces starts empty for the next file.
                if (pendingTraces.size() > 0) {
                    snapshot = new HashMap<>(pendingTraces);
                    pendingTraces.clear();
                }
                // closeStream runs on the core executor, and its future is kept in closeFuture.
                closeFuture = JalvibexCore.getInstance().getExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        closeStream();
                    }
                });
                filePath = null;
            }
        }
    }

    private boolean hasTraceSource() {
        return traceSource != null;
    }

    public Object getValue(String name) {
        // Returns null both for an unknown name and for a known name whose latest value is null.
        if (!latestEvents.containsKey(name)) {
            return null;
        }
        return latestEvents.get(name).value;
    }

    /**
     * Returns true only when a file is open and the value differs from the latest one; with no
     * file, latestEvents is still updated but nothing is stored or scheduled.
     */
    public boolean putEvent(String name, TraceEvent event) {
        if (name == null) {
            return false;
        }
        boolean traceChanged = false;
        boolean tellListener;
        synchronized (lock) {
            changed.value = false;
            traceChanged = updateTrace(
                    name,
                    event,
                    true,
                    true,
                    filePath != null && isWithinLimit(event),
                    changed);

            if (filePath == null) {
                traceChanged = false;
            }

            if (traceChanged) {
                scheduleUpdate();
            }
            tellListener = changed.value;
        }

        // The listener is called outside the lock, with valueForListener when set and otherwise
        // the stored value.
        if (tellListener && valueListener != null) {
            valueListener.onValueChanged(name, event.valueForListener == null ? event.value : event.valueForListener);
        }
        return traceChanged;
    }

    void notifyListener(String name, TraceEvent event) {
        // Sends the value for important names regardless of whether it changed.
        if (IMPORTANT_TRACE_NAMES.contains(name) && valueListener != null) {
            valueListener.onValueChanged(name, event.value);
        }
    }

    /**
     * Creates the Trace for a new name, converts the value, and records the event when it differs
     * from the latest value or when checkValueChangedFirst is false; returns whether it was
     * recorded.
     */
    private boolean updateTrace(String name, TraceEvent event, boolean checkValueChangedFirst, boolean notifyOnChange, boolean storeIfAccepted, ValueHolder<Boolean> isChanged) {
        boolean result = false;
        Trace t;
        boolean needsConversion;
        // The type is fixed when a name first enters pendingTraces, and since write() clears that
        // map, each part sets it again.
        if (!pendingTraces.containsKey(name)) {
            t = new Trace().withName(name);
            if (event.value == null) {
                t.type = Trace.Type.String.toString();
                needsConversion = false;
            }
            else if (event.value instanceof Boolean) {
                t.type = Trace.Type.Bool.toString();
                needsConversion = false;
            }
            else if (NumberUtils.isNumber(event.value.toString())) {
                t.type = Trace.Type.Number.toString();
                needsConversion = false;
            }
            else {
                t.type = Trace.Type.String.toString();
                // Any other non-String value, such as a map, is typed String and converted to text
                // below.
                needsConversion = !(event.value instanceof String);
            }
            // The Trace is added even when the event ends up not recorded.
            pendingTraces.put(name, t);
        }
        else {
            t = pendingTraces.get(name);
            // Later events are converted only when they are not a String, Boolean or numeric
            // value.
            needsConversion = event.value != null && !(event.value instanceof String) && !(event.value instanceof Boolean) && !NumberUtils.isNumber(event.value.toString());
        }

        if (needsConversion) {
            if (event.value instanceof JsonSerializable) {
                JSONObject json = ((JsonSerializable)event.value).toJsonObject();
                // A JsonSerializable whose toJsonObject returns null is stored as a null value.
                event.value = json == null ? null : json.toString();
            }
            else {
                event.value = JsonUtils.toDisplayString(event.value, false);
            }
        }
        // The comparison uses the converted value, so two objects with the same text count as
        // unchanged.
        boolean valueChanged = latestEvents.containsKey(name) ? !ObjectUtils.equals(latestEvents.get(name).value, event.value) : true;
        if (!checkValueChangedFirst || valueChanged) {
            if (isChanged != null) {
                // The listener flag is set only when notification is asked for, the value really
                // changed, and the name is important.
                isChanged.value = notifyOnChange && valueChanged && IMPORTANT_TRACE_NAMES.contains(name);
            }

            if (storeIfAccepted) {
                if (t.events == null) {
                    t.events = new ArrayList<>();
                }

                t.events.add(event);
            }

            latestEvents.put(name, event);
            result = true;
        }

        return result;
    }

    /**
     * Writes {"traces":[...],"version":1} from the merged traces of the given files.
     */
    public void writeTraces(List<String> files, long timestamp, String path) throws IOException {
        // {"traces":[{...},{...},{...}],"version":1}
        final String start = MessageFormat.format("'{'\"{0}\":[", "traces");
        // The literal 1 has no grouping, so no String.valueOf is needed here.
        final String end = MessageFormat.format("],\"version\":{0}'}'", 1);

        FileHelper.prepareFile(path);

        BufferedWriter appender = null;
        try {
            appender = new BufferedWriter(new FileWriter(path));
            appender.append(start);
            // All traces are read and processed before the first one is written.
            Trace[] traces = readTraces(files, timestamp);
            EventWriter writer = new EventWriter<>(appender);
            for (Trace trace : traces) {
                writer.write(trace);
            }
            appender.append(end);
            appender.flush();
        }
        finally {
            if (appender != null) {
                try {
                    appender.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns the greatest event timestamp over every part of the files, or 0 when there are none.
     */
    public long getLastTimestamp(List<String> files) throws IOException {
        BufferedInputStream stream = null;
        long latestTimestamp = 0;
        try {
            ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
            byte[] bytesArray = null;

            for (int i = 0; i < files.size(); i++) {
                File tmp = new File(files.get(i));
                if (tmp.exists()) {
                    stream = new BufferedInputStream(new FileInputStream(files.get(i)));

                    // each part is a 4-byte length followed by the serialized map
                    while (stream.read(lengthBuffer.array()) == 4) {
                        // The length is read big-endian, matching putInt in write().
                        int len = lengthBuffer.asIntBuffer().get(0);
                        if (len <= 0) {
                            Logger.d(TAG, "Broken touches file: [" + files.get(i) + "]. Part bytes count is " + len);
                            break;
                        }

                        if (bytesArray == null || bytesArray.length < len) {
                            // The buffer grows to 1.5 times the part length so that later,
                            // slightly larger parts reuse it.
                            bytesArray = new byte[len * 3 / 2];
                        }

                        int bytesRead = stream.read(bytesArray, 0, len);
                        if (bytesRead < len) {
                            Logger.d(TAG, "Broken touches file: [" + files.get(i) + "]");
                            break;
                        }

                        HashMap<String, Trace> traces = SerializationUtils.deserialize(bytesArray);
                        for (Map.Entry<String, Trace> it : traces.entrySet()) {
                            if (it.getValue().events != null) {
                                for (TraceEvent event : it.getValue().events) {
                                    latestTimestamp = event.timestamp > latestTimestamp ? event.timestamp : latestTimestamp;
                                }
                            }
                        }
                    }

                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                    stream = null;
                }
            }
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
        }

        return latestTimestamp;
    }

    /**
     * Merges the traces of all parts by name, then clamps, removes repeated values and drops
     * single-event traces, in that order.
     */
    private Trace[] readTraces(List<String> files, long timestampBound) throws IOException {
        BufferedInputStream stream = null;
        try {
            HashMap<String, Trace> result = new HashMap<>();
            ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
            byte[] bytesArray = null;

            for (int i = 0; i < files.size(); i++) {
                File tmp = new File(files.get(i));
                if (tmp.exists()) {
                    stream = new BufferedInputStream(new FileInputStream(files.get(i)));

                    while (stream.read(lengthBuffer.array()) == 4) {
                        int len = lengthBuffer.asIntBuffer().get(0);
                        if (len <= 0) {
                            Logger.d(TAG, "Broken touches file: [" + files.get(i) + "]. Part bytes count is " + len);
                            break;
                        }

                        if (bytesArray == null || bytesArray.length < len) {
                            bytesArray = new byte[len * 3 / 2];
                        }

                        int bytesRead = stream.read(bytesArray, 0, len);
                        if (bytesRead < len) {
                            Logger.d(TAG, "Broken touches file: [" + files.get(i) + "]");
                            break;
                        }

                        HashMap<String, Trace> traces = SerializationUtils.deserialize(bytesArray);
                        for (Map.Entry<String, Trace> it : traces.entrySet()) {
                            // The first Trace seen for a name is kept, with its type, and the
                            // events of later parts are appended to it.
                            if (!result.containsKey(it.getKey())) {
                                result.put(it.getKey(), it.getValue());
                            }
                            else if (it.getValue().events != null) {
                                Trace t = result.get(it.getKey());
                                if (t.events == null) {
                                    t.events = new ArrayList<>(it.getValue().events.size());
                                }
                                t.events.addAll(it.getValue().events);
                            }
                        }
                    }

                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                    stream = null;
                }
            }
            // Clamping sorts each trace by time, so duplicate removal next compares neighbours in
            // time order.
            clampTimestamps(result, timestampBound);
            removeDuplicateValues(result);
            removeSingleEventTraces(result);

            return result.values().toArray(new Trace[result.values().size()]);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private void removeSingleEventTraces(HashMap<String, Trace> traces) {
        for (String name : SINGLE_EVENT_TRACE_NAMES) {
            if (traces.containsKey(name)) {
                Trace trace = traces.get(name);
                if (trace.events == null) {
                    continue;
                }
                // A listed trace with exactly one event is removed, and a trace whose events are
                // null is kept.
                if (trace.events.size() == 1) {
                    traces.remove(name);
                }
            }
        }
    }

    /**
     * Removes each event whose value equals the one before it: values a, a, b, b, a become a, b,
     * a.
     */
    private void removeDuplicateValues(HashMap<String, Trace> traces) {
        for (Trace t : traces.values()) {
            if (t.events == null || t.events.size() < 2) {
                continue;
            }

            Object previousValue = t.events.get(0).value;
            int k = 1;
            while (k < t.events.size()) {
                if (ObjectUtils.equals(t.events.get(k).value, previousValue)) {
                    // After a removal, k stays put, because the next event has moved into slot k.
                    t.events.remove(k);
                }
                else {
                    previousValue = t.events.get(k).value;
                    k++;
                }
            }
        }
    }

    private void clampTimestamps(HashMap<String, Trace> traces, long timestampBound) {
        for (Trace trace : traces.values()) {
            clampEvents(trace.events, timestampBound);
        }
    }

    // moves the last event older than the bound onto the bound and drops the earlier ones
    private void clampEvents(List<? extends Event> events, long timestampBound) {
        if (CollectionUtils.isNullOrEmpty(events)) {
            return;
        }

        // Example with bound 100 and times 50, 80, 120: lastOldIndex becomes 1, the 80 event moves
        // to 100, and the 50 event is removed, leaving 100 and 120.
        Collections.sort(events, timestampComparator);
        int lastOldIndex = -1;
        for (int k = 0; k < events.size() && events.get(k).timestamp < timestampBound; k++) {
            lastOldIndex = k;
        }
        boolean hasLess = lastOldIndex >= 0;
        if (hasLess) {
            events.get(lastOldIndex).timestamp = timestampBound;
            hasLess = --lastOldIndex >= 0;
        } else if(hasTraceSource()) {
            events.get(0).timestamp = timestampBound;
        }
        if (hasLess) {
            for (int k = 0; k <= lastOldIndex; k++) {
                // Removing index 0 lastOldIndex+1 times drops the events before the moved one.
                events.remove(0);
            }
        }
    }

    @Override
    protected void write(String path) {
        // The stream is opened on the first call; if the file can't be created, the traces stay
        // buffered.
        try {
            if (stream == null) {
                File f = new File(path);
                if (!FileHelper.createFileIfNeeded(f, true)) {
                    return;
                }
                stream = new BufferedOutputStream(new FileOutputStream(f));
            }

            HashMap<String, Trace> traces;
            // The swap under the lock lets new traces collect in the cleared map while this part
            // is serialized outside it.
            synchronized (lock) {
                HashMap<String, Trace> current = currentTraces();
                traces = new HashMap<>(current);
                current.clear();
                snapshot = null;
                needsUpdate = true;
            }

            byte[] bytes = SerializationUtils.serialize(traces);

            ((Buffer) lengthBuffer).reset();
            lengthBuffer.putInt(bytes.length);

            // Each part is a 4-byte length followed by the serialized map, the layout that
            // readTraces and getLastTimestamp expect.
            stream.write(lengthBuffer.array());
            stream.write(bytes);
            stream.flush();
        } catch (Exception | OutOfMemoryError e) {
            // Errors are logged and not rethrown, and the traces copied out are not put back.
            Logger.e(TAG, "Couldn't write events to file [" + path + "]", e);
        }
    }

    private HashMap<String, Trace> currentTraces() {
        // The snapshot from close() takes priority until one write() has drained it.
        return snapshot != null ? snapshot : pendingTraces;
    }
}
