/*
 * Holds a view's type name and bounds and converts them to and from JSON of the form {"type",
 * "rect": {"left", "right", "top", "bottom"}}. The parsing helpers log failures and return null
 * instead of throwing when the input is null or malformed.
 */
package com.jalvibex.library.webview;

import android.graphics.Rect;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewDescriptor implements JsonSerializable {
    private static final String TAG = ViewDescriptor.class.getSimpleName();

    public Rect bounds;
    public String type;

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // putOpt leaves the key out when type is null, so an untyped descriptor produces no
            // "type" entry.
            json.putOpt("type", type);
            if (bounds != null) {
                JSONObject rect = new JSONObject();
                rect.put("left", bounds.left);
                rect.put("right", bounds.right);
                rect.put("top", bounds.top);
                rect.put("bottom", bounds.bottom);
                json.put("rect", rect);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }
        return json;
    }

    public static ViewDescriptor fromJsonObject(JSONObject json) {
        if (json != null) {
            try {
                ViewDescriptor descriptor = new ViewDescriptor();
                // A missing key leaves its field null. A rect that lacks any one of its four
                // integers fails the whole parse, and the method returns null.
                if (json.has("type")) {
                    descriptor.type = json.getString("type");
                }
                if (json.has("rect")) {
                    descriptor.bounds = new Rect();
                    JSONObject rect = json.getJSONObject("rect");
                    descriptor.bounds.left = rect.getInt("left");
                    descriptor.bounds.right = rect.getInt("right");
                    descriptor.bounds.top = rect.getInt("top");
                    descriptor.bounds.bottom = rect.getInt("bottom");
                }

                return descriptor;
            } catch (Exception e) {
                Logger.error(TAG, "Failed to parse json for: " + json.toString(), e);
            }
        }
        return null;
    }

    public static ViewDescriptor[] fromJsonArray(String json) {
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                ViewDescriptor[] descriptors = new ViewDescriptor[array.length()];
                for (int i = 0; i < descriptors.length; i++) {
                    // An element that is not a JSON object throws here, and the whole array is
                    // discarded. An object that fails fromJsonObject leaves a null in its slot
                    // instead.
                    descriptors[i] = fromJsonObject(array.getJSONObject(i));
                }

                return descriptors;
            } catch (Exception e) {
                Logger.error(TAG, "Failed to parse json for: " + json, e);
            }
        }
        return null;
    }
}
