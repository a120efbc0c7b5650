/*
 * Reads and writes a server answer made only of the "ok" flag, through FROM_JSON_CREATOR and
 * toJsonObject.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.json.JsonCreator;
import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer that carries nothing but whether the request went through.
 */
public class EmptyResponse implements JsonSerializable {
    private static final String TAG = EmptyResponse.class.getSimpleName();

    public static final JsonCreator<EmptyResponse> FROM_JSON_CREATOR = new JsonCreator<EmptyResponse>() {
        @Override
        public EmptyResponse create(JSONObject json) {
            EmptyResponse response = new EmptyResponse();
            // An answer without an "ok" key reads as false, so it counts as not gone through.
            response.ok = json.optBoolean("ok");
            return response;
        }
    };

    public boolean ok;

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            // ok is a primitive and always written, so a response that was never filled writes
            // {"ok":false}.
            obj.put("ok", ok);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }
        return obj;
    }
}
