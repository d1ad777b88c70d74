/*
 * Tests the HK popup ticket opened from the trade tab's HK ticket. fill types the order there and
 * clicks Buy or Sell, and the popup that opens is taken from Util.currentTicket into the ticket
 * field for the test's clicks. find searches the popup and then its keypad popup, click and press
 * let the UI settle after each tap, and placed reads the success toast's reference to fetch the
 * order from the stub trade server. showTicket reopens the same popup from an Intent for other
 * sources such as DTDC, landscape quotes and modify. Refusals in the app must leave the server's
 * order count unchanged.
 */
package com.telvezo.ticket;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.telvezo.nstd.msg.Order;
import com.telvezo.rtquote.RTQuoteActivityForFM;
import com.telvezo.ssplus.android.R;
import com.telvezo.util.Util;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import trade.TradeService;
import testsupport.ScreenCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The HK popup ticket, opened as the trade tab's HK ticket opens it, against the stub servers. */
public class BidAskTicketForQuoteFMTest extends ScreenCase {

	/**
	 * Set by fill and dismissed after each test by closeTicket, so a popup left open doesn't carry
	 * over into the next test.
	 */
	private BidAskTicketForQuoteFM ticket;

	/**
	 * Starts the app, opens menu 4 "Trade" and orders from its HK ticket: the code, price and
	 * quantity typed there, then Buy or Sell opens the popup.
	 */
	private void openTicket(String code, String price, String qty, int side) throws Exception {
		// Both statics outlive a test. The market goes back to HK, and currentTicket is cleared so
		// the wait in fill sees this test's popup rather than a stale one.
		BidAskTicketContainer.selectedMarket = 0;
		Util.currentTicket = null;
		launch(null);
		open(4);
		fill(code, price, qty, side);
	}

	/** Types the order in the trade tab's HK ticket and opens the popup with Buy or Sell. */
	private void fill(String code, String price, String qty, int side) throws Exception {
		((EditText) activity.findViewById(R.id.ticket_code)).setText(code);
		((EditText) activity.findViewById(R.id.ticket_price)).setText(price);
		((EditText) activity.findViewById(R.id.ticket_qty)).setText(qty);
		activity.findViewById(side).performClick();
		// The ticket field is set only once the popup shows. The fields are typed with setText
		// here, which skips the keypad.
		waitFor("the popup ticket", () -> Util.currentTicket != null && ((BidAskTicketForQuoteFM) Util.currentTicket).isPopupShowing());
		ticket = (BidAskTicketForQuoteFM) Util.currentTicket;
	}

	@After
	public void closeTicket() {
		if (ticket != null) {
			ticket.dismissOrderPopup();
		}
	}

	private Intent order(String code, String side, double price, long qty, String account) {
		// Holds the extras showTicket reads. ORDER_ACTION "N" makes a new order, and callers add
		// others such as DTDC_STOCK, SRC or QUEUE_TYPE.
		return new Intent().putExtra("STOCK_CODE", code).putExtra("BID_ASK", side).putExtra("PRICE", price)
				.putExtra("QTY", qty).putExtra("ORDER_ACTION", "N").putExtra("ACCOUNT", account).putExtra("ISFOCUS", true);
	}

