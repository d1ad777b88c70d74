/*
 * Holds one order as the trade server sends it, with every text starting as "" and the numbers at
 * 0. getOrderDetails turns it into an OrderStruct for the order screens. The setters fill the
 * values in. getOrderDetails then copies them across and renames two of them: orderSide becomes
 * OrderStruct's orderType, and orderType becomes its origOrderType. On the way it also works out
 * the price as a number, the order's amount and the quantity still open.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.OrderStruct;
import com.telvezo.util.Util;

import java.io.Serializable;

/** One of today's orders as the trade server keeps it; origOrderId is its reference number. */
public class Order implements Serializable {

	private static final long serialVersionUID = 1L;
	private String origOrderId = "";
	private String accId = "";
	private String clientId = "";
	private String exchangeId = "";
	private String secId = "";
	private String orderSide = "";
	private String orderType = "";
	/**
	 * Kept as the server's text. getOrderDetails reads "" as price 0 and parses any other text as
	 * a double.
	 */
	private String price = "";
	/**
	 * qty and execQty are long here, but OrderStruct takes int, so getOrderDetails casts them.
	 */
	private long qty;
	private long execQty;
	private double avgPrice;
	private String status = "";
	private String orderTime = "";
	private String goodTillDate = "";
	private String stockCcy = "";
	private String settleCcy = "";
	private String rejectReason = "";
	private String systemCancelFlag = "";
	private String requestType = "";
	private String requestStatus = "";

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

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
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

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public long getQty() {
		return qty;
	}

	public void setQty(long qty) {
		this.qty = qty;
	}

	public long getExecQty() {
		return execQty;
	}

	public void setExecQty(long execQty) {
		this.execQty = execQty;
	}

	public double getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(double avgPrice) {
		this.avgPrice = avgPrice;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public String getGoodTillDate() {
		return goodTillDate;
	}

	public void setGoodTillDate(String goodTillDate) {
		this.goodTillDate = goodTillDate;
	}

	public String getStockCcy() {
		return stockCcy;
	}

	public void setStockCcy(String stockCcy) {
		this.stockCcy = stockCcy;
	}

	public String getSettleCcy() {
		return settleCcy;
	}

	public void setSettleCcy(String settleCcy) {
		this.settleCcy = settleCcy;
	}

	public String getRejectReason() {
		return rejectReason;
	}

	public void setRejectReason(String rejectReason) {
		this.rejectReason = rejectReason;
	}

	public String getSystemCancelFlag() {
		return systemCancelFlag;
	}

	public void setSystemCancelFlag(String systemCancelFlag) {
		this.systemCancelFlag = systemCancelFlag;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getRequestStatus() {
		return requestStatus;
	}

	public void setRequestStatus(String requestStatus) {
		this.requestStatus = requestStatus;
	}

	/** The order as the order book and the order details show it; index is its place in the list. */
	public OrderStruct getOrderDetails(int index) {
		OrderStruct details = new OrderStruct();
		// An empty price gives 0. Any other text goes through Double.parseDouble, which throws
		// NumberFormatException when the text is not a number.
		double orderPrice = price.equals("") ? 0 : Double.parseDouble(price);
		details.setRecordIndex(index);
		details.setRefNumber(origOrderId);
		details.setAccountId(accId);
		details.setExchangeId(exchangeId);
		details.setStockCode(secId);
		// The side goes into OrderStruct's orderType and the order type code into origOrderType,
		// because the field names differ between the two classes.
		details.setOrderType(orderSide);
		details.setOrigOrderType(orderType);
		details.setOrderPrice(orderPrice);
		details.setOrderQty((int) qty);
		details.setExeQty((int) execQty);
		details.setAvgExePrice(avgPrice);
		// The amount is the order price times the full quantity, not the executed part: price
		// "12.5" and qty 400 give 5000.0.
		details.setAmount(orderPrice * qty);
		// The quantity still open: qty 400 with execQty 100 gives 300.
		details.setModifyQty((int) (qty - execQty));
		details.setStatus(status);
		// orderTime goes through Util.formatDateTime before it is stored as the display datetime.
		details.setOrderDatetime(Util.formatDateTime(orderTime));
		details.setGoodTillDate(goodTillDate);
		details.setStockCcy(stockCcy);
		details.setSettleCcy(settleCcy);
		details.setSystemCancelFlag(systemCancelFlag);
		details.setRejectReason(rejectReason);
		return details;
	}
}
