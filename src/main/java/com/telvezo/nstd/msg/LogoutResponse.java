/*
 * Adds nothing to MsgBase; isSuccessful reports whether the logout was accepted.
 */
package com.telvezo.nstd.msg;

/** The answer to LogoutRequest. */
public class LogoutResponse extends MsgBase {

	private static final long serialVersionUID = 1L;

	public LogoutResponse() {
		super("logout");
	}
}
