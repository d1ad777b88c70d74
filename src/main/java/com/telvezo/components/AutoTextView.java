/*
 * Keeps the text on one line and lets AppCompat autosizing choose 8 to 18 sp in 1 sp steps, so
 * long text shrinks instead of wrapping.
 */
package com.telvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text view whose text shrinks to fit its width.
 */
public class AutoTextView extends AppCompatTextView {

	public AutoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLines(1);
		setAutoSizeTextTypeUniformWithConfiguration(8, 18, 1, TypedValue.COMPLEX_UNIT_SP);
	}
}
