/*
 * Bundles one order change under the message type "tradeUpdate". Its four parts are null until
 * set.
 */
package com.telvezo.nstd.msg;

/**
 * Pushed when an order changes: the order, the execution when it filled, and the order's account
 * (its buying power) and holding of the stock as they stand after the change.
 */
public class UpdateResponse extends MsgBase {

	private static final long serialVersionUID = 1L;
	private Order order;
	/**
	 * Stays null unless set, so a reader must check it before use when the change brought no
	 * execution.
	 */
	private Trade trade;
	private Account account;
	private Portfolio portfolio;

	public UpdateResponse() {
		super("tradeUpdate");
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public Trade getTrade() {
		return trade;
	}

	public void setTrade(Trade trade) {
		this.trade = trade;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public Portfolio getPortfolio() {
		return portfolio;
	}

	public void setPortfolio(Portfolio portfolio) {
		this.portfolio = portfolio;
	}
}
