/*
 * Composite key of user id and menu id for the visit-count record; the two-argument constructor
 * fills both parts, while the no-argument one leaves them null for the setters.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

/**
 * 用户访问计数表主键
 */
public class EipUserVisitCountId extends BaseId{
	
	private String userId;//用户
	
	private String sysMenuId;//菜单ID

	public EipUserVisitCountId() {
		super();
	}
	
	public EipUserVisitCountId(String userId, String sysMenuId) {
		super();
		this.userId = userId;
		this.sysMenuId = sysMenuId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSysMenuId() {
		return sysMenuId;
	}

	public void setSysMenuId(String sysMenuId) {
		this.sysMenuId = sysMenuId;
	}


	
}
