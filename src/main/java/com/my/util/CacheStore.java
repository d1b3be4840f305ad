/*
 * String cache over the "cache_store" preferences file. Every getInstance wraps the application
 * context's copy of that file, so a value written through one instance is read through any other.
 * Writes commit synchronously.
 */
package com.my.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key/value cache kept in SharedPreferences, so it survives restarts (the last TTS text,
 * its cursor, lyric texts of played works).
 */
public class CacheStore {

    private final SharedPreferences prefs;

    private CacheStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cache_store", Context.MODE_PRIVATE);
    }

    /** A view of the store; every instance reads and writes the same preferences file. */
    public static CacheStore getInstance(Context context) {
        // A new wrapper is made on each call; all state lives in the file, so instances never
        // disagree.
        return new CacheStore(context);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    /** The stored value, or null when absent. */
    public String getString(String key) {
        return prefs.getString(key, null);
    }
}
