package com.jalvibex.library.serverapi.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The server's answer to opening a session for the app's token: the access token the session's
 * requests carry, or isInvalid when the server does not know the app's token.
 */
public class CreateSessionResponse {
    public boolean ok;
    public Error error;
    public Result result;

    public static class Result {
        public String access_token;
        public boolean isInvalid;
    }

    /**
     * Malformed JSON fails as an IOException, as a bad answer of the server does.
     */
    public static CreateSessionResponse fromJsonString(String json) throws IOException {
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            throw new IOException("Not a JSON answer: " + json, e);
        }
        CreateSessionResponse response = new CreateSessionResponse();
        response.ok = obj.optBoolean("ok");
        response.error = Error.fromJson(obj.optJSONObject("error"));

        JSONObject result = obj.optJSONObject("result");
        if (result != null) {
            response.result = new Result();
            response.result.access_token = result.optString("access_token", null);
            response.result.isInvalid = result.optBoolean("isInvalid");
        }

        return response;
    }
}
