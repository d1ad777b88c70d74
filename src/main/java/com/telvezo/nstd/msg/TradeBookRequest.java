/*
 * Asks the server for the trade book under the message type "tradeBook", with no fields of its
 * own.
 */
package com.telvezo.nstd.msg;

/** Asks for today's executions of the session's client. */
public class TradeBookRequest extends MsgBase {

	private static final long serialVersionUID = 1L;

	public TradeBookRequest() {
		super("tradeBook");
	}
}
