/*
 * Shows chosen fields of MQS.currentCode as labelled lines in a TextView. Feed entries for that
 * code are merged into one map and passed to update() for subclasses. The text is then rebuilt
 * from lines(). Message 201 requests the code's quote again off the main thread. Message 1001
 * empties the map, calls update(null) and redraws.
 */
package app.quote;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etnet.global.MQS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import base.BaseFragment2;
import data.AppData;
import feed.FeedEntry;
import feed.FeedGroup;
import feed.FeedItem;

/**
 * A page of the quote screen: fields of MQS.currentCode as "label  value" lines, filled from the
 * feed batches it is handed (a batch handed twice counts once), fetched again on message 201
 * and cleared on 1001 (the code changed).
 */
public class QuotePage extends BaseFragment2 {

	/**
	 * fieldIds and labels are parallel: labels[i] is the string resource shown before the value of
	 * fieldIds[i], so the two must be the same length.
	 */
	private final String[] fieldIds;
	private final int[] labels;
	/**
	 * Fields accumulate across batches, so a batch carrying only the price keeps the high, low and
	 * other fields from earlier ones.
	 */
	private final Map<String, Object> fields = new HashMap<String, Object>();
	private List<FeedItem> lastBatch;
	private TextView text;

	protected QuotePage(String[] fieldIds, int[] labels) {
		this.fieldIds = fieldIds;
		this.labels = labels;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		text = new TextView(getContext());
		text.setPadding(24, 24, 24, 24);
		text.setTextSize(16);
		// The map outlives the view, so a recreated view at once shows the fields already
		// received.
		show();
		return text;
	}

	@Override
	public void onFeedUpdate(List<FeedItem> items) {
		// Only the list object last handled is skipped, by reference; an equal list in a new
		// object is handled again.
		if (items == lastBatch) {
			return;
		}
		lastBatch = items;
		for (FeedItem item : items) {
			if (item instanceof FeedGroup) {
				for (FeedEntry entry : ((FeedGroup) item).getEntries()) {
					// The current code is read per entry, so entries for other codes or for the
					// previous code are ignored.
					if (entry.getCode().equals(MQS.currentCode)) {
						fields.putAll(entry.getFields());
						// Subclasses get only this entry's fields, not the merged map.
						update(entry.getFields());
						show();
					}
				}
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 201) {
			// The code is read on the main thread; the worker gets a fixed copy even if the code
			// changes meanwhile.
			final String code = MQS.currentCode;
			MQS.executor.execute(() -> AppData.fetchQuotes(code, ""));
		} else if (msg.what == 1001) {
			// The map is cleared before update(null) so the redraw shows empty values, and
			// subclasses such as QuoteChartPage reset their own state.
			fields.clear();
			update(null);
			show();
		}
	}

	/** A batch's fields of the code; null when the code changed. */
	protected void update(Map<String, Object> received) {
	}

	protected String lines() {
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < fieldIds.length; i++) {
			Object value = fields.get(fieldIds[i]);
			// A missing value prints as empty, and only lines after the first are preceded by a
			// newline. For example, with fields 16 and 17 and only 16 = 10.2, the text is "<bid
			// label>  10.2\n<ask label>  ".
			lines.append(i == 0 ? "" : "\n").append(getString(labels[i])).append("  ").append(value == null ? "" : value);
		}
		return lines.toString();
	}

	private void show() {
		// Before onCreateView there is no TextView; fields still merge and are shown once the view
		// is made.
		if (text != null) {
			text.setText(lines());
		}
	}
}
