package com.ixvito.base.mail;

/**
 * One file attached to a {@link Mail}: its file name and its bytes.
 */
public class MailAttachment {

	private final String fileName;

	private final byte[] content;

	public MailAttachment(String fileName, byte[] content) {
		this.fileName = fileName;
		// The array is kept as given and getContent returns that same array.
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getContent() {
		return content;
	}
}
