package com.etnet.android;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import base.BaseFragment;

/**
 * The launcher activity: the menu's bar on top and the chosen screen in R.id.main_content. A
 * screen can take the back key first (setBackHandler).
 */
public class MainActivity extends FragmentActivity {

	private BaseFragment backHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MQS.init(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commitNow();
		}
	}

	/** The screen whose onBackPressed gets the back key first; null for none. */
	public void setBackHandler(BaseFragment handler) {
		backHandler = handler;
	}

	public void setBackPressedHandler(BaseFragment handler) {
		setBackHandler(handler);
	}

	public void setListener(BaseFragment handler) {
		setBackHandler(handler);
	}

	@Override
	public void onBackPressed() {
		if (backHandler == null || !backHandler.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
