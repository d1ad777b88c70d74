/*
 * A "logout" message with no fields of its own; the session to end travels in MsgBase's sessionId.
 */
package com.telvezo.nstd.msg;

/** Ends the session. */
public class LogoutRequest extends MsgBase {

	private static final long serialVersionUID = 1L;

	public LogoutRequest() {
		super("logout");
	}
}
