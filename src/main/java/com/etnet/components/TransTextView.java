package com.etnet.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of the app's layouts.
 */
public class TransTextView extends TextView {

	public TransTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
