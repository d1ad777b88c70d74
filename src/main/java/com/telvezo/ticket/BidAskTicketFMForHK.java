/*
 * Specializes the bid/ask child ticket for Hong Kong orders. Typing goes through the container's
 * shared OrderKeyboard, with this ticket as its listener, so closing the price keyboard normally
 * moves focus to the quantity. Every stock gets exchange code HKG. An order opens one popup
 * ticket, built on first use and reused after that.
 */
package com.telvezo.ticket;

import android.content.Intent;
import android.widget.EditText;

import host.TicketHost;
import order.keypad.OrderKeyboard;
import stock.StockInfo;

/**
 * The container's HK ticket, typed with the container's OrderKeyboard: price first, then the
 * quantity on return; its order opens the HK popup ticket.
 */
public class BidAskTicketFMForHK extends BidAskChildTicketFM implements OrderKeyboard.KeyboardListener {

	private BidAskTicketForQuoteFM popup;

	public static BidAskTicketFMForHK newInstance(TicketHost host, BidAskTicketContainer container) {
		return (BidAskTicketFMForHK) new BidAskTicketFMForHK().init(host, container);
	}

	@Override
	void showKeypad(EditText field) {
		// The keyboard belongs to the container and may serve other tickets, so the listener and
		// price field are set again on every show. The price field opens PRICE mode and any other
		// field opens BUY mode, and the trimmed stock code goes along.
		OrderKeyboard keyboard = container.orderKeyboard;
		keyboard.setListener(this);
		keyboard.setPriceField(priceEdit);
		keyboard.show(field, field == priceEdit ? OrderKeyboard.PRICE : OrderKeyboard.BUY,
				stockCodeEdit.getText().toString().trim());
	}

	@Override
	public void onKeyboardClosed(int mode, boolean force) {
		// A forced close leaves focus where it is.
		if (mode == OrderKeyboard.PRICE && !force) {
			quantityEdit.requestFocus();
		}
	}

	@Override
	void hideKeyboard() {
		// When the container has no keyboard, nothing happens.
		if (container.orderKeyboard != null) {
			container.orderKeyboard.dismissIfShowing();
		}
	}

	@Override
	String exchangeCode(StockInfo stock) {
		return "HKG";
	}

	@Override
	void showPopup(Intent intent) {
		if (popup == null) {
			popup = BidAskTicketForQuoteFM.newInstance(this);
		}
		// The source tag is put on the intent before showTicket reads it.
		intent.putExtra("SRC", BidAskTicketForQuoteFM.SRC_OTHER);
		popup.showTicket(intent, getActivity());
	}
}
