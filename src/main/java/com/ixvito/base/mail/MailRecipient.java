package com.ixvito.base.mail;

/**
 * One recipient of a {@link Mail}. Type is "T" (To), "C" (Cc) or "B" (Bcc).
 */
public class MailRecipient {

	/**
	 * Expected to be "T", "C" or "B"; this class does not check the value.
	 */
	private String type;

	private String name;

	private String address;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
