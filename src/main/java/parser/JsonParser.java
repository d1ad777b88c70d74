package parser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the quote server's JSON answers into maps and lists.
 */
public class JsonParser {

	/** The object in text as a map: objects become HashMaps, arrays ArrayLists, the rest Strings; null if it is no object. */
	public HashMap<String, Object> parse(String text) {
		try {
			return toMap(new JSONObject(text));
		} catch (Exception e) {
			return null;
		}
	}

	private static HashMap<String, Object> toMap(JSONObject object) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, toValue(object.opt(key)));
		}
		return map;
	}

	private static Object toValue(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				list.add(toValue(((JSONArray) value).opt(i)));
			}
			return list;
		}
		return String.valueOf(value);
	}
}
