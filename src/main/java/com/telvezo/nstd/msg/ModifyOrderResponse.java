/*
 * Passes type "modOrder" to OrderResponse and adds no fields.
 */
package com.telvezo.nstd.msg;

/** The answer to ModifyOrderRequest. */
public class ModifyOrderResponse extends OrderResponse {

	private static final long serialVersionUID = 1L;

	public ModifyOrderResponse() {
		super("modOrder");
	}
}
