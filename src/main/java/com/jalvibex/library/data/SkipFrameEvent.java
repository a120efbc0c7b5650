package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.event.Event;

/**
 * The start or the end of a stretch of video frames that the recorder skipped. A synthetic one
 * is made by the recorder itself, such as the End written when recording stops.
 */
public class SkipFrameEvent extends Event {
    public Type type;
    public boolean isSynthetic;

    public SkipFrameEvent(long timestamp, Type type) {
        super(timestamp);
        this.type = type;
    }

    public SkipFrameEvent withIsSynthetic(boolean isSynthetic) {
        this.isSynthetic = isSynthetic;
        return this;
    }

    public enum Type {
        Start, End
    }
}
