/*
 * Shows one menu bar above the main content area and swaps the screen shown there by menu number.
 * onCreateView stores the fragment in the static instance, so the static switchMenu, goBack and
 * refreshMenu act on the view made last. Before any view exists, switchMenu only records the
 * choice in MQS and returns. The current and previous menu numbers live in MQS.currentMenu and
 * MQS.lastMenu, and goBack reads them to move between the last two screens. The bar's edit, finish
 * and refresh views are handed to the watch-list toolbar classes as static fields.
 */
package com.etnet.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import app.quote.QuoteMainFragment2;
import app.trade.TradeFragment;
import app.watchlist.EditWatchListFragment;
import app.watchlist.TabletWatchListToolbar;
import app.watchlist.WatchListFragment;
import app.watchlist.WatchListToolbar;
import base.BaseFragment2;
import login.LoginHelper;
import notify.NotifyMainFragment;
import notify.SettingsFragment;

/**
 * The menu: a bar with the menu button, the screen's title, the watch-list toolbar and the
 * refresh button, over the list of screens. Menu numbers: 1 watch list, 2 edit watch list,
 * 3 price alerts, 4 trade, 22 quote, 9 settings.
 */
public class MenuFragment extends Fragment {

	/**
	 * MENUS and TITLES are parallel: row i of the list opens MENUS[i] and is labelled TITLES[i],
	 * so both arrays must keep the same length and order.
	 */
	private static final int[] MENUS = { 1, 2, 3, 4, 22, 9 };
	private static final int[] TITLES = { R.string.menu_watchlist, R.string.menu_edit_watchlist, R.string.menu_alerts,
			R.string.menu_trade, R.string.menu_quote, R.string.menu_settings };

	/**
	 * Set on every onCreateView, so it always refers to the fragment whose view was made last.
	 */
	private static MenuFragment instance;
	private ListView menuList;
	private TextView title;
	private View toolbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		View view = inflater.inflate(R.layout.menu_layout, container, false);
		title = view.findViewById(R.id.menu_title);
		toolbar = view.findViewById(R.id.watchlist_toolbar);
		menuList = view.findViewById(R.id.menu_list);
		menuList.setOnItemClickListener((parent, row, position, id) -> switchMenu(MENUS[position]));
		// The menu list starts open only when main_content has no screen yet, e.g. at first start;
		// if a screen is already in place, the list stays closed.
		menuList.setVisibility(getParentFragmentManager().findFragmentById(R.id.main_content) == null ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.menu_button).setOnClickListener(
				v -> menuList.setVisibility(menuList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
		View refresh = view.findViewById(R.id.refresh_icon);
		// The button asks the shown screen to refresh only when that screen is a BaseFragment2;
		// any other screen ignores the tap.
		refresh.setOnClickListener(v -> {
			Fragment screen = getParentFragmentManager().findFragmentById(R.id.main_content);
			if (screen instanceof BaseFragment2) {
				((BaseFragment2) screen).refresh("refresh");
			}
		});
		// On a tablet in landscape the buttons go to TabletWatchListToolbar, which also gets the
		// refresh view; otherwise they go to WatchListToolbar. The orientation is read each time
		// the view is made.
		if (MQS.isTablet && MQS.isLandscape()) {
			TabletWatchListToolbar.editButton = view.findViewById(R.id.edit_mywatch);
			TabletWatchListToolbar.finishButton = view.findViewById(R.id.edit_finish);
			TabletWatchListToolbar.refreshIcon = refresh;
		} else {
			WatchListToolbar.editButton = view.findViewById(R.id.edit_mywatch);
			WatchListToolbar.finishButton = view.findViewById(R.id.edit_finish);
		}
		refreshMenu();
		return view;
	}

	/**
	 * Builds a new screen for a menu number; a number not in MENUS gives null, which switchMenu
	 * treats as nothing to show.
	 */
	private static Fragment create(int menu) {
		switch (menu) {
		case 1:
			return new WatchListFragment();
		case 2:
			return new EditWatchListFragment();
		case 3:
			return new NotifyMainFragment();
		case 4:
			return new TradeFragment();
		case 22:
			return new QuoteMainFragment2();
		case 9:
			return new SettingsFragment();
		}
		return null;
	}

	/** Shows the screen of the menu number in place of the current one. */
	public static void switchMenu(int menu) {
		if (menu == 4 && !MQS.isLoggedIn) {
			// signed out (Settings, Log out): sign in again, as at the start; the trade screen opens once signed in
			LoginHelper.login(() -> switchMenu(4));
			return;
		}
		// lastMenu changes only when the menu differs, so choosing the shown menu again keeps the
		// earlier screen for goBack.
		if (menu != MQS.currentMenu) {
			MQS.lastMenu = MQS.currentMenu;
		}
		MQS.currentMenu = menu;
		Fragment screen = create(menu);
		// currentMenu is already updated at this point, so without a view only MQS records the
		// choice and nothing is shown.
		if (instance == null || screen == null) {
			return;
		}
		instance.menuList.setVisibility(View.GONE);
		// The watch-list toolbar shows only on the edit watch list screen (2). Any edit mode in
		// either toolbar is ended before the screen changes.
		instance.toolbar.setVisibility(menu == 2 ? View.VISIBLE : View.GONE);
		instance.getView().findViewById(R.id.refresh_icon).setVisibility(View.VISIBLE);
		WatchListToolbar.setEditing(false);
		TabletWatchListToolbar.setEditing(false, true);
		// a screen opened over this one (an order's details) goes with it
		instance.getParentFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// commitNow applies the replacement before returning, so refreshMenu and later
		// findFragmentById calls see the new screen.
		instance.getParentFragmentManager().beginTransaction().replace(R.id.main_content, screen).commitNow();
		instance.refreshMenu();
	}

	public static void goToMenu(int menu) {
		switchMenu(menu);
	}

	/** Shows the screen before the current one; with none, closes the screen and shows the menu. */
	public static void goBack() {
		// Example: watch list (1) then trade (4) leaves lastMenu 1. Back shows 1 and sets lastMenu
		// to 4, so a second back returns to trade. Back closes the screen only when lastMenu is 0
		// or equals the current menu.
		if (MQS.lastMenu != 0 && MQS.lastMenu != MQS.currentMenu) {
			switchMenu(MQS.lastMenu);
			return;
		}
		MQS.currentMenu = 0;
		// currentMenu 0 matches no entry, so refreshMenu leaves the title alone; that is why the
		// title is cleared here.
		Fragment screen = instance.getParentFragmentManager().findFragmentById(R.id.main_content);
		if (screen != null) {
			instance.getParentFragmentManager().beginTransaction().remove(screen).commitNow();
		}
		instance.title.setText("");
		instance.menuList.setVisibility(View.VISIBLE);
	}

	/** Labels the entries and the title again, e.g. after a change of language. */
	public static void refreshMenu() {
		// Strings are read from MQS.resources on every call, so a change of language shows after
		// this call. A new adapter replaces the list's entries each time.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = MQS.resources.getString(TITLES[i]);
			if (MENUS[i] == MQS.getCurrentMenu()) {
				instance.title.setText(titles[i]);
			}
		}
		instance.menuList.setAdapter(new ArrayAdapter<String>(MQS.context, android.R.layout.simple_list_item_1, titles));
	}
}
