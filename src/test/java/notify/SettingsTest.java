/*
 * Exercises the settings screen (menu 9). Six spinners show saved choices from the "settings"
 * preferences. A language change goes to the trade server and makes the activity again. The other
 * choices survive a recreate. The screen also covers the disclaimer, the password change dialogs,
 * sign-out and leaving the screen. Server state is read under the trade server's lock.
 */
package notify;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.etnet.android.MainActivity;
import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.watchlist.WatchListFragment;
import data.AppData;
import testsupport.ScreenCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends ScreenCase {

	private Spinner spinner(int id) {
		return (Spinner) view(id);
	}

	private void select(int id, int position) {
		spinner(id).setSelection(position);
		idle();
	}

	/**
	 * The order of the ids fixes the order of the positions string the tests compare: language,
	 * color, plus and minus, update, portfolio, chart mode.
	 */
	private int[] positions() {
		int[] ids = { R.id.setting_language, R.id.setting_color, R.id.setting_plusandminus, R.id.setting_update,
				R.id.setting_portfolio, R.id.setting_chart_mode };
		int[] out = new int[ids.length];
		for (int i = 0; i < ids.length; i++) out[i] = spinner(ids[i]).getSelectedItemPosition();
		return out;
	}

	@Test
	public void opensWithTheSavedChoicesVersionAndSignedInButtons() throws Exception {
		// Only color, update and chartMode are saved, and the saved strings are the positions. The
		// others default to 0, which gives [0, 1, 0, 3, 0, 1].
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("color", "1").putString("update", "3").putString("chartMode", "1").commit();
		launch(null);
		open(9);
		assertEquals("[0, 1, 0, 3, 0, 1]", java.util.Arrays.toString(positions()));
		assertEquals("1.0", ((TextView) view(R.id.setting_version)).getText().toString());
		// These buttons show only while signed in; the sign-out test sees them turn GONE.
		for (int id : new int[] { R.id.setting_disclaimer, R.id.setting_logout, R.id.btn_modifyPwd }) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
		}
	}

	@Test
	public void aLanguageIsSavedSentAndTheActivityMadeAgainInIt() throws Exception {
		launch(null);
		open(9);
		select(R.id.setting_language, 1);
		// Position 1 of the language spinner reaches the server's client record as "tc".
		waitFor("the server's language", () -> {
			synchronized (trade) {
				return "tc".equals(trade.clients.get("demo").language);
			}
		});
		// The app finishes itself and starts a new MainActivity. The test tears down the old
		// controller and builds the next one from the started intent, since Robolectric does not
		// launch it by itself.
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		activity = controller.get();
		idle();
		// The menu title now appears in the Chinese text, and the spinner reads back the saved
		// language.
		assertEquals("設定", ((TextView) view(R.id.menu_title)).getText().toString());
		assertEquals(1, spinner(R.id.setting_language).getSelectedItemPosition());
	}

	@Test
	public void bothChineseMenusNameTheTradeScreen() throws Exception {
		launch(null);
		// Both saved values "1" and "2" are Chinese. After each recreate, menu item 3 must carry
		// the same label.
		for (String language : new String[] { "1", "2" }) {
			RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
					.putString("language", language).commit();
			controller.recreate();
			activity = controller.get();
			assertEquals("交易", ((ListView) view(R.id.menu_list)).getAdapter().getItem(3));
		}
	}

	@Test
	public void theOtherChoicesReadBackAfterTheActivityIsMadeAgain() throws Exception {
		launch(null);
		open(9);
		select(R.id.setting_color, 1);
		select(R.id.setting_plusandminus, 1);
		select(R.id.setting_update, 2);
		select(R.id.setting_portfolio, 1);
		select(R.id.setting_chart_mode, 1);
		// The chart mode choice clears the static portraitChartMode at once, before any recreate.
		assertFalse(MainActivity.portraitChartMode);
		controller.recreate();
		activity = controller.get();
		open(9);
		// The saved positions are read back on a new activity instance.
		assertEquals("[0, 1, 1, 2, 1, 1]", java.util.Arrays.toString(positions()));
	}

	@Test
	public void theMenuListStaysHiddenOverTheScreenWhenTheActivityIsMadeAgain() throws Exception {
		launch(null);
		open(9);
		// Recreating while settings is shown must not bring back the menu list over it.
		controller.recreate();
		activity = controller.get();
		assertEquals(View.GONE, view(R.id.menu_list).getVisibility());
	}

	@Test
	public void theDisclaimerShowsItsText() throws Exception {
		launch(null);
		open(9);
		view(R.id.setting_disclaimer).performClick();
		idle();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Disclaimer", dialog.getTitle().toString());
		assertTrue(((TextView) dialog.getView()).getText().toString().startsWith("Quotes and data are for reference only"));
	}

	/** Asks for the change in the presenter's dialog; the message of the dialog that answers, which is then closed. */
	private String changePassword(String old, String now) throws Exception {
		view(R.id.btn_modifyPwd).performClick();
		idle();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		View fields = shadowOf(form).getView();
		((EditText) fields.findViewById(R.id.old_password)).setText(old);
		((EditText) fields.findViewById(R.id.new_password)).setText(now);
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The answer is a new dialog, so the wait ends when the latest dialog is no longer the
		// form.
		waitFor("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != form);
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(answer).getMessage().toString();
		// Answer dialogs differ in which button they carry: the positive one is pressed if
		// present, otherwise the negative.
		answer.getButton(answer.getButton(DialogInterface.BUTTON_POSITIVE) != null ? DialogInterface.BUTTON_POSITIVE
				: DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		return message;
	}

	private String password() {
		synchronized (trade) {
			return trade.clients.get("demo").password;
		}
	}

	@Test
	public void thePasswordChangesOnlyWithTheRightOldOne() throws Exception {
		launch(null);
		open(9);
		String old = password();
		assertEquals("The old password is not correct", changePassword("wrong", "secret"));
		// A refused change leaves the server's password as it was. The right old one sets old plus
		// "1".
		assertEquals(old, password());
		assertEquals("Password changed successfully", changePassword(old, old + "1"));
		assertEquals(old + "1", password());
	}

	@Test
	public void logOutEndsTheSessionAndHidesTheSignedInButtons() throws Exception {
		launch(null);
		open(9);
		// The session id is taken before the tap, so the wait can check that this very session has
		// left the server's table.
		String session = AppData.sessionValues.get("sessionId");
		view(R.id.setting_logout).performClick();
		waitFor("the server's sign-out", () -> {
			synchronized (trade) {
				return !trade.sessions.containsKey(session);
			}
		});
		assertFalse(MQS.isLoggedIn);
		assertEquals(View.GONE, view(R.id.setting_logout).getVisibility());
		assertEquals(View.GONE, view(R.id.btn_modifyPwd).getVisibility());
	}

	@Test
	public void theReturnButtonAndTheBackKeyLeaveForThePreviousScreen() throws Exception {
		launch(null);
		// Menu 1 is opened first, so that returning from settings must land on its watch list
		// screen.
		open(1);
		open(9);
		view(R.id.newsContent_returnbutton).performClick();
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof WatchListFragment);
		open(9);
		activity.onBackPressed();
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof WatchListFragment);
	}
}
