package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.json.JsonCreator;
import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a message the user writes to the app's makers.
 */
public class AddMessageResponse implements JsonSerializable {
    private static final String TAG = AddMessageResponse.class.getSimpleName();

    public static final JsonCreator<AddMessageResponse> FROM_JSON_CREATOR = new JsonCreator<AddMessageResponse>() {
        @Override
        public AddMessageResponse create(JSONObject json) {
            AddMessageResponse response = new AddMessageResponse();
            response.ok = json.optBoolean("ok");
            return response;
        }
    };

    public boolean ok;

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ok", ok);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }
        return obj;
    }
}
