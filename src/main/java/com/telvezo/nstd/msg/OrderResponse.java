/*
 * Base of the order replies, whose subclasses supply the message type. It holds the reference the
 * server gave the order and the figures of the consideration check, all "" or 0 until set.
 */
package com.telvezo.nstd.msg;

/** The answer to a new or modified order: the order's reference, the consideration check's figures, or why it was refused. */
public class OrderResponse extends MsgBase {

	private static final long serialVersionUID = 1L;
	private String origOrderId = "";
	private double exRate;
	private double considerationAmount;
	/**
	 * ccAvailable is kept as text, unlike the exchange rate and amount above it, which are
	 * doubles.
	 */
	private String ccAvailable = "";

	protected OrderResponse(String msgType) {
		super(msgType);
	}

	public String getOrigOrderId() {
		return origOrderId;
	}

	public void setOrigOrderId(String origOrderId) {
		this.origOrderId = origOrderId;
	}

	public double getExRate() {
		return exRate;
	}

	public void setExRate(double exRate) {
		this.exRate = exRate;
	}

	public double getConsiderationAmount() {
		return considerationAmount;
	}

	public void setConsiderationAmount(double considerationAmount) {
		this.considerationAmount = considerationAmount;
	}

	public String getCcAvailable() {
		return ccAvailable;
	}

	public void setCcAvailable(String ccAvailable) {
		this.ccAvailable = ccAvailable;
	}
}
