/*
 * Composite key for a menu-group limit record, made of a system menu id, a group id and an int
 * limitId. The no-argument constructor leaves both ids null and limitId at 0 until the setters
 * fill them; the three-argument constructor sets all three at once.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

public class EipSysMenuGroupLimitId extends BaseId{
	private String sysMenuId;
	
	private String groupId;
	
	private int limitId;
	
	public EipSysMenuGroupLimitId() {
		super();
	}

	public EipSysMenuGroupLimitId(String sysMenuId, String groupId, int limitId) {
		super();
		this.sysMenuId = sysMenuId;
		this.groupId = groupId;
		this.limitId = limitId;
	}

	public String getSysMenuId() {
		return sysMenuId;
	}

	public void setSysMenuId(String sysMenuId) {
		this.sysMenuId = sysMenuId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public int getLimitId() {
		return limitId;
	}

	public void setLimitId(int limitId) {
		this.limitId = limitId;
	}
	
}
