/*
 * The reply of type "login". It carries the client id, the trade date, the good-till dates, the
 * client's Account and Portfolio lists, and a map of exchange rates. Collections start empty, not
 * null. The setters keep the caller's objects rather than copies, so later changes to those
 * objects show here.
 */
package com.telvezo.nstd.msg;

import java.util.ArrayList;
import java.util.HashMap;

/** The sign-in's answer: the session (in sessionId), the trade date, the client's accounts, holdings and exchange rates to HKD. */
public class LoginResponse extends MsgBase {

	private static final long serialVersionUID = 1L;
	private String clientId = "";
	private String tradeDate = "";
	/** The dates an order may be good till, yyyyMMdd, comma-joined and URL-encoded (UTF-8). */
	private String goodTillDates = "";
	private ArrayList<Account> accounts = new ArrayList<Account>();
	private ArrayList<Portfolio> portfolios = new ArrayList<Portfolio>();
	private HashMap<String, Double> exchangeRates = new HashMap<String, Double>();

	public LoginResponse() {
		super("login");
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	/**
	 * Returned as stored, still URL-encoded, so decode it before splitting on commas.
	 */
	public String getGoodTillDates() {
		return goodTillDates;
	}

	public void setGoodTillDates(String goodTillDates) {
		this.goodTillDates = goodTillDates;
	}

	public ArrayList<Account> getAccounts() {
		return accounts;
	}

	public void setAccounts(ArrayList<Account> accounts) {
		this.accounts = accounts;
	}

	public ArrayList<Portfolio> getPortfolios() {
		return portfolios;
	}

	public void setPortfolios(ArrayList<Portfolio> portfolios) {
		this.portfolios = portfolios;
	}

	public HashMap<String, Double> getExchangeRates() {
		return exchangeRates;
	}

	public void setExchangeRates(HashMap<String, Double> exchangeRates) {
		this.exchangeRates = exchangeRates;
	}
}
