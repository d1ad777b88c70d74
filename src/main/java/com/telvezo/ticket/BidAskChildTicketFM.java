/*
 * Runs an embedded order ticket whose keypad and Buy/Sell actions need the typed stock's data
 * first. When AppData does not yet have that data, keypadFor or order records the request in
 * pendingField or pendingSide and starts loadStock. onStockInfoReceived then finishes the request
 * once the data arrives. Subclasses supply the market: quoteCode turns a typed code into the
 * lookup code, exchangeCode names the exchange for the popup, and showKeypad, hideKeyboard and
 * showPopup drive the views.
 */
package com.telvezo.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telvezo.ssplus.android.R;
import com.telvezo.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;

import base.BaseFragment;
import data.AppData;
import host.TicketHost;
import stock.StockInfo;

/**
 * The container's embedded ticket of one market: a stock code, a price and a quantity typed with
 * the market's keypad, and Buy and Sell, which open the market's popup ticket with them as a new
 * order for the container's account.
 */
public abstract class BidAskChildTicketFM extends BaseFragment {

	BidAskTicketContainer container;
	EditText stockCodeEdit, priceEdit, quantityEdit;
	/** The side of the order waiting for its stock's data: "B", "A" or null. */
	private String pendingSide;
	/** The field whose keypad waits for the stock's data (its tick and lot lists). */
	private EditText pendingField;

	/** The market's exchange code for the popup ticket. */
	abstract String exchangeCode(StockInfo stock);

	abstract void showKeypad(EditText field);

	/** The quote server's code of a typed code (an A-share's has its exchange prefix). */
	String quoteCode(String code) {
		// By default the typed code is used unchanged; BidAskChinaTicketFM overrides this.
		return code;
	}

	abstract void hideKeyboard();

	/** Opens the market's popup ticket with the order. */
	abstract void showPopup(Intent intent);

	BidAskChildTicketFM init(TicketHost host, BidAskTicketContainer container) {
		this.container = container;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_ticket_child, group, false);
		stockCodeEdit = (EditText) view.findViewById(R.id.ticket_code);
		priceEdit = (EditText) view.findViewById(R.id.ticket_price);
		quantityEdit = (EditText) view.findViewById(R.id.ticket_qty);
		// Leaving the code field loads the typed code, so its data is usually ready before the
		// keypad or an order needs it.
		stockCodeEdit.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				loadStock(stockCodeEdit.getText().toString().trim());
			}
		});
		for (final EditText field : new EditText[] { priceEdit, quantityEdit }) {
			// The system keyboard is kept off these two fields and the subclass's keypad opens
			// instead. It opens both when a field gains focus and on a click of a field that
			// already has focus.
			field.setShowSoftInputOnFocus(false);
			field.setOnFocusChangeListener((v, hasFocus) -> {
				if (hasFocus) {
					keypadFor(field);
				}
			});
			field.setOnClickListener(v -> keypadFor(field));
		}
		view.findViewById(R.id.ticket_buy).setOnClickListener(v -> order("B"));
		view.findViewById(R.id.ticket_sell).setOnClickListener(v -> order("A"));
		return view;
	}

	/** Shows the field's keypad, once the stock's data is at hand. */
	private void keypadFor(EditText field) {
		String code = stockCodeEdit.getText().toString().trim();
		// An empty code skips the lookup and shows the keypad at once.
		if (!code.equals("") && AppData.findStock(quoteCode(code)) == null) {
			pendingField = field;
			loadStock(code);
		} else {
			showKeypad(field);
		}
	}

	/** Shows the code and fetches its stock data for the keypad's lists; "" clears the ticket. */
	public void loadStock(String code) {
		// The fields do not exist before onCreateView, so a call made then does nothing.
		if (stockCodeEdit == null) {
			return;
		}
		// The field is only rewritten when its text differs, so a code taken from the field itself
		// is left as typed.
		if (!stockCodeEdit.getText().toString().trim().equals(code)) {
			stockCodeEdit.setText(code);
		}
		// An empty code clears price and quantity and starts no search.
		if (code.equals("")) {
			priceEdit.setText("");
			quantityEdit.setText("");
		} else {
			// searchStock gets the one quote code, and its result arrives in onStockInfoReceived.
			searchStock(Collections.singletonList(quoteCode(code)), new ArrayList<String>(), false);
		}
	}

	@Override
	public void clearStock() {
		loadStock("");
	}

	int getQuantity() {
		try {
			// A quantity that does not parse counts as 0.
			return Util.parseQty(quantityEdit.getText().toString());
		} catch (ParseException e) {
			return 0;
		}
	}

	/** Opens the popup with the fields, once the stock's data is at hand. */
	private void order(String side) {
		String code = stockCodeEdit.getText().toString().trim();
		// With no code, no order is opened and focus moves to the code field.
		if (code.equals("")) {
			stockCodeEdit.requestFocus();
			return;
		}
		StockInfo stock = AppData.findStock(quoteCode(code));
		// With no data and no order already waiting, the side is parked and the stock is loaded.
		// When onStockInfoReceived calls back in, pendingSide is still set, so the order goes
		// ahead even if the lookup found nothing, and exchangeCode then gets null.
		if (stock == null && pendingSide == null) {
			pendingSide = side;
			loadStock(code);
			return;
		}
		hideKeyboard();
		double price;
		try {
			price = Util.parsePrice(priceEdit.getText().toString());
		} catch (ParseException e) {
			// A price that does not parse is sent as 0.
			price = 0;
		}
		Intent intent = new Intent();
		intent.putExtra("STOCK_CODE", code);
		intent.putExtra("EXCHANGE_CODE", exchangeCode(stock));
		intent.putExtra("BID_ASK", side);
		intent.putExtra("PRICE", price);
		// The quantity goes into the intent as a long.
		intent.putExtra("QTY", (long) getQuantity());
		intent.putExtra("ORDER_ACTION", "N");
		intent.putExtra("ISFOCUS", true);
		showPopup(intent);
	}

	@Override
	public void onStockInfoReceived(ArrayList<StockInfo> stocks) {
		EditText field = pendingField;
		// The pending field is cleared before use, and the keypad opens only if that field still
		// has focus, so a user who has moved on does not get it.
		pendingField = null;
		if (field != null && field.isFocused()) {
			showKeypad(field);
		}
		String side = pendingSide;
		if (side != null) {
			order(side);
			// pendingSide is reset only after order returns. order relies on it still being set to
			// go ahead without the stock data instead of loading it again.
			pendingSide = null;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding or pausing the fragment dismisses the keypad, so it does not stay on screen after
		// the ticket goes away.
		if (hidden) {
			hideKeyboard();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}
}
