/*
 * Composite key for a menu limit detail row: a system menu id plus an int itemId. The empty
 * constructor leaves sysMenuId null and itemId at 0 until the setters run.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

public class EipSysMenuLimitDetailId extends BaseId{
	private String sysMenuId;
	
	private int itemId;
	
	public EipSysMenuLimitDetailId() {
		super();
	}

	public EipSysMenuLimitDetailId(String sysMenuId, int itemId) {
		super();
		this.sysMenuId = sysMenuId;
		this.itemId = itemId;
	}

	public String getSysMenuId() {
		return sysMenuId;
	}

	public void setSysMenuId(String sysMenuId) {
		this.sysMenuId = sysMenuId;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

}
