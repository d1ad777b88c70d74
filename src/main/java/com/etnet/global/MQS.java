/*
 * Holds app state in static fields that screens read and write directly: the activity and its
 * resources, screen metrics, the watch lists, menu numbers and the quote screen's code. init must
 * run first, since most methods reach context or resources; it also reloads the watch lists from
 * the "mqs" preferences, where they are kept as comma-joined strings. A chosen code moves from
 * selectedCode and codeChanged through updateCodeType into currentCode, quoteCode and the A-share
 * flags. applyCurrentCode then subscribes that code. Background work such as the alert count and
 * subscriptions runs on the shared executor.
 */
package com.etnet.global;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.etnet.android.MenuFragment;
import com.telvezo.ssplus.android.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import base.BaseFragment2;
import data.AppData;
import data.CodeLookup;
import feed.FeedEntry;
import s1.AppSettings;

/**
 * The app's global state: context, resources, the saved watch list and the menu selection.
 */
public class MQS {

	public static Context context;
	public static Context appContext;
	public static Activity activity, currentActivity;
	public static Resources resources, res;
	public static float density;
	/** The screen's height in pixels. */
	public static int screenHeight;
	public static float fontScale;
	/**
	 * A cached pool creates threads as needed and reuses idle ones, so tasks queued here may run
	 * in parallel and in no fixed order.
	 */
	public static ExecutorService executor = Executors.newCachedThreadPool();
	public static boolean isTablet;
	/** The screen's width in pixels and whether it was in landscape when the app started. */
	public static int screenWidth;
	public static boolean isLandscape;
	/** The product id that the alert server's monitor lists are kept under. */
	public static String pid = "ssplus";

	/** The user's watch list; the edit screen reads the same list. */
	public static List<String> watchList = new ArrayList<String>();
	/**
	 * The same list object as watchList, not a copy; saveWatchList edits watchList in place, so
	 * this alias stays in step.
	 */
	public static List<String> editWatchList = watchList;
	/** The user's A-share watch list, saved under "aShareWatchList". */
	public static List<String> aShareWatchList = new ArrayList<String>();
	/** Codes whose quote was shown, the latest first. */
	public static List<String> recentCodes = new ArrayList<String>();

	public static String selectedCode;
	/**
	 * Set by another screen together with selectedCode; updateCodeType consumes it once and then
	 * clears it.
	 */
	public static boolean codeChanged;
	/**
	 * Menu numbers as used by MenuFragment; 0 means no screen is shown, and goBack treats a
	 * lastMenu of 0 as no earlier screen.
	 */
	public static int lastMenu;
	public static int currentMenu;

	/** The data service of A-share quotes: BMP fetches one snapshot, streaming subscribes. */
	public enum AShare_Type { ASHARE_BMP, ASHARE_STREAMING }

	public static AShare_Type aShareType = AShare_Type.ASHARE_BMP;
	/**
	 * The code of the quote screen; isAShare when it is a Shanghai or Shenzhen A-share ("SH.",
	 * "SZ."). quoteCode and isAShareMode are the same, kept in step by updateCodeType and
	 * onQuoteCodeChanged, for the screens that use those names.
	 */
	public static String currentCode, quoteCode;
	public static boolean isAShare, isAShareMode;
	/** True from the quote screen's view made (and a change of mode) until it is destroyed. */
	public static boolean resetQuote, isQuotePageActive, quoteActive;
	/** QuoteMainFragment opens once on quoteCode and fetches its name. */
	public static boolean showQuoteOnOpen;
	/** The quote screen's index bar shows Hong Kong indexes, else US ones. */
	public static boolean showHkIndexBar = true;
	/** True while a feed batch is applied to the quote screen. */
	public static boolean quoteUpdating;
	/** The screen shown, to which alert answers go. */
	public static BaseFragment2 currentFragment;
	/** The settings screen offers the plus/minus display. */
	public static boolean showPlusMinus = true;
	public static String versionName;
	/** The configuration of the chosen language, for LanguageResourceLoader. */
	public static Configuration resourceConfig;
	/** True while the client is signed in to the trade server (login.LoginHelper). */
	public static volatile boolean isLoggedIn;
	/** The number of the user's price alerts; -1 until loaded. */
	public static int alertCount = -1;

	private static final String PREFS = "mqs";

