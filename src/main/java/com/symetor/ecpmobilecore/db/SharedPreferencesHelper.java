/*
 * Wraps one private preferences file for the whole app, and the instance follows the context that
 * EnvironmentHelper reports. Writes use apply, so they return before reaching disk but are visible
 * to later reads at once.
 */
package com.symetor.ecpmobilecore.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.symetor.ecpmobilecore.util.EnvironmentHelper;

/**
 * The app's one preferences file, typed get/put by key.
 */
public class SharedPreferencesHelper {

    private static final String NAME = "ecp_mobile_prefs";
    private static SharedPreferencesHelper instance;

    private final Context context;
    private final SharedPreferences sp;

    private SharedPreferencesHelper(Context ctx) {
        context = ctx;
        sp = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The helper of the running app (a new one when the app's context has changed). */
    public static synchronized SharedPreferencesHelper getInstance() {
        Context ctx = EnvironmentHelper.getContext();
        // Contexts are compared by identity, so any different context object, even one for the
        // same app, builds a new helper on the same file.
        if (instance == null || instance.context != ctx)
            instance = new SharedPreferencesHelper(ctx);
        return instance;
    }

    public String getString(String key, String def) {
        // Reading a key that was stored with another type throws ClassCastException; for example,
        // getLong on a key that was put as a string.
        return sp.getString(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public long getLong(String key, long def) {
        return sp.getLong(key, def);
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void put(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void clear(String key) {
        sp.edit().remove(key).apply();
    }
}
