/*
 * Turns search text into stock codes by asking the quote server's lookup endpoint. Every public
 * method goes through lookup, which names the kind of match in "by", fetches the JSON answer and
 * returns its codes array. first and nameOf read only the first match, and search reads them all.
 * A failed request counts as no match, so callers get "" or an empty list rather than an error.
 */
package data;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds stock codes on the quote server: by code, by name, by the initials of the name, or all
 * that a search text begins or names. The request runs on the executor (Android allows no network
 * on the main thread); the caller waits for it.
 */
public class CodeLookup {

	/** The code that text is ("600000" is "SH.600000"), or "". */
	public static String resolveCode(String text) {
		return first("code", text);
	}

	/** The code whose name is text, spaces and case aside, or "". */
	public static String resolveName(String text) {
		return first("name", text);
	}

	/** The code whose English name's initials are text ("TH" for Tencent Holdings), or "". */
	public static String resolveSpelling(String text) {
		return first("spelling", text);
	}

	/** The name of the code, "" when the server knows none. */
	public static String nameOf(String code) {
		JSONObject c = lookup("code", code).optJSONObject(0);
		// The name comes from fields 2, 3 and 4 of the first match, and MQS.pickLocalized chooses
		// among them.
		return c == null ? "" : MQS.pickLocalized(c.opt("2"), c.opt("3"), c.opt("4"));
	}

	/** [code, name] of each code that begins with text or whose name holds it. */
	public static List<String[]> search(String text) {
		List<String[]> found = new ArrayList<String[]>();
		JSONArray codes = lookup("search", text);
		for (int i = 0; i < codes.length(); i++) {
			JSONObject c = codes.optJSONObject(i);
			found.add(new String[] { c.optString("code"), MQS.pickLocalized(c.opt("2"), c.opt("3"), c.opt("4")) });
		}
		return found;
	}

	private static String first(String by, String text) {
		JSONObject c = lookup(by, text).optJSONObject(0);
		return c == null ? "" : c.optString("code");
	}

	private static JSONArray lookup(String by, String text) {
		try {
			String url = MQS.resources.getString(R.string.quote_server) + "lookup?by=" + by + "&q=" + URLEncoder.encode(text, "UTF-8");
			// Blocks the calling thread until the executor's request finishes, then returns the
			// reply's "codes" array as it is.
			return new JSONObject(MQS.executor.submit(() -> AppData.request(url)).get()).getJSONArray("codes");
		} catch (Exception e) {
			// Any failure gives an empty array: encoding, the request, parsing, or a missing
			// "codes" key.
			return new JSONArray();
		}
	}
}
