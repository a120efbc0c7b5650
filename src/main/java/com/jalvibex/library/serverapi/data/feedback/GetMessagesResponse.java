package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.json.JsonCreator;
import com.jalvibex.library.json.JsonSerializable;

import org.json.JSONObject;

/**
 * The server's answer to a request for the conversation with the app's makers.
 */
public class GetMessagesResponse implements JsonSerializable {
    public static final JsonCreator<GetMessagesResponse> FROM_JSON_CREATOR = new JsonCreator<GetMessagesResponse>() {
        @Override
        public GetMessagesResponse create(JSONObject json) {
            return new GetMessagesResponse();
        }
    };

    @Override
    public JSONObject toJsonObject() {
        return new JSONObject();
    }
}
