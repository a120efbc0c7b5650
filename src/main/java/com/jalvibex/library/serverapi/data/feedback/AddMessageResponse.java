package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.json.JsonCreator;
import com.jalvibex.library.json.JsonSerializable;

import org.json.JSONObject;

/**
 * The server's answer to a message the user writes to the app's makers.
 */
public class AddMessageResponse implements JsonSerializable {
    public static final JsonCreator<AddMessageResponse> FROM_JSON_CREATOR = new JsonCreator<AddMessageResponse>() {
        @Override
        public AddMessageResponse create(JSONObject json) {
            return new AddMessageResponse();
        }
    };

    @Override
    public JSONObject toJsonObject() {
        return new JSONObject();
    }
}
