/*
 * A "modOrder" message built on OrderRequest. origOrderId names the order to change and is ""
 * until set.
 */
package com.telvezo.nstd.msg;

/** A new price and quantity for an order (origOrderId). */
public class ModifyOrderRequest extends OrderRequest {

	private static final long serialVersionUID = 1L;
	private String origOrderId = "";

	public ModifyOrderRequest() {
		super("modOrder");
	}

	public String getOrigOrderId() {
		return origOrderId;
	}

	public void setOrigOrderId(String origOrderId) {
		this.origOrderId = origOrderId;
	}
}
