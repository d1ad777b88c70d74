/*
 * A serializable bean for one trading account of the signed-in client; LoginResponse carries a
 * list of them. The string fields start as "" and the amounts as 0, so an unset field reads as ""
 * or 0.0 rather than null.
 */
package com.telvezo.nstd.msg;

import java.io.Serializable;

/** An account of the signed-in client, with its buying power and consideration limit. */
public class Account implements Serializable {

	private static final long serialVersionUID = 1L;
	private String accId = "";
	private String clientId = "";
	private String accType = "";
	private double purchasePower;
	private double considerationLimit;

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

	public double getPurchasePower() {
		return purchasePower;
	}

	public void setPurchasePower(double purchasePower) {
		this.purchasePower = purchasePower;
	}

	public double getConsiderationLimit() {
		return considerationLimit;
	}

	public void setConsiderationLimit(double considerationLimit) {
		this.considerationLimit = considerationLimit;
	}
}
