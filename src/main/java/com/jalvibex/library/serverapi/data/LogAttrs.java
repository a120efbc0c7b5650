/*
 * Holds the format of one log stream and writes it as JSON; withFormat sets it and returns the
 * same object, so it can be set in the same expression that creates it.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a log stream of a bundle is written, such as "logcat".
 */
public class LogAttrs implements JsonSerializable {
    private static final String TAG = LogAttrs.class.getSimpleName();

    public String format;

    public LogAttrs withFormat(String format) {
        this.format = format;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            // A null format is left out, so the object is then written as {}.
            obj.putOpt("format", format);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }

        return obj;
    }
}
