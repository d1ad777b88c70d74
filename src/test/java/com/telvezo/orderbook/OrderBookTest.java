/*
 * Drives the order book page of the trade screen against the stub trade server. It covers the
 * seeded orders and their row texts, filters by tab, account spinner and drawer, orders pushed or
 * placed during the test, modify and cancel through popups and dialogs, and the details page with
 * its executions. Orders are placed, modified or removed straight on the server, and the page must
 * catch up by push or reload, so most checks wait. shown, position and row read the list's adapter
 * rather than its on-screen rows, so off-screen orders count too.
 */
package com.telvezo.orderbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.etnet.android.MenuFragment;
import com.telvezo.nstd.msg.CancelOrderRequest;
import com.telvezo.ssplus.android.R;
import com.telvezo.struct.OrderStruct;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import data.AppData;
import testsupport.ScreenCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order book (menu Trade, page Order Book) and the order details, against the stub servers. */
public class OrderBookTest extends ScreenCase {

	/** Opens the trade screen and its page Order Book, and waits for the orders with their names. */
	private void openOrderBook() throws Exception {
		launch(null);
		open(4);
		page("Order Book");
		// Stock names fill in after the orders arrive, so the wait holds until the first row has
		// one.
		waitFor("orders", () -> shown().size() > 0 && !shown().get(0).getStockName().equals(""));
	}

	/** Clicks the trade screen's tab of that title. */
	private void page(String title) {
		ViewGroup tabs = (ViewGroup) view(R.id.trade_tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Every tab with that title is clicked, and the idle after the loop lets the page
			// switch finish.
			if (((TextView) tabs.getChildAt(i)).getText().toString().equals(title)) tabs.getChildAt(i).performClick();
		}
		idle();
	}

	/** A view of the order book page. */
	private View ob(int id) {
		View page = view(R.id.lv_trade_sts);
		while (!(page instanceof DrawerLayout)) page = (View) page.getParent();
		return page.findViewById(id);
	}

