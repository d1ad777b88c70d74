/*
 * Drives the trade screen, opened as menu 4, by clicking its views. The ticket container's market
 * tabs swap which child ticket shows, and the account picker sets the shared selected account.
 * order() types a code, price and quantity through the on-screen keypad, confirms the popup
 * ticket, and reads the resulting order back from the stub trade server by the reference in the
 * success toast. screen, container and ticket look the fragments up afresh on each call, so they
 * stay valid after a view is made again or the screen reopens.
 */
package app.trade;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvezo.ssplus.android.R;
import com.telvezo.ticket.BidAskChinaTicketFM;
import com.telvezo.ticket.BidAskGlobalTicketFM;
import com.telvezo.ticket.BidAskTicketContainer;
import com.telvezo.ticket.BidAskTicketFMForHK;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import data.AppData;
import testsupport.ScreenCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trade screen (menu 4) and its ticket container through MainActivity and the stub servers. */
public class TradeTest extends ScreenCase {

	@Before
	public void openTrade() throws Exception {
		// selectedMarket is static and outlives a test, so it goes back to 0 before launch.
		// opensWithTheSignedInAccountAndAllMarkets expects the HK ticket this gives.
		BidAskTicketContainer.selectedMarket = 0;
		launch(null);
		open(4);
	}

