/*
 * Holds one recorded sample of a database connection pool's counts, stamped with recordTime, with
 * the same pool fields as MtDbMonAvg plus a sysCheck flag. It can point back to the MtDbMonAvg it
 * belongs to through dbMonAvg. Nothing here keeps that link and the parent's detail list in step,
 * so the caller must set both sides.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

import java.util.Date;

public class MtDbMonDetail extends BaseBean<Long> {
	/**
	 * recordTime and insertTime are separate Date fields; neither is derived from the other here.
	 */
	private Date recordTime;
	/**
	 * Back link to the parent. Setting it does not add this object to that parent's
	 * getDbMonDetails list.
	 */
	private MtDbMonAvg dbMonAvg;
	private MtHostInfo hostInfo; 
	private String dbConnNo; 
	private String dbIp;
	private String dbName;
	private String connPoolNo;
	private String dbAccount;
	/**
	 * The pool counts are ints and default to 0 until set; nothing checks, for example, that
	 * in-use does not exceed maximum.
	 */
	private int maxPoolCount;
	private int openPoolCount;
	private int inusePoolCount;
	private int aviPoolCount;
	private Date insertTime;
    /**
     * Defaults to false until setSysCheck is called.
     */
    private boolean sysCheck;	
    private String sysStatus;
    
	public String getSysStatus() {
		return sysStatus;
	}
	public void setSysStatus(String sysStatus) {
		this.sysStatus = sysStatus;
	}
	public Date getRecordTime() {
		return recordTime;
	}
	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
	}
	public MtDbMonAvg getDbMonAvg() {
		return dbMonAvg;
	}
	public void setDbMonAvg(MtDbMonAvg dbMonAvg) {
		this.dbMonAvg = dbMonAvg;
	}
	public MtHostInfo getHostInfo() {
		return hostInfo;
	}
	public void setHostInfo(MtHostInfo hostInfo) {
		this.hostInfo = hostInfo;
	}
	public String getDbConnNo() {
		return dbConnNo;
	}
	public void setDbConnNo(String dbConnNo) {
		this.dbConnNo = dbConnNo;
	}
	public String getDbIp() {
		return dbIp;
	}
	public void setDbIp(String dbIp) {
		this.dbIp = dbIp;
	}
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	public String getConnPoolNo() {
		return connPoolNo;
	}
	public void setConnPoolNo(String connPoolNo) {
		this.connPoolNo = connPoolNo;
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
	public int getOpenPoolCount() {
		return openPoolCount;
	}
	public void setOpenPoolCount(int openPoolCount) {
		this.openPoolCount = openPoolCount;
	}
	public int getInusePoolCount() {
		return inusePoolCount;
	}
	public void setInusePoolCount(int inusePoolCount) {
		this.inusePoolCount = inusePoolCount;
	}
	public int getAviPoolCount() {
		return aviPoolCount;
	}
	public void setAviPoolCount(int aviPoolCount) {
		this.aviPoolCount = aviPoolCount;
	}
	public Date getInsertTime() {
		return insertTime;
	}
	public void setInsertTime(Date insertTime) {
		this.insertTime = insertTime;
	}
	public boolean isSysCheck() {
		return sysCheck;
	}
	public void setSysCheck(boolean sysCheck) {
		this.sysCheck = sysCheck;
	}
}
