/*
 * Shows the latest value and change of each code in indexCodes on one line. refresh() runs on
 * every resume and requests the codes off the main thread. onFeedUpdate takes matching entries
 * from any batch and keeps the last text per code. The line is then redrawn from all the texts
 * kept.
 */
package app.quote;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etnet.global.MQS;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import base.BaseFragment2;
import data.AppData;
import feed.FeedEntry;
import feed.FeedGroup;
import feed.FeedItem;

/**
 * The index bar over the quote: each index's value and change, fetched when shown and on
 * refresh(), and taken from any feed batch that holds them.
 */
public class IndexBarFragment extends BaseFragment2 {

	/**
	 * This is not final so a subclass constructor can swap the codes before any view or refresh
	 * uses them.
	 */
	protected String[] indexCodes = { "HSI", "HSCEI" };
	/**
	 * The map keeps codes in the order their first entry arrived and keeps only the latest text
	 * per code. It outlives pause and resume, so old values stay on screen until new ones come.
	 */
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	private TextView text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		text = new TextView(getContext());
		text.setPadding(24, 8, 24, 8);
		text.setBackgroundColor(0xFFF0F0F0);
		return text;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	public void refresh() {
		final String codeList = TextUtils.join(",", indexCodes);
		// Only the joined string goes to the worker thread.
		MQS.executor.execute(() -> AppData.fetchQuotes(codeList, ""));
	}

	@Override
	public void onFeedUpdate(List<FeedItem> items) {
		for (FeedItem item : items) {
			if (item instanceof FeedGroup) {
				for (FeedEntry entry : ((FeedGroup) item).getEntries()) {
					// Entries for codes not in indexCodes are ignored, so other screens' quotes in
					// the same batch do not reach the bar.
					if (Arrays.asList(indexCodes).contains(entry.getCode())) {
						Map<String, Object> f = entry.getFields();
						values.put(entry.getCode(), entry.getCode() + " " + f.get("34") + " " + f.get("40"));
					}
				}
			}
		}
		// The bar is redrawn for every batch, including one with no index entry. The texts are
		// joined with three spaces, for example "HSI 18000 -50   HSCEI 6200 -20".
		text.setText(TextUtils.join("   ", values.values()));
	}
}
