/*
 * Mail attachment row with a Long id, a back-reference to its Message, a file name and the raw
 * bytes.
 */
package com.ixvito.eip.mailmodule.bean;

import com.ixvito.base.bean.BaseBean;

/**
 * 郵件附件
 */
public class Attach extends BaseBean<Long> {

	private static final long serialVersionUID = 1L;

	private Message message;

	private String name;//檔名

	private byte[] content;

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored array itself, so a caller that changes it also changes this bean's
	 * content.
	 */
	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
