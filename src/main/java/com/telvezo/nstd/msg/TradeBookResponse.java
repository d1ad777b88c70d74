/*
 * Carries the trade book back as a list of Trade, under the same "tradeBook" type as the request.
 */
package com.telvezo.nstd.msg;

import java.util.ArrayList;

/** Today's executions. */
public class TradeBookResponse extends MsgBase {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty rather than null, so a reply with no executions still gives a list to iterate.
	 */
	private ArrayList<Trade> trades = new ArrayList<Trade>();

	public TradeBookResponse() {
		super("tradeBook");
	}

	public ArrayList<Trade> getTrades() {
		return trades;
	}

	public void setTrades(ArrayList<Trade> trades) {
		this.trades = trades;
	}
}
