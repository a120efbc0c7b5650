package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.json.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * An event of the app or of the system, told by its parameters.
 */
public class GeneralEvent extends Event {
    public Map<String, Object> params;

    @Override
    protected void putFields(JSONObject obj) throws JSONException {
        obj.putOpt("params", JsonUtils.toJsonObject(params));
    }
}
