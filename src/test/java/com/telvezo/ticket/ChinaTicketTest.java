/*
 * Robolectric tests that drive the A-share popup order ticket from the trade screen and check what
 * reaches the stub trade server. Each test starts with openTrade. Then order or showTicket fills
 * and shows the popup, and sets the ticket and root fields that the text, set, click and press
 * helpers read. Orders are counted on the shared trade stub before and after an action, so an
 * assertion proves whether anything was sent. closeTicket runs after every test and dismisses
 * whatever popup and keypad the last open left.
 */
package com.telvezo.ticket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvezo.nstd.msg.Order;
import com.telvezo.rtquote.RTQuoteActivityForFM;
import com.telvezo.ssplus.android.R;
import com.telvezo.util.Util;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import data.AppData;
import testsupport.ScreenCase;
import trade.TradeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The A-share popup ticket, opened as the trade tab's A-share ticket opens it, against the stub servers. */
public class ChinaTicketTest extends ScreenCase {

	private BidAskChinaTicketForQuoteFM ticket;
	/**
	 * The popup's content view, which every lookup in text, set and click goes through; it is
	 * replaced each time a new popup opens, so it never points at a dismissed one.
	 */
	private View root;

	/** Starts the app on the trade screen (menu 4) and its A-share ticket. */
	private void openTrade() throws Exception {
		// Clearing the static ticket makes the wait in openPopup succeed only on a popup created
		// in this test, not on one left from an earlier test.
		Util.chinaTicket = null;
		// The container's market selection is static and survives between tests, so it is reset
		// before launch; the A-share market is then picked explicitly with its button.
		BidAskTicketContainer.selectedMarket = 0;
		launch(null);
		open(4);
		window(R.id.market_ashg).performClick();
		// field returns null until the A-share ticket fragment has a view, so nothing may be typed
		// before this wait passes.
		waitFor("the A-share ticket", () -> field(R.id.ticket_code) != null);
	}

	/** The view with the id in the trade screen's A-share ticket. */
	private View field(int id) {
		// Walks two levels of child fragment managers under main_content and returns the view from
		// the first BidAskChinaTicketFM that has one; null when none has a view yet.
		Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
		for (Fragment page : screen.getChildFragmentManager().getFragments()) {
			for (Fragment child : page.getChildFragmentManager().getFragments()) {
				if (child instanceof BidAskChinaTicketFM && child.getView() != null) return child.getView().findViewById(id);
			}
		}
		return null;
	}

	@After
	public void closeTicket() {
		if (ticket != null) {
			ticket.dismissOrderPopup();
			ticket.popupKeyboardBase.dismiss();
		}
	}

	/** Fills the A-share ticket and opens the popup with it. */
	private void order(String code, String price, String qty, int side) throws Exception {
		((EditText) field(R.id.ticket_code)).setText(code);
		((EditText) field(R.id.ticket_price)).setText(price);
		((EditText) field(R.id.ticket_qty)).setText(qty);
		openPopup(side);
	}

	/** Presses Buy or Sell on the A-share ticket and waits for the popup with the stock's lot. */
	private void openPopup(int side) throws Exception {
		field(side).performClick();
		// Pressing Buy or Sell makes the app publish the popup through Util.chinaTicket; the test
		// waits for it to be set and showing.
		waitFor("the popup ticket", () -> Util.chinaTicket != null && ((BidAskChinaTicketForQuoteFM) Util.chinaTicket).isPopupShowing());
		ticket = (BidAskChinaTicketForQuoteFM) Util.chinaTicket;
		root = ticket.popupTicket.getContentView();
		// The lot text starting with "100" shows the stock's data has been filled in; checking
		// fields earlier could read blanks.
		waitFor("the stock's lot", () -> text(R.id.TextView_Lot).startsWith("100"));
	}

