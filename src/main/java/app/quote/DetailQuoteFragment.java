/*
 * A quote page of three fields (49, 25, 26) with their labels; each new instance replaces the
 * static instance field.
 */
package app.quote;

import com.telvezo.ssplus.android.R;

/**
 * The trading details of a quote: previous close, lot size and currency.
 */
public class DetailQuoteFragment extends QuotePage {

	/** The page last made, and the code QuoteMainFragment shows on it. */
	public static DetailQuoteFragment instance;
	public String code;

	public DetailQuoteFragment() {
		super(new String[] { "49", "25", "26" }, new int[] { R.string.field_prev_close, R.string.field_lot, R.string.field_currency });
		// Assigning in the constructor means instance always names the most recently constructed
		// page, even one that never got a view.
		instance = this;
	}
}
