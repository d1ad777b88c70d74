package common;

import s1.AppSettings;

/** Fixed values of the app and the codes the trade server takes. */
public class AppConstants {

	/** The language codes of the positions of the setting_language array. */
	private static final String[] LANGUAGES = { "en", "tc", "sc" };

	/** The trade server's code of the chosen language. */
	public static String getLanguageParam() {
		return LANGUAGES[Integer.parseInt(AppSettings.language)];
	}
}
