package com.etnet.components;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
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
}
