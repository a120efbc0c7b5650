package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Something recorded at a moment, in ms since the epoch. Events are kept in the fragment files
 * in serialized form and sent as JSON.
 */
public class Event implements JsonSerializable, Serializable {
    private static final String TAG = Event.class.getSimpleName();

    public long timestamp;

    /**
     * An event of now.
     */
    public Event() {
        this(System.currentTimeMillis());
    }

    public Event(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("timestamp", timestamp);
            putFields(obj);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }

        return obj;
    }

    /**
     * Adds the fields of the kind of event; null values are left out.
     */
    protected void putFields(JSONObject obj) throws JSONException {
    }
}
