package com.jalvibex.library.serverapi.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The server's answer to a new issue: the endpoint its bundle is uploaded to, or an error whose
 * code says what becomes of the report.
 */
public class CreateIssueResponse {
    public boolean ok;
    public Error error;
    public Result result;

    public static class Result {
        public String endpoint;
    }

    /**
     * Malformed JSON fails as an IOException, as a bad answer of the server does.
     */
    public static CreateIssueResponse fromJsonString(String json) throws IOException {
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            throw new IOException("Not a JSON answer: " + json, e);
        }
        CreateIssueResponse response = new CreateIssueResponse();
        response.ok = obj.optBoolean("ok");
        response.error = Error.fromJson(obj.optJSONObject("error"));

        JSONObject result = obj.optJSONObject("result");
        if (result != null) {
            response.result = new Result();
            response.result.endpoint = result.optString("endpoint", null);
        }

        return response;
    }

    @Override
    public String toString() {
        return "CreateIssueResponse{ok=" + ok + ", error=" + error + ", endpoint=" + (result == null ? null : result.endpoint) + "}";
    }
}
