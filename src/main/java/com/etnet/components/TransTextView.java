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
		setPaintFlags(underline ? getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
	}

	/** Places the text by a gravity spec: "right|center_vertical", "left" ... */
	public void setLocation(String spec) {
		int gravity = spec.contains("right") ? Gravity.RIGHT : Gravity.LEFT;
		setGravity(spec.contains("center_vertical") ? gravity | Gravity.CENTER_VERTICAL : gravity);
	}
}
