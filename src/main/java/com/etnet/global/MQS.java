package com.etnet.global;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import data.AppData;
import feed.FeedEntry;

/**
 * The app's global state: context, resources, the saved watch list and the menu selection.
 */
public class MQS {

	public static Context context;
	public static Activity activity;
	public static Resources resources;
	public static ExecutorService executor = Executors.newCachedThreadPool();
	public static boolean isTablet;
	/** The product id that the alert server's monitor lists are kept under. */
	public static String pid = "ssplus";

	/** The user's watch list; the edit screen reads the same list. */
	public static List<String> watchList = new ArrayList<String>();
	public static List<String> editWatchList = watchList;

	public static String selectedCode;
	public static boolean codeChanged;
	public static int lastMenu;
	public static int currentMenu;

	private static final String PREFS = "mqs";

	/** Called by the activity before any screen is made. */
	public static void init(Context ctx) {
		context = ctx;
		if (ctx instanceof Activity) {
			activity = (Activity) ctx;
		}
		resources = ctx.getResources();
		isTablet = resources.getConfiguration().smallestScreenWidthDp >= 600;
		String saved = prefs().getString("watchList", "");
		watchList.clear();
		if (!saved.equals("")) {
			watchList.addAll(Arrays.asList(saved.split(",")));
		}
	}

	private static SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Replaces the watch list with a copy of codes; store writes it to the preferences. */
	public static void saveWatchList(List<String> codes, boolean store) {
		List<String> copy = new ArrayList<String>(codes);
		watchList.clear();
		watchList.addAll(copy);
		if (store) {
			prefs().edit().putString("watchList", TextUtils.join(",", copy)).apply();
		}
	}

	/** Shows fragment in the activity's container in place of what it holds. */
	public static void replaceFragment(Activity host, int containerId, Fragment fragment) {
		((FragmentActivity) host).getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
	}

	/** The trading account's holdings ("IQ portfolio") can be synced once signed in to trading. */
	public static boolean hasIqPortfolio() {
		return AppData.token != null;
	}

	/**
	 * The names of the comma-joined codes from the quote server, one per code in their order;
	 * "" for a code it doesn't know. Blocks: call it off the main thread.
	 */
	public static List<String> getStockNames(String codeList) {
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

	public static int getCurrentMenu() {
		return currentMenu;
	}

	/** "en", "sc" (simplified Chinese) or "tc" (traditional Chinese), from the locale. */
	public static boolean isLanguage(String lang) {
		java.util.Locale locale = resources.getConfiguration().getLocales().get(0);
		String current = !locale.getLanguage().equals("zh") ? "en" : "CN".equals(locale.getCountry()) ? "sc" : "tc";
		return current.equals(lang);
	}

	/** Picks the English, traditional or simplified Chinese value for the language. */
	public static String pickLocalized(Object en, Object tc, Object sc) {
		Object name = isLanguage("en") ? en : isLanguage("sc") ? sc : tc;
		return name == null ? "" : name.toString();
	}

	public static boolean isLandscape() {
		return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
