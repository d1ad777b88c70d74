/*
 * Checks the watch list on menu 1 against the stub quote server. It covers rows of code, name,
 * price, change and percent, the rise and fall colours and their swap by the colour setting, the
 * refresh's loading state, a row click opening its quote, and that an empty list sends no quote
 * request. Rows are read through rows() as " | "-joined texts and compared with what the quote
 * server holds now.
 */
package app.watchlist;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.QuoteServer;
import testsupport.ScreenCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WatchListTest extends ScreenCase {

	private String price(String code) {
		// The quote server's stocks are read under a lock on the server object. The price is
		// formatted as the server formats it, so it can be found inside a row's text.
		synchronized (quotes) {
			return QuoteServer.format(quotes.stocks.get(code).price, quotes.stocks.get(code).price);
		}
	}

	@Test
	public void showsSavedCodesWithServerQuotes() throws Exception {
		launch("700,5,388");
		open(1);
		waitFor("three rows", () -> rows(R.id.listView).size() == 3 && rows(R.id.listView).get(2).contains("HKEX"));
		List<String> rows = rows(R.id.listView);
		// Price, change and percent are matched by shape, not by value, because the server's
		// prices move; only the code and name are fixed.
		assertTrue(rows.get(0), rows.get(0).matches("700 \\| HK Tencent Holdings \\| \\d+\\.\\d\\d \\| [+-]\\d+\\.\\d\\d \\| \\([+-]\\d+\\.\\d\\d%\\)"));
		assertTrue(rows.get(1), rows.get(1).startsWith("5 | HK HSBC Holdings | "));
		assertTrue(rows.get(2), rows.get(2).startsWith("388 | HK HKEX | "));
		View row = ((ListView) view(R.id.listView)).getChildAt(0);
		TextView change = (TextView) row.findViewById(R.id.change);
		// A change starting with + must use R.color.up, and any other change R.color.down.
		int expected = activity.getColor(change.getText().toString().startsWith("+") ? R.color.up : R.color.down);
		assertEquals(expected, change.getCurrentTextColor());
		assertTrue(((TextView) view(R.id.time)).getText().toString().matches("Last update: \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The view made again must fill its rows afresh from the quotes.
		remakeView(activity.getSupportFragmentManager().findFragmentById(R.id.main_content));
		waitFor("the rows of a view made again", () -> rows(R.id.listView).size() == 3 && rows(R.id.listView).get(2).contains("HKEX"));
	}

	@Test
	public void redUpSettingDrawsARiseRed() throws Exception {
		// Colour setting "1" swaps the colours, so a rise is drawn with R.color.down and a fall
		// with R.color.up.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("color", "1").commit();
		launch("700");
		open(1);
		waitFor("the row", () -> rows(R.id.listView).size() == 1 && rows(R.id.listView).get(0).contains("Tencent"));
		TextView change = (TextView) ((ListView) view(R.id.listView)).getChildAt(0).findViewById(R.id.change);
		int expected = activity.getColor(change.getText().toString().startsWith("+") ? R.color.down : R.color.up);
		assertEquals(expected, change.getCurrentTextColor());
	}

	@Test
	public void emptyListFetchesNothing() throws Exception {
		int before = quotes.quoteRequests;
		launch(null);
		open(1);
		assertEquals(View.VISIBLE, view(R.id.listView).getVisibility());
		assertEquals(0, rows(R.id.listView).size());
		// The pause gives a request time to reach the server before the count is compared. With no
		// codes the count must not move.
		Thread.sleep(200);
		assertEquals(before, quotes.quoteRequests);
	}

	@Test
	public void refreshShowsLoadingThenNewPrices() throws Exception {
		launch("700");
		open(1);
		waitFor("first row", () -> rows(R.id.listView).size() == 1 && rows(R.id.listView).get(0).contains("Tencent"));
		view(R.id.refresh_icon).performClick();
		// Right after the click, the loading view replaces the list, before any reply arrives.
		assertEquals(View.VISIBLE, view(R.id.fullscreen_loading_style).getVisibility());
		assertEquals(View.GONE, view(R.id.listView).getVisibility());
		waitFor("the server's new price", () -> view(R.id.listView).getVisibility() == View.VISIBLE
				&& rows(R.id.listView).get(0).contains(" | " + price("700") + " | "));
	}

	@Test
	public void rowOpensItsQuote() throws Exception {
		launch("700,5");
		open(1);
		waitFor("two rows", () -> rows(R.id.listView).size() == 2 && rows(R.id.listView).get(1).contains("HSBC"));
		ListView list = (ListView) view(R.id.listView);
		// Clicking the second row, at position 1, selects code 5, records menu 1 as the last menu
		// and switches to menu 22.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("5", MQS.selectedCode);
		assertEquals("5", MQS.currentCode);
		assertEquals(1, MQS.lastMenu);
		assertEquals(22, MQS.getCurrentMenu());
	}
}