	/** The orders the list shows, top to bottom. */
	private List<OrderStruct> shown() {
		ListView list = (ListView) view(R.id.lv_trade_sts);
		List<OrderStruct> orders = new ArrayList<OrderStruct>();
		// The adapter's last item is left out, so a count of 1 gives an empty list. With no
		// adapter yet, the list is empty too.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - 1; i++) {
			orders.add((OrderStruct) list.getAdapter().getItem(i));
		}
		return orders;
	}

	private int position(String ref) {
		List<OrderStruct> orders = shown();
		for (int i = 0; i < orders.size(); i++) {
			if (orders.get(i).getRefNumber().equals(ref)) return i;
		}
		return -1;
	}

	/** The row of the order as the list draws it. */
	private View row(String ref) {
		ListView list = (ListView) view(R.id.lv_trade_sts);
		// getView with no view to reuse binds a new row for the order, whether or not it is on
		// screen, and its buttons act on that order.
		return list.getAdapter().getView(position(ref), null, list);
	}

	private String rowText(String ref) {
		return String.join(" | ", texts(row(ref)));
	}

	/** Places an order on the trade server as the trade tab does; its reference. */
	private String place(String acc, String side, String code, double price, int qty) throws Exception {
		return place(acc, "HKG", side, code, price, qty);
	}

	private String place(String acc, String exchange, String side, String code, double price, int qty) throws Exception {
		// TradeRulesTest shows these trailing "N" and "Y" flags letting an order past the
		// consideration warning and the credit-control refusal.
		return serverOrder(acc, exchange, side, code, price, qty, "N", "Y").getOrigOrderId();
	}

	/** Opens the order's popup with Modify, checks its price and quantity, and confirms a new price. */
	private void modifyInPopup(String ref, String price, String qty, String newPrice) throws Exception {
		row(ref).findViewById(R.id.order_modify).performClick();
		waitFor("the popup of " + ref, () -> window(R.id.EditTextPrice) != null);
		// The popup opens filled with the row's price and quantity. Only the price is changed
		// before submit and confirm.
		assertEquals(price, ((TextView) window(R.id.EditTextPrice)).getText().toString());
		assertEquals(qty, ((TextView) window(R.id.EditTextQty)).getText().toString());
		((TextView) window(R.id.EditTextPrice)).setText(newPrice);
		window(R.id.Btn_BidAsk).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void pick(Object tag) {
		// Filter choices are found by their tag anywhere in the window, such as "Rej", "ASK",
		// "ASHG", "941" or "80001".
		activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
		idle();
	}

	private boolean allShown(java.util.function.Predicate<OrderStruct> rule) {
		// An empty list fails the check, so a filter that hid every order can't pass as if all of
		// them matched.
		return shown().size() > 0 && shown().stream().allMatch(rule);
	}

	@Test
	public void showsTodaysOrdersNewestFirstWithNamesAndCurrency() throws Exception {
		openOrderBook();
		List<OrderStruct> orders = shown();
		for (int i = 1; i < orders.size(); i++) {
			// Order datetimes compare as strings, each at least as late as the next, so the newest
			// order is on top.
			assertTrue(orders.get(i - 1).getOrderDatetime().compareTo(orders.get(i).getOrderDatetime()) >= 0);
		}
		// The A-share order shows its price in CNY and the HK one in HKD, and 500/1,000 is the
		// filled over the ordered quantity.
		assertTrue(rowText("100004"), rowText("100004").startsWith("Buy | 600519 | Kweichow Moutai | Cancelled | CNY 1650.00 | 0/100 | "));
		assertTrue(rowText("100003"), rowText("100003").startsWith("Buy | 941 | China Mobile | Queued | HKD 69.50 | 500/1,000 | "));
		// The queued order's row ends with the texts of its Modify and Cancel buttons.
		assertTrue(rowText("100003").endsWith("Modify | Cancel"));
	}

	@Test
	public void filtersOutstandingAccountAndDrawerUntilCleared() throws Exception {
		openOrderBook();
		// Tab 1 keeps only outstanding orders, status Q or W, so the queued 100003 stays and
		// 100001 leaves. Tab 0 lists all orders again.
		ob(R.id.tv_tab_1).performClick();
		assertTrue(allShown(o -> o.getStatus().equals("Q") || o.getStatus().equals("W")));
		assertTrue(position("100003") >= 0 && position("100001") < 0);
		ob(R.id.tv_tab_0).performClick();
		((Spinner) ob(R.id.sp_acc_id)).setSelection(AppData.accountList.indexOf("80002") + 1);
		waitFor("account 80002", () -> allShown(o -> o.getAccountId().equals("80002")));
		((Spinner) ob(R.id.sp_acc_id)).setSelection(0);
		// Each drawer filter is opened from its button, picked by tag, checked, then cleared by
		// its filter_*_btn before the next one, so the filters never combine.
		ob(R.id.filter_btn).performClick();
		ob(R.id.status_drawer_btn).performClick();
		pick("Rej");
		// With status Rej nothing is listed, so the message shows; clearing the status filter
		// blanks it.
		assertEquals("No record found", ((TextView) ob(R.id.tv_msg)).getText().toString());
		ob(R.id.filter_status_btn).performClick();
		assertEquals("", ((TextView) ob(R.id.tv_msg)).getText().toString());
		ob(R.id.buy_sell_drawer_btn).performClick();
		pick("ASK");
		assertTrue(allShown(o -> o.getOrderType().equals("S")));
		ob(R.id.filter_buy_sell_btn).performClick();
		pick("ASHG");
		assertTrue(allShown(o -> o.getExchangeId().equals("ASHG")));
		ob(R.id.filter_ah_share_btn).performClick();
		ob(R.id.stock_code_drawer_btn).performClick();
		pick("941");
		assertTrue(allShown(o -> o.getStockCode().equals("941")));
		ob(R.id.filter_stock_code_btn).performClick();
		ob(R.id.acc_id_drawer_btn).performClick();
		pick("80001");
		assertTrue(allShown(o -> o.getAccountId().equals("80001")));
		ob(R.id.filter_acc_id_btn).performClick();
		assertTrue(shown().stream().anyMatch(o -> o.getAccountId().equals("80002")));
	}

	@Test
	public void orderPushedWhileTheTradePageIsShownComesOnTop() throws Exception {
		openOrderBook();
		// The Trade page is in front when the order is placed, so the book can learn of it only by
		// push while it is hidden.
		page("Trade");
		String ref = place("80001", "B", "5", 50, 400);
		idle();
		page("Order Book");
		waitFor("the new order on top", () -> shown().get(0).getRefNumber().equals(ref));
		assertTrue(rowText(ref).startsWith("Buy | 5 | HSBC Holdings | Queued | HKD 50.00 | 0/400 | "));
	}

	@Test
	public void modifyHkAndAShareOrdersInTheirPopups() throws Exception {
		openOrderBook();
		String hk = place("80001", "B", "5", 50, 400);
		// One HK order and one A-share order on different accounts, so both popup kinds are
		// exercised.
		String aShare = place("80002", "ASHG", "B", "600519", 1600, 100);
		waitFor("the new orders", () -> position(hk) >= 0 && position(aShare) >= 0);
		modifyInPopup(hk, "50.00", "400", "50.50");
		waitFor("the HK row's new price", () -> rowText(hk).contains("HSBC Holdings | Queued | HKD 50.50 | 0/400"));
		modifyInPopup(aShare, "1600.00", "100", "1610.00");
		waitFor("the A-share row's new price", () -> rowText(aShare).contains("Kweichow Moutai | Queued | CNY 1610.00 | 0/100"));
	}

	@Test
	public void cancelAfterConfirmAndTheServersRefusal() throws Exception {
		openOrderBook();
		String ref = place("80001", "B", "5", 50, 400);
		waitFor("the new order", () -> position(ref) >= 0);
		row(ref).findViewById(R.id.order_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first cancel goes through the app's confirm dialog and ends in the toast.
		waitFor("the cancelled row", () -> rowText(ref).contains("Cancelled"));
		assertEquals("Order cancelled", ShadowToast.getTextOfLatestToast());
		String other = place("80001", "B", "5", 50, 400);
		waitFor("the other order", () -> position(other) >= 0);
		row(other).findViewById(R.id.order_cancel).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The second order is cancelled straight on the server under the app's session while the
		// app's confirm dialog is still open. The app's own cancel is then refused with a titled
		// dialog.
		CancelOrderRequest elsewhere = new CancelOrderRequest();
		elsewhere.setSessionId(AppData.sessionValues.get("sessionId"));
		elsewhere.setOrigOrderId(other);
		elsewhere.setExchangeId("HKG");
		assertTrue(trade.answer(elsewhere).isSuccessful());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the refusal", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.equals("The order is cancelled already"));
		assertEquals("Cancel failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void detailsShowExecutionsAveragedAndANewFill() throws Exception {
		openOrderBook();
		((ListView) view(R.id.lv_trade_sts)).performItemClick(row("100003"), position("100003"), 0);
		waitFor("the executions", () -> view(R.id.tr_orderdetail_info) != null && view(R.id.tr_orderdetail_info).isShown());
		assertEquals("500", ((TextView) view(R.id.totalQty)).getText().toString());
		assertEquals("69.46", ((TextView) view(R.id.tv_orderdetail_avgexeprice)).getText().toString());
		assertEquals("[69.40, 69.50]", texts(view(R.id.tablelayout_price)).toString());
		assertEquals("[200, 300]", texts(view(R.id.tablelayout_Qty)).toString());
		assertEquals("500/1,000 shares", ((TextView) view(R.id.tv_orderdetail_sharesunit)).getText().toString());
		// Back leaves the details and shows the list again.
		activity.onBackPressed();
		idle();
		assertTrue(view(R.id.tr_orderdetail_info) == null && view(R.id.lv_trade_sts).isShown());
		String ref = place("80002", "B", "941", 60, 500);
		waitFor("the new order", () -> position(ref) >= 0);
		((ListView) view(R.id.lv_trade_sts)).performItemClick(row(ref), position(ref), 0);
		waitFor("no trades", () -> view(R.id.tr_tradedetail_transnothing) != null && view(R.id.tr_tradedetail_transnothing).isShown());
		// Filling the order on the server while its details are open must update them by push, so
		// the executed quantity becomes 500 without reopening.
		assertTrue(serverModify(ref, 9000, 500).isSuccessful());
		waitFor("the new execution", () -> ((TextView) view(R.id.totalQty)).getText().toString().equals("500"));
		assertTrue(view(R.id.tr_orderdetail_info).isShown());
		// Switching menu must also drop the details from the back stack.
		MenuFragment.switchMenu(1);
		assertEquals("the details leave with the menu", 0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** Details of an order the server's book no longer holds, then of one whose book it refuses. */
	@Test
	public void detailsOfAnOrderTheBookLacksOrRefuses() throws Exception {
		openOrderBook();
		// The server's order list is changed under a lock on the server object.
		synchronized (trade) {
			trade.orders.removeIf(o -> o.getOrigOrderId().equals("100002"));
		}
		((ListView) view(R.id.lv_trade_sts)).performItemClick(row("100002"), position("100002"), 0);
		// With the order gone from the server's book, the details only need to stop loading.
		waitFor("the book without the order", () -> view(R.id.layout_screenLoading) != null && !view(R.id.layout_screenLoading).isShown());
		activity.onBackPressed();
		idle();
		synchronized (trade) {
			// With its sessions cleared, the server refuses the app's existing session, and the
			// details show the refusal message.
			trade.sessions.clear();
		}
		((ListView) view(R.id.lv_trade_sts)).performItemClick(row("100003"), position("100003"), 0);
		waitFor("the refusal", () -> view(R.id.tv_orderdetail_msg) != null && view(R.id.tv_orderdetail_msg).isShown());
		assertEquals("Your session has ended; please sign in again", ((TextView) view(R.id.tv_orderdetail_msg)).getText().toString());
	}

	/** The order book page's view made again on the same fragment, as the pager does with a page past its offscreen limit. */
	@Test
	public void aNewViewOfTheOrderBookShowsTheOrdersAndFilters() throws Exception {
		openOrderBook();
		OrderBookFM book = FragmentManager.findFragment(view(R.id.lv_trade_sts));
		// The new view must take over the fragment's orders, open their details, and have its
		// drawer tables filled again after returning.
		remakeView(book);
		waitFor("the orders in the new view", () -> position("100003") >= 0);
		((ListView) view(R.id.lv_trade_sts)).performItemClick(row("100003"), position("100003"), 0);
		waitFor("the details", () -> view(R.id.tr_orderdetail_info) != null && view(R.id.tr_orderdetail_info).isShown());
		activity.onBackPressed();
		idle();
		assertTrue(((ViewGroup) ob(R.id.trdsts_drawer_sts_table)).getChildCount() > 0);
		assertTrue(((ViewGroup) ob(R.id.trdsts_drawer_buy_sell_table)).getChildCount() > 0);
		assertTrue(((ViewGroup) ob(R.id.trdsts_drawer_ah_share_table)).getChildCount() > 0);
	}

	@Test
	public void aSessionTheServerEndedHasItsBookRefusedWithoutACrash() throws Exception {
		launch(null);
		synchronized (trade) {
			// The session is dropped before the order book first opens, so its first load is
			// refused and the page must show the empty message.
			trade.sessions.clear();
		}
		open(4);
		page("Order Book");
		waitFor("the empty book", () -> ((TextView) ob(R.id.tv_msg)).getText().toString().equals("No record found"));
		assertEquals(0, shown().size());
	}
}