	/** Called by the activity before any screen is made. */
	public static void init(Context ctx) {
		AppSettings.load(ctx);
		context = ctx;
		resources = res = ctx.getResources();
		AppData.quoteUrl = resources.getString(R.string.quote_server) + "quoteinfo";
		appContext = ctx.getApplicationContext();
		// The cast requires ctx to be an Activity; any other Context throws ClassCastException
		// here.
		activity = currentActivity = (Activity) ctx;
		resourceConfig = new Configuration(resources.getConfiguration());
		// When the package can't be found, the version name is empty rather than null.
		try {
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}
		density = resources.getDisplayMetrics().density;
		screenHeight = resources.getDisplayMetrics().heightPixels;
		fontScale = resources.getConfiguration().fontScale;
		// A device counts as a tablet when its smallest width is at least 600 dp. The isLandscape
		// field keeps the orientation at init, while isLandscape() reads it anew on each call.
		isTablet = resources.getConfiguration().smallestScreenWidthDp >= 600;
		screenWidth = resources.getDisplayMetrics().widthPixels;
		isLandscape = isLandscape();
		// The list is stored as one comma-joined string, e.g. "1,5" reloads as ["1", "5"]. An
		// empty string is skipped, because splitting it would yield one empty code.
		String saved = prefs().getString("watchList", "");
		// Clearing and refilling keeps the same list objects, so editWatchList and any screen
		// holding these lists see the reload.
		watchList.clear();
		if (!saved.equals("")) {
			watchList.addAll(Arrays.asList(saved.split(",")));
		}
		saved = prefs().getString("aShareWatchList", "");
		aShareWatchList.clear();
		if (!saved.equals("")) {
			aShareWatchList.addAll(Arrays.asList(saved.split(",")));
		}
	}

	private static SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Replaces the watch list with a copy of codes; store writes it to the preferences. */
	public static void saveWatchList(List<String> codes, boolean store) {
		// The copy is taken before clearing, so passing watchList or editWatchList itself doesn't
		// empty it. apply writes the preference in the background.
		List<String> copy = new ArrayList<String>(codes);
		watchList.clear();
		watchList.addAll(copy);
		if (store) {
			prefs().edit().putString("watchList", TextUtils.join(",", copy)).apply();
		}
	}

	/** Adds code to the A-share list when aShare, else to the watch list, and saves it. */
	public static void addWatch(String code, boolean aShare) {
		if (aShare) {
			addAShareWatch(code);
			return;
		}
		List<String> codes = new ArrayList<String>(watchList);
		codes.add(code);
		saveWatchList(codes, true);
	}

	public static void addAShareWatch(String code) {
		// The A-share list is changed in place and saved at once, in the same comma-joined form
		// that init reads.
		aShareWatchList.add(code);
		prefs().edit().putString("aShareWatchList", TextUtils.join(",", aShareWatchList)).apply();
	}

	/** Takes the code chosen on another screen (selectedCode), and the mode of the current code. */
	public static void updateCodeType() {
		// selectedCode becomes current only once per change; later calls keep currentCode.
		// Example: "SZ.000001" sets isAShare and isAShareMode to true, and a code without the
		// "SH." or "SZ." prefix sets both to false.
		if (codeChanged) {
			currentCode = selectedCode;
			codeChanged = false;
		}
		isAShare = isAShareMode = currentCode.startsWith("SH.") || currentCode.startsWith("SZ.");
		quoteCode = currentCode;
	}

	/** Applies quoteCode as the current code. */
	public static void onQuoteCodeChanged() {
		currentCode = quoteCode;
		applyCurrentCode();
	}

	/**
	 * Applies the current code and, outside A-share mode (whose quotes are snapshots), subscribes
	 * it to the feed, pushed, for the screens that make no subscription of their own.
	 */
	public static void applyCurrentCode() {
		updateCodeType();
		if (!isAShare) {
			// The code is copied before queuing, so the task subscribes the code applied now, even
			// if currentCode changes before the task runs.
			final String code = currentCode;
			executor.execute(() -> AppData.subscribe(code, "", true));
		}
	}

	/** The user's A-share list when aShare, else the watch list. */
	public static List<String> getPortfolio(boolean aShare) {
		// Returns the live list, not a copy. Changes made through it stay in memory, and this call
		// writes nothing to the preferences.
		return aShare ? aShareWatchList : watchList;
	}

	public static List<String> getPortfolioCodes(boolean aShare) {
		return getPortfolio(aShare);
	}

	public static void addToPortfolio(String code, boolean aShare) {
		addWatch(code, aShare);
	}

	/** The name of code from the quote server, "" when unknown; it waits for the server. */
	public static String getStockName(String code) {
		return CodeLookup.nameOf(code);
	}

