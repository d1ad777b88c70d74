/*
 * A TextView with two helpers for styling it at run time. One turns the underline paint flag on or
 * off; the other turns a layout-style gravity string into Gravity bits.
 */
package com.etnet.components;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The text view of the app's layouts; it can underline its text as a link.
 */
public class TransTextView extends TextView {

	public TransTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Underlines the text, as a link, or not. */
	public void setBottomlineText(boolean underline) {
		// OR sets and AND NOT clears only the underline bit, leaving other paint flags as they
		// are.
		setPaintFlags(underline ? getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
	}

	/** Places the text as a gravity written in a layout: "right|center_vertical". */
	public void setLocation(String gravity) {
		int value = 0;
		// Each name between '|' adds its bit, and names outside this list add 0. Example:
		// "right|center_vertical" gives Gravity.RIGHT | Gravity.CENTER_VERTICAL.
		for (String name : gravity.split("\\|")) {
			value |= name.equals("left") ? Gravity.LEFT : name.equals("right") ? Gravity.RIGHT : name.equals("top") ? Gravity.TOP
					: name.equals("bottom") ? Gravity.BOTTOM : name.equals("center_vertical") ? Gravity.CENTER_VERTICAL
					: name.equals("center_horizontal") ? Gravity.CENTER_HORIZONTAL : name.equals("center") ? Gravity.CENTER : 0;
		}
		setGravity(value);
	}
}
