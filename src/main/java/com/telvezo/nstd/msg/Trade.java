/*
 * Holds one execution as the trade server sends it, with every field kept as text and starting as
 * "". getTradeHist turns it into the smaller TradeHistStruct that the order details show.
 * origOrderId ties the execution to the Order that has the same reference.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.TradeHistStruct;

import java.io.Serializable;

/** An execution of an order (origOrderId) at a price. */
public class Trade implements Serializable {

	private static final long serialVersionUID = 1L;
	private String tradeRef = "";
	private String origOrderId = "";
	private String accId = "";
	private String exchangeId = "";
	private String secId = "";
	private String orderSide = "";
	/**
	 * Quantity and price stay as the server's text, and nothing in this class parses them.
	 */
	private String tradeQty = "";
	private String exePrice = "";
	private String tradeTime = "";

	public String getTradeRef() {
		return tradeRef;
	}

	public void setTradeRef(String tradeRef) {
		this.tradeRef = tradeRef;
	}

	public String getOrigOrderId() {
		return origOrderId;
	}

	public void setOrigOrderId(String origOrderId) {
		this.origOrderId = origOrderId;
	}

	public String getAccId() {
		return accId;
	}

	public void setAccId(String accId) {
		this.accId = accId;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public String getSecId() {
		return secId;
	}

	public void setSecId(String secId) {
		this.secId = secId;
	}

	public String getOrderSide() {
		return orderSide;
	}

	public void setOrderSide(String orderSide) {
		this.orderSide = orderSide;
	}

	public String getTradeQty() {
		return tradeQty;
	}

	public void setTradeQty(String tradeQty) {
		this.tradeQty = tradeQty;
	}

	public String getExePrice() {
		return exePrice;
	}

	public void setExePrice(String exePrice) {
		this.exePrice = exePrice;
	}

	public String getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}

	/** The execution as the order details list it; index is its place in the list. */
	public TradeHistStruct getTradeHist(int index) {
		// Only the reference, exchange, quantity and price are copied. Account, security, side,
		// order reference and time are not carried over.
		TradeHistStruct hist = new TradeHistStruct();
		hist.setTradeRef(tradeRef);
		hist.setExchangeId(exchangeId);
		hist.setTradeQty(tradeQty);
		hist.setExePrice(exePrice);
		return hist;
	}
}
