/*
 * Drives the quote screen end to end. Each test calls launch, opens menu 22 on a code, acts on
 * views and waits with waitFor until the screen shows what the stub quote server holds. The stub's
 * state in quotes and static fields such as MQS.recentCodes and MQS.alertCount outlive a test, so
 * reset clears them and sets a 300 ms feed before each test, and slowFeed restores 3000 after it.
 * The update mode is written to preferences before launch because the activity reads it only when
 * it starts. Helpers read the title, the tip bar and the shown pager page as text.
 */
package app.quote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.etnet.android.MenuFragment;
import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import data.AppData;
import menu.MenuState;
import menu.QuoteSelection;
import stubs.QuoteServer;
import testsupport.ScreenCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quote screen (menu 22) through MainActivity and the stub quote server.
 */
public class QuoteTest extends ScreenCase {

	/**
	 * A 300 ms feed makes the stub's prices move within waitFor's reach. Mode "1" is the default
	 * each test starts from. alertCount -1 lets the alert test wait for the screen to read a real
	 * count. Clearing recentCodes makes the opened code the only recent one, and clearing the
	 * alerts and the "700" reminder keeps one test's stub state from another.
	 */
	@Before
	public void reset() {
		AppData.feedInterval = 300;
		updateMode("1");
		MQS.alertCount = -1;
		MQS.recentCodes.clear();
		quotes.alerts.clear();
		quotes.reminders.remove("700");
	}

	@After
	public void slowFeed() {
		// Restores the slower feed after every test, pass or fail.
		AppData.feedInterval = 3000;
	}

	private void openCode(String code) throws Exception {
		// The code and the changed flag are set before menu 22 opens, so the screen loads this
		// code. The wait needs the code without its "SH." prefix plus a name after two spaces:
		// "SH.600000" matches "600000  SH SPD Bank".
		MQS.selectedCode = code;
		MQS.codeChanged = true;
		open(22);
		waitFor("the title of " + code, () -> title().contains(code.replace("SH.", "")) && title().split("  ").length > 1);
	}

	private String title() {
		return ((TextView) view(R.id.codename)).getText().toString();
	}

	private String tip() {
		return ((TextView) view(R.id.rt_tips_bar)).getText().toString();
	}

	/** The texts of the page shown. */
	private String page() {
		// Reads whichever pager page is current; a page whose view isn't built yet gives "", so
		// startsWith checks fail and waitFor keeps waiting.
		QuoteMainFragment2 quote = QuoteMainFragment2.instance;
		View page = quote.fragments.get(quote.currentPage).getView();
		return page == null ? "" : String.join("\n", texts(page));
	}

	private String price(String code) {
		// Reads under the quotes lock, the same lock the alert test holds while it fills the
		// stub's alerts.
		synchronized (quotes) {
			QuoteServer.Stock s = quotes.stocks.get(code);
			return QuoteServer.format(s.price, s.price);
		}
	}

