package com.test.user.utils;

import com.google.gson.Gson;

/**
 * One Gson shared by every parser.
 */
public class SingletonGson {
    private static Gson gson;

    public static synchronized Gson getInstance() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }
}