	private View find(int id) {
		View view = ticket.ticketPopup.getContentView().findViewById(id);
		// The keypad's keys live in a separate popup, so ids missing from the ticket are looked up
		// there.
		return view != null ? view : ticket.portraitKeyboardPopup.getContentView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	private void click(int... ids) {
		for (int id : ids) {
			find(id).performClick();
			// idle after each click lets the next click see its effect.
			idle();
		}
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	private String toast() {
		String toast = ShadowToast.getTextOfLatestToast();
		// When no toast has shown yet this returns "", so callers can use contains safely on the
		// result.
		return toast == null ? "" : toast;
	}

	/** Submits, confirms and returns the server's order of the success toast's reference. */
	private Order submitAndConfirm() throws Exception {
		click(R.id.Btn_BidAsk);
		press(AlertDialog.BUTTON_POSITIVE);
		return placed();
	}

	/** The server's order of the success toast's reference, once it shows. */
	private Order placed() throws Exception {
		// References start with 1, so "Ref No. : 1" matches only a success toast. The reference is
		// the text after its last space.
		waitFor("the order's reference", () -> toast().contains("Ref No. : 1"));
		return trade.order(toast().substring(toast().lastIndexOf(' ') + 1));
	}

	@Test
	public void keypadTypedBuyAndSellReachTheServer() throws Exception {
		openTicket("700", "", "", R.id.ticket_buy);
		find(R.id.EditTextPrice).requestFocus();
		// 3 then dig20 gives 300, so dig20 appends two zeros. keyreturn moves from price to
		// quantity, where 2 and dig20 give 200.
		click(R.id.dig3, R.id.dig20, R.id.keyreturn, R.id.dig2, R.id.dig20, R.id.keyreturn);
		assertEquals("300", text(R.id.EditTextPrice));
		assertEquals("200", text(R.id.EditTextQty));
		Order buy = submitAndConfirm();
		assertEquals("B", buy.getOrderSide());
		assertEquals(200, buy.getQty());
		assertEquals(300, Double.parseDouble(buy.getPrice()), 0);
		assertFalse(ticket.isPopupShowing());

		// Without the reset, placed could read the buy's toast and return the buy again.
		ShadowToast.reset();
		fill("700", "2000", "100", R.id.ticket_sell);
		Order sell = submitAndConfirm();
		assertEquals("S", sell.getOrderSide());
		assertEquals(100, sell.getQty());
	}

	/** A buy of 941 holds 35,000 of 80001's buying power, a sell of 700 holds 200 of its 2,000 shares: the keypad follows. */
	@Test
	public void qtyKeypadFollowsTheServersBuyingPowerAndHolding() throws Exception {
		openTicket("941", "70", "500", R.id.ticket_buy);
		submitAndConfirm();
		ShadowToast.reset();
		fill("700", "1000", "200", R.id.ticket_sell);
		submitAndConfirm();
		// This third popup is never submitted. It only opens the quantity keypad with both earlier
		// orders already held.
		fill("700", "1000", "200", R.id.ticket_sell);
		find(R.id.EditTextQty).requestFocus();
		// keyboardMode_qty switches the keypad to its quantity page, where the buying power and
		// sellable shares are shown.
		click(R.id.keyboardMode_qty);
		assertEquals("HKD 465,000.00 / 1,800 shares", text(R.id.keyboard_pp) + " / " + text(R.id.keyboard_sell_all));
	}

	@Test
	public void offTickOffLotNoAccountAndDirectTradeSendNothing() throws Exception {
		int orders = trade.orders.size();
		openTicket("5", "62.53", "400", R.id.ticket_buy);
		click(R.id.Btn_BidAsk);
		// 62.53 is off tick, so no dialog opens. After that, 500 fails the lot check and 800
		// passes it.
		assertEquals("The price is not on a valid tick.", toast());
		((EditText) find(R.id.EditTextPrice)).setText("62.55");
		((EditText) find(R.id.EditTextQty)).setText("500");
		click(R.id.Btn_BidAsk);
		assertEquals("The quantity must be whole lots.", toast());
		((EditText) find(R.id.EditTextQty)).setText("800");
		((TextView) find(R.id.sp_acc_id)).setText("");
		click(R.id.Btn_BidAsk);
		assertEquals("Please choose an account.", toast());
		assertEquals(orders, trade.orders.size());

		serverOrder("80002", "HKG", "S", "941", 9000, 100, "N", null);
		// The direct-trade check sees the sell only after its push arrives.
		waitFor("the sell's push", () -> Util.isDirectTrade("HKG", "B", "941", 9000, "80002", "L"));
		orders = trade.orders.size();
		ticket.dismissOrderPopup();
		ticket.showTicket(order("941", "B", 9000, 500, "80002"), activity);
		// Waits for the stock's data so that the submit runs with the lot loaded.
		waitFor("the stock's lot", () -> text(R.id.TextView_Lot).contains("500"));
		((TextView) find(R.id.sp_acc_id)).setText("80002");
		click(R.id.Btn_BidAsk);
		// The buy of 941 at 9000 on 80002 meets that account's own sell at the same price, so the
		// app warns and sends nothing.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("This order would trade with your own order"));
		idle();
		assertEquals(orders, trade.orders.size());
	}

	@Test
	public void directTradeIsCheckedOnTheAccountPickedInThePopup() throws Exception {
		openTicket("941", "69", "500", R.id.ticket_sell);
		int orders = trade.orders.size();
		click(R.id.sp_acc_id);
		// Item 1 picks 80002 in the popup, and the direct-trade check must use that account rather
		// than the 80001 the trade tab started with.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("80002", text(R.id.sp_acc_id));
		click(R.id.Btn_BidAsk);
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("This order would trade with your own order"));
		assertEquals(orders, trade.orders.size());
	}

	@Test
	public void considerationWarningThenCreditControl() throws Exception {
		double power = trade.account("80001").getPurchasePower();
		// This is one lot more than the buying power covers at price 100. With 500,000 of power,
		// 500,000 / 100 / 100 = 50, plus one is 51, times 100 is 5,100 shares worth 510,000.
		long qty = (long) (power / 100 / 100 + 1) * 100;
		openTicket("388", "100", String.valueOf(qty), R.id.ticket_buy);
		int orders = trade.orders.size();
		click(R.id.Btn_BidAsk);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor("the consideration warning", () -> dialog().findViewById(R.id.Consideraction_Order) != null);
		// The warning shows the limit and the order's value, which is quantity × price.
		assertEquals("300,000.00", ((TextView) dialog().findViewById(R.id.Consideration_Warning)).getText().toString());
		assertEquals(Util.formatMoney(qty * 100), ((TextView) dialog().findViewById(R.id.Consideraction_Order)).getText().toString());
		// Declining the warning sends nothing.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(orders, trade.orders.size());

		click(R.id.Btn_BidAsk);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor("the consideration warning", () -> dialog().findViewById(R.id.Consideraction_Order) != null);
		press(AlertDialog.BUTTON_POSITIVE);
		// Once the warning is accepted, the server asks for credit control through a "To CC"
		// button. Accepting it places the full quantity.
		waitFor("the credit-control offer", () -> "To CC".equals(dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(qty, placed().getQty());
	}

	@Test
	public void steppersListsQuickQuantityAndOrderTypes() throws Exception {
		openTicket("700", "10", "100", R.id.ticket_buy);
		click(R.id.Btn_PricePlus);
		// One step up from 10 gives 10.02, and two steps down give 10.00 then 9.99. The step is
		// therefore 0.02 from 10 upward and 0.01 below 10.
		assertEquals("10.02", text(R.id.EditTextPrice));
		click(R.id.Btn_PriceMinus, R.id.Btn_PriceMinus);
		assertEquals("9.99", text(R.id.EditTextPrice));
		click(R.id.Btn_QtyPlus);
		assertEquals("200", text(R.id.EditTextQty));
		click(R.id.Btn_QtyMinus, R.id.Btn_QtyMinus, R.id.Btn_QtyMinus);
		// Quantity steps by 100: from 100 up to 200, then down to 100, 0 and 0, never below zero.
		assertEquals("0", text(R.id.EditTextQty));
		find(R.id.EditTextPrice).requestFocus();
		click(R.id.tv_key);
		Spinner list = (Spinner) find(R.id.keySpinner);
		// The price list centres on the current price and runs downward, with 10.00 above 9.99 and
		// 9.98 below it.
		assertEquals("9.99", list.getSelectedItem());
		assertEquals("10.00", list.getItemAtPosition(list.getSelectedItemPosition() - 1));
		assertEquals("9.98", list.getItemAtPosition(list.getSelectedItemPosition() + 1));

		((EditText) find(R.id.EditTextPrice)).setText("400");
		find(R.id.EditTextQty).requestFocus();
		click(R.id.keyboardMode_qty);
		// The third buy row should fill half the buying power in whole lots at 400. With 500,000,
		// 250,000 / 40,000 = 6.25, floored to 6, gives 600 shares.
		double half = Math.floor(TradeService.findAccount("80001").getPurchasePower() / 2 / (400 * 100)) * 100;
		TableLayout buyRows = (TableLayout) find(R.id.buyTable);
		buyRows.getChildAt(2).performClick();
		assertEquals(Util.formatShares(half), text(R.id.EditTextQty));
		// On the sell side, the first sell row fills in the first holding's whole sellable
		// quantity.
		ticket.switchBidAsk("A");
		find(R.id.EditTextQty).requestFocus();
		((TableLayout) find(R.id.sellTable)).getChildAt(0).performClick();
		assertEquals(Util.formatShares(TradeService.getPortfolios().get(0).getSellableQty()), text(R.id.EditTextQty));
		click(R.id.keyboardMode_default);

		Spinner types = (Spinner) find(R.id.OrdTypeSpinner);
		// Order type 3 disables the price field. The good-till spinner starts at Today and has
		// five entries.
		types.setSelection(3);
		idle();
		assertFalse(find(R.id.EditTextPrice).isEnabled());
		assertEquals("Today", ((Spinner) find(R.id.OrdGtdSpinner)).getItemAtPosition(0));
		assertEquals(5, ((Spinner) find(R.id.OrdGtdSpinner)).getCount());
	}

	@Test
	public void rtQuoteDtdcAndClose() throws Exception {
		openTicket("700", "380", "100", R.id.ticket_buy);
		// This Intent adds the DTDC stock 00005, which dtdc_btn switches to later.
		ticket.showTicket(order("700", "B", 380, 100, "80001").putExtra("DTDC_STOCK", "00005").putExtra("SRC", BidAskTicketForQuoteFM.SRC_OTHER), activity);
		click(R.id.Btn_RTQuote);
		// The quote opens as its own activity with the zero-padded code. Robolectric builds that
		// activity from the Intent so its quote can be checked.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(RTQuoteActivityForFM.class.getName(), started.getComponent().getClassName());
		assertEquals("00700", started.getStringExtra("STOCK_CODE"));
		RTQuoteActivityForFM quote = Robolectric.buildActivity(RTQuoteActivityForFM.class, started).setup().get();
		waitFor("the real-time quote", () -> ((TextView) quote.findViewById(R.id.rt_nominal)).getText().length() > 0);
		assertEquals("Tencent Holdings", ((TextView) quote.findViewById(R.id.rt_name)).getText().toString());

		click(R.id.dtdc_btn);
		waitFor("the DTDC stock", () -> text(R.id.StockNameValue).equals("HSBC Holdings"));
		assertEquals("00005", text(R.id.StockCodeValue));
		// A second DTDC click returns to the original stock.
		click(R.id.dtdc_btn);
		assertEquals("Tencent Holdings", text(R.id.StockNameValue));

		// Reset closes the popup, and so does the back key on a field after the popup is shown
		// again.
		click(R.id.Btn_Reset);
		assertFalse(ticket.isPopupShowing());
		ticket.showTicket(order("700", "B", 380, 100, "80001"), activity);
		find(R.id.EditTextQty).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(ticket.isPopupShowing());
	}

	@Test
	public void landscapeTicketShownAgainIsCompactedOnce() throws Exception {
		openTicket("700", "380", "100", R.id.ticket_buy);
		Intent landscape = order("700", "B", 380, 100, "80001").putExtra("QUEUE_TYPE", "L")
				.putExtra("SRC", BidAskTicketForQuoteFM.SRC_LAND_QUOTE);
		ticket.showTicket(landscape, activity);
		// Showing the same landscape Intent twice must not narrow the field a second time.
		int width = find(R.id.EditTextPrice).getLayoutParams().width;
		ticket.showTicket(landscape, activity);
		assertEquals(width, find(R.id.EditTextPrice).getLayoutParams().width);
	}

	@Test
	public void dtdcOrderIsPlacedForTheStockShown() throws Exception {
		openTicket("700", "60", "400", R.id.ticket_buy);
		ticket.showTicket(order("700", "B", 60, 400, "80001").putExtra("DTDC_STOCK", "00005"), activity);
		click(R.id.dtdc_btn);
		waitFor("the DTDC stock", () -> text(R.id.StockNameValue).equals("HSBC Holdings"));
		// Submitted after the DTDC switch, the order is for 5, not 700.
		assertEquals("5", Util.toStockCode(submitAndConfirm().getSecId()));
	}

	@Test
	public void modifyNeedsAChangeThenMovesTheServersOrder() throws Exception {
		openTicket("700", "301", "100", R.id.ticket_buy);
		String ref = submitAndConfirm().getOrigOrderId();
		ShadowToast.reset();
		// Reopens the popup to modify the order just placed, by its reference.
		ticket.showTicket(new Intent().putExtra("STOCK_CODE", "700").putExtra("BID_ASK", "B").putExtra("PRICE", 301.0)
				.putExtra("QTY", 100L).putExtra("QUEUE_TYPE", "L").putExtra("ORDER_ACTION", "M").putExtra("REF_NO", ref)
				.putExtra("SRC", BidAskTicketForQuoteFM.SRC_MODIFY).putExtra("ALLOW_ACTION", "C"), activity);
		idle();
		assertEquals("Modify Buy Order(" + ref + ")", text(R.id.TextView_Title));
		click(R.id.Btn_BidAsk);
		// The app refuses a modify that changes neither price nor quantity.
		assertEquals("The price and quantity are unchanged.", toast());
		click(R.id.Btn_PricePlus);
		click(R.id.Btn_BidAsk);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor("the modify reply", () -> toast().equals("Order modified"));
		// One price step from 301 gives 301.2, which the server's order now holds.
		assertEquals(301.2, Double.parseDouble(trade.order(ref).getPrice()), 1e-9);
	}
}
