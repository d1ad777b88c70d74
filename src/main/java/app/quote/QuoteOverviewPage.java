/*
 * A quote page of six fields (34, 40, 36, 41, 42, 37) paired in order with labels for price,
 * change, change percent, high, low and volume.
 */
package app.quote;

import com.telvezo.ssplus.android.R;

/**
 * The overview of a quote: price, change, change percent, high, low and volume.
 */
public class QuoteOverviewPage extends QuotePage {

	public QuoteOverviewPage() {
		super(new String[] { "34", "40", "36", "41", "42", "37" }, new int[] { R.string.field_price, R.string.field_change,
				R.string.field_change_percent, R.string.field_high, R.string.field_low, R.string.field_volume });
	}
}
