/*
 * Holds one code and the field map read for it. The map is kept as given, so changes made through
 * getFields reach every holder of the entry.
 */
package feed;

import java.util.Map;

/**
 * The fields of one code, keyed by field id: "2", "3", "4" names (English, traditional,
 * simplified), "5" market, "34" nominal, "40" change, "36" change percent, "38" status.
 */
public class FeedEntry {

	private final String code;
	private final Map<String, Object> fields;

	public FeedEntry(String code, Map<String, Object> fields) {
		this.code = code;
		this.fields = fields;
	}

	public String getCode() {
		return code;
	}

	public Map<String, Object> getFields() {
		return fields;
	}
}
