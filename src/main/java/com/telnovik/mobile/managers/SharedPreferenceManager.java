/*
 * Reads and writes app values in one private preferences file, keyed by the strings of
 * SharedPreferenceKey, and a second getter opens an older file by name. Writes use apply, which
 * updates the in-memory copy at once and writes to disk in the background, so a read right after a
 * write sees the new value. Missing keys read as null for strings, 0 for ints and true for the
 * initial-run flag.
 */
package com.telnovik.mobile.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.telnovik.mobile.models.ApplicationModel;

/**
 * Every value of the app lives in one preferences file, so a listener registered on it hears
 * every setValue.
 */
public class SharedPreferenceManager {
    private static final String PREFERENCES_NAME = "TelnovikPreferences";
    // The file in which earlier versions of the app kept "subscriber_id".
    private static final String OLD_PREFERENCES_NAME = "localDevice";

    public enum SharedPreferenceKey {
        SUBSCRIBER_ID("SUBSCRIBER_ID"),
        DEVICE_ID("DEVICE_ID"),
        IS_INITIAL_RUN("IS_INITIAL_RUN"),
        PUSH_COUNT("PUSH_COUNT"),
        APPLIACTIONS("APPLICATIONS"),
        IS_LOGGED_IN("IS_LOGGED_IN"),
        EMAIL("EMAIL"),
        ECOM_MEMBER_ID("ECOM_MEMBER_ID"),
        CUSTOMER_NAME("CUSTOMER_NAME"),
        PROMO("PROMO"),
        STORE_ID("STORE_ID"),
        INITIAL_EMAIL("INITIAL_EMAIL"),
        EMAIL_POPUP_COUNT("EMAIL_POPUP_COUNT"),
        IS_INHANCE_LICENSE_ACCEPTED("IS_INHANCE_LICENSE_ACCEPTED");

        /**
         * The file holds the key string, not the constant name. Renaming a constant keeps stored
         * data readable, while changing a string leaves earlier values behind under the old key.
         */
        private final String key;

        SharedPreferenceKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getOldSharedPreferences(Context context) {
        return context.getSharedPreferences(OLD_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringValue(SharedPreferenceKey key, Context context) {
        return getSharedPreference(context).getString(key.getKey(), null);
    }

    /**
     * An unset int reads as 0, e.g. PUSH_COUNT before its first write.
     */
    public static int getIntValue(SharedPreferenceKey key, Context context) {
        return getSharedPreference(context).getInt(key.getKey(), 0);
    }

    public static void setValue(SharedPreferenceKey key, String value, Context context) {
        getSharedPreference(context).edit().putString(key.getKey(), value).apply();
    }

    public static void setValue(SharedPreferenceKey key, int value, Context context) {
        getSharedPreference(context).edit().putInt(key.getKey(), value).apply();
    }

    public static void setValue(SharedPreferenceKey key, boolean value, Context context) {
        getSharedPreference(context).edit().putBoolean(key.getKey(), value).apply();
    }

    public static boolean isInitialRun(Context context) {
        // Defaults to true, so a fresh install counts as an initial run until IS_INITIAL_RUN is
        // stored as false.
        return getSharedPreference(context).getBoolean(SharedPreferenceKey.IS_INITIAL_RUN.getKey(), true);
    }

    /**
     * The application list is kept as the JSON that the backend sends; each call parses a new
     * copy, or returns null when nothing is stored.
     */
    public static ApplicationModel getObject(SharedPreferenceKey key, Context context) {
        String json = getStringValue(key, context);
        // Stored text that is not valid JSON makes Gson throw here instead of returning null.
        return json == null ? null : new Gson().fromJson(json, ApplicationModel.class);
    }
}
