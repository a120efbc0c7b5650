/*
 * Writes a recording's start and end times as one JSON object with both keys.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The time range a report's recording covers, in ms.
 */
public class TimeStamps implements JsonSerializable {
    private static final String TAG = TimeStamps.class.getSimpleName();

    public long start;
    public long end;

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            // Both are primitives and always written, so a range that was never set appears as
            // start 0 and end 0.
            obj.put("start", start);
            obj.put("end", end);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }

        return obj;
    }
}
