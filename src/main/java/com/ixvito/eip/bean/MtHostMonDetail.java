/*
 * Holds one recorded host sample stamped with recordTime. It has the same CPU, memory, partition,
 * disk and network fields as MtHostMonAvg, plus a sysCheck flag and an optional link to its
 * MtHostMonAvg. Setting that link does not add the sample to the parent's list, so the caller
 * keeps both sides consistent.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

import java.util.Date;

public class MtHostMonDetail extends BaseBean<Long> {
	/**
	 * recordTime and insertTime are set separately; neither is derived from the other here.
	 */
	private Date recordTime;
	/**
	 * Back reference only: setHostMonAvg does not add this object to that record's
	 * getHostMonDetails list.
	 */
	private MtHostMonAvg hostMonAvg;
	private MtHostInfo hostInfo;
	/**
	 * The CPU and memory figures are doubles that default to 0.0, with no range check.
	 */
	private double cpuUtil;
	private String cpuUtilStatus;
	private double memTotalMb;
	private double memUtil;
	private double memFreeMb;
	/**
	 * Like cpuUtilStatus, this is a string the caller sets; it is not computed from memFreeMb.
	 */
	private String memFreeStatus;
	private String masterPartition;
	/**
	 * The partition sizes are kept as text, so callers must parse them before comparing or adding
	 * them.
	 */
	private String masterPartitionTotal;
	private String masterPartitionUsed;
	private String masterPartitionFree;
	/**
	 * The byte counters are longs that default to 0 and hold values past the int range without
	 * overflow.
	 */
	private long diskReadByte;
	private long diskWritenByte;
	private long netReadByte;
	private long netWritenByte;
	private Date insertTime;
    /**
     * Defaults to false until setSysCheck is called.
     */
    private boolean sysCheck;	
    private String sysStatus;
    
	public Date getRecordTime() {
		return recordTime;
	}
	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
	}
	public MtHostMonAvg getHostMonAvg() {
		return hostMonAvg;
	}
	public void setHostMonAvg(MtHostMonAvg hostMonAvg) {
		this.hostMonAvg = hostMonAvg;
	}
	public MtHostInfo getHostInfo() {
		return hostInfo;
	}
	public void setHostInfo(MtHostInfo hostInfo) {
		this.hostInfo = hostInfo;
	}
	public double getCpuUtil() {
		return cpuUtil;
	}
	public void setCpuUtil(double cpuUtil) {
		this.cpuUtil = cpuUtil;
	}
	public String getCpuUtilStatus() {
		return cpuUtilStatus;
	}
	public void setCpuUtilStatus(String cpuUtilStatus) {
		this.cpuUtilStatus = cpuUtilStatus;
	}
	public double getMemTotalMb() {
		return memTotalMb;
	}
	public void setMemTotalMb(double memTotalMb) {
		this.memTotalMb = memTotalMb;
	}
	public double getMemUtil() {
		return memUtil;
	}
	public void setMemUtil(double memUtil) {
		this.memUtil = memUtil;
	}
	public double getMemFreeMb() {
		return memFreeMb;
	}
	public void setMemFreeMb(double memFreeMb) {
		this.memFreeMb = memFreeMb;
	}
	public String getMemFreeStatus() {
		return memFreeStatus;
	}
	public void setMemFreeStatus(String memFreeStatus) {
		this.memFreeStatus = memFreeStatus;
	}
	public String getMasterPartition() {
		return masterPartition;
	}
	public void setMasterPartition(String masterPartition) {
		this.masterPartition = masterPartition;
	}
	public String getMasterPartitionTotal() {
		return masterPartitionTotal;
	}
	public void setMasterPartitionTotal(String masterPartitionTotal) {
		this.masterPartitionTotal = masterPartitionTotal;
	}
	public String getMasterPartitionUsed() {
		return masterPartitionUsed;
	}
	public void setMasterPartitionUsed(String masterPartitionUsed) {
		this.masterPartitionUsed = masterPartitionUsed;
	}
	public String getMasterPartitionFree() {
		return masterPartitionFree;
	}
	public void setMasterPartitionFree(String masterPartitionFree) {
		this.masterPartitionFree = masterPartitionFree;
	}
	public long getDiskReadByte() {
		return diskReadByte;
	}
	public void setDiskReadByte(long diskReadByte) {
		this.diskReadByte = diskReadByte;
	}
	public long getDiskWritenByte() {
		return diskWritenByte;
	}
	public void setDiskWritenByte(long diskWritenByte) {
		this.diskWritenByte = diskWritenByte;
	}
	public long getNetReadByte() {
		return netReadByte;
	}
	public void setNetReadByte(long netReadByte) {
		this.netReadByte = netReadByte;
	}
	public long getNetWritenByte() {
		return netWritenByte;
	}
	public void setNetWritenByte(long netWritenByte) {
		this.netWritenByte = netWritenByte;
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
	public String getSysStatus() {
		return sysStatus;
	}
	public void setSysStatus(String sysStatus) {
		this.sysStatus = sysStatus;
	}
}
