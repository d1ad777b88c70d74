/*
 * A quote page with no labelled fields that shows every price received for the current code,
 * oldest first. update() appends field 34 from each batch and clears on a code change.
 */
package app.quote;

import android.text.TextUtils;

import com.telvezo.ssplus.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The chart of a quote: the prices received since the code was opened, oldest first.
 */
public class QuoteChartPage extends QuotePage {

	private final List<String> prices = new ArrayList<String>();

	public QuoteChartPage() {
		super(new String[0], new int[0]);
	}

	@Override
	protected void update(Map<String, Object> received) {
		if (received == null) {
			// A null means the code changed, which QuotePage signals on message 1001, so the old
			// code's prices are dropped.
			prices.clear();
		} else if (received.containsKey("34")) {
			// A batch without field 34 adds nothing. Repeated prices are all kept; for example,
			// two batches at 10.5 give "10.5  10.5".
			prices.add(String.valueOf(received.get("34")));
		}
	}

	@Override
	protected String lines() {
		return getString(R.string.field_prices) + "\n" + TextUtils.join("  ", prices);
	}
}