	private TradeFragment screen() {
		return (TradeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/**
	 * Returns null when the trade screen has no BidAskTicketContainer among its child fragments.
	 */
	static BidAskTicketContainer container(TradeFragment screen) {
		for (Fragment page : screen.getChildFragmentManager().getFragments()) {
			if (page instanceof BidAskTicketContainer) return (BidAskTicketContainer) page;
		}
		return null;
	}

	/** The child ticket shown in the container. */
	static Fragment ticket(TradeFragment screen) throws InterruptedException {
		// idle runs first so pending fragment transactions finish, and the ticket a tab click just
		// chose is the one found. Returns the first child that is not hidden, or null if all are.
		idle();
		for (Fragment child : container(screen).getChildFragmentManager().getFragments()) {
			if (!child.isHidden()) return child;
		}
		return null;
	}

	/**
	 * The first tab of the trade screen's tab strip, which the global market disables.
	 */
	private View tradeTab() {
		return ((ViewGroup) screen().getView().findViewById(R.id.trade_tabs)).getChildAt(0);
	}

	private void tab(int id) {
		container(screen()).getView().findViewById(id).performClick();
	}

	@Test
	public void opensWithTheSignedInAccountAndAllMarkets() throws Exception {
		View ticket = container(screen()).getView();
		assertEquals("80001", ((TextView) ticket.findViewById(R.id.sp_acc_id)).getText().toString());
		assertEquals(View.VISIBLE, ticket.findViewById(R.id.market_ashg).getVisibility());
		assertEquals(View.VISIBLE, ticket.findViewById(R.id.market_global).getVisibility());
		assertTrue(ticket(screen()) instanceof BidAskTicketFMForHK);
	}

	@Test
	public void marketTabsSwitchTheTicket() throws Exception {
		tab(R.id.market_ashg);
		assertTrue(ticket(screen()) instanceof BidAskChinaTicketFM);
		tab(R.id.market_global);
		assertTrue(ticket(screen()) instanceof BidAskGlobalTicketFM);
		// The global ticket disables the first trade tab, and the local one enables it again.
		assertFalse(tradeTab().isEnabled());
		tab(R.id.market_local);
		assertTrue(ticket(screen()) instanceof BidAskTicketFMForHK);
		assertTrue(tradeTab().isEnabled());
		BidAskTicketContainer container = container(screen());
		// After the container's view is made anew, a market tab click must still colour its title
		// as selected, so the new views need the tab handling too.
		remakeView(container);
		tab(R.id.market_ashg);
		assertEquals(activity.getColor(R.color.market_selected_title), ((TextView) container.getView().findViewById(R.id.market_ashg)).getCurrentTextColor());
	}

	@Test
	public void accountPickerChangesTheAccount() throws Exception {
		TextView account = (TextView) container(screen()).getView().findViewById(R.id.sp_acc_id);
		account.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 1 is the second account, 80002. The pick updates both the shown text and
		// AppData.selectedAccount.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("80002", account.getText().toString());
		assertEquals("80002", AppData.selectedAccount);
	}

	/** Types the order into the shown child ticket, opens its popup and confirms; the server's order. */
	private com.telvezo.nstd.msg.Order order(String code, int[] priceKeys, int[] qtyKeys, int side) throws Exception {
		View child = ticket(screen()).getView();
		((EditText) child.findViewById(R.id.ticket_code)).setText(code);
		child.findViewById(R.id.ticket_price).requestFocus();
		// Focusing the price field opens the keypad in its own window, reached through window().
		// keyreturn then moves on, so the second run of keys lands in the quantity.
		waitFor("the keypad", () -> window(R.id.keyreturn) != null);
		keys(priceKeys);
		keys(R.id.keyreturn);
		keys(qtyKeys);
		keys(R.id.keyreturn);
		child.findViewById(side).performClick();
		waitFor("the popup ticket", () -> window(R.id.Btn_BidAsk) != null);
		window(R.id.Btn_BidAsk).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The success toast carries the reference after its last space, as in "Ref No. : 100005".
		// Waiting for " : " skips any earlier toast without one.
		waitFor("the order's reference", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(" : "));
		String toast = ShadowToast.getTextOfLatestToast();
		return trade.order(toast.substring(toast.lastIndexOf(' ') + 1));
	}

	@Test
	public void hkBuyOrderIsPlaced() throws Exception {
		// Keys 3 0 0 and 2 0 0 give price 300.00 and quantity 200, and the order comes back with
		// the code as 00700.
		com.telvezo.nstd.msg.Order order = order("700", new int[] { R.id.dig3, R.id.dig0, R.id.dig0 },
				new int[] { R.id.dig2, R.id.dig0, R.id.dig0 }, R.id.ticket_buy);
		assertEquals("00700 B 300.00 200 80001 Q", order.getSecId() + " " + order.getOrderSide() + " " + order.getPrice()
				+ " " + order.getQty() + " " + order.getAccId() + " " + order.getStatus());
	}

	@Test
	public void afterLogOutTradeOpensUnderANewSignIn() throws Exception {
		// The session id from before the logout must differ from the one after the new sign-in,
		// which the last assertion checks.
		String session = AppData.sessionValues.get("sessionId");
		// Menu 9 holds the logout. Opening menu 4 afterwards goes through a new sign-in, so the
		// trade screen shows only after a wait.
		open(9);
		view(R.id.setting_logout).performClick();
		open(4);
		waitFor("the trade screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof TradeFragment);
		com.telvezo.nstd.msg.Order order = order("941", new int[] { R.id.dig7, R.id.dig0 },
				new int[] { R.id.dig5, R.id.dig0, R.id.dig0 }, R.id.ticket_buy);
		assertEquals("00941 B 500 80001", order.getSecId() + " " + order.getOrderSide() + " " + order.getQty() + " " + order.getAccId());
		assertFalse(session.equals(AppData.sessionValues.get("sessionId")));
	}

	@Test
	public void backKeyClosesTheKeypadFirst() throws Exception {
		// Focusing the price field shows the keypad at once, with no wait needed.
		ticket(screen()).getView().findViewById(R.id.ticket_price).requestFocus();
		assertTrue(window(R.id.keyreturn) != null);
		// The first back press only closes the keypad, and the trade screen stays in main_content.
		activity.onBackPressed();
		assertTrue(window(R.id.keyreturn) == null);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof TradeFragment);
	}

	@Test
	public void globalSellOrderIsPlaced() throws Exception {
		// On the global ticket the code AAPL is kept as typed, and the order comes back on NASDAQ.
		tab(R.id.market_global);
		com.telvezo.nstd.msg.Order order = order("AAPL", new int[] { R.id.dig9, R.id.dig9, R.id.dig9 },
				new int[] { R.id.dig1, R.id.dig0 }, R.id.ticket_sell);
		assertEquals("AAPL NASDAQ S 999.00 10 Q", order.getSecId() + " " + order.getExchangeId() + " "
				+ order.getOrderSide() + " " + order.getPrice() + " " + order.getQty() + " " + order.getStatus());
	}
}
