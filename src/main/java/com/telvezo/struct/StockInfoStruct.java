/*
 * Holds the stock a ticket works on. The code is set on its own, the other fields are copied from
 * a StockInfo by setValuesFromRecent, and clear puts every field back to its starting value.
 */
package com.telvezo.struct;

import stock.StockInfo;

/**
 * A ticket's stock: its code as the ticket shows it, and the name, currency, lot size, spread type
 * and nominal price copied from the stock's StockInfo ("" and 0 until then; the name null).
 */
public class StockInfoStruct {

	private String stockCode = "", stockName, currency = "";
	private int lotSize, spreadType;
	private double nominalPrice;

	public void setValuesFromRecent(StockInfo info) {
		stockName = info.getStockName();
		currency = info.getCurrency();
		// Lot size and spread type arrive as text and go through number, so they become 0 when the
		// text does not parse.
		lotSize = number(info.getLotSize());
		spreadType = number(info.getSpreadType());
		nominalPrice = info.getNominalPrice();
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null, "" and non-digits alike, so all of
	 * them give 0: "1000" gives 1000, while "1,000" gives 0.
	 */
	private static int number(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void clear() {
		stockCode = "";
		// The name goes back to null, not "", matching its starting value.
		stockName = null;
		currency = "";
		lotSize = spreadType = 0;
		nominalPrice = 0;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	public String getStockCode() {
		return stockCode;
	}

	public String getStockName() {
		return stockName;
	}

	public String getCurrency() {
		return currency;
	}

	public int getLotSize() {
		return lotSize;
	}

	public int getSpreadType() {
		return spreadType;
	}

	public double getNominalPrice() {
		return nominalPrice;
	}
}
