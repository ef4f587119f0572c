/*
 * Wraps one shared Gson instance, which can be reused across threads, to turn JSON text into an
 * object of a class, or of a generic type such as a list of beans through a TypeToken.
 */
package com.symetor.ecpmobile.ecp.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * JSON text to beans through Gson.
 */
public class GsonUtils {

    private static final Gson gson = new Gson();

    public static <T> T genObj(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public static <T> T genObj(String json, TypeToken<T> type) {
        return gson.fromJson(json, type.getType());
    }
}
