/*
 * Turns JSON text into plain Java collections. toMap and toValue walk the parsed object
 * recursively, and parse, parseResult and parseStatus build on that walk. parseCodes works on
 * lists those methods already produced. Text that isn't a JSON object yields null rather than an
 * exception.
 */
package parser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the quote and alert server's JSON answers, such as {"resultCode":"0","result":[...]},
 * into maps and lists, and the lines of a holdings list.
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

	/** The object's values: arrays as lists of text, the rest as text; null if it is no object. */
	public HashMap<String, Object> parseResult(String json) {
		return parse(json);
	}

	/** The object's values as text, e.g. "resultCode"; null if it is no object. */
	public HashMap<String, String> parseStatus(String json) {
		HashMap<String, Object> values = parse(json);
		if (values == null) {
			return null;
		}
		HashMap<String, String> status = new HashMap<String, String>();
		for (String key : values.keySet()) {
			// Never null, because toValue turns every value into text, a map or a list. A nested
			// value therefore appears here as its toString, for example "[a, b]".
			status.put(key, values.get(key).toString());
		}
		return status;
	}

	/** The code, the first field, of each non-empty "code,quantity" line; null for no lines. */
	public ArrayList<String> parseCodes(List<?> lines) {
		if (lines == null) {
			return null;
		}
		ArrayList<String> codes = new ArrayList<String>();
		for (Object line : lines) {
			// Takes the text before the first comma. "700,1000" gives "700", "700" on its own
			// gives "700", and " ,5" gives "" and is skipped.
			String code = line.toString().split(",")[0].trim();
			if (!code.equals("")) {
				codes.add(code);
			}
		}
		return codes;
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
		// Numbers, booleans and JSON null also end up as text: 5 becomes "5", true becomes "true",
		// and null becomes "null".
		return String.valueOf(value);
	}
}
