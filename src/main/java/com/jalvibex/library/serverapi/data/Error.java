package com.jalvibex.library.serverapi.data;

import org.json.JSONObject;

/**
 * The error the SDK's server answers a request with: its code and message.
 */
public class Error {
    public int code;
    public String message;

    static Error fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        Error error = new Error();
        error.code = json.optInt("code");
        error.message = json.optString("message", null);
        return error;
    }

    @Override
    public String toString() {
        return "Error " + code + ": " + message;
    }
}
