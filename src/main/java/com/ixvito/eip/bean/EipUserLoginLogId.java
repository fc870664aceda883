/*
 * Composite key of a user ID and a login time, so one user can have several records told apart by
 * their login Date.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

import java.util.Date;

/**
 * 登入記錄的複合主鍵: 使用者ID與登入時間
 */
public class EipUserLoginLogId extends BaseId {

	private static final long serialVersionUID = 1L;

	private String userId;

	private Date loginDate;//登入時間

	public EipUserLoginLogId() {
		super();
	}

	/**
	 * Keeps the Date object passed in, not a copy.
	 */
	public EipUserLoginLogId(String userId, Date loginDate) {
		super();
		this.userId = userId;
		this.loginDate = loginDate;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(Date loginDate) {
		this.loginDate = loginDate;
	}
}
