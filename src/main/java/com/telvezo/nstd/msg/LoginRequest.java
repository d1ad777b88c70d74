/*
 * A "login" message with the client id and password, both "" until set. MsgBase gives it a fresh
 * msgRef, which is used to match the reply.
 */
package com.telvezo.nstd.msg;

/** The sign-in of a client with its password. */
public class LoginRequest extends MsgBase {

	private static final long serialVersionUID = 1L;
	private String clientId = "";
	private String password = "";

	public LoginRequest() {
		super("login");
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
