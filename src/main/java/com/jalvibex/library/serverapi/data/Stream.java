package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file of a bundle as its manifest lists it: its name, type and file name in the bundle, with
 * the attributes of its kind.
 */
public class Stream implements JsonSerializable {
    private static final String TAG = Stream.class.getSimpleName();

    public String name;
    public String type;
    public String filename;
    public JSONObject video_attrs;
    public JSONObject attrs;
    public LogAttrs log_attrs;

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.putOpt("name", name);
            obj.putOpt("type", type);
            obj.putOpt("filename", filename);
            obj.putOpt("video_attrs", video_attrs);
            obj.putOpt("attrs", attrs);
            obj.putOpt("log_attrs", log_attrs == null ? null : log_attrs.toJsonObject());
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }

        return obj;
    }

    public enum Type {
        Video, Screenshot, CustomAttachment, Touch, Traces, Events, Log, InternalLog, Network, Crash
    }
}
