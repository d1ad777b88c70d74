/*
 * Static helpers for quote rows. loadQuotes puts a placeholder StockQuote for each code, and
 * updateQuote copies whichever feed fields arrived into it. The other helpers set a row's update
 * time, A-share tip and suspended icon.
 */
package util;

import android.view.View;
import android.widget.ImageView;

import com.etnet.components.TransTextView;
import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import java.util.List;
import java.util.Map;

import model.StockQuote;

/**
 * Fills list rows' quotes from feed fields and shows their update time and status.
 */
public class NameTextUtil {

	/** Names kept in the language they were made in; dropped when the language changes. */
	public static Map<String, String> cachedNames;

	/** Puts an empty quote for every code; the feed fills them. */
	public static void loadQuotes(List<String> codes, Map<String, Object> quotes) {
		// An existing quote is kept, so values already filled survive a reload, and a duplicate
		// code makes one entry.
		for (String code : codes) {
			if (!quotes.containsKey(code)) {
				quotes.put(code, new StockQuote(code));
			}
		}
	}

	/** Copies the feed fields that came into the quote. */
	public static void updateQuote(String code, StockQuote quote, Map<String, Object> fields) {
		// Only fields present in the map change the quote; absent ones keep their last value. When
		// any of fields 2, 3 or 4 arrived, MQS.pickLocalized picks the name from them.
		if (fields.containsKey("2") || fields.containsKey("3") || fields.containsKey("4")) {
			quote.setName(MQS.pickLocalized(fields.get("2"), fields.get("3"), fields.get("4")));
		}
		if (fields.containsKey("5")) quote.setMarket(String.valueOf(fields.get("5")));
		if (fields.containsKey("34")) quote.setNominal(String.valueOf(fields.get("34")));
		if (fields.containsKey("40")) quote.setChange(String.valueOf(fields.get("40")));
		if (fields.containsKey("36")) quote.setChangePercent(String.valueOf(fields.get("36")));
		if (fields.containsKey("38")) quote.setStatus(String.valueOf(fields.get("38")));
	}

	/** Shows the tip and the update time, [date, time], of the last request. */
	public static void setUpdateTime(String[] codeResults, TransTextView view, String tip) {
		// A null array, or one with no time, shows only the tip; otherwise the array needs at
		// least two entries. Example: tip "Updated" with ["D", "T"] shows "Updated D T".
		if (codeResults == null || codeResults[1] == null) {
			view.setText(tip);
		} else {
			view.setText(tip + " " + codeResults[0] + " " + codeResults[1]);
		}
	}

	/** The tip of an A-share's field 315 (its market, shown before its name), or null when empty. */
	public static String buildTip(String field315) {
		// field315 must not be null; an empty one gives null rather than a tip.
		return field315.equals("") ? null : MQS.resources.getString(R.string.ashare_tip, field315);
	}

	public static String toDisplayName(String field315) {
		return buildTip(field315);
	}

	public static String toRealtimeTip(String field315) {
		return buildTip(field315);
	}

	/** A suspended code ("S") shows the suspended icon in place of the arrow. */
	public static void setStatusIcon(String status, ImageView arrow) {
		// Any other status leaves the arrow's background and visibility as they were.
		if ("S".equals(status)) {
			arrow.setBackgroundResource(R.drawable.status_suspend);
			arrow.setVisibility(View.VISIBLE);
		}
	}
}
