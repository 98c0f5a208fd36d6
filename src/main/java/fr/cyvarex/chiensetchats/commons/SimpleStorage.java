/*
 * Wraps one private SharedPreferences file, named by Constants.PREFERENCES_GENERALES, in static
 * get and set helpers for strings, booleans and ints. Each getter returns its default when the key
 * is absent. Each setter commits with apply, which updates the in-memory values at once and writes
 * to disk in the background.
 */
package fr.cyvarex.chiensetchats.commons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags and values kept across launches, in the "general" shared preferences.
 */
public class SimpleStorage {

    /**
     * Reading a key as a different type than it was stored with makes SharedPreferences throw a
     * ClassCastException.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Constants.PREFERENCES_GENERALES, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * A null value removes the key, so the next read gives the default.
     */
    public static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * A read right after this call already sees the new value, even before the disk write ends.
     */
    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }
}
