package com.etnet.android;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import base.BaseFragment2;

/**
 * The launcher activity: the menu's bar on top and the chosen screen in R.id.main_content.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MQS.init(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commitNow();
		}
	}

	/** The screen shown handles the back key first. */
	@Override
	public void onBackPressed() {
		Fragment screen = getSupportFragmentManager().findFragmentById(R.id.main_content);
		if (!(screen instanceof BaseFragment2 && ((BaseFragment2) screen).onBackPressed())) {
			super.onBackPressed();
		}
	}
}
