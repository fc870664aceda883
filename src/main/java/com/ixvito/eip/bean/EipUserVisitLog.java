/*
 * Records one menu visit as a plain bean under a Long id from BaseBean: the visit time, remote IP,
 * session id, and references to the menu and the user. Each member is a field with a getter and
 * setter, and getUniqueFields is the only override.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

import java.util.Date;

/**
 * 用户操作记录表
 */
public class EipUserVisitLog extends BaseBean<Long>{

	private Date visitDate;

	private String remoteIP;

	private String sessionId;

	private EipSysMenu sysMenu;

	private EipUser user;

	public Date getVisitDate() {
		return visitDate;
	}

	public void setVisitDate(Date visitDate) {
		this.visitDate = visitDate;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	public void setRemoteIP(String remoteIP) {
		this.remoteIP = remoteIP;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public EipSysMenu getSysMenu() {
		return sysMenu;
	}

	public void setSysMenu(EipSysMenu sysMenu) {
		this.sysMenu = sysMenu;
	}

	public EipUser getUser() {
		return user;
	}

	public void setUser(EipUser user) {
		this.user = user;
	}

	/**
	 * No field is unique: one session has many log rows, told apart by their id.
	 */
	@Override
	protected String[] getUniqueFields() {
		// Callers receive null here, not an empty array, so any code that iterates the result must
		// check for null first.
		return null;
	}

}
