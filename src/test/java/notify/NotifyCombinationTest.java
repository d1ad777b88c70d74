/*
 * Drives the stock monitor list screen against the quote server's per-client monitor codes.
 * openList seeds the server's "demo" list, launches, opens menu 3 and taps into the list, then
 * waits for the rows. The helpers add a code through the input popup, delete rows in edit mode, or
 * replace the list from an import dialog. Each test then compares the shown rows with the server's
 * list and the latest toast. The server's list is touched only while its monitors lock is held.
 */
package notify;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.telvezo.ssplus.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import testsupport.ScreenCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotifyCombinationTest extends ScreenCase {

	private List<String> server() {
		synchronized (quotes.monitors) {
			// Callers clear and refill what this returns to set the server's codes, and read it to
			// see what the app sent.
			return quotes.monitors.list("demo");
		}
	}

	/** Starts the app with the watch list, the server holding the codes, and opens the monitor list. */
	private void openList(String watchList, String... serverCodes) throws Exception {
		synchronized (quotes.monitors) {
			server().clear();
			server().addAll(Arrays.asList(serverCodes));
		}
		launch(watchList);
		open(3);
		view(R.id.monitor_list).performClick();
		// Waits for the row count and for the progress dialog to be gone, because rows can be
		// counted before loading has finished.
		waitFor("the server's codes", () -> rows(R.id.list).size() == serverCodes.length && done());
	}

	/** No progress dialog is up. */
	private boolean done() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// No dialog at all also counts as done, since none may have been shown yet.
		return dialog == null || !dialog.isShowing();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private NotifyCombinationFragment screen() {
		return (NotifyCombinationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	private void enterCode(String code) {
		view(R.id.add).performClick();
		idle();
		// The popup is reached through the fragment's codeDialog field, which the add click sets
		// up.
		NotifyCombinationFragment.CodeInputPopup popup = screen().codeDialog;
		((EditText) popup.getContentView().findViewById(R.id.ed_code)).setText(code);
		popup.getContentView().findViewById(R.id.alert_save).performClick();
		idle();
	}

	private void deleteRow(int position) {
		((ListView) view(R.id.list)).getChildAt(position).findViewById(R.id.image1).performClick();
		idle();
	}

	/**
	 * source is the item index in the import dialog: 0 takes the saved watch list, 1 the synced
	 * portfolio, and OK confirms it.
	 */
	private void choose(int source) {
		view(R.id.inadd).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void showsTheServersCodesWithNames() throws Exception {
		openList(null, "5", "700");
		assertEquals(Arrays.asList("00005 | HSBC Holdings", "00700 | Tencent Holdings"), rows(R.id.list));
	}

	@Test
	public void addedCodeIsHeldByTheServerAndShown() throws Exception {
		openList(null, "5");
		enterCode("700");
		waitFor("the new row", () -> rows(R.id.list).size() == 2 && done());
		assertEquals("00700 | Tencent Holdings", rows(R.id.list).get(1));
		assertEquals(Arrays.asList("5", "700"), server());
		assertEquals("Update successful", toast());
	}

	@Test
	public void aCodeAndItsNameJoinTheListTogether() throws Exception {
		openList(null, "5");
		view(R.id.add).performClick();
		idle();
		((EditText) screen().codeDialog.getContentView().findViewById(R.id.ed_code)).setText("700");
		screen().codeDialog.getContentView().findViewById(R.id.alert_save).performClick();
		// Polls the server for up to ten seconds without running the main looper, so the app has
		// not yet handled the reply.
		for (int i = 0; i < 500 && !server().contains("700"); i++) Thread.sleep(20);
		// Holding the quote server's lock keeps the name from arriving. So although the add has
		// succeeded, the list must still show only the old row, with no bare code in it. The new
		// row appears only after the lock is released.
		synchronized (quotes) { // the quote server is slow to name it
			waitFor("the add's answer", () -> "Update successful".equals(toast()));
			Thread.sleep(100);
			view(R.id.list).requestLayout();
			idle();
			assertEquals(Arrays.asList("00005 | HSBC Holdings"), rows(R.id.list));
		}
		waitFor("the new row", () -> rows(R.id.list).size() == 2);
		assertEquals("00700 | Tencent Holdings", rows(R.id.list).get(1));
	}

	@Test
	public void emptyLongAndListedCodesToastAndSendNothing() throws Exception {
		openList(null, "5");
		// The change request count is taken now, so the later comparison proves none of the three
		// bad entries reached the server.
		int requests = quotes.monitors.changeRequests;
		enterCode("");
		assertEquals("Please enter a stock code", toast());
		enterCode("123456");
		assertEquals("Invalid stock code", toast());
		// "0005" is refused as a duplicate of the listed 5, so leading zeros are ignored in the
		// comparison.
		enterCode("0005");
		assertEquals("Code already in the list", toast());
		// Gives any stray request time to reach the server before the count is compared.
		Thread.sleep(200);
		assertEquals(requests, quotes.monitors.changeRequests);
		assertEquals(Arrays.asList("00005 | HSBC Holdings"), rows(R.id.list));
	}

	@Test
	public void deletedRowsLeaveTheServerAndComeBackWhenRefused() throws Exception {
		openList(null, "5", "700", "388");
		view(R.id.editor).performClick();
		idle();
		// After the first delete the next row moves up to position 0, so these two calls remove 5
		// and then 700.
		deleteRow(0);
		deleteRow(0);
		// The second editor click ends edit mode, and the deletions are sent then.
		view(R.id.editor).performClick();
		waitFor("the delete", () -> "Update successful".equals(toast()));
		assertEquals(Arrays.asList("388"), server());
		assertEquals(Arrays.asList("00388 | HKEX"), rows(R.id.list));

		view(R.id.editor).performClick();
		idle();
		deleteRow(0);
		synchronized (quotes.monitors) {
			// With the server's list empty, deleting 388 is refused, and the row must reappear.
			server().clear(); // dropped elsewhere meanwhile: the server refuses to delete it
		}
		view(R.id.editor).performClick();
		waitFor("the refusal", () -> "Update failed".equals(toast()));
		assertEquals(Arrays.asList("00388 | HKEX"), rows(R.id.list));
	}

	@Test
	public void listIsReplacedByTheWatchListOrTheSyncedPortfolio() throws Exception {
		openList("941,1", "5");
		choose(0);
		waitFor("the watch list", () -> rows(R.id.list).size() == 2 && done());
		// Importing replaces the list rather than merging: the earlier code 5 is gone and the
		// server holds exactly the watch list.
		assertEquals(Arrays.asList("00941 | China Mobile", "00001 | CK Hutchison"), rows(R.id.list));
		assertEquals(Arrays.asList("941", "1"), server());

		choose(1);
		waitFor("the holdings", () -> rows(R.id.list).size() == 3 && done());
		// The portfolio import orders the codes as the synced holdings give them.
		assertEquals(Arrays.asList("00941 | China Mobile", "00388 | HKEX", "00005 | HSBC Holdings"), rows(R.id.list));
		assertEquals(Arrays.asList("941", "388", "5"), server());
	}

	@Test
	public void returnButtonAndBackKeyGoToThePriceAlerts() throws Exception {
		openList(null);
		view(R.id.returnbutton).performClick();
		idle();
		// The list is gone and the monitor list button is back, which means the price alert screen
		// is shown again.
		assertTrue(view(R.id.list) == null && view(R.id.monitor_list) != null);
		view(R.id.monitor_list).performClick();
		idle();
		activity.onBackPressed();
		idle();
		assertTrue(view(R.id.list) == null && view(R.id.monitor_list) != null);
	}
}
