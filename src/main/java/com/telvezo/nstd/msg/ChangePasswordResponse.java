/*
 * Adds nothing to MsgBase; the outcome is in its return code and message.
 */
package com.telvezo.nstd.msg;

/** The answer to ChangePasswordRequest. */
public class ChangePasswordResponse extends MsgBase {

	private static final long serialVersionUID = 1L;

	public ChangePasswordResponse() {
		super("changePwd");
	}
}
