/*
 * Specialises the embedded ticket for A-shares. Codes are looked up through Util.toAShareSymbol,
 * orders always carry exchange "ASHG", and one popup ticket is created on first use and reused
 * after.
 */
package com.telvezo.ticket;

import android.content.Intent;

import com.telvezo.util.Util;

import host.TicketHost;
import stock.StockInfo;

/** The container's A-share ticket; its order opens the A-share popup ticket. */
public class BidAskChinaTicketFM extends BidAskKeypadTicketFM {

	private BidAskChinaTicketForQuoteFM popup;

	public static BidAskChinaTicketFM newInstance(TicketHost host, BidAskTicketContainer container) {
		return (BidAskChinaTicketFM) new BidAskChinaTicketFM().init(host, container);
	}

	@Override
	String quoteCode(String code) {
		return Util.toAShareSymbol(code);
	}

	@Override
	String exchangeCode(StockInfo stock) {
		return "ASHG";
	}

	@Override
	void showPopup(Intent intent) {
		if (popup == null) {
			// Created once and kept, so later orders reuse the same popup.
			popup = BidAskChinaTicketForQuoteFM.newInstance(this);
		}
		popup.showTicket(intent, getActivity());
	}
}