	/** Opens the popup through its own call, as the order book does for a modify. */
	private void showTicket(String code, String side, double price, long qty, String... extras) throws Exception {
		Intent intent = new Intent().putExtra("STOCK_CODE", code).putExtra("EXCHANGE_CODE", "ASHG")
				.putExtra("BID_ASK", side).putExtra("PRICE", price).putExtra("QTY", qty).putExtra("ISFOCUS", true);
		// Extras are read as key, value pairs, so callers must pass an even count.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// The @After hook only dismisses the ticket in the field, so an older popup is closed here
		// before the field is overwritten.
		closeTicket();
		// Unlike openPopup, this builds the popup directly on the main content fragment and never
		// goes through Util.chinaTicket.
		ticket = BidAskChinaTicketForQuoteFM.newInstance(activity.getSupportFragmentManager().findFragmentById(R.id.main_content));
		ticket.showTicket(intent, activity);
		root = ticket.popupTicket.getContentView();
		waitFor("the stock's lot", () -> text(R.id.TextView_Lot).startsWith("100"));
	}

	/** Places the order through the A-share ticket; the server's order. */
	private Order place(String code, String price, String qty, int side) throws Exception {
		order(code, price, qty, side);
		// Presses the order button, then confirms; lastOrder is the newest entry in the stub's
		// list, assuming the confirm added one.
		click(R.id.Btn_BidAsk);
		press(DialogInterface.BUTTON_POSITIVE);
		return lastOrder();
	}

