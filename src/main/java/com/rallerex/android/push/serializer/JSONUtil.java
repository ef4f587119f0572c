/*
 * Parses with org.json. Only input that is null or not a JSON array gives null; each entry falls
 * back to defaults instead of failing.
 */
package com.rallerex.android.push.serializer;

import com.rallerex.android.push.Endpoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the endpoint list of the meta-data: a JSON array of {"host","port","weight","available"}.
 * A malformed entry is kept as an Endpoint without host, so PushManager.validate rejects the list.
 */
public class JSONUtil {

	public static ArrayList<Endpoint> parseEndpoints(String json) {
		// null input gives null, the same result as text that does not parse.
		if (json == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(json);
			ArrayList<Endpoint> endpoints = new ArrayList<Endpoint>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				Endpoint endpoint = new Endpoint();
				if (item != null) {
					// Missing fields default to host "", port 0, weight 1 and available true.
					// Weight 1 keeps such an entry in the weighted draw.
					endpoint.setHost(item.optString("host", ""));
					endpoint.setPort(item.optInt("port", 0));
					endpoint.setWeight(item.optInt("weight", 1));
					endpoint.setAvailable(item.optBoolean("available", true));
				}
				endpoints.add(endpoint);
			}
			return endpoints;
		} catch (JSONException e) {
			return null;
		}
	}
}
