/*
 * One line the app logged, written as the event's timestamp plus its level and message; the
 * with-methods return the same event so they can be chained.
 */
package com.jalvibex.library.serverapi.data.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A line the app logged through the SDK, with its level.
 */
public class LogEvent extends Event {
    public int level;
    public String message;

    public LogEvent withLevel(int level) {
        this.level = level;
        return this;
    }

    public LogEvent withMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    protected void putFields(JSONObject obj) throws JSONException {
        // level is always written, 0 when unset, while a null message is left out.
        obj.put("level", level);
        obj.putOpt("message", message);
    }
}
