/*
 * Buffers events of one type in memory and appends them to the open file as length-prefixed
 * serialized parts, then reads those parts back for export. Events that arrive while no file is
 * open are kept in a separate pending list, and open() replays them into the new file. close()
 * hands any unwritten events to a snapshot and queues closeStream on the core executor. write()
 * drains the snapshot or the live list under the shared lock, and serializes outside it.
 * readEvents and writeJson turn the stored parts back into events or into a single JSON document.
 */
package com.jalvibex.library.events.recording;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.process.EventFilter;
import com.jalvibex.library.events.processing.EventMapper;
import com.jalvibex.library.events.processing.EventSink;
import com.jalvibex.library.events.process.EventWriter;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.FileHelper;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.StringUtils;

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
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Хранит события в памяти и дописывает их в файл порциями.
 * События, пришедшие до открытия файла, копятся в отдельном списке.
 */
abstract class BufferedEventStore<T extends Event> extends AbstractEventFile {
    /**
     * Accepted events waiting for the next write(); write() copies and clears this list under the
     * lock.
     */
    private final ArrayList<T> events;
    /**
     * Events held while no file is open, or rejected by isWithinLimit when the caller asked for
     * pending; open() replays and clears them.
     */
    private final ArrayList<T> pending;
    /**
     * Set by close() so that a write running after filePath is cleared still flushes the events of
     * the closed file.
     */
    private ArrayList<T> snapshot;
    private String logTag;

    protected BufferedEventStore(String tag) {
        events = new ArrayList<>();
        pending = new ArrayList<>();
        logTag = tag;
    }

