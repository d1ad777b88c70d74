package com.telvezo.ticket;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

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
	View.OnClickListener newDigListener(TableRow row, TextView title, Spinner spinner) {
		ChinaTicketKeypadListener listener = new ChinaTicketKeypadListener();
		listener.m_clsTicket = this;
		listener.tableRow = row;
		listener.titleView = title;
		listener.spinner = spinner;
		return listener;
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
			popup = BidAskChinaTicketForQuoteFM.newInstance(this);
		}
		popup.showTicket(intent, getActivity());
	}
}
