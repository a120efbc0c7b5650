/*
 * Holds the issue request for one report and turns it into JSON and back, so the same object is
 * sent to the server and kept beside the bundle. toJsonObject writes it and FROM_JSON_CREATOR
 * reads it. A null string field or a null signatures list is left out on writing and read back as
 * null, while bundle_size and has_jalvibex_error are always written.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.json.JsonCreator;
import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A report's issue as the server is asked to open it, before its bundle is uploaded: what the
 * report tells, the crash's signatures, and the bundle's size and Base64 MD5. It is kept with the
 * bundle, so a later send takes it up again.
 */
public class CreateIssueRequest implements JsonSerializable {
    private static final String TAG = CreateIssueRequest.class.getSimpleName();

    /**
     * Rebuilds a request from its stored JSON; an absent key comes back as null for the strings
     * and the list, 0 for the size and false for the flag.
     */
    public static final JsonCreator<CreateIssueRequest> FROM_JSON_CREATOR = new JsonCreator<CreateIssueRequest>() {
        @Override
        public CreateIssueRequest create(JSONObject json) throws JSONException {
            CreateIssueRequest req = new CreateIssueRequest();
            req.app_token = json.optString("app_token", null);
            req.access_token = json.optString("access_token", null);
            req.session_id = json.optString("session_id", null);
            req.title = json.optString("title", null);
            req.description = json.optString("description", null);
            req.type = json.optString("type", null);
            req.severity = json.optString("severity", null);
            req.email = json.optString("email", null);
            // The has check keeps an absent list null instead of failing; a "signatures" value
            // that is not an array makes getJSONArray throw, and that JSONException leaves create.
            req.signatures = json.has("signatures") ? JsonUtils.toStringList(json.getJSONArray("signatures")) : null;
            req.created_on = json.optString("created_on", null);
            req.environment = json.optString("environment", null);
            req.bundle_md5 = json.optString("bundle_md5", null);
            req.bundle_size = json.optLong("bundle_size");
            req.has_jalvibex_error = json.optBoolean("has_jalvibex_error");
            return req;
        }
    };

    public String app_token;
    public String access_token;
    public String session_id;
    public String title;
    public String description;
    public String type;
    public String severity;
    public String email;
    public ArrayList<String> signatures;
    public String created_on;
    public String environment;
    public String bundle_md5;
    public long bundle_size;
    public boolean has_jalvibex_error;

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.putOpt("app_token", app_token);
            obj.putOpt("access_token", access_token);
            obj.putOpt("session_id", session_id);
            obj.putOpt("title", title);
            obj.putOpt("description", description);
            obj.putOpt("type", type);
            obj.putOpt("severity", severity);
            obj.putOpt("email", email);
            // The list is wrapped in a JSONArray before it is put, and a null list leaves the key
            // out.
            if (signatures != null) {
                obj.put("signatures", new JSONArray(signatures));
            }
            obj.putOpt("created_on", created_on);
            obj.putOpt("environment", environment);
            obj.putOpt("bundle_md5", bundle_md5);
            // The size and the flag are primitives and always written, so a size of 0 is kept as 0
            // rather than dropped.
            obj.put("bundle_size", bundle_size);
            obj.put("has_jalvibex_error", has_jalvibex_error);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }

        return obj;
    }
}
