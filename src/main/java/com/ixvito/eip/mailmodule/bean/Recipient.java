/*
 * Mail recipient row linking an address and display name to its Message, with a kind code and the
 * SentLog rows recorded for it.
 */
package com.ixvito.eip.mailmodule.bean;

import com.ixvito.base.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 郵件收件人
 */
public class Recipient extends BaseBean<Long> {

	private static final long serialVersionUID = 1L;

	private Message message;

	private String toName;

	private String toAddr;

	/**
	 * setType accepts any string; only the three listed codes have a stated meaning.
	 */
	private String type;//T 收件人, C 副本, B 密件副本

	/**
	 * Starts empty, so getSentLogs is non-null until setSentLogs stores null.
	 */
	private List<SentLog> sentLogs = new ArrayList<SentLog>();

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getToAddr() {
		return toAddr;
	}

	public void setToAddr(String toAddr) {
		this.toAddr = toAddr;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<SentLog> getSentLogs() {
		return sentLogs;
	}

	public void setSentLogs(List<SentLog> sentLogs) {
		this.sentLogs = sentLogs;
	}
}
