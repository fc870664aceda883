/*
 * Holds one sent-log record with a Long id: the recipient it went to, when it was sent, and the
 * message identifier string of the delivered mail.
 */
package com.ixvito.eip.mailmodule.bean;

import com.ixvito.base.bean.BaseBean;

import java.util.Date;

public class SentLog extends BaseBean<Long>{

	private Recipient recipient;
	private Date sentDate;
	private String mailMessageId;
	
	public Recipient getRecipient() {
		return recipient;
	}
	public void setRecipient(Recipient recipient) {
		this.recipient = recipient;
	}
	public Date getSentDate() {
		return sentDate;
	}
	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}
	public String getMailMessageId() {
		return mailMessageId;
	}
	public void setMailMessageId(String mailMessageId) {
		this.mailMessageId = mailMessageId;
	}
	@Override
	protected String[] getUniqueFields() {
		return null;
	}

}
