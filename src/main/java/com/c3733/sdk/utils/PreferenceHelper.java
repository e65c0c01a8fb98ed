/*
 * Stores one int or string under a key in a private SharedPreferences file; apply writes to disk
 * in the background without blocking.
 */
package com.c3733.sdk.utils;

import android.content.Context;

public class PreferenceHelper {

    public static void write(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static void write(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
