/*
 * Fixed lookups. The exchange prefix map that Util.toSymbol reads is filled once in a static
 * block. The stored language setting index maps to the code the trade server takes.
 */
package common;

import java.util.HashMap;
import java.util.Map;

import s1.AppSettings;

/** Fixed values of the app and the codes the trade server takes. */
public class AppConstants {

	/** The language codes of the positions of the setting_language array. */
	private static final String[] LANGUAGES = { "en", "tc", "sc" };

	/**
	 * The prefix that makes an exchange's stock code the quote server's code: "SH." for an A-share,
	 * none for Hong Kong.
	 */
	public static final Map<String, String> exchangePrefixes = new HashMap<String, String>();

	static {
		exchangePrefixes.put("HKG", "");
		exchangePrefixes.put("ASHG", "SH.");
	}

	/** The same prefixes, by the order keypad's name. */
	public static final Map<String, String> EXCHANGE_PREFIXES = exchangePrefixes;

	/** The trade server's code of the chosen language. */
	public static String getLanguageParam() {
		// The setting holds the index as text, e.g. "1" gives "tc".
		return LANGUAGES[Integer.parseInt(AppSettings.language)];
	}
}
