package com.test.user.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.test.user.models.ModelAppConfiguration;

import java.util.HashMap;

/**
 * The signed-in user's session, kept in SharedPreferences so it survives restarts: user details,
 * access token, chosen language, the app configuration reply and the riding flag.
 */
public class SessionManager {

    private static final String PREF_NAME = "user_session";
    private static final String IS_LOGGED_IN = "is_logged_in";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String LANGUAGE = "language";
    private static final String APP_CONFIG = "app_config";
    private static final String RIDING = "riding";
    private static final String CHECKOUT = "checkout";
    private static final String[] USER_KEYS = {"user_id", "user_first_name", "user_email", "user_phone_number", "user_image", "logintype"};

    private SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the user under the keys getUserDetails reads, in parameter order, and marks the
     * session logged in.
     */
    public void createLoginSession(String id, String name, String email, String phone, String image, String loginType) {
        String[] values = {id, name, email, phone, image, loginType};
        SharedPreferences.Editor editor = pref.edit().putBoolean(IS_LOGGED_IN, true);
        for (int i = 0; i < USER_KEYS.length; i++) {
            editor.putString(USER_KEYS[i], values[i]);
        }
        editor.apply();
    }

    /**
     * A key never stored maps to null.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        for (String key : USER_KEYS) {
            user.put(key, pref.getString(key, null));
        }
        return user;
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGGED_IN, false);
    }

    /**
     * Forgets the user and the token; the language and the configuration stay.
     */
    public void logoutUser() {
        SharedPreferences.Editor editor = pref.edit().remove(IS_LOGGED_IN).remove(ACCESS_TOKEN).remove(RIDING);
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    public void setAccessToken(String token) {
        pref.edit().putString(ACCESS_TOKEN, token).apply();
    }

    public String getAccessToken() {
        return pref.getString(ACCESS_TOKEN, "");
    }

    public void setLanguage(String locale) {
        pref.edit().putString(LANGUAGE, locale).apply();
    }

    /**
     * The locale given to setLanguage, or null before one is chosen.
     */
    public String getLanguage() {
        return pref.getString(LANGUAGE, null);
    }

    /**
     * json is the whole APP_CONFIGURATIONS reply.
     */
    public void setAppConfig(String json) {
        pref.edit().putString(APP_CONFIG, json).apply();
    }

    /**
     * Null until a configuration has been stored.
     */
    public ModelAppConfiguration getAppConfig() {
        return SingletonGson.getInstance().fromJson(pref.getString(APP_CONFIG, ""), ModelAppConfiguration.class);
    }

    /**
     * True while a ride is under way.
     */
    public void setRiding(boolean riding) {
        pref.edit().putBoolean(RIDING, riding).apply();
    }

    public boolean isRiding() {
        return pref.getBoolean(RIDING, false);
    }

    public void setCheckoutboolean(boolean value) {
        pref.edit().putBoolean(CHECKOUT, value).apply();
    }
}
