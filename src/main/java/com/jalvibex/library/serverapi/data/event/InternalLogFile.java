/*
 * Gathers the internal log events of a report with a version number and writes them as one JSON
 * object, the events turned into an array by JsonUtils.toJsonArray.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The SDK's internal log as a report carries it: {"logs":[...],"version":N}.
 */
public class InternalLogFile implements JsonSerializable {
    private static final String TAG = InternalLogFile.class.getSimpleName();

    public int version;
    public List<InternalLogEvent> logs;

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            // A null list leaves the "logs" key out.
            if (logs != null) {
                obj.put("logs", JsonUtils.toJsonArray(logs));
            }
            // version is a primitive and always written, 0 when it was never set.
            obj.put("version", version);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }

        return obj;
    }
}
