/*
 * Base of the order requests. Each subclass passes its own message type to the protected
 * constructor and inherits the price, the quantity and the two warning answers, which start as 0
 * and "".
 */
package com.telvezo.nstd.msg;

/** An order's price and quantity, with the answers to the consideration and credit-control warnings. */
public class OrderRequest extends MsgBase {

	private static final long serialVersionUID = 1L;
	private double price;
	/**
	 * The quantity is an int here, while Order and Portfolio keep quantities as long.
	 */
	private int qty;
	private String considerationWarning = "";
	private String toCC = "";

	protected OrderRequest(String msgType) {
		super(msgType);
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public String getConsiderationWarning() {
		return considerationWarning;
	}

	public void setConsiderationWarning(String considerationWarning) {
		this.considerationWarning = considerationWarning;
	}

	public String getToCC() {
		return toCC;
	}

	public void setToCC(String toCC) {
		this.toCC = toCC;
	}
}
