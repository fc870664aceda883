/*
 * Holds the connection-pool counts for one database connection over one time range, tied to an
 * MtHostInfo and keyed by a Long id through BaseBean. It also keeps the list of MtDbMonDetail
 * samples that belong to that range. getTimeRangeStartHour is the only derived value, and it reads
 * timeRangeStart, so timeRangeStart must be set before that method is called. Nothing in this
 * class computes the counts from the detail list; the caller sets both.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MtDbMonAvg extends BaseBean<Long> {
	/**
	 * SimpleDateFormat is not thread-safe, and this one instance is shared by every object of the
	 * class, so getTimeRangeStartHour uses it only while holding its lock.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("HH");
	private MtHostInfo hostInfo;
	/**
	 * The only input to getTimeRangeStartHour; if it is null, SimpleDateFormat.format throws
	 * instead of returning a value.
	 */
	private Date timeRangeStart;//时间区间起点
	private String dbConnNo; 
	private String dbIp;
	private String dbName;
	private String connPoolNo;
	private String dbAccount;
	/**
	 * These four counts are ints and default to 0, so a count that was never set reads as zero
	 * rather than as missing.
	 */
	private int maxPoolCount;
	private int openPoolCount;
	private int inusePoolCount;
	private int aviPoolCount;
	private Date insertTime;
    private String sysStatus;	
    /**
     * Starts as an empty list, so callers can add to it without a null check; setDbMonDetails
     * stores the passed reference as it is, and that may be null.
     */
    private List<MtDbMonDetail> dbMonDetails = new ArrayList<MtDbMonDetail>();
    
	public MtHostInfo getHostInfo() {
		return hostInfo;
	}
	public void setHostInfo(MtHostInfo hostInfo) {
		this.hostInfo = hostInfo;
	}
	public Date getTimeRangeStart() {
		return timeRangeStart;
	}
	public void setTimeRangeStart(Date timeRangeStart) {
		this.timeRangeStart = timeRangeStart;
	}
	/**
	 * Formats with the pattern "HH": the hour on a 24-hour clock, two digits, in the JVM default
	 * time zone. For example, 09:30 gives "09" and 21:05 gives "21". Every object of the class
	 * waits on the same lock.
	 */
	public String getTimeRangeStartHour() {
		synchronized (sdf) {
			return sdf.format(getTimeRangeStart());
		}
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
	public String getSysStatus() {
		return sysStatus;
	}
	public void setSysStatus(String sysStatus) {
		this.sysStatus = sysStatus;
	}
	public List<MtDbMonDetail> getDbMonDetails() {
		return dbMonDetails;
	}
	public void setDbMonDetails(List<MtDbMonDetail> dbMonDetails) {
		this.dbMonDetails = dbMonDetails;
	}
}
