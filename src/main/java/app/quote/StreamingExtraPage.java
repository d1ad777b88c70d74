/*
 * A quote page of fields 49, 25 and 26 labelled previous close, lot size and currency.
 */
package app.quote;

import com.telvezo.ssplus.android.R;

/**
 * The trading details of an A-share quote: previous close, lot size and currency.
 */
public class StreamingExtraPage extends QuotePage {

	public StreamingExtraPage() {
		super(new String[] { "49", "25", "26" }, new int[] { R.string.field_prev_close, R.string.field_lot, R.string.field_currency });
	}
}
