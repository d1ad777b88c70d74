/*
 * A "newOrder" message that names the account (accId, clientId, accType), the order's side and
 * type, the security and its exchange, a good-till date and the settlement currency. These come on
 * top of OrderRequest's fields. Every field here starts as "", so a field left unset reads as an
 * empty string, not null.
 */
package com.telvezo.nstd.msg;

/** A new order. */
public class NewOrderRequest extends OrderRequest {

	private static final long serialVersionUID = 1L;
	private String accId = "";
	private String clientId = "";
	private String accType = "";
	private String orderSide = "";
	private String orderType = "";
	private String secId = "";
	private String exchangeId = "";
	private String goodtillDate = "";
	private String settleCcy = "";

	public NewOrderRequest() {
		super("newOrder");
	}

	public String getAccId() {
		return accId;
	}

	public void setAccId(String accId) {
		this.accId = accId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getAccType() {
		return accType;
	}

	public void setAccType(String accType) {
		this.accType = accType;
	}

	public String getOrderSide() {
		return orderSide;
	}

	public void setOrderSide(String orderSide) {
		this.orderSide = orderSide;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getSecId() {
		return secId;
	}

	public void setSecId(String secId) {
		this.secId = secId;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public String getGoodtillDate() {
		return goodtillDate;
	}

	public void setGoodtillDate(String goodtillDate) {
		this.goodtillDate = goodtillDate;
	}

	public String getSettleCcy() {
		return settleCcy;
	}

	public void setSettleCcy(String settleCcy) {
		this.settleCcy = settleCcy;
	}
}
