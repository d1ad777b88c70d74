/*
 * Holds the settings as static fields that the rest of the app reads directly. load fills them
 * from the preferences file, and saveSettings writes all seven back in one edit. The language is
 * pushed into Resources whenever it is loaded or chosen, through getLocale, which maps the stored
 * position onto LOCALES.
 */
package s1;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.etnet.global.MQS;

import java.util.Locale;

/**
 * The user's settings, each the position chosen in its list on the settings screen, kept in the
 * preferences "settings".
 */
public class AppSettings {

	/** Quote refresh: "0" by the refresh icon, "1" pushed, "2" every 3 s, "3" every 5 s. */
	public static String refreshMode = "1";
	/** "1" adds a code through the portfolio popup, else through the add-to-watch-list dialog. */
	public static String portfolioMode = "0";
	/** The order tickets' buttons: "0" puts plus right of a field and minus left, else the other way. */
	public static String layoutMode = "0";
	/** "0" English, "1" traditional Chinese, "2" simplified Chinese. */
	public static String language = "0";
	public static String color = "0";
	/** The same setting as refreshMode, by the settings screen's name. */
	public static String updateMode = refreshMode;
	public static String plusMinusMode = "0";
	/** "0" portrait charts, "1" landscape. */
	public static String chartMode = "0";
	public static int timeout;
	/** Set when the activity is started again for a change of language. */
	public static boolean languageChanged, activityRestarted;

	/**
	 * Indexed by the language position, so language must hold "0", "1" or "2"; getLocale throws on
	 * anything else.
	 */
	private static final Locale[] LOCALES = { Locale.ENGLISH, Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE };
	private static final String PREFS = "settings";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Reads the saved settings and applies the language to the context's resources. */
	public static void load(Context context) {
		SharedPreferences prefs = prefs(context);
		language = prefs.getString("language", "0");
		color = prefs.getString("color", "0");
		// The refresh mode is stored under the key "update". A missing value falls back to "1",
		// pushed.
		refreshMode = updateMode = prefs.getString("update", "1");
		plusMinusMode = prefs.getString("plusMinus", "0");
		timeout = prefs.getInt("timeout", 0);
		portfolioMode = prefs.getString("portfolio", "0");
		chartMode = prefs.getString("chartMode", "0");
		applyLanguage(context.getResources());
	}

	public static String getCurrentLanguage() {
		return language;
	}

	/** Chooses the language of the position and applies it to the app's resources (saveSettings saves it). */
	public static void setLanguage(Context context, int index) {
		language = String.valueOf(index);
		applyLanguage(context.getResources());
		// Updates both the context's resources and MQS.resources, so strings read through either
		// are in the new language at once.
		applyLanguage(MQS.resources);
	}

	public static Locale getLocale() {
		return LOCALES[Integer.parseInt(language)];
	}

	@SuppressWarnings("deprecation")
	private static void applyLanguage(Resources res) {
		// Works on a copy of the configuration and hands that copy to updateConfiguration, so the
		// object returned by getConfiguration is not changed directly.
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(getLocale());
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/** Forgets the stored device id ("epid"). */
	public static void removeEpid(Context context) {
		prefs(context).edit().remove("epid").apply();
	}

	/** Keeps and saves the seven settings, each a position in its list. */
	public static void saveSettings(int lang, int colorNow, int update, int plusMinus, int timeoutNow, int portfolio, int chart) {
		language = String.valueOf(lang);
		color = String.valueOf(colorNow);
		refreshMode = updateMode = String.valueOf(update);
		plusMinusMode = String.valueOf(plusMinus);
		timeout = timeoutNow;
		portfolioMode = String.valueOf(portfolio);
		chartMode = String.valueOf(chart);
		// Uses the application context, so no screen is needed. apply writes the file in the
		// background, while the fields already hold the new values.
		prefs(MQS.appContext).edit()
				.putString("language", language).putString("color", color).putString("update", updateMode)
				.putString("plusMinus", plusMinusMode).putInt("timeout", timeout).putString("portfolio", portfolioMode)
				.putString("chartMode", chartMode).apply();
	}
}