	private String text(int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void set(int id, String value) {
		((EditText) root.findViewById(id)).setText(value);
	}

	/** Clicks the view and lets the looper run a few frames. */
	private void click(int id) {
		root.findViewById(id).performClick();
		// Lets 100 ms of main looper time pass so posted work such as dialogs and toasts runs
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String dialogText() {
		// Joins every text in the dialog's window with spaces, so a whole dialog compares as one
		// string, for example "Consideration limit 300,000.00 Order amount 345,600.00 Cancel
		// Continue".
		return String.join(" ", texts(dialog().getWindow().getDecorView()));
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(int button) throws Exception {
		dialog().getButton(button).performClick();
		// The progress dialog closing marks that the server round trip has ended.
		waitFor("the server's answer", () -> !ticket.progressDialog.isShowing());
	}

	private int orders() {
		// The size is read under the trade stub's monitor, the same lock lastOrder takes.
		synchronized (trade) {
			return trade.orders.size();
		}
	}

	private Order lastOrder() {
		synchronized (trade) {
			// Throws when the stub holds no orders.
			return trade.orders.get(trade.orders.size() - 1);
		}
	}

	@Test
	public void buyOrderTypedOnTheKeypadIsPlaced() throws Exception {
		openTrade();
		((EditText) field(R.id.ticket_code)).setText("600000");
		field(R.id.ticket_price).requestFocus();
		waitFor("the keypad", () -> window(R.id.keyreturn) != null);
		// Types 7, dot and 5 into price; return moves to quantity, 200 is typed, and return again,
		// so the popup shows "7.50" with quantity 200.
		keys(R.id.dig7, R.id.bt_dot, R.id.dig5, R.id.keyreturn, R.id.dig2, R.id.dig0, R.id.dig0, R.id.keyreturn);
		int before = orders();
		openPopup(R.id.ticket_buy);
		assertEquals("600000 7.50 200", text(R.id.StockCodeValue) + " " + text(R.id.EditTextPrice) + " " + text(R.id.EditTextQty));
		click(R.id.Btn_BidAsk);
		// The confirm dialog must show today's date in dd/MM/yyyy form.
		assertTrue(dialogText().contains(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
		press(DialogInterface.BUTTON_POSITIVE);
		Order order = lastOrder();
		assertEquals(before + 1, orders());
		assertEquals("Order placed\nRef No. : " + order.getOrigOrderId(), toast());
		assertEquals("600000 ASHG B 200 Q", order.getSecId() + " " + order.getExchangeId() + " " + order.getOrderSide() + " " + order.getQty() + " " + order.getStatus());
		assertFalse(ticket.isPopupShowing());
	}

	@Test
	public void sellOrderGoesToThePickedAccount() throws Exception {
		openTrade();
		order("600519", "1750", "100", R.id.ticket_sell);
		assertEquals("80001", text(R.id.sp_acc_id));
		click(R.id.sp_acc_id);
		// Item 1 of the account picker is the second account, 80002, which the placed order must
		// carry.
		shadowOf(dialog()).clickOnItem(1);
		idle();
		assertEquals("80002", text(R.id.sp_acc_id));
		click(R.id.Btn_BidAsk);
		press(DialogInterface.BUTTON_POSITIVE);
		Order order = lastOrder();
		assertEquals("80002 600519 S 100", order.getAccId() + " " + order.getSecId() + " " + order.getOrderSide() + " " + order.getQty());
		assertTrue(toast().endsWith(order.getOrigOrderId()));
	}

	@Test
	public void badPriceQuantityNoAccountAndDirectTradeSendNothing() throws Exception {
		openTrade();
		// A resting buy at 7.60 on account 80001 means a sell at 7.50 on the same account would
		// cross it; the wait makes sure the app has seen the buy before the sell is tried.
		place("600000", "7.60", "100", R.id.ticket_buy);
		int placed = orders();
		waitFor("the buy's push", () -> Util.isDirectTrade("ASHG", "S", "600000", 7.50, "80001", "L"));
		order("600000", "7.50", "100", R.id.ticket_sell);
		click(R.id.Btn_BidAsk);
		assertEquals("This order would trade with your own order on the other side. It cannot be placed.",
				shadowOf(dialog()).getMessage().toString());
		// The direct-trade message is dismissed without sending, and the same popup is then reused
		// for the local checks.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		set(R.id.EditTextPrice, "0");
		click(R.id.Btn_BidAsk);
		assertEquals("The price is not on a valid tick.", toast());
		set(R.id.EditTextPrice, "7.50");
		set(R.id.EditTextQty, "0");
		click(R.id.Btn_BidAsk);
		assertEquals("The quantity must be whole lots.", toast());
		// The default account is cleared only while the popup opens, so its picker starts empty,
		// and restored before the click so later tests see it.
		AppData.defaultAccount = null;
		order("600000", "7.50", "100", R.id.ticket_buy);
		AppData.defaultAccount = "80001";
		click(R.id.Btn_BidAsk);
		assertEquals("Please choose an account.", toast());
		// None of the refused attempts reached the server; only the first buy was counted.
		assertEquals(placed, orders());
	}

	@Test
	public void directTradeIsCheckedOnTheAccountPickedInThePopup() throws Exception {
		openTrade();
		// The resting buy at 1650 is on 80002, so a sell at 1600 crosses only once 80002 is picked
		// in the popup, which proves the check uses the popup's account.
		serverOrder("80002", "ASHG", "B", "600519", 1650, 100, "N", null);
		waitFor("the buy's push", () -> Util.isDirectTrade("ASHG", "S", "600519", 1600, "80002", "L"));
		order("600519", "1600", "100", R.id.ticket_sell);
		int placed = orders();
		click(R.id.sp_acc_id);
		shadowOf(dialog()).clickOnItem(1);
		click(R.id.Btn_BidAsk);
		assertEquals("This order would trade with your own order on the other side. It cannot be placed.",
				shadowOf(dialog()).getMessage().toString());
		assertEquals(placed, orders());
	}

	@Test
	public void considerationWarningCancelSendsNothing() throws Exception {
		openTrade();
		// The order amount exceeds the 300,000.00 limit, so the first confirm brings up a
		// consideration warning; cancelling it must send nothing and keep the popup open.
		order("600519", "1600", "200", R.id.ticket_buy);
		int before = orders();
		click(R.id.Btn_BidAsk);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Consideration limit 300,000.00 Order amount 345,600.00 Cancel Continue", dialogText());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(before, orders());
		assertTrue(ticket.isPopupShowing());
	}

	@Test
	public void considerationContinueThenCreditControlPlacesTheOrder() throws Exception {
		openTrade();
		order("600519", "1600", "300", R.id.ticket_buy);
		int before = orders();
		click(R.id.Btn_BidAsk);
		press(DialogInterface.BUTTON_POSITIVE);
		// The second positive continues past the consideration warning; the third accepts the
		// credit-control offer, after which the order is placed.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Over the buying power(20008)", shadowOf(dialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(before + 1, orders());
		assertEquals("600519 B 300", lastOrder().getSecId() + " " + lastOrder().getOrderSide() + " " + lastOrder().getQty());
		assertEquals("Order placed\nRef No. : " + lastOrder().getOrigOrderId(), toast());
	}

	@Test
	public void plusMinusStepByTickAndLotAndTheListsOfferValuesAround() throws Exception {
		openTrade();
		order("600000", "8.00", "200", R.id.ticket_buy);
		// From 8.00 one plus gives 8.01 and two minus give 7.99, so price moves one 0.01 tick per
		// press; quantity moves one 100 lot per press.
		click(R.id.Btn_PricePlus);
		assertEquals("8.01", text(R.id.EditTextPrice));
		click(R.id.Btn_PriceMinus);
		click(R.id.Btn_PriceMinus);
		assertEquals("7.99", text(R.id.EditTextPrice));
		click(R.id.Btn_QtyPlus);
		assertEquals("300", text(R.id.EditTextQty));
		click(R.id.Btn_QtyMinus);
		assertEquals("200", text(R.id.EditTextQty));
		View keys = ticket.popupKeyboardBase.getContentView();
		Spinner list = (Spinner) keys.findViewById(R.id.keySpinner);
		root.findViewById(R.id.EditTextPrice).requestFocus();
		keys.findViewById(R.id.tv_key).performClick();
		// The price list holds 101 entries from 8.50 down to 7.50 in 0.01 steps, with the current
		// 7.99 selected.
		assertEquals("101 8.50 7.99 7.50", list.getCount() + " " + list.getItemAtPosition(0) + " "
				+ list.getSelectedItem() + " " + list.getItemAtPosition(100));
		root.findViewById(R.id.EditTextQty).requestFocus();
		keys.findViewById(R.id.tv_key).performClick();
		// The quantity list runs in 100 lots from 5,200 down to 100, which is 52 entries, with 200
		// selected.
		assertEquals("52 5,200 200 100", list.getCount() + " " + list.getItemAtPosition(0) + " "
				+ list.getSelectedItem() + " " + list.getItemAtPosition(51));
		set(R.id.EditTextPrice, "");
		root.findViewById(R.id.EditTextPrice).requestFocus();
		keys.findViewById(R.id.tv_key).performClick();
		// With an empty price the list still opens, with 51 entries and the lowest tick 0.01
		// selected.
		assertEquals("51 0.01", list.getCount() + " " + list.getSelectedItem());
	}

	@Test
	public void quickQuantityFillsPartsOfBuyingPowerOrHolding() throws Exception {
		openTrade();
		order("600000", "8.00", "100", R.id.ticket_buy);
		View keys = ticket.popupKeyboardBase.getContentView();
		root.findViewById(R.id.EditTextQty).requestFocus();
		keys.findViewById(R.id.keyboardMode_qty).performClick();
		// The cost of one lot is price × 100 shares × the CNY rate; each buy row shows floor(power
		// × fraction ÷ lot cost) × 100 for fractions 1, 0.75, 0.5 and 0.25. With power 100,000 and
		// lot cost 800, the 0.5 row gives floor(62.5) × 100 = 6,200.
		double lot = 8.00 * 100 * TradeService.getExchangeRate("CNY");
		double power = TradeService.findAccount("80001").getPurchasePower();
		TableLayout buy = (TableLayout) keys.findViewById(R.id.buyTable);
		for (int i = 0; i < 4; i++) {
			String shares = Util.formatShares(Math.floor(power * (1 - i * 0.25) / lot) * 100);
			assertTrue(texts(buy.getChildAt(i)).contains(shares + " shares"));
		}
		// Row 2 is the half row; picking it fills the quantity and closes the keypad.
		buy.getChildAt(2).performClick();
		assertEquals(Util.formatShares(Math.floor(power * 0.5 / lot) * 100), text(R.id.EditTextQty));
		assertFalse(ticket.popupKeyboardBase.isShowing());
		// Selling on 80002 swaps the buy table for the sell table; its first row offers the whole
		// 100-share holding.
		AppData.selectedAccount = "80002";
		order("600519", "1750", "100", R.id.ticket_sell);
		root.findViewById(R.id.EditTextQty).requestFocus();
		keys = ticket.popupKeyboardBase.getContentView();
		TableLayout sell = (TableLayout) keys.findViewById(R.id.sellTable);
		assertEquals(View.GONE, keys.findViewById(R.id.buyTable).getVisibility());
		assertEquals("[All holding, 100 shares]", texts(sell.getChildAt(0)).toString());
		assertTrue(texts(sell.getChildAt(1)).contains("0 shares"));
	}

	@Test
	public void rtQuoteOpensTheQuoteAndDtdcShowsTheOtherStock() throws Exception {
		openTrade();
		// DTDC_STOCK gives the popup a second stock, 700; the button switches to it, showing its
		// name and HKD, and a second press switches back.
		showTicket("600000", "B", 8.00, 100, "DTDC_STOCK", "700");
		assertEquals("600000 SPD Bank", text(R.id.StockCodeValue) + " " + text(R.id.StockNameValue));
		click(R.id.dtdc_btn);
		waitFor("the DTDC stock", () -> text(R.id.StockNameValue).equals("Tencent Holdings"));
		assertEquals("HKD", text(R.id.TextView_Currency));
		click(R.id.dtdc_btn);
		assertEquals("600000 SPD Bank CNY", text(R.id.StockCodeValue) + " " + text(R.id.StockNameValue) + " " + text(R.id.TextView_Currency));
		click(R.id.Btn_RTQuote);
		// Robolectric only records started activities, so the quote screen is built from the
		// recorded intent and checked to load its nominal price.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(RTQuoteActivityForFM.class.getName(), started.getComponent().getClassName());
		assertEquals("600000", started.getStringExtra("STOCK_CODE"));
		RTQuoteActivityForFM quote = Robolectric.buildActivity(RTQuoteActivityForFM.class, started).setup().get();
		waitFor("the real-time quote", () -> ((TextView) quote.findViewById(R.id.rt_nominal)).getText().length() > 0);
		showTicket("600000", "B", 8.00, 100, "DTDC_STOCK", "700");
		click(R.id.dtdc_btn);
		waitFor("the DTDC stock", () -> text(R.id.StockNameValue).equals("Tencent Holdings"));
		click(R.id.Btn_BidAsk);
		press(DialogInterface.BUTTON_POSITIVE);
		// After the switch, the placed order goes for stock 700, not 600000.
		assertEquals("700", lastOrder().getSecId());
	}

	@Test
	public void resetAndTheBackKeyCloseThePopup() throws Exception {
		openTrade();
		order("600000", "8.00", "100", R.id.ticket_buy);
		click(R.id.Btn_Reset);
		assertFalse(ticket.isPopupShowing());
		order("600000", "8.00", "100", R.id.ticket_sell);
		// A back key sent to the popup's root closes the popup.
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(ticket.isPopupShowing());
	}

	@Test
	public void modifySendsOnlyAChangeAndTheServersOrderChanges() throws Exception {
		openTrade();
		String ref = place("600000", "7.40", "100", R.id.ticket_buy).getOrigOrderId();
		// These extras turn the popup into a modify of order ref, which its title shows.
		showTicket("600000", "B", 7.40, 100, "ORDER_ACTION", "M", "REF_NO", ref, "ALLOW_ACTION", "C", "QUEUE_TYPE", "L");
		assertEquals("Modify Buy Order(" + ref + ")", text(R.id.TextView_Title));
		click(R.id.Btn_BidAsk);
		// An unchanged price and quantity are refused locally before anything is sent.
		assertEquals("The price and quantity are unchanged.", toast());
		set(R.id.EditTextPrice, "7.45");
		click(R.id.Btn_BidAsk);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Order modified", toast());
		// The order is checked on the server by its ref, not on the toast alone.
		assertEquals(7.45, Double.parseDouble(trade.order(ref).getPrice()), 1e-9);
		showTicket("600000", "B", 7.45, 100, "ORDER_ACTION", "M", "REF_NO", ref, "ALLOW_ACTION", "C", "QUEUE_TYPE", "L");
		set(R.id.EditTextQty, "70000");
		click(R.id.Btn_BidAsk);
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Over the buying power(20008)", shadowOf(dialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(70000, trade.order(ref).getQty());
	}

	@Test
	public void aShareKeysCarryTheirPrefixOnce() {
		// An A-share code gets the SH. prefix, and toSymbol leaves an already-prefixed key alone;
		// for HKG leading zeros are dropped, and for NASDAQ the exchange and code are joined.
		assertEquals("SH.600000", Util.toAShareSymbol("600000"));
		assertEquals("SH.600000", Util.toSymbol("ASHG", "SH.600000"));
		assertEquals("700", Util.toSymbol("HKG", "00700"));
		assertEquals("NASDAQAAPL", Util.toSymbol("NASDAQ", "AAPL"));
	}
}
