/*
 * Asks the server for the order book under the message type "orderBook", with no fields of its
 * own.
 */
package com.telvezo.nstd.msg;

/** Asks for today's orders of the session's client. */
public class OrderBookRequest extends MsgBase {

	private static final long serialVersionUID = 1L;

	public OrderBookRequest() {
		super("orderBook");
	}
}
