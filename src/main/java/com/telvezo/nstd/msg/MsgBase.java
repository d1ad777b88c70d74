/*
 * The base of every trade message. Subclasses pass their type to the protected constructor, and
 * each new instance takes the next number from a process-wide counter as its msgRef. A reply is
 * built with replyTo, which copies the request's type and reference, and with refuse, which sets a
 * failure code and text; both return this, so they chain. returnCode starts at "0", so a message
 * counts as successful until it is refused.
 */
package com.telvezo.nstd.msg;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A message to or from the trade server: its type (the router hands a reply to the listeners of
 * this type), a reference that a request and its reply share, the session, and the reply's return
 * code ("0" is success) with the server's text.
 */
public class MsgBase implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final AtomicInteger refs = new AtomicInteger();

	private String msgType;
	/**
	 * AtomicInteger keeps references distinct across threads. Numbering starts at 1 and restarts
	 * with each process.
	 */
	private String msgRef = String.valueOf(refs.incrementAndGet());
	private String sessionId;
	private String returnCode = "0";
	private String returnMsg = "";

	/**
	 * Leaves msgType null until setMsgType or replyTo sets it.
	 */
	public MsgBase() {
	}

	protected MsgBase(String msgType) {
		this.msgType = msgType;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getMsgRef() {
		return msgRef;
	}

	public void setMsgRef(String msgRef) {
		this.msgRef = msgRef;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getReturnMsg() {
		return returnMsg;
	}

	public void setReturnMsg(String returnMsg) {
		this.returnMsg = returnMsg == null ? "" : returnMsg;
	}

	/** A reply to request: same type and reference. */
	public MsgBase replyTo(MsgBase request) {
		msgType = request.msgType;
		msgRef = request.msgRef;
		return this;
	}

	/** Refuses the request: code and the server's text. */
	public MsgBase refuse(String code, String text) {
		setReturnCode(code);
		setReturnMsg(text);
		return this;
	}

	public boolean isSuccessful() {
		return "0".equals(returnCode);
	}
}
