/*
 * One internal log line; its JSON is the event's timestamp plus a "message" key.
 */
package com.jalvibex.library.serverapi.data.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A line of the SDK's own log.
 */
public class InternalLogEvent extends Event {
    public String message;

    public InternalLogEvent() {
    }

    /**
     * A copy keeps the original's timestamp instead of taking the current time, as the no-argument
     * constructor does.
     */
    public InternalLogEvent(InternalLogEvent other) {
        super(other.timestamp);
        message = other.message;
    }

    public InternalLogEvent withMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    protected void putFields(JSONObject obj) throws JSONException {
        obj.putOpt("message", message);
    }
}
