/*
 * Holds one trace, a name and a type with the list of its value changes, and writes it as JSON
 * whose "events" array is built from the TraceEvents by JsonUtils.toJsonArray. withName and
 * withType return the same trace, so they can be chained. It is Serializable, as its TraceEvents
 * are.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * A named value followed over time: its type and the events of its changes.
 */
public class Trace implements JsonSerializable, Serializable {
    private static final String TAG = Trace.class.getSimpleName();

    public String name;
    public String type;
    public List<TraceEvent> events;

    public Trace withType(String type) {
        this.type = type;
        return this;
    }

    public Trace withName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.putOpt("name", name);
            obj.putOpt("type", type);
            // A null list leaves the "events" key out.
            if (events != null) {
                obj.put("events", JsonUtils.toJsonArray(events));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }

        return obj;
    }

    public enum Type {
        String, Number, Bool
    }
}
