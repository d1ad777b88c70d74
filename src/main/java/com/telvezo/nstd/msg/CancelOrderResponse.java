/*
 * Carries only MsgBase's fields under type "cancelOrder"; isSuccessful reports the outcome.
 */
package com.telvezo.nstd.msg;

/** The answer to CancelOrderRequest. */
public class CancelOrderResponse extends MsgBase {

	private static final long serialVersionUID = 1L;

	public CancelOrderResponse() {
		super("cancelOrder");
	}
}
