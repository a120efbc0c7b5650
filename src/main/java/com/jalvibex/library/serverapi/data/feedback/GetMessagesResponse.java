package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.json.JsonCreator;
import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a request for the conversation with the app's makers.
 */
public class GetMessagesResponse implements JsonSerializable {
    private static final String TAG = GetMessagesResponse.class.getSimpleName();

    public static final JsonCreator<GetMessagesResponse> FROM_JSON_CREATOR = new JsonCreator<GetMessagesResponse>() {
        @Override
        public GetMessagesResponse create(JSONObject json) {
            GetMessagesResponse response = new GetMessagesResponse();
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
