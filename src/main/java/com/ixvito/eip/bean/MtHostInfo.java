/*
 * Describes one monitored host, keyed by a String, with its name and IP, two role flags, and its
 * creation date and user; MtDbConn points to it as its host.
 */
package com.ixvito.eip.bean;

import java.util.Date;

/**
 * 被監控的主機 (AP 主機和/或 DB 主機)
 */
public class MtHostInfo extends BaseBeanEx<String> {

	private static final long serialVersionUID = 1L;

	private String hostName;//主機名稱

	private String hostIp;//主機IP

	/**
	 * The two role flags are independent primitives, so a host may be both an AP host and a DB
	 * host, or neither, and a new bean starts as neither.
	 */
	private boolean apHost;//是否AP主機

	private boolean dbHost;//是否DB主機

	private Date createDate;

	private String createUserId;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public boolean isApHost() {
		return apHost;
	}

	public void setApHost(boolean apHost) {
		this.apHost = apHost;
	}

	public boolean isDbHost() {
		return dbHost;
	}

	public void setDbHost(boolean dbHost) {
		this.dbHost = dbHost;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}
}
