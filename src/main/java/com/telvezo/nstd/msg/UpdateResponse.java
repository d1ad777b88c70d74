package com.telvezo.nstd.msg;

/** Pushed when an order changes: the order, and the execution when it filled. */
public class UpdateResponse extends MsgBase {

	private static final long serialVersionUID = 1L;
	private Order order;
	private Trade trade;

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
}
