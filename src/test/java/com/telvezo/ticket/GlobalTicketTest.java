/*
 * Robolectric tests for the global popup ticket on a US and a Singapore stock against the stub
 * trade server. openTicket launches the trade screen once per test. It then either types into the
 * global child ticket and presses Buy or Sell, reading the popup the child creates through
 * reflection, or, when extras are given, builds the popup directly from an intent. Both paths set
 * ticket and root and wait until the order button is enabled. placeOrder and the tests count the
 * stub's orders before and after each action, and closeTicket dismisses both windows after every
 * test.
 */
package com.telvezo.ticket;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.ssplus.android.R;
import com.telvezo.util.Util;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import data.AppData;
import testsupport.ScreenCase;
import trade.TradeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The global popup ticket (US code AAPL, lot 1; Singapore code D05, lot 100) against the stub servers. */
public class GlobalTicketTest extends ScreenCase {

	/**
	 * The last popup opened; closeTicket dismisses it and its keypad after each test.
	 */
	private BidAskGlobalTicketForQuoteFM ticket;
	private View root;

	/**
	 * Opens the trade screen's global ticket, types the order in it and presses Buy or Sell, which
	 * opens the popup; with extras, opens the popup through its own entry as the child does.
	 */
	private void openTicket(String side, String code, String exchange, double price, long qty, String... extras) throws Exception {
		// activity is null only before the first call in a test, so later calls reuse the same
		// screen and child ticket.
		if (activity == null) {
			BidAskTicketContainer.selectedMarket = 2;
			launch(null);
			open(4);
		}
		// Main content fragment, then its first page, then the fragment tagged "Global"; get(0)
		// throws if the page is not there yet.
		BidAskGlobalTicketFM child = (BidAskGlobalTicketFM) activity.getSupportFragmentManager()
				.findFragmentById(R.id.main_content).getChildFragmentManager().getFragments().get(0)
				.getChildFragmentManager().findFragmentByTag("Global");
		if (extras.length == 0) {
			child.stockCodeEdit.setText(code);
			child.priceEdit.setText(Util.formatPrice(price));
			child.quantityEdit.setText(String.valueOf(qty));
			// Side "B" presses Buy; any other value presses Sell, and the tests use "A".
			child.getView().findViewById(side.equals("B") ? R.id.ticket_buy : R.id.ticket_sell).performClick();
			waitFor("the popup", () -> ticket(child) != null && ticket(child).mainPopup.isShowing());
			ticket = ticket(child);
		} else {
			Intent intent = new Intent().putExtra("STOCK_CODE", code).putExtra("EXCHANGE_CODE", exchange)
					.putExtra("BID_ASK", side).putExtra("PRICE", price).putExtra("QTY", qty).putExtra("ISFOCUS", true);
			for (int i = 0; i < extras.length; i += 2) {
				intent.putExtra(extras[i], extras[i + 1]);
			}
			ticket = BidAskGlobalTicketForQuoteFM.newInstance(child);
			ticket.showTicket(intent, activity);
		}
		root = ticket.mainPopup.getContentView();
		// The order button turning enabled marks the stock's data as loaded; fields read earlier
		// may still hold defaults.
		waitFor("the stock's data", () -> root.findViewById(R.id.Btn_BidAsk).isEnabled());
	}

