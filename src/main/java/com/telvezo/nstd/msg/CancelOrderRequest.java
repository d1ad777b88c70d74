/*
 * A message of type "cancelOrder" that names the order by origOrderId and its exchange by
 * exchangeId; both are "" until set.
 */
package com.telvezo.nstd.msg;

/** Cancels an order (origOrderId). */
public class CancelOrderRequest extends MsgBase {

	private static final long serialVersionUID = 1L;
	private String origOrderId = "";
	private String exchangeId = "";

	public CancelOrderRequest() {
		super("cancelOrder");
	}

	public String getOrigOrderId() {
		return origOrderId;
	}

	public void setOrigOrderId(String origOrderId) {
		this.origOrderId = origOrderId;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}
}
