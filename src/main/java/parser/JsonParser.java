package parser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the alert server's replies: JSON objects such as {"resultCode":"0","result":[...]}, and
 * the lines of a holdings list.
 */
public class JsonParser {

	/** The object's values as text, e.g. "resultCode"; null when json is not an object. */
	public HashMap<String, String> parseStatus(String json) {
		HashMap<String, Object> values = parseResult(json);
		if (values == null) {
			return null;
		}
		HashMap<String, String> status = new HashMap<String, String>();
		for (String key : values.keySet()) {
			status.put(key, values.get(key).toString());
		}
		return status;
	}

	/** The object's values: arrays as ArrayList<String>, the rest as text; null when json is not an object. */
	public HashMap<String, Object> parseResult(String json) {
		try {
			JSONObject object = new JSONObject(json);
			HashMap<String, Object> values = new HashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONArray array = object.optJSONArray(key);
				if (array == null) {
					values.put(key, object.get(key).toString());
				} else {
					ArrayList<String> items = new ArrayList<String>();
					for (int i = 0; i < array.length(); i++) {
						items.add(array.get(i).toString());
					}
					values.put(key, items);
				}
			}
			return values;
		} catch (Exception e) {
			return null;
		}
	}

	/** The code, the first field, of each non-empty "code,quantity" line; null for no lines. */
	public ArrayList<String> parseCodes(List<?> lines) {
		if (lines == null) {
			return null;
		}
		ArrayList<String> codes = new ArrayList<String>();
		for (Object line : lines) {
			String code = line.toString().split(",")[0].trim();
			if (!code.equals("")) {
				codes.add(code);
			}
		}
		return codes;
	}
}
