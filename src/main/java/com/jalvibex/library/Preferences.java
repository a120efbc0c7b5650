package com.jalvibex.library;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Small values the SDK keeps from one run of the app to the next.
 */
public class Preferences {
    private static final String FILE_NAME = "jalvibex";
    private static final String KEY_LAST_TOUCH_ID = "last_touch_id";
    private static final String KEY_GENERATION = "generation";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_USER_EMAIL = "user_email";

    private final SharedPreferences preferences;

    Preferences(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public int getLastTouchId() {
        return preferences.getInt(KEY_LAST_TOUCH_ID, 0);
    }

    public void setLastTouchId(int id) {
        preferences.edit().putInt(KEY_LAST_TOUCH_ID, id).apply();
    }

    /**
     * Counts the runs of the app: each call gives the next number, starting at 1.
     */
    synchronized int nextGeneration() {
        int generation = preferences.getInt(KEY_GENERATION, 0) + 1;
        preferences.edit().putInt(KEY_GENERATION, generation).apply();
        return generation;
    }

    /**
     * This installation's id, made on first use.
     */
    synchronized String getUuid() {
        String uuid = preferences.getString(KEY_UUID, null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UUID, uuid).apply();
        }

        return uuid;
    }

    /**
     * The e-mail the user gave with a report, sent with later reports; null until one is given.
     */
    public String getUserEmail() {
        return preferences.getString(KEY_USER_EMAIL, null);
    }

    public void setUserEmail(String email) {
        preferences.edit().putString(KEY_USER_EMAIL, email).apply();
    }
}
