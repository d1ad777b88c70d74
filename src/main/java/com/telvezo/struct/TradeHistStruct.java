/*
 * Holds the four fields of an execution that Trade.getTradeHist copies across, each starting as ""
 * and kept as text.
 */
package com.telvezo.struct;

/**
 * One execution of an order as the order details show it: quantity and price as the server's
 * texts, and the trade's reference on its exchange.
 */
public class TradeHistStruct {

	private String tradeRef = "";
	private String exchangeId = "";
	private String tradeQty = "";
	private String exePrice = "";

	public String getTradeRef() {
		return tradeRef;
	}

	public void setTradeRef(String tradeRef) {
		this.tradeRef = tradeRef;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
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
}
