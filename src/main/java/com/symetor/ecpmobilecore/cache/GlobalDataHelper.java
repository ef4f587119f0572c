/*
 * Process-wide singleton map shared between components; for example, a bridge command stores its
 * page arguments here before starting another activity. Readers convert values on the way out.
 * Access to the map and access to the screen list are synchronized separately.
 */
package com.symetor.ecpmobilecore.cache;

import android.app.Activity;

import com.symetor.ecpmobilecore.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory store of the running app: values by key and the list of open screens.
 */
public class GlobalDataHelper {

    private static GlobalDataHelper instance;

    private final Map<String, Object> data = new HashMap<String, Object>();
    private final List<Activity> atyList = new ArrayList<Activity>();

    public static synchronized GlobalDataHelper getInstance() {
        if (instance == null)
            instance = new GlobalDataHelper();
        return instance;
    }

    public void put(String key, Object value) {
        synchronized (data) {
            data.put(key, value);
        }
    }

    private Object getObject(String key) {
        synchronized (data) {
            return data.get(key);
        }
    }

    public String get(String key) {
        Object o = getObject(key);
        // Any stored object comes back as its toString, so a stored JSONObject reads as its text.
        // A missing key or a null value gives null.
        return o == null ? null : o.toString();
    }

    public String get(String key, String def) {
        String s = get(key);
        return s == null ? def : s;
    }

    public String getString(String key) {
        return get(key);
    }

    public long getLong(String key) {
        Object o = getObject(key);
        // Any non-numeric value gives 0, including numeric text such as "12", which is not parsed.
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    public JSONObject getJSONObject(String key) {
        Object o = getObject(key);
        // Only an object stored as a JSONObject is returned; JSON text gives null.
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public void clear(String key) {
        synchronized (data) {
            data.remove(key);
        }
    }

    public void clearAll() {
        synchronized (data) {
            data.clear();
        }
    }

    public void addAty(Activity aty) {
        synchronized (atyList) {
            atyList.add(aty);
        }
    }

    public void removeAty(Activity aty) {
        synchronized (atyList) {
            atyList.remove(aty);
        }
    }

    public List<Activity> getAtyList() {
        return atyList;
    }
}
