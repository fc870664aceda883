/*
 * Mail record that owns its recipients and attachments: the sender, subject, body, charset,
 * priority and send type sit in plain fields, while the two lists hold the Recipient and Attach
 * rows that point back to it. Nothing here links the two sides, so a caller that adds a recipient
 * or attachment must also set that row's message field.
 */
package com.ixvito.eip.mailmodule.bean;

import com.ixvito.base.bean.BaseBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 郵件 (內容, 收件人, 附件)
 */
public class Message extends BaseBean<Long> {

	private static final long serialVersionUID = 1L;

	private String sysId;//系統

	private String mailServer;

	private String fromName;

	private String fromAddr;

	private String subject;

	private String content;

	/**
	 * setPriority stores any Integer, so the 1..5 range holds only if callers keep it.
	 */
	private Integer priority;//優先順序 1..5

	private String charset;

	private Integer sendType;//發送方式

	private Date createDate;

	/**
	 * Both lists start empty, so their getters return a non-null list until a setter stores null.
	 */
	private List<Recipient> recipients = new ArrayList<Recipient>();

	private List<Attach> attachs = new ArrayList<Attach>();

	public String getSysId() {
		return sysId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public String getMailServer() {
		return mailServer;
	}

	public void setMailServer(String mailServer) {
		this.mailServer = mailServer;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getFromAddr() {
		return fromAddr;
	}

	public void setFromAddr(String fromAddr) {
		this.fromAddr = fromAddr;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public Integer getSendType() {
		return sendType;
	}

	public void setSendType(Integer sendType) {
		this.sendType = sendType;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public List<Recipient> getRecipients() {
		return recipients;
	}

	/**
	 * Replaces the list reference itself; the message field of each recipient is left as it was.
	 */
	public void setRecipients(List<Recipient> recipients) {
		this.recipients = recipients;
	}

	public List<Attach> getAttachs() {
		return attachs;
	}

	public void setAttachs(List<Attach> attachs) {
		this.attachs = attachs;
	}
}
