/*
 * Holds one outgoing mail as plain properties with no checks: each setter stores the given value
 * or list reference as is, and each getter returns it.
 */
package com.ixvito.base.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * One outgoing mail: sender, subject, HTML content, charset, priority, recipients and attachments.
 * Recipients start as null (the first recipient creates the list), attachments as an empty list.
 */
public class Mail {

	private String fromAddr;

	private String fromName;

	private String subject;

	private String content;

	private String charset;

	private Integer priority;

	private List<MailRecipient> recipients;

	private List<MailAttachment> attachments = new ArrayList<MailAttachment>();

	public String getFromAddr() {
		return fromAddr;
	}

	public void setFromAddr(String fromAddr) {
		this.fromAddr = fromAddr;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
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

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	/**
	 * Returns null until a list is set, so callers must check for null before reading or adding
	 * recipients.
	 */
	public List<MailRecipient> getRecipients() {
		return recipients;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show in this mail.
	 */
	public void setRecipients(List<MailRecipient> recipients) {
		this.recipients = recipients;
	}

	/**
	 * Returns the live list, so adding to it adds an attachment to this mail.
	 */
	public List<MailAttachment> getAttachments() {
		return attachments;
	}

	/**
	 * Replaces the list; passing null makes getAttachments return null.
	 */
	public void setAttachments(List<MailAttachment> attachments) {
		this.attachments = attachments;
	}
}