    @Override
    public boolean open(String filePath, Long offset, boolean append, boolean skipRecorderStateCheck) {
        maxTimestamp = null;
        synchronized (lock) {
            // skipRecorderStateCheck bypasses the already-open test, and the current file is then
            // closed before the new path is taken.
            if (!skipRecorderStateCheck && !StringUtils.isNullOrEmpty(this.filePath)) {
                // already opened, do nothing
                return false;
            }
            else {
                // close() moves the leftover events into the snapshot and queues closeStream
                // before this.filePath points at the new file.
                close();
                this.filePath = filePath;
                if (pending.isEmpty()) {
                    return true;
                }
                // The offset overwrites the timestamp of every pending event, so all replayed
                // events carry the same start time.
                if (offset != null) {
                    for (T event : pending) {
                        event.timestamp = offset;
                    }
                }
                // The HashSet drops duplicates by the equals and hashCode of T, and the replay
                // order is not kept.
                HashSet<T> hashSet = new HashSet<>(pending);
                // addEvents stores with usePending false, so replayed events over the limit are
                // dropped rather than queued again, and pending can be cleared safely afterwards.
                addEvents(new ArrayList<>(hashSet));
                pending.clear();
                return true;
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (filePath != null) {
                if (events.size() > 0) {
                    // The events move to the snapshot so that the write after close still finds
                    // them, while the live list starts empty for the next file.
                    snapshot = new ArrayList<>(events);
                    events.clear();
                }
                // The future of the queued closeStream is kept in closeFuture.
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

    /**
     * Ignored when no file is open; scheduleUpdate runs once for the whole batch if at least one
     * event was accepted.
     */
    public void addEvents(List<T> newEvents) {
        synchronized (lock) {
            if (filePath != null) {
                boolean anyAdded = false;
                for (T event : newEvents) {
                    anyAdded |= storeIfAccepted(event, false);
                }
                if (anyAdded) {
                    scheduleUpdate();
                }
            }
        }
    }

    /**
     * Returns true when the event was stored, and otherwise returns usePending: with no open file
     * and usePending true, the event is queued and true is returned, as it also is for an event
     * over the limit.
     */
    public boolean addEvent(T event, boolean usePending) {
        synchronized (lock) {
            if (filePath == null) {
                if (usePending) {
                    pending.add(event);
                }
            }
            else if (storeIfAccepted(event, usePending)) {
                scheduleUpdate();
                return true;
            }
        }
        return usePending;
    }

    /**
     * Called with the lock held; subclasses override it to drop events before the limit check.
     */
    protected boolean storeIfAccepted(T event, boolean usePending) {
        if (!isWithinLimit(event)) {
            if (usePending) {
                pending.add(event);
            }
            return false;
        }
        events.add(event);

        return true;
    }

    /**
     * Writes {"key":[...],"version":n} to path, streaming the stored events from files through an
     * EventWriter with the given filter and mapper.
     */
    protected void writeJson(List<String> files, long timestamp, String path, String jsonKey, int version, EventFilter<T> filter, EventMapper<T> mapper) throws IOException {
        // {"jsonKey":[{EVENT1},{EVENT2},...,{EVENTN}],"version":version}
        final String start = MessageFormat.format("'{'\"{0}\":[", jsonKey);
        // String.valueOf stops MessageFormat from grouping digits (1000 would become "1,000"), and
        // the quoted '{' and '}' are literal braces.
        final String end = MessageFormat.format("],\"version\":{0}'}'", String.valueOf(version));

        FileHelper.prepareFile(path);

        BufferedWriter appender = new BufferedWriter(new FileWriter(path));
        try {
            appender.append(start);
            EventWriter<T> writer = new EventWriter<>(appender);
            writer.setFilter(filter);
            writer.setMapper(mapper);
            // The writer is the sink, so events at or after the timestamp are written straight
            // into the open array.
            readEvents(files, timestamp, writer);
            appender.append(end);
            appender.flush();
        }
        finally {
            // Runs even when reading throws, so the file handle is released.
            IoUtils.flushAndCloseSilently(appender);
        }
    }

    protected void writeJson(List<String> files, long timestamp, String path, String jsonKey, int version) throws IOException {
        writeJson(files, timestamp, path, jsonKey, version, null, null);
    }

    /**
     * Reads the parts that write() produced and passes every event with timestamp >=
     * timestampBound to the sink; missing files are skipped.
     */
    protected void readEvents(List<String> files, long timestampBound, EventSink<T> sink) throws IOException {
        BufferedInputStream stream = null;
        try {
            ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
            byte[] bytesArray = null;

            for (int i = 0; i < files.size(); i++) {
                // isDone is checked only before each file, so a file already being read is
                // finished.
                if (sink.isDone()) {
                    break;
                }

                File tmp = new File(files.get(i));
                if (tmp.exists()) {
                    stream = new BufferedInputStream(new FileInputStream(files.get(i)));

                    // each part is a 4-byte length followed by the serialized list
                    while (stream.read(lengthBuffer.array()) == 4) {
                        // asIntBuffer reads big-endian by default, which matches putInt in
                        // write().
                        int len = lengthBuffer.asIntBuffer().get(0);
                        // A length of zero or less ends this file; reading goes on with the next
                        // one.
                        if (len <= 0) {
                            Logger.d(logTag, "Broken events file: [" + files.get(i) + "]. Part bytes count is " + len);
                            break;
                        }

                        if (bytesArray == null || bytesArray.length < len) {
                            // The buffer grows to 1.5 times the length, so after a 1000-byte part,
                            // parts up to 1500 bytes reuse the 1500-byte array.
                            bytesArray = new byte[len * 3 / 2];
                        }

                        int bytesRead = stream.read(bytesArray, 0, len);
                        // A short read is treated as a truncated file and ends reading of this
                        // file only.
                        if (bytesRead < len) {
                            Logger.d(logTag, "Broken events file: [" + files.get(i) + "]");
                            break;
                        }

                        ArrayList<T> events = SerializationUtils.deserialize(bytesArray);
                        for (T item : events) {
                            if (item.timestamp >= timestampBound) {
                                sink.accept(item);
                            }
                        }
                    }

                    // Each file is closed as soon as it is done, and stream is nulled so the
                    // finally block does not close it twice.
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
    }

    private ArrayList<T> currentEvents() {
        // The snapshot from close() takes priority over the live list until one write() has
        // drained it.
        return snapshot != null ? snapshot : events;
    }

    @Override
    protected void write(String path) {
        try {
            if (stream == null) {
                File f = new File(path);
                if (!FileHelper.createFileIfNeeded(f, true)) {
                    return;
                }
                stream = new BufferedOutputStream(new FileOutputStream(f));
            }

            ArrayList<T> events;
            // The swap under the lock lets new events collect in the cleared list while this part
            // is serialized outside it.
            synchronized (lock) {
                ArrayList<T> current = currentEvents();
                events = new ArrayList<>(current);
                current.clear();
                snapshot = null;
                needsUpdate = true;
            }

            byte[] bytes = SerializationUtils.serialize(events);

            ((Buffer) lengthBuffer).reset();
            // Each part is a 4-byte length followed by the serialized list, the layout readEvents
            // expects.
            lengthBuffer.putInt(bytes.length);

            stream.write(lengthBuffer.array());
            stream.write(bytes);
            stream.flush();
        } catch (Exception | OutOfMemoryError e) {
            // Errors, including OutOfMemoryError, are logged and not rethrown, and the events
            // copied out are not put back.
            Logger.e(logTag, "Couldn't write events to file [" + path + "]", e);
        }
    }
}