	private String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Checks that the microphone started the recognise-speech action with the expected prompt,
	 * then returns said as the only result with RESULT_OK and idles, so the screen acts on it
	 * before the caller asserts.
	 */
	private void speak(String said) throws Exception {
		view(R.id.microphone).performClick();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		assertEquals("Say a stock code or name", asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(said))));
		idle();
	}

	private void installRecogniser() {
		// Registers a resolver for the speech action, so the screen finds a recogniser; without it
		// the voice test expects a toast instead.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "speech";
		info.activityInfo.name = "Recogniser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
	}

	/** Saves the update mode as the settings screen does; the activity reads it when it starts. */
	private static void updateMode(String mode) {
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("update", mode).commit();
	}

	@Test
	public void watchListRowOpensQuoteThatMovesWithServer() throws Exception {
		// Launching with "700,5" puts two rows in the watch list, with Tencent first.
		launch("700,5");
		open(1);
		waitFor("rows", () -> rows(R.id.listView).size() == 2 && rows(R.id.listView).get(0).contains("Tencent"));
		ListView list = (ListView) view(R.id.listView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor("the title", () -> title().equals("00700  Tencent Holdings"));
		// A Hong Kong code hides the A-share flag.
		assertEquals(View.GONE, view(R.id.ah_flag).getVisibility());
		waitFor("the index bar", () -> texts(view(R.id.indexbar_content)).size() > 0 && texts(view(R.id.indexbar_content)).get(0).startsWith("HSI "));
		waitFor("the server's price", () -> page().startsWith("Price  " + price("700") + "\n"));
		// Keeps the first price, then waits for the stub to move it and the page to follow, which
		// shows that the quote updates by itself.
		String first = price("700");
		waitFor("a moved price", () -> !price("700").equals(first) && page().startsWith("Price  " + price("700") + "\n"));
		// The shown page must be the six overview lines in order; Change has two decimals and an
		// optional sign, and Volume is digits only.
		assertTrue(page(), page().matches("(?s)Price .*\nChange  [+-]?\\d+\\.\\d\\d\nChange %  .*%\nHigh  .*\nLow  .*\nVolume  \\d+"));
	}

	@Test
	public void aShareShowsFlagAndTip() throws Exception {
		launch(null);
		openCode("SH.600000");
		// The title drops the "SH." prefix but puts "SH" before the name.
		assertEquals("600000  SH SPD Bank", title());
		assertEquals(View.VISIBLE, view(R.id.ah_flag).getVisibility());
		assertEquals("SH A-share, real-time quote", tip());
		assertEquals(View.GONE, view(R.id.dual_quote).getVisibility());
		// Under mode "1" an A-share still shows the refresh icon, and the dual-quote button is
		// gone.
		assertEquals(View.VISIBLE, view(R.id.refresh).getVisibility());
		waitFor("the snapshot's price", () -> page().startsWith("Price  8."));
	}

	@Test
	public void searchPopupChangesCode() throws Exception {
		launch(null);
		openCode("700");
		// Opening search hides the title bar and shows the popup bar in its place.
		view(R.id.quote_search).performClick();
		assertEquals(View.GONE, view(R.id.title_bar).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.popup_bar).getVisibility());
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView found = (ListView) popup.getContentView();
		// reset cleared the recent codes, so the opened code is the only suggestion.
		assertEquals("the recent codes", "700", found.getAdapter().getItem(0));
		((EditText) view(R.id.popup_edit)).setText("5");
		waitFor("the search result", () -> "5  HSBC Holdings".equals(found.getAdapter().getItem(0)));
		// Typing "5" must give exactly one match.
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		waitFor("the new title", () -> title().equals("00005  HSBC Holdings"));
		// Picking a result closes the popup and brings the title bar back.
		assertFalse(popup.isShowing());
		assertEquals(View.VISIBLE, view(R.id.title_bar).getVisibility());
		assertEquals(View.GONE, view(R.id.popup_bar).getVisibility());
	}

	@Test
	public void voiceChangesCode() throws Exception {
		launch(null);
		openCode("700");
		view(R.id.microphone).performClick();
		// Before installRecogniser no activity handles the speech action, so the click gives a
		// toast.
		assertEquals("Voice input cannot be used on this phone", ShadowToast.getTextOfLatestToast());
		installRecogniser();
		speak("00388");
		waitFor("the spoken code", () -> title().equals("00388  HKEX"));
		// The leading zeros of the spoken "00388" are dropped from the code, while the title shows
		// it padded.
		assertEquals("388", MQS.currentCode);
	}

	@Test
	public void voiceNumberRule() throws Exception {
		launch(null);
		openCode("700");
		installRecogniser();
		// Each case pairs what was said with the code it must select: spaced digits, a six-digit
		// A-share number, a stock name and "TH".
		String[][] cases = { { "0 0 0 0 5", "5" }, { "600000", "SH.600000" }, { "HSBC Holdings", "5" }, { "TH", "700" } };
		for (String[] c : cases) {
			speak(c[0]);
			assertEquals(c[0], c[1], MQS.currentCode);
		}
		speak("nothing like a stock");
		assertEquals("No stock found for what was said", ShadowToast.getTextOfLatestToast());
		// An unmatched phrase gives a toast and keeps the code that the last case left.
		assertEquals("700", MQS.currentCode);
	}

	@Test
	public void addToWatchListShowsInWatchList() throws Exception {
		launch("5");
		openCode("700");
		view(R.id.add_protfolio).performClick();
		assertEquals("Add this stock to the watch list?", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming appends the code after the listed one.
		assertEquals(Arrays.asList("5", "700"), MQS.watchList);
		open(1);
		waitFor("the added row", () -> rows(R.id.listView).size() == 2 && rows(R.id.listView).get(1).startsWith("700 | HK Tencent"));
	}

	@Test
	public void addRefusesListedNamelessAndTwentyFirst() throws Exception {
		launch("5,700");
		openCode("700");
		view(R.id.add_protfolio).performClick();
		// 700 is already listed, so the button refuses before any confirmation.
		assertEquals("This code is already in the watch list", dialogMessage());
		MQS.selectedCode = "99999";
		MQS.codeChanged = true;
		open(22);
		// "99999" has no name, so the title stays at its placeholder and the add is refused.
		waitFor("the placeholder", () -> title().equals("Code  Name"));
		view(R.id.add_protfolio).performClick();
		assertEquals("Invalid code, cannot add", dialogMessage());
		// Nineteen codes, without 700, so there is still room and the prompt appears.
		MQS.saveWatchList(Arrays.asList("1,2,3,4,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20".split(",")), false);
		openCode("700");
		view(R.id.add_protfolio).performClick();
		assertEquals("Add this stock to the watch list?", dialogMessage());
		// Adding "21" fills the list to twenty, so the next tap hits the limit.
		MQS.addWatch("21", false);
		view(R.id.add_protfolio).performClick();
		assertEquals("The watch list holds at most 20 codes", dialogMessage());
	}

	@Test
	public void portfolioPopupRefusesListedAndTwentyFirst() throws Exception {
		// Portfolio setting "1" makes the add button open a popup, whose second child is clicked.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("portfolio", "1").commit();
		launch("5");
		for (String code : new String[] { "5", "700" }) {
			openCode(code);
			view(R.id.add_protfolio).performClick();
			((LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
			// The first round, "5", is already listed; after twenty codes are saved, the second
			// round, "700", meets the limit.
			assertEquals(code.equals("5") ? "This code is already in the watch list" : "The watch list holds at most 20 codes", dialogMessage());
			MQS.saveWatchList(Arrays.asList("1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20".split(",")), false);
		}
		// Neither refusal added a code.
		assertEquals(20, MQS.watchList.size());
	}

	@Test
	public void refreshIconAndSwipe() throws Exception {
		// Mode "0" is manual refresh, so the refresh icon must show.
		updateMode("0");
		launch(null);
		openCode("700");
		assertEquals(View.VISIBLE, view(R.id.refresh).getVisibility());
		waitFor("the first price", () -> page().startsWith("Price  " + price("700") + "\n"));
		int before = quotes.quoteRequests;
		Thread.sleep(700);
		// With the 300 ms feed, a timer would send about two requests in 700 ms; at most one is
		// allowed here.
		assertTrue("no push in manual mode", quotes.quoteRequests - before <= 1);
		view(R.id.refresh).performClick();
		waitFor("a refreshed price", () -> quotes.quoteRequests > before + 1 && page().startsWith("Price  " + price("700") + "\n"));
		((ViewPager) view(R.id.viewpager)).setCurrentItem(2);
		idle();
		LinearLayout dots = (LinearLayout) view(R.id.pageControl);
		assertEquals(5, dots.getChildCount());
		for (int i = 0; i < 5; i++) {
			int dot = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
			assertEquals(i == 2 ? R.drawable.page_indicator_focused : R.drawable.page_indicator, dot);
		}
		// Refreshing on page 2 fills the bid and ask page with the stub's prices.
		view(R.id.refresh).performClick();
		waitFor("the bid page", () -> page().startsWith("Bid  ") && page().contains("Ask  " + QuoteServer.format(
				Double.parseDouble(price("700")) + 0.2, 380)));
	}

	@Test
	public void timerRefreshes() throws Exception {
		updateMode("2");
		launch(null);
		openCode("700");
		// Mode "2" refreshes on a timer, so there is no refresh icon, and the request count grows
		// without clicks.
		assertEquals(View.GONE, view(R.id.refresh).getVisibility());
		int before = quotes.quoteRequests;
		waitFor("a timed refresh", () -> quotes.quoteRequests >= before + 1 && page().startsWith("Price  " + price("700") + "\n"));
	}

	@Test
	public void alertAddsAndShowsServerAnswers() throws Exception {
		launch(null);
		openCode("700");
		// reset set -1, so 0 means the screen has read the stub's alert count.
		waitFor("the alert count", () -> MQS.alertCount == 0);
		idle();
		// A price of 400 is accepted; an empty price is refused with its own toast.
		String[][] cases = { { "400", "Price alert added" }, { "", "The price alert could not be added" } };
		for (String[] c : cases) {
			view(R.id.alert).performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertEquals("700  Tencent Holdings", ((TextView) popup.getContentView().findViewById(R.id.alert_title)).getText().toString());
			((EditText) popup.getContentView().findViewById(R.id.alert_price)).setText(c[0]);
			popup.getContentView().findViewById(R.id.alert_add).performClick();
			waitFor(c[1], () -> c[1].equals(ShadowToast.getTextOfLatestToast()));
		}
		// Fills the stub up to MAX_ALERTS under its lock, so the next add is refused by the
		// server.
		synchronized (quotes) {
			while (quotes.alerts.get("demo").size() < QuoteServer.MAX_ALERTS) quotes.alerts.get("demo").add(new String[] { "5", "60" });
		}
		view(R.id.alert).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditText) popup.getContentView().findViewById(R.id.alert_price)).setText("390");
		popup.getContentView().findViewById(R.id.alert_add).performClick();
		waitFor("the server's limit", () -> "The server holds the most price alerts it allows".equals(ShadowToast.getTextOfLatestToast()));
		// After the server's refusal the screen records a count of 20.
		assertEquals(20, MQS.alertCount);
		view(R.id.alert).performClick();
		// With 20 recorded, the tap is refused locally by a toast.
		assertEquals("At most 20 price alerts", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dualQuoteShowsCodeAndThePreviousOne() throws Exception {
		launch(null);
		// Opening 5 first makes it the previous code, which the dual view shows second.
		openCode("5");
		openCode("700");
		view(R.id.dual_quote).performClick();
		waitFor("two quotes", () -> texts(view(R.id.main_content)).size() == 2 && texts(view(R.id.main_content)).get(0).contains("Tencent")
				&& texts(view(R.id.main_content)).get(1).contains("HSBC"));
		assertTrue(texts(view(R.id.main_content)).get(0).startsWith("700\nTencent Holdings\n"));
		assertTrue(texts(view(R.id.main_content)).get(1).startsWith("5\nHSBC Holdings\n"));
	}

	@Test
	public void reminderTipLinksToMenu8() throws Exception {
		// The ex-dividend date is 14 days ahead; any 14 days in a row hold 10 weekdays, hence "10
		// trading days".
		quotes.reminders.put("700", new String[] { LocalDate.now().plusDays(14).toString(), "1" });
		launch(null);
		openCode("700");
		waitFor("the tip", () -> tip().equals("10 trading days to ex-dividend date"));
		TextView tip = (TextView) view(R.id.rt_tips_bar);
		// The tip is underlined as a link; tapping it opens menu 8 on 700, sub-page 1.
		assertTrue((tip.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		tip.performClick();
		assertEquals(8, MQS.getCurrentMenu());
		assertEquals("700", QuoteSelection.code);
		assertEquals(1, MenuState.subPage);
	}

	@Test
	public void reminderWording() throws Exception {
		// next is the first weekday after today, so the stub's date is one trading day away.
		LocalDate next = LocalDate.now().plusDays(1);
		while (next.getDayOfWeek().getValue() > 5) next = next.plusDays(1);
		launch(null);
		openCode("700");
		// Today with type 2, the next trading day with type 1, a week ago with type 3, and a week
		// ahead with type 4, since 7 days in a row hold 5 weekdays.
		String[][] cases = { { LocalDate.now().toString(), "2", "Today: payment date" },
				{ next.toString(), "1", "Next trading day: ex-dividend date" },
				{ LocalDate.now().minusDays(7).toString(), "3", "Recent: dividend" },
				{ LocalDate.now().plusDays(7).toString(), "4", "5 trading days to results announcement" } };
		for (String[] c : cases) {
			// Each reminder is changed while the screen is open, so the tip must follow the stub.
			quotes.reminders.put("700", new String[] { c[0], c[1] });
			waitFor(c[2], () -> tip().equals(c[2]));
		}
		TextView tip = (TextView) view(R.id.rt_tips_bar);
		// The results reminder, the last case, has neither a link nor an underline.
		assertFalse("no link for results", tip.hasOnClickListeners());
		assertEquals(0, tip.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
		quotes.reminders.remove("700");
		// With no reminder left, the tip bar goes.
		waitFor("no tip", () -> view(R.id.rt_tips_bar).getVisibility() == View.GONE);
	}

	@Test
	public void findAShareFromHkFillsOverview() throws Exception {
		launch(null);
		openCode("700");
		waitFor("the HK price", () -> page().startsWith("Price  " + price("700") + "\n"));
		view(R.id.quote_search).performClick();
		ListView found = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) view(R.id.popup_edit)).setText("600000");
		waitFor("the search result", () -> "SH.600000  SPD Bank".equals(found.getAdapter().getItem(0)));
		found.performItemClick(null, 0, 0);
		waitFor("the A-share title", () -> title().equals("600000  SH SPD Bank"));
		// Checks that switching from a Hong Kong code to an A-share fills the overview from the
		// snapshot.
		waitFor("the snapshot's price", () -> page().matches("(?s)Price  8\\.\\d+\nChange  .+Volume  \\d+"));
	}

	@Test
	public void leavingAfterFindClosesPopupAndFreesBackKey() throws Exception {
		launch("700,5");
		openCode("700");
		view(R.id.quote_search).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Leaving for menu 1 while search is open must close the popup.
		open(1);
		assertFalse(popup.isShowing());
		activity.onBackPressed();
		// Back must no longer be held by the closed search and must finish the activity.
		assertTrue("back leaves the app as on a fresh start", activity.isFinishing());
	}

	@Test
	public void barRefreshFetchesQuote() throws Exception {
		updateMode("0");
		launch(null);
		openCode("700");
		waitFor("the first price", () -> page().startsWith("Price  " + price("700") + "\n"));
		int before = quotes.quoteRequests;
		// In manual mode the bar's refresh icon also fetches a new quote.
		view(R.id.refresh_icon).performClick();
		waitFor("a refreshed price", () -> quotes.quoteRequests > before + 1 && page().startsWith("Price  " + price("700") + "\n"));
	}
}
