/*
 * Wraps an MtHostManager with an isContact flag. The two-argument constructor sets both, while the
 * no-argument one leaves the manager null and the flag false until the setters run.
 */
package com.ixvito.eip.vo;

import com.ixvito.eip.bean.MtHostManager;

public class MtContactVO {
	private MtHostManager hostManager;
	private boolean isContact;
	
	public MtContactVO() {
	}

	public MtContactVO(MtHostManager hostManager, boolean isContact) {
		this.hostManager = hostManager;
		this.isContact = isContact;
	}

	public MtHostManager getHostManager() {
		return hostManager;
	}

	public void setHostManager(MtHostManager hostManager) {
		this.hostManager = hostManager;
	}

	public boolean isContact() {
		return isContact;
	}

	public void setContact(boolean isContact) {
		this.isContact = isContact;
	}
}
