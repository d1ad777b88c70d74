/*
 * Carries the order book back as a list of Order, under the same "orderBook" type as the request.
 */
package com.telvezo.nstd.msg;

import java.util.ArrayList;

/** Today's orders. */
public class OrderBookResponse extends MsgBase {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty rather than null, so a reply with no orders still gives a list to iterate.
	 */
	private ArrayList<Order> orders = new ArrayList<Order>();

	public OrderBookResponse() {
		super("orderBook");
	}

	public ArrayList<Order> getOrders() {
		return orders;
	}

	public void setOrders(ArrayList<Order> orders) {
		this.orders = orders;
	}
}
