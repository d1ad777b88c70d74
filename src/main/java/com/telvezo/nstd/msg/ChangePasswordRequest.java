/*
 * A "changePwd" message carrying the current and the new password as strings, both "" until set.
 * Its reply is ChangePasswordResponse.
 */
package com.telvezo.nstd.msg;

/** Changes the client's password; the old one must match. */
public class ChangePasswordRequest extends MsgBase {

	private static final long serialVersionUID = 1L;
	private String oldPassword = "";
	private String newPassword = "";

	public ChangePasswordRequest() {
		super("changePwd");
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
