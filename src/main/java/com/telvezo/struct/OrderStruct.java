/*
 * Holds one order for the order book and details screens, filled field by field through the
 * setters, as Order.getOrderDetails does from a server Order. The numbers start at 0.
 */
package com.telvezo.struct;

/**
 * One order as the order book and the order details show it. Texts are "" until set. orderType is
 * "B" (buy) or "S" (sell); status is "Q" (queued), "W" (waiting), "F" (filled), "CN" (cancelled)
 * or "Rej" (rejected); origOrderType is the order type code; orderDatetime is "yyyy-MM-dd HH:mm:ss".
 */
public class OrderStruct {

	/**
	 * The order's place in the list it was built for, as passed to Order.getOrderDetails.
	 */
	private int recordIndex;
	/**
	 * Holds the side, not the order type. Order.getOrderDetails fills it from the order's
	 * orderSide, while the type code goes to origOrderType.
	 */
	private String orderType = "";
	private String stockCode = "";
	private String stockName = "";
	/**
	 * A number here, parsed from Order's text price, where "" became 0.
	 */
	private double orderPrice;
	/**
	 * An int, while Order keeps quantities as long, so Order.getOrderDetails casts them.
	 */
	private int orderQty;
	private double avgExePrice;
	private int exeQty;
	private String status = "";
	private String origOrderType = "";
	/**
	 * Filled with Order's orderTime after it has gone through Util.formatDateTime.
	 */
	private String orderDatetime = "";
	private String refNumber = "";
	/**
	 * Set by Order.getOrderDetails to the order price times the full quantity, not the executed
	 * part.
	 */
	private double amount;
	/**
	 * Set by Order.getOrderDetails to the quantity minus the executed quantity; for example, 400
	 * and 100 give 300.
	 */
	private int modifyQty;
	private String stockCcy = "";
	private String goodTillDate = "";
	private String exchangeId = "";
	private String accountId = "";
	private String settleCcy = "";
	private String systemCancelFlag = "";
	private String rejectReason = "";

	public void setRecordIndex(int recordIndex) {
		this.recordIndex = recordIndex;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getStockCode() {
		return stockCode;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	public String getStockName() {
		return stockName;
	}

	public void setStockName(String stockName) {
		this.stockName = stockName;
	}

	public double getOrderPrice() {
		return orderPrice;
	}

	public void setOrderPrice(double orderPrice) {
		this.orderPrice = orderPrice;
	}

	public int getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(int orderQty) {
		this.orderQty = orderQty;
	}

	public void setAvgExePrice(double avgExePrice) {
		this.avgExePrice = avgExePrice;
	}

	public int getExeQty() {
		return exeQty;
	}

	public void setExeQty(int exeQty) {
		this.exeQty = exeQty;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOrigOrderType() {
		return origOrderType;
	}

	public void setOrigOrderType(String origOrderType) {
		this.origOrderType = origOrderType;
	}

	public String getOrderDatetime() {
		return orderDatetime;
	}

	public void setOrderDatetime(String orderDatetime) {
		this.orderDatetime = orderDatetime;
	}

	public String getRefNumber() {
		return refNumber;
	}

	public void setRefNumber(String refNumber) {
		this.refNumber = refNumber;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setModifyQty(int modifyQty) {
		this.modifyQty = modifyQty;
	}

	public String getStockCcy() {
		return stockCcy;
	}

	public void setStockCcy(String stockCcy) {
		this.stockCcy = stockCcy;
	}

	public String getGoodTillDate() {
		return goodTillDate;
	}

	public void setGoodTillDate(String goodTillDate) {
		this.goodTillDate = goodTillDate;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSettleCcy() {
		return settleCcy;
	}

	public void setSettleCcy(String settleCcy) {
		this.settleCcy = settleCcy;
	}

	public String getSystemCancelFlag() {
		return systemCancelFlag;
	}

	public void setSystemCancelFlag(String systemCancelFlag) {
		this.systemCancelFlag = systemCancelFlag;
	}

	public String getRejectReason() {
		return rejectReason;
	}

	public void setRejectReason(String rejectReason) {
		this.rejectReason = rejectReason;
	}
}
