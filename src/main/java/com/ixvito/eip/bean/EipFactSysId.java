/*
 * Composite key pairing a fact id with a system id. Both are set by the single constructor and can
 * be changed later through the setters.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

public class EipFactSysId extends BaseId{
	private String factId;
	
	private String sysId;
	
	public void setFactId(String factId) {
		this.factId = factId;
	}

	public String getFactId() {
		return factId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public String getSysId() {
		return sysId;
	}

	public EipFactSysId(String factId, String sysId) {
		this.factId = factId;
		this.sysId = sysId;
	}
}
