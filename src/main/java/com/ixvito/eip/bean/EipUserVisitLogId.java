/*
 * Composite key made of user id, menu id and visit date-time, so one user can have many rows for
 * the same menu as long as their visit times differ. The three-argument constructor fills every
 * part, while the no-argument one leaves them null for the setters.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

import java.util.Date;

/**
 * 用户访问记录表主键
 */
public class EipUserVisitLogId extends BaseId{

	private String userId;//用户
	
	private String sysMenuId;//菜单ID
	
	private Date visitDate;//访问日期时间
	
	public EipUserVisitLogId() {
		super();
	}
	
	public EipUserVisitLogId(String userId, String sysMenuId, Date visitDate) {
		super();
		this.userId = userId;
		this.sysMenuId = sysMenuId;
		this.visitDate = visitDate;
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

	public Date getVisitDate() {
		return visitDate;
	}

	public void setVisitDate(Date visitDate) {
		this.visitDate = visitDate;
	}


	
}
