/*
 * Describes one monitored database connection, keyed by a String: the MtHostInfo it belongs to,
 * the database type, IP, port, name and description, and who created it and when, on top of
 * BaseBeanEx's disabled and update fields.
 */
package com.ixvito.eip.bean;

import java.util.Date;

/**
 * 被監控的資料庫連線
 */
public class MtDbConn extends BaseBeanEx<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Held as an MtHostInfo object rather than an ID, so the host's name and IP can be reached
	 * from the connection.
	 */
	private MtHostInfo hostInfo;//AP主機

	private String dbType;//資料庫類型

	private String dbIp;

	/**
	 * An Integer, so the port can be null, unlike a primitive field.
	 */
	private Integer dbPort;

	private String dbName;

	private String dbDesc;

	private Date createTime;

	private String createUserId;

	public MtHostInfo getHostInfo() {
		return hostInfo;
	}

	public void setHostInfo(MtHostInfo hostInfo) {
		this.hostInfo = hostInfo;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDbIp() {
		return dbIp;
	}

	public void setDbIp(String dbIp) {
		this.dbIp = dbIp;
	}

	public Integer getDbPort() {
		return dbPort;
	}

	public void setDbPort(Integer dbPort) {
		this.dbPort = dbPort;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbDesc() {
		return dbDesc;
	}

	public void setDbDesc(String dbDesc) {
		this.dbDesc = dbDesc;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}
}
