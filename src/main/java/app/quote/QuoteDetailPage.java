/*
 * A quote page of fields 16 and 17 labelled bid and ask.
 */
package app.quote;

import com.telvezo.ssplus.android.R;

/**
 * The bid and the ask of a quote.
 */
public class QuoteDetailPage extends QuotePage {

	public QuoteDetailPage() {
		super(new String[] { "16", "17" }, new int[] { R.string.field_bid, R.string.field_ask });
	}
}
