/*
 * Hosts the menu in menu_frame and the chosen screen in main_content, and routes the back key.
 * onCreate sets up MQS and logs in before the framework restores fragments, and adds the menu only
 * on a fresh start. After a language restart, onStart switches back to MQS.currentMenu. A
 * registered BaseFragment gets the back key first; otherwise a BaseFragment2 screen that is not a
 * BaseFragment gets it, and only then the default.
 */
package com.etnet.android;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import base.BaseFragment;
import base.BaseFragment2;
import login.LoginHelper;
import s1.AppSettings;

/**
 * The launcher activity: the menu's bar on top and the chosen screen in R.id.main_content. A
 * screen can take the back key first (setBackHandler).
 */
public class MainActivity extends FragmentActivity {

	private BaseFragment backHandler;
	/** Charts open in portrait (the settings' chart mode), else in landscape. */
	public static boolean portraitChartMode = true;
	public final UiController uiController = new UiController();

	/** Brings the activity's shared views to the current language. */
	public static class UiController {
		public void refresh(MainActivity activity) {
			// The activity argument is not read; the menu is refreshed through MenuFragment's
			// static method.
			MenuFragment.refreshMenu();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These calls come before super.onCreate, which recreates saved fragments, so restored
		// screens find MQS set up.
		MQS.init(this);
		LoginHelper.login();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// On recreation the fragment manager restores the menu fragment itself. commitNow makes
		// the menu exist before onCreate returns.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commitNow();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag is cleared before switching, so the switch happens once per restart.
		if (AppSettings.activityRestarted) {
			// started again in a new language: back to the screen it was showing
			AppSettings.activityRestarted = false;
			MenuFragment.switchMenu(MQS.currentMenu);
		}
	}

	public static void setPortraitChartMode(boolean portrait) {
		portraitChartMode = portrait;
	}

	/** The screen whose onBackPressed gets the back key first; null for none. */
	public void setBackHandler(BaseFragment handler) {
		// The handler is kept until replaced or cleared with null.
		backHandler = handler;
	}

	/**
	 * The back key goes to the registered handler; with none, to the screen shown unless it is a
	 * BaseFragment, which takes it only while registered.
	 */
	@Override
	public void onBackPressed() {
		Fragment screen = getSupportFragmentManager().findFragmentById(R.id.main_content);
		// For example, a registered handler gets the key whatever is shown; with none, a shown
		// TradeFragment gets it, while a shown BaseFragment that is not registered gets nothing.
		BaseFragment2 handler = backHandler != null ? backHandler
				: screen instanceof BaseFragment2 && !(screen instanceof BaseFragment) ? (BaseFragment2) screen : null;
		if (handler == null || !handler.onBackPressed()) {
			// The default pops the back stack, such as an OrderDetailsFragment added over the
			// order book, or finishes the activity when the stack is empty.
			super.onBackPressed();
		}
	}
}
