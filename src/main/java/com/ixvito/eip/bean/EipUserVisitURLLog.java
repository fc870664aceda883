/*
 * One visited-URL record keyed by a Long, holding the user, system, URL, visit time, IP and
 * session ID as plain values rather than entity references, each read and written through plain
 * accessors.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

import java.util.Date;

/**
 * 使用者造訪網址的記錄
 */
public class EipUserVisitURLLog extends BaseBean<Long> {

	private static final long serialVersionUID = 1L;

	/**
	 * The user and the system are kept as String IDs, unlike beans such as EipUserFavorite that
	 * hold an EipUser object.
	 */
	private String userId;

	private String sysId;

	private String url;

	private Date visitDate;

	private String ip;

	private String sessionId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSysId() {
		return sysId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getVisitDate() {
		return visitDate;
	}

	public void setVisitDate(Date visitDate) {
		this.visitDate = visitDate;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
