/*
 * Holds one holding as the server sends it, keyed by account, exchange and security, with the
 * texts starting as "" and the sellable quantity at 0.
 */
package com.telvezo.nstd.msg;

import java.io.Serializable;

/** A holding of an account: the security and the quantity that can be sold. */
public class Portfolio implements Serializable {

	private static final long serialVersionUID = 1L;
	private String accId = "";
	private String exchangeId = "";
	private String secId = "";
	/**
	 * A long, like Order's quantities, so nothing here narrows it to int.
	 */
	private long sellableQty;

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

	public long getSellableQty() {
		return sellableQty;
	}

	public void setSellableQty(long sellableQty) {
		this.sellableQty = sellableQty;
	}
}
