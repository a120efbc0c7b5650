package com.jalvibex.library.json;

import org.json.JSONObject;

/**
 * Builds an object from its JSONObject. Callers catch what it throws.
 */
public interface JsonCreator<T> {

    T create(JSONObject jsonObject) throws Exception;
}
