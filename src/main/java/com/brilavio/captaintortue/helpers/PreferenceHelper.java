/*
 * Reads and writes the app's default SharedPreferences through static typed getters and setters.
 * Getters look the key up in the full preference map and fall back to "", 0 or false when the key
 * is missing or holds another type, instead of throwing. Setters write with apply.
 */
package com.brilavio.captaintortue.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.brilavio.captaintortue.MainApplication;

public class PreferenceHelper {

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.context());
    }

    public static String getFromPref(String key) {
        Object value = getPreferences().getAll().get(key);
        // Any stored type becomes its text, so an int 5 reads as "5".
        return value == null ? "" : value.toString();
    }

    public static int getFromPrefInt(String key) {
        Object value = getPreferences().getAll().get(key);
        // A stored long is narrowed to int, and a string "5" gives 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static long getFromPrefLong(String key) {
        Object value = getPreferences().getAll().get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public static boolean getFromPrefBool(String key) {
        Object value = getPreferences().getAll().get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public static void saveToPref(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following read
        // in this process already sees the value.
        getPreferences().edit().putString(key, value).apply();
    }

    public static void saveToPref(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void saveToPref(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void saveToPref(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static boolean isAlreadyLogin() {
        // Logged in means PREF_LOGIN holds a non-empty value.
        return !TextUtils.isEmpty(getFromPref("PREF_LOGIN"));
    }
}
