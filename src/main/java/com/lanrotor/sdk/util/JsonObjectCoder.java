package com.lanrotor.sdk.util;

import com.lanrotor.sdk.code.StringCoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Codes a JSON object as a Map of its keys: numbers stay numbers and a nested object is a Map.
 */
public class JsonObjectCoder implements StringCoder<Map<String, Object>, Object> {

	/**
	 * param is not used in either direction.
	 */
	public String encode(Map<String, Object> object, Object param) {
		return new JSONObject(object).toString();
	}

	/**
	 * Returns null when the text is not a JSON object.
	 */
	public Map<String, Object> decode(String sequence, Object param) {
		try {
			// Valid JSON that is not an object, such as an array, also throws JSONException and
			// ends as null.
			return toMap(new JSONObject(sequence));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Map<String, Object> toMap(JSONObject json) throws JSONException {
		// LinkedHashMap keeps the keys in the order json.keys() gives them.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			// Only objects become Maps; arrays stay JSONArray and JSON null stays JSONObject.NULL,
			// not Java null.
			map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
		}
		return map;
	}
}
