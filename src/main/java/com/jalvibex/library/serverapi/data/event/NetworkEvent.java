package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A step of a network request, such as its start or its completion, named by the request's id
 * and the step's type. A supplement carries custom data for an event of the same id and type and
 * takes its place when the events are sent.
 */
public class NetworkEvent extends Event {
    public String id;
    public String type;
    public Custom custom;
    public String no_body_reason;
    public boolean isSupplement;
    public String url;
    public String method;
    /**
     * The HTTP status; for a page that failed to load, the WebView's (negative) ERROR_* code.
     */
    public Integer status;
    public String error;
    /**
     * The request's body before it is sent, the response's once complete, cut to the SDK's limit.
     */
    public String body;

    @Override
    protected void putFields(JSONObject obj) throws JSONException {
        obj.putOpt("id", id);
        obj.putOpt("type", type);
        obj.putOpt("no_body_reason", no_body_reason);
        obj.putOpt("url", url);
        obj.putOpt("method", method);
        obj.putOpt("status", status);
        obj.putOpt("error", error);
        obj.putOpt("body", body);
        if (custom != null) {
            obj.put("custom", custom.toJsonObject());
        }
    }

    /**
     * The custom data of a request step.
     */
    public static class Custom implements JsonSerializable, Serializable {
        private static final String TAG = Custom.class.getSimpleName();

        /**
         * Why the request's body was not recorded, when it was not.
         */
        public String no_body_reason;

        @Override
        public JSONObject toJsonObject() {
            JSONObject obj = new JSONObject();

            try {
                obj.putOpt("no_body_reason", no_body_reason);
            } catch (JSONException e) {
                Logger.error(TAG, "Failed to convert to json.", e);
            }

            return obj;
        }
    }
}
