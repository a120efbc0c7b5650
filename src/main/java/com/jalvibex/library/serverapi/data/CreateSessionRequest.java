package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to open a session for the app's token, from this installation on this
 * platform.
 */
public class CreateSessionRequest implements JsonSerializable {
    private static final String TAG = CreateSessionRequest.class.getSimpleName();

    public String app_token;
    public String uuid;
    public String platform;

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.putOpt("app_token", app_token);
            obj.putOpt("uuid", uuid);
            obj.putOpt("platform", platform);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }

        return obj;
    }
}
