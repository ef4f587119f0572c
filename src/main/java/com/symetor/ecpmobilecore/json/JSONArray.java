/*
 * Wraps an org.json array so callers never handle JSONException. Parse failures and failed typed
 * gets are rethrown as IllegalArgumentException, with the original exception as the cause, and
 * wrappers put into the array are unwrapped first.
 */
package com.symetor.ecpmobilecore.json;

/**
 * org.json's array without checked exceptions: a bad text or index still fails, with an unchecked
 * {@link IllegalArgumentException}.
 */
public class JSONArray {

    final org.json.JSONArray arr;

    public JSONArray() {
        arr = new org.json.JSONArray();
    }

    public JSONArray(String json) {
        try {
            arr = new org.json.JSONArray(json);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Shares the given array rather than copying it, so edits made through this wrapper show in
     * the object or array it came from.
     */
    JSONArray(org.json.JSONArray a) {
        arr = a;
    }

    public JSONArray put(Object value) {
        // unwrap turns a wrapper into its inner org.json value, so a nested wrapper is stored and
        // written out as nested JSON.
        arr.put(JSONObject.unwrap(value));
        return this;
    }

    public int length() {
        return arr.length();
    }

    public JSONObject getJSONObject(int index) {
        try {
            return new JSONObject(arr.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public JSONObject optJSONObject(int index) {
        org.json.JSONObject o = arr.optJSONObject(index);
        return o == null ? null : new JSONObject(o);
    }

    @Override
    public String toString() {
        return arr.toString();
    }
}
