/*
 * Tags an OrderResponse as the reply of type "newOrder". It adds no fields of its own.
 */
package com.telvezo.nstd.msg;

/** The answer to NewOrderRequest: the new order's reference, or why it was refused. */
public class NewOrderResponse extends OrderResponse {

	private static final long serialVersionUID = 1L;

	public NewOrderResponse() {
		super("newOrder");
	}
}
