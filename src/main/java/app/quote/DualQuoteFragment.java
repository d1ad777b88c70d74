/*
 * Shows two codes in columns, each column's text updated from matching feed entries. The code list
 * is built from MQS.currentCode and MQS.recentCodes each time the view is made, and the columns
 * list follows the same order. onFeedUpdate maps an entry to its column by that index. onResume
 * asks for the quotes of both codes.
 */
package app.quote;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import base.BaseFragment2;
import data.AppData;
import feed.FeedEntry;
import feed.FeedGroup;
import feed.FeedItem;

/**
 * Two quotes side by side: the code on the quote screen and the code viewed before it, each
 * with its name, price and change, pushed by the feed.
 */
public class DualQuoteFragment extends BaseFragment2 {

	private final List<String> dualCodes = new ArrayList<String>();
	private final List<TextView> columns = new ArrayList<TextView>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The codes are rebuilt from MQS on every view creation, so a recreated view follows the
		// code shown now. The current code always comes first.
		dualCodes.clear();
		dualCodes.add(MQS.currentCode);
		for (String code : MQS.recentCodes) {
			// This takes the first recent code that differs from the current one. For example,
			// current "700" and recent ["700", "5", "388"] give ["700", "5"]. If no other recent
			// code exists, there is only one column.
			if (!code.equals(MQS.currentCode) && dualCodes.size() < 2) {
				dualCodes.add(code);
			}
		}
		LinearLayout view = new LinearLayout(getContext());
		columns.clear();
		// columns.get(i) is the column of dualCodes.get(i); onFeedUpdate relies on that order.
		for (String code : dualCodes) {
			TextView column = new TextView(getContext());
			column.setPadding(24, 24, 24, 24);
			column.setText(code);
			view.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			columns.add(column);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		final String codeList = TextUtils.join(",", dualCodes);
		// The code list is joined on the main thread before the worker runs, so the worker never
		// reads dualCodes. The request repeats on every resume.
		MQS.executor.execute(() -> AppData.requestQuotes(getString(R.string.dual_quote), codeList));
	}

	@Override
	public void onFeedUpdate(List<FeedItem> items) {
		for (FeedItem item : items) {
			if (item instanceof FeedGroup) {
				for (FeedEntry entry : ((FeedGroup) item).getEntries()) {
					// Entries for codes not in the two columns are skipped.
					int i = dualCodes.indexOf(entry.getCode());
					if (i >= 0) {
						Map<String, Object> f = entry.getFields();
						// The name is picked from fields 2, 3 and 4, followed by fields 34, 40 and
						// 36 on their own lines. A field missing from the entry is printed as
						// "null" by the string concatenation.
						columns.get(i).setText(entry.getCode() + "\n" + MQS.pickLocalized(f.get("2"), f.get("3"), f.get("4"))
								+ "\n" + f.get("34") + "\n" + f.get("40") + " (" + f.get("36") + ")");
					}
				}
			}
		}
	}
}