	public static AShare_Type getAShareType() {
		return aShareType;
	}

	/** Puts code first in the recent codes. */
	public static void saveRecentCode(String code) {
		// Removing first keeps each code once and moves it to the front: saving "5" on ["1", "5"]
		// gives ["5", "1"].
		recentCodes.remove(code);
		recentCodes.add(0, code);
	}

	public static void recordQuoteCode(String code) {
		saveRecentCode(code);
	}

	public static void recordViewedCode(String code) {
		saveRecentCode(code);
	}

	/** Loads the number of the user's price alerts from the quote server, in the background. */
	public static void loadAlertCount() {
		// Runs on executor. Any failure, whether in the request or a reply without "count", leaves
		// -1, the same value as not loaded.
		executor.execute(() -> {
			try {
				alertCount = new JSONObject(AppData.request(resources.getString(R.string.quote_server)
						+ "alert/count?uid=" + AppData.uid)).getInt("count");
			} catch (Exception e) {
				alertCount = -1;
			}
		});
	}

	/** A one-line search text. */
	public static void setupEditText(EditText edit) {
		edit.setSingleLine();
	}

	public static void configureSearchEdit(EditText edit) {
		setupEditText(edit);
	}

	/** Shows child in the parent's container. */
	public static void addChildFragment(Fragment parent, int containerId, Fragment child) {
		// commit is asynchronous, so the child is not in the container until the transaction runs.
		parent.getChildFragmentManager().beginTransaction().replace(containerId, child).commit();
	}

	public static void replaceChildFragment(Fragment parent, int containerId, Fragment child) {
		addChildFragment(parent, containerId, child);
	}

	/** Shows fragment in the activity's container. */
	public static void replaceFragment(Activity host, int containerId, Fragment fragment) {
		((FragmentActivity) host).getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
	}

	/** The trading account's holdings ("IQ portfolio") can be synced once signed in to trading. */
	public static boolean hasIqPortfolio() {
		// Any non-null AppData.token counts as signed in to trading.
		return AppData.token != null;
	}

	/**
	 * The names of the comma-joined codes from the quote server, one per code in their order;
	 * "" for a code it doesn't know. Blocks: call it off the main thread.
	 */
	public static List<String> getStockNames(String codeList) {
		// Names are first gathered by code and then read back in codeList's order, so the order of
		// the server's entries doesn't matter. Fields "2", "3" and "4" are passed as the English,
		// traditional and simplified names. Example: "1,,5" with only "1" answered gives [name of
		// 1, ""]; the empty segment is dropped.
		Map<String, String> names = new HashMap<String, String>();
		for (FeedEntry entry : AppData.requestEntries(codeList)) {
			Map<String, Object> fields = entry.getFields();
			names.put(entry.getCode(), pickLocalized(fields.get("2"), fields.get("3"), fields.get("4")));
		}
		List<String> out = new ArrayList<String>();
		for (String code : codeList.split(",")) {
			if (!code.equals("")) {
				out.add(names.containsKey(code) ? names.get(code) : "");
			}
		}
		return out;
	}

	/** The settings screen offers the update and portfolio modes. */
	public static boolean hasUpdateOptions() {
		return true;
	}

	/** Back to the screen shown before the current one; with none, to the menu. */
	public static void goBack() {
		MenuFragment.goBack();
	}

	public static int getCurrentMenu() {
		return currentMenu;
	}

	/** "en", "sc" (simplified Chinese) or "tc" (traditional Chinese), from the locale. */
	public static boolean isLanguage(String lang) {
		// Only the first locale counts: language zh with country CN is "sc", zh with any other
		// country is "tc", and every other language is "en".
		java.util.Locale locale = resources.getConfiguration().getLocales().get(0);
		String current = !locale.getLanguage().equals("zh") ? "en" : "CN".equals(locale.getCountry()) ? "sc" : "tc";
		return current.equals(lang);
	}

	/** Picks the English, traditional or simplified Chinese value for the language. */
	public static String pickLocalized(Object en, Object tc, Object sc) {
		// A missing value for the chosen language gives "" instead of falling back to another
		// language.
		Object name = isLanguage("en") ? en : isLanguage("sc") ? sc : tc;
		return name == null ? "" : name.toString();
	}

	public static String pickName(Object en, Object tc, Object sc) {
		return pickLocalized(en, tc, sc);
	}

	public static String formatQuoteFields(Object en, Object tc, Object sc) {
		return pickLocalized(en, tc, sc);
	}

	public static boolean isLandscape() {
		return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
