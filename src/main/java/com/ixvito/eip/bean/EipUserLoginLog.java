/*
 * One login record keyed by EipUserLoginLogId, holding the session ID, the IP and the logout time,
 * all null until set.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

import java.util.Date;

/**
 * 使用者登入記錄
 */
public class EipUserLoginLog extends BaseBean<EipUserLoginLogId> {

	private static final long serialVersionUID = 1L;

	private String sessionId;

	private String ip;//登入IP

	private Date logoutDate;//登出時間

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Date getLogoutDate() {
		return logoutDate;
	}

	/**
	 * Stores the given Date itself, so later changes to that object show up in this record.
	 */
	public void setLogoutDate(Date logoutDate) {
		this.logoutDate = logoutDate;
	}
}
