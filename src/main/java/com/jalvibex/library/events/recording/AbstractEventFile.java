/*
 * Base for the per-kind event files. It holds the open stream, the target path, an optional
 * inclusive upper timestamp bound and a reusable 4-byte length buffer; subclasses implement open,
 * close and the background write. scheduleUpdate submits write on the core executor when the file
 * is marked dirty or its path has changed since the last submission. The path is captured first,
 * so the task writes the path seen at scheduling. waitForClose blocks until any pending close has
 * finished.
 */
package com.jalvibex.library.events.recording;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

abstract class AbstractEventFile {
    protected final Object lock = new Object();
    protected volatile Future closeFuture;
    protected volatile boolean needsUpdate = true;
    protected OutputStream stream;
    protected volatile String filePath;
    protected volatile Long maxTimestamp;
    protected final ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
    private volatile String lastPath;

    /**
     * Marks position 0 so that a later reset rewinds the buffer to its start.
     */
    protected AbstractEventFile() {
        ((Buffer) lengthBuffer).mark();
    }

    public void setMaxTimestamp(long maxTimestamp) {
        this.maxTimestamp = maxTimestamp;
    }

    public String getFilePath() {
        return filePath;
    }

    public abstract boolean open(String filePath, Long startTimestamp, boolean resetMaxTimestamp,
                                 boolean skipRecorderStateCheck);

    public abstract void close();

    protected abstract void write(String path);

    protected boolean isWithinLimit(Event event) {
        // A null bound means no limit, and the bound is inclusive: with maxTimestamp 500, an event
        // at 500 is accepted and one at 501 is not.
        return maxTimestamp == null || event.timestamp <= maxTimestamp;
    }

    protected void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
            // The stream is cleared even when close fails, because the exception is swallowed
            // above.
            stream = null;
        }
    }

    protected void waitForClose(String tag) {
        Future future = closeFuture;
        if (future != null) {
            try {
                future.get();
            } catch (Exception ee) {
                // Failures of the close task are logged and not rethrown, so callers go on as if
                // the close had finished.
                Logger.logError(tag, "mCloseFileFuture failed", ee);
            }
        }
    }

    protected void scheduleUpdate() {
        if (needsUpdate || !ObjectUtils.equals(filePath, lastPath)) {
            lastPath = filePath;
            final String path = filePath;
            JalvibexCore.getInstance().getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    write(path);
                }
            });
            // The flag is cleared only after submission, so a later call with an unchanged path
            // and no new mark submits nothing.
            needsUpdate = false;
        }
    }
}
