package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The table of contents of a bundle: its id, the streams (files) it holds, the user's attributes,
 * why it has no video when it has none, and the time its recording covers.
 */
public class Manifest implements JsonSerializable {
    private static final String TAG = Manifest.class.getSimpleName();

    public int version;
    public String id;
    public List<Stream> files;
    public JSONObject attrs;
    public String no_video_reason;
    public TimeStamps time;

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("version", version);
            obj.putOpt("id", id);
            if (files != null) {
                obj.put("files", JsonUtils.toJsonArray(files));
            }
            obj.putOpt("attrs", attrs);
            obj.putOpt("no_video_reason", no_video_reason);
            obj.putOpt("time", time == null ? null : time.toJsonObject());
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }

        return obj;
    }
}
