/*
 * Reads and writes the app's key-value settings. Every accessor opens the same private file
 * through the application context, so activities, receivers and widgets all see one store. Writes
 * use apply, which changes the in-memory values at once and saves them to disk in the background.
 */
package com.evribex.tasksfreemillenium;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: one SharedPreferences file shared by activities, receivers, services and
 * widgets.
 */
final class PreferenceStore {

    /**
     * Going through getApplicationContext means any caller's context yields the same store.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("TasksPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Gives the same result as getInt2, since both read the one store.
     */
    static int getInt(Context context, String key, int defValue) {
        return getInt2(context, key, defValue);
    }

    static int getInt2(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    /**
     * apply reports no failure; a read right after it already sees the new value, before it
     * reaches disk.
     */
    static void putInt2(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    static boolean getBoolean2(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    static void putBoolean2(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    static String getString2(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    static void putString2(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    static long getLong2(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    static void putLong2(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
