/*
 * Defines a connection pool resource with a String id from BaseBeanEx: the MtDbConn it belongs to,
 * the database account, the maximum pool size, and the creating user and time.
 */
package com.ixvito.eip.bean;

import java.util.Date;

/**
 * 数据库连接池资源定义表
 */
public class MtDbConnPool extends BaseBeanEx<String>{

	private MtDbConn dbConn;
	
	private String dbAccount;
	
	/**
	 * A plain int that starts at 0; nothing here enforces a minimum, so a row whose value was
	 * never set reports a maximum of 0.
	 */
	private int maxPoolCount;
	
	private String createUserId;
	
	private Date createTime;

	public MtDbConn getDbConn() {
		return dbConn;
	}

	public void setDbConn(MtDbConn dbConn) {
		this.dbConn = dbConn;
	}

	public String getDbAccount() {
		return dbAccount;
	}

	public void setDbAccount(String dbAccount) {
		this.dbAccount = dbAccount;
	}

	public int getMaxPoolCount() {
		return maxPoolCount;
	}

	public void setMaxPoolCount(int maxPoolCount) {
		this.maxPoolCount = maxPoolCount;
	}

	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

}
