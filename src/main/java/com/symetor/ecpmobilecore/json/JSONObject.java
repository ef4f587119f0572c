/*
 * Wraps an org.json object in the same way as JSONArray. Setters and get methods rethrow
 * JSONException as IllegalArgumentException, opt methods pass org.json's defaults through, and
 * nested objects and arrays come back as new wrappers around the same inner instances. unwrap is
 * the shared step that turns wrappers back into raw org.json values on every put, in this class
 * and in JSONArray.
 */
package com.symetor.ecpmobilecore.json;

/**
 * org.json's object without checked exceptions: a bad text or a missing key still fails, with an
 * unchecked {@link IllegalArgumentException}.
 */
public class JSONObject {

    final org.json.JSONObject obj;

    public JSONObject() {
        obj = new org.json.JSONObject();
    }

    public JSONObject(String json) {
        try {
            obj = new org.json.JSONObject(json);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Package-private, so only the two wrappers build one around an existing inner object. No copy
     * is made, so changes through either wrapper reach the same data.
     */
    JSONObject(org.json.JSONObject o) {
        obj = o;
    }

    /**
     * Returns the inner value for either wrapper type and returns anything else unchanged, so the
     * org.json instance itself, not the wrapper, is what gets stored.
     */
    static Object unwrap(Object v) {
        if (v instanceof JSONObject)
            return ((JSONObject) v).obj;
        if (v instanceof JSONArray)
            return ((JSONArray) v).arr;
        return v;
    }

    public JSONObject put(String key, Object value) {
        try {
            // org.json throws here for a null key or a non-finite number, and both cases surface
            // as IllegalArgumentException.
            obj.put(key, unwrap(value));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return this;
    }

    public int length() {
        return obj.length();
    }

    public String optString(String key) {
        // A missing key gives org.json's empty-string default, not null.
        return obj.optString(key);
    }

    public String optString(String key, String def) {
        return obj.optString(key, def);
    }

    public int optInt(String key) {
        // A missing or non-numeric value gives 0, so 0 cannot be told apart from an absent key.
        return obj.optInt(key);
    }

    public int optInt(String key, int def) {
        return obj.optInt(key, def);
    }

    public boolean optBoolean(String key, boolean def) {
        return obj.optBoolean(key, def);
    }

    public JSONObject optJSONObject(String key) {
        org.json.JSONObject o = obj.optJSONObject(key);
        return o == null ? null : new JSONObject(o);
    }

    public JSONArray optJSONArray(String key) {
        org.json.JSONArray a = obj.optJSONArray(key);
        return a == null ? null : new JSONArray(a);
    }

    public String getString(String key) {
        try {
            return obj.getString(key);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public int getInt(String key) {
        try {
            return obj.getInt(key);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public JSONArray getJSONArray(String key) {
        try {
            return new JSONArray(obj.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return obj.toString();
    }
}
