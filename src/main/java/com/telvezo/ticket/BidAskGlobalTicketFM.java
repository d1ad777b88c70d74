/*
 * Specialises the embedded ticket for the other markets. The exchange comes from the stock's own
 * data, and one popup ticket is created on first use and reused after.
 */
package com.telvezo.ticket;

import android.content.Intent;

import host.TicketHost;
import stock.StockInfo;

/** The container's ticket of the other markets; its order opens the global popup ticket. */
public class BidAskGlobalTicketFM extends BidAskKeypadTicketFM {

	private BidAskGlobalTicketForQuoteFM popup;

	public static BidAskGlobalTicketFM newInstance(TicketHost host, BidAskTicketContainer container) {
		return (BidAskGlobalTicketFM) new BidAskGlobalTicketFM().init(host, container);
	}

	/** The stock's exchange in the stock table, e.g. NASDAQ. */
	@Override
	String exchangeCode(StockInfo stock) {
		// stock is null when an order went ahead without data, and then the exchange is sent as
		// "".
		return stock == null ? "" : stock.getExchange();
	}

	@Override
	void showPopup(Intent intent) {
		if (popup == null) {
			// Created once and kept, so later orders reuse the same popup.
			popup = BidAskGlobalTicketForQuoteFM.newInstance(this);
		}
		popup.showTicket(intent, getActivity());
	}
}
