/*
 * Maps a price-change string to the colour, arrow and visibility that a view applies.
 */
package ui;

import android.content.Context;
import android.view.View;

import com.telvezo.ssplus.android.R;

import s1.AppSettings;

/**
 * Colours and arrows for a price change.
 */
public class ColorUtil {

	/**
	 * Returns [text colour, arrow drawable, arrow visibility] for a change such as "0.25" or
	 * "-1.2": up colour and arrow above zero, down below (the colours swapped under the setting
	 * "Red up, green down"), and the default colour with no arrow at zero or for a value that is
	 * not a number.
	 */
	public static int[] getChangeColors(Context ctx, String change, int defaultColorRes) {
		double value;
		try {
			// Text that doesn't parse counts as zero. "NaN" parses but is neither above nor below
			// zero, and "-0" gives -0.0, which is not below zero, so both take the default.
			value = Double.parseDouble(change);
		} catch (NumberFormatException e) {
			value = 0;
		}
		// Setting "1" swaps the two colour resources; the arrow still follows the sign.
		boolean redUp = AppSettings.color.equals("1");
		if (value > 0) {
			return new int[] { ctx.getColor(redUp ? R.color.down : R.color.up), R.drawable.arrow_up, View.VISIBLE };
		} else if (value < 0) {
			return new int[] { ctx.getColor(redUp ? R.color.up : R.color.down), R.drawable.arrow_down, View.VISIBLE };
		}
		// The arrow is INVISIBLE rather than GONE, so it keeps its space in the layout.
		return new int[] { ctx.getColor(defaultColorRes), R.drawable.arrow_up, View.INVISIBLE };
	}
}