	private static BidAskGlobalTicketForQuoteFM ticket(BidAskGlobalTicketFM child) {
		try {
			// The child's popup field is private, so it is read by reflection; a missing field
			// surfaces as an IllegalStateException.
			Field popup = BidAskGlobalTicketFM.class.getDeclaredField("popup");
			popup.setAccessible(true);
			return (BidAskGlobalTicketForQuoteFM) popup.get(child);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A window left showing spoils the next test's looper. */
	@After
	public void closeTicket() {
		if (ticket != null) {
			ticket.dismissTicket();
			ticket.keypadPopup.dismiss();
		}
	}

	private String text(int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the order button and confirms; returns the server's new order. */
	private Order placeOrder() throws Exception {
		// The new order is the one appended at index before, and the assertion checks that exactly
		// one was added.
		int before = trade.orders.size();
		root.findViewById(R.id.Btn_BidAsk).performClick();
		idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The popup closes once the server has accepted the order.
		waitFor("the order", () -> !ticket.mainPopup.isShowing());
		assertEquals(before + 1, trade.orders.size());
		return trade.orders.get(before);
	}

	@Test
	public void placesABuyAndASellOrderWithItsSettlementCurrency() throws Exception {
		openTicket("B", "AAPL", "NASDAQ", 150.0, 5);
		assertEquals(Arrays.asList("Buy", "AAPL", "150.00", "USD", "5", "1 / lot", "USD"),
				Arrays.asList(text(R.id.TextView_Title), text(R.id.StockCodeValue), text(R.id.EditTextPrice),
						text(R.id.TextView_Currency), text(R.id.EditTextQty), text(R.id.TextView_Lot), text(R.id.SettlementCcy_list)));
		Order buy = placeOrder();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" : " + buy.getOrigOrderId()));
		assertEquals(Arrays.asList("NASDAQ", "AAPL", "B", "5", "Q"),
				Arrays.asList(buy.getExchangeId(), buy.getSecId(), buy.getOrderSide(), String.valueOf(buy.getQty()), buy.getStatus()));

		openTicket("A", "D05", "SGX", 99.0, 0);
		// With quantity 0 the popup fills in one lot, which is 100 for D05.
		assertEquals("one lot when no quantity is given", "100", text(R.id.EditTextQty));
		root.findViewById(R.id.SettlementCcy_list).performClick();
		idle();
		// Item 1 of the settlement currency list is HKD, and the sell must carry it.
		dialog().getListView().performItemClick(null, 1, 0);
		assertEquals("HKD", text(R.id.SettlementCcy_list));
		Order sell = placeOrder();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" : " + sell.getOrigOrderId()));
		assertEquals(Arrays.asList("SGX", "D05", "S", "HKD"),
				Arrays.asList(sell.getExchangeId(), sell.getSecId(), sell.getOrderSide(), sell.getSettleCcy()));
	}

	/** The stub's good-till dates start today. */
	@Test
	public void confirmShowsTheFirstGoodTillDate() throws Exception {
		openTicket("B", "AAPL", "NASDAQ", 150.0, 5);
		root.findViewById(R.id.Btn_BidAsk).performClick();
		idle();
		// The first good-till date in the confirm dialog is today's date in dd/MM/yyyy form.
		assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
				((TextView) dialog().findViewById(R.id.Goodtilldate)).getText().toString());
	}

	@Test
	public void badPriceLotOrAccountShowTheirMessageAndSendNothing() throws Exception {
		openTicket("B", "D05", "SGX", 0, 100);
		int before = trade.orders.size();
		root.findViewById(R.id.Btn_BidAsk).performClick();
		assertEquals(activity.getString(R.string.OrdTicket_invalid_price), ShadowToast.getTextOfLatestToast());
		// After the zero price is refused, price 34 is set and quantity 150 is tried, which is not
		// a multiple of the 100 lot.
		ticket.setPriceFromNominal(34);
		((TextView) root.findViewById(R.id.EditTextQty)).setText("150");
		root.findViewById(R.id.Btn_BidAsk).performClick();
		assertEquals(activity.getString(R.string.OrdTicket_invalid_qty), ShadowToast.getTextOfLatestToast());
		ticket.dismissTicket();

		// With no accounts the picker shows "---" and the order is refused with the no-account
		// message.
		AppData.accountList.clear();
		openTicket("B", "D05", "SGX", 34, 100);
		assertEquals("---", text(R.id.sp_acc_id));
		root.findViewById(R.id.Btn_BidAsk).performClick();
		assertEquals(activity.getString(R.string.trade_alert_placeorder_noselectedaccount), ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals(before, trade.orders.size());
	}

	@Test
	public void aDirectTradeIsBlocked() throws Exception {
		// A resting buy at 20.0 is crossed by a sell at 19.5 on the same stock, so the sell is
		// blocked with the direct-trade message.
		openTicket("B", "D05", "SGX", 20.0, 100);
		placeOrder();
		openTicket("A", "D05", "SGX", 19.5, 100);
		int before = trade.orders.size();
		root.findViewById(R.id.Btn_BidAsk).performClick();
		idle();
		assertEquals(activity.getString(R.string.direct_trade_msg),
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		assertEquals(before, trade.orders.size());
	}

	/** On account 80002 (limit 800,000 HKD, buying power 1,200,000 HKD), chosen with the account picker. */
	@Test
	public void considerationWarningThenCreditControl() throws Exception {
		// The order amount 1,287,000.00 is above both the 800,000 limit and the 1,200,000 buying
		// power, so confirming leads to the consideration warning and then to the credit-control
		// offer.
		openTicket("B", "AAPL", "NASDAQ", 150.0, 1100);
		root.findViewById(R.id.sp_acc_id).performClick();
		idle();
		dialog().getListView().performItemClick(null, 1, 0);
		assertEquals("80002", text(R.id.sp_acc_id));
		int before = trade.orders.size();
		root.findViewById(R.id.Btn_BidAsk).performClick();
		idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the consideration warning", () -> dialog().findViewById(R.id.Consideration_Warning) != null);
		assertEquals("1,287,000.00", ((TextView) dialog().findViewById(R.id.Consideraction_Order)).getText().toString());
		// Cancelling at the consideration warning sends nothing; the second round continues past
		// it instead.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("cancel sends nothing", before, trade.orders.size());

		root.findViewById(R.id.Btn_BidAsk).performClick();
		idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the consideration warning", () -> dialog().findViewById(R.id.Consideration_Warning) != null);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The credit-control offer is told apart from the other dialogs by its positive button's
		// text.
		waitFor("the credit control offer", () -> dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()
				.equals(activity.getString(R.string.approval_dialog_toCC)));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the order", () -> !ticket.mainPopup.isShowing());
		assertEquals(before + 1, trade.orders.size());
		assertEquals("80002", trade.orders.get(before).getAccId());
	}

	@Test
	public void pickListAndQuickQuantity() throws Exception {
		openTicket("A", "AAPL", "NASDAQ", 160.0, 10);
		root.findViewById(R.id.EditTextQty).requestFocus();
		idle();
		View pad = ticket.keypadPopup.getContentView();
		pad.findViewById(R.id.tv_key).performClick();
		Spinner list = (Spinner) pad.findViewById(R.id.keySpinner);
		// With lot 1 the quantity list runs from 60 down to 1, with the current 10 selected.
		assertEquals("60", list.getItemAtPosition(0));
		assertEquals("10", list.getSelectedItem());
		assertEquals("1", list.getItemAtPosition(list.getCount() - 1));

		pad.findViewById(R.id.keyboardMode_qty).performClick();
		long held = 0;
		// The holding is matched on exchange plus code, the same key Util.toSymbol builds for
		// NASDAQ; if several rows match, the last one wins.
		for (Portfolio holding : TradeService.getPortfolios()) {
			if (holding.getAccId().equals("80001") && (holding.getExchangeId() + holding.getSecId()).equals("NASDAQAAPL")) {
				held = holding.getSellableQty();
			}
		}
		List<String> sell = texts(pad.findViewById(R.id.sellTable));
		// The sell table's texts are flattened, and entries 1, 4 and 7 are the whole,
		// three-quarter and half holdings; integer division floors, so a holding of 10 gives 7 and
		// 5.
		assertEquals(Arrays.asList(held + " shares", (held * 3 / 4) + " shares", (held / 2) + " shares"),
				Arrays.asList(sell.get(1), sell.get(4), sell.get(7)));
		// Switching the side and refreshing the keypad shows the buy table without reopening the
		// popup.
		ticket.setBidAsk("B");
		ticket.refreshQtyKeypad();
		double power = TradeService.findAccountByType("80001", "ALL").getPurchasePower();
		// Lot 1 means no lot factor: half is floor(power × 0.5 ÷ (160 × the USD rate)) shares.
		String half = Util.formatShares(Math.floor(power * 0.5 / (160.0 * TradeService.getExchangeRate("USD"))));
		assertEquals(half + " shares", texts(pad.findViewById(R.id.buyTable)).get(7));
		((ViewGroup) pad.findViewById(R.id.buyTable)).getChildAt(2).performClick();
		assertEquals(half, text(R.id.EditTextQty));
		assertFalse(ticket.keypadPopup.isShowing());
	}

	@Test
	public void dtdcToggleThenResetAndBackClose() throws Exception {
		openTicket("B", "AAPL", "NASDAQ", 150.0, 1, "DTDC_STOCK", "700");
		root.findViewById(R.id.dtdc_btn).performClick();
		waitFor("the DTDC counter", () -> text(R.id.StockNameValue).equals("Tencent Holdings"));
		assertTrue(text(R.id.StockCodeValue).endsWith("700"));
		assertEquals("the order goes for the stock shown", "700", placeOrder().getSecId());
		openTicket("B", "AAPL", "NASDAQ", 150.0, 1, "DTDC_STOCK", "700");
		root.findViewById(R.id.dtdc_btn).performClick();
		// Two presses switch back to AAPL, and Reset then closes the popup.
		root.findViewById(R.id.dtdc_btn).performClick();
		assertEquals(Arrays.asList("AAPL", "Apple"), Arrays.asList(text(R.id.StockCodeValue), text(R.id.StockNameValue)));
		root.findViewById(R.id.Btn_Reset).performClick();
		assertFalse(ticket.mainPopup.isShowing());

		openTicket("B", "AAPL", "NASDAQ", 150.0, 1);
		root.findViewById(R.id.EditTextPrice).requestFocus();
		idle();
		assertTrue(ticket.keypadPopup.isShowing());
		View price = root.findViewById(R.id.EditTextPrice);
		// The first back closes only the keypad; the second closes the popup.
		price.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse("back closes the keypad first", ticket.keypadPopup.isShowing());
		assertTrue(ticket.mainPopup.isShowing());
		price.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(ticket.mainPopup.isShowing());
	}

	@Test
	public void modifiesAnOrder() throws Exception {
		openTicket("B", "AAPL", "NASDAQ", 150.0, 5);
		Order order = placeOrder();
		// These extras open the popup as a modify of the placed order on account 80001.
		String[] modify = { "REF_NO", order.getOrigOrderId(), "QUEUE_TYPE", "L", "ACCOUNT", "80001", "ORDER_ACTION", "M",
				"ALLOW_ACTION", "C" };
		openTicket("B", "AAPL", "NASDAQ", 150.0, 5, modify);
		assertEquals(activity.getString(R.string.modOrd_bid_title) + "(" + order.getOrigOrderId() + ")", text(R.id.TextView_Title));
		root.findViewById(R.id.Btn_BidAsk).performClick();
		// An unchanged order is refused with the no-change message before anything is sent.
		assertEquals(activity.getString(R.string.modOrd_no_change), ShadowToast.getTextOfLatestToast());
		idle();

		ticket.setPriceFromNominal(151);
		root.findViewById(R.id.Btn_BidAsk).performClick();
		idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the modify reply", () -> !ticket.mainPopup.isShowing());
		assertEquals(activity.getString(R.string.modOrd_change_success), ShadowToast.getTextOfLatestToast());
		// The server's copy of the order must now hold price 151.
		assertEquals(151.0, Double.parseDouble(trade.order(order.getOrigOrderId()).getPrice()), 1e-9);
	}

	@Test
	public void pickListWalksDownToZero() {
		// From 0.01 the previous price is 0.0, from 0 it stays 0.0 instead of going negative, and
		// from 10.00 it is 9.99.
		assertEquals(0.0, Util.prevSpreadPrice(1, 0.01), 1e-9);
		assertEquals(0.0, Util.prevSpreadPrice(1, 0), 1e-9);
		assertEquals(9.99, Util.prevSpreadPrice(1, 10.00), 1e-9);
	}
}
