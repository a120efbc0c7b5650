/*
 * Holds the set of crash signatures to skip and converts it to and from a JSON object whose
 * "Signatures" key holds an array of strings.
 */
package com.jalvibex.library.crash;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureBlacklist implements JsonSerializable {
    private static final String TAG = SignatureBlacklist.class.getSimpleName();
    private static final String SIGNATURES_LIST_JSON_KEY = "Signatures";

    public final HashSet<String> signatures;

    public SignatureBlacklist() {
        signatures = new HashSet<>();
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            // The array follows HashSet iteration order, which is unspecified; on failure the
            // object is returned without the key.
            obj.put(SIGNATURES_LIST_JSON_KEY, new JSONArray(signatures));
        } catch (Exception e) {
            Logger.error(TAG, "Failed to convert to json.", e);
        }

        return obj;
    }

    /**
     * Returns null for null or unparseable input and an empty blacklist when the key is absent;
     * repeated strings collapse in the set.
     */
    public static SignatureBlacklist fromJson(String json) {
        if (json == null) {
            return null;
        }

        SignatureBlacklist blacklist = new SignatureBlacklist();

        try {
            JSONObject serializedCrashes = new JSONObject(json);

            if (serializedCrashes.has(SIGNATURES_LIST_JSON_KEY)) {
                JSONArray list = serializedCrashes.getJSONArray(SIGNATURES_LIST_JSON_KEY);

                for (int i = 0; i < list.length(); i++) {
                    blacklist.signatures.add(list.getString(i));
                }
            }

            return blacklist;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to parse json for: " + json, e);
        }

        return null;
    }
}
