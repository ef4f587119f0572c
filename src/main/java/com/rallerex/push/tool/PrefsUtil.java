/*
 * A lazy singleton over one preferences file opened with the application context. The setters
 * commit synchronously and return whether the write reached storage.
 */
package com.rallerex.push.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push SDK's own preferences (binding state of PushService), shared by its processes.
 */
public class PrefsUtil {

    private static final String PREFS_NAME = "rallerex_push";
    private static PrefsUtil instance;
    private final SharedPreferences prefs;

    private PrefsUtil(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PrefsUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsUtil(context);
        }
        return instance;
    }

    public boolean setPrefsStrValue(String key, String value) {
        // commit blocks until the value is written, so PushService's binding is stored before it
        // starts the link.
        return prefs.edit().putString(key, value).commit();
    }

    public String getPrefsStrValue(String key, String def) {
        return prefs.getString(key, def);
    }

    public boolean setPrefsIntValue(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }

    public int getPrefsIntValue(String key, int def) {
        return prefs.getInt(key, def);
    }
}
