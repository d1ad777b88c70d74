/*
 * Sets a view's text size in sp when the view is a TextView. setTextSize and applyTextSize only
 * forward to setSize.
 */
package com.telvezo.tfa;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Text sizes of views found by id: a TextView gets the size in sp, other views are left alone.
 */
public class TextStyler {

	public static void setSize(View view, int sp) {
		// instanceof is false for null, so a missing view is skipped too.
		if (view instanceof TextView) {
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		}
	}

	public static void setTextSize(View view, int sp) {
		setSize(view, sp);
	}

	public static void applyTextSize(View view, int sp) {
		setSize(view, sp);
	}
}
