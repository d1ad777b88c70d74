package com.etnet.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's global state: context, resources, the saved watch list and the menu selection.
 */
public class MQS {

	public static Context context;
	public static Resources resources;
	public static ExecutorService executor = Executors.newCachedThreadPool();
	public static boolean isTablet;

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
