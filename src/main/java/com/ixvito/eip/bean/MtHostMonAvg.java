/*
 * Holds a host's resource figures for one time range. CPU and memory use are doubles, the main
 * partition's sizes are strings, and disk and network byte counts are longs, with status strings
 * beside CPU and memory. It is linked to an MtHostInfo, keyed by a Long id through BaseBean, and
 * keeps a list of MtHostMonDetail samples that starts empty. getTimeRangeStartHour is its only
 * derived value. Nothing here computes these figures from the detail list.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MtHostMonAvg extends BaseBean<Long> {
	/**
	 * This formatter is shared by every object of the class and SimpleDateFormat is not
	 * thread-safe, so getTimeRangeStartHour locks on it while formatting.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("HH");
	private MtHostInfo hostInfo;
	/**
	 * Read by getTimeRangeStartHour, which fails when this is null, so set it first.
	 */
	private Date timeRangeStart;//时间区间起点
	/**
	 * A double that defaults to 0.0. This class does not fix its scale, such as a fraction or a
	 * percentage.
	 */
	private double cpuUtil;
	/**
	 * A free-form string; this class neither checks it nor derives it from cpuUtil.
	 */
	private String cpuUtilStatus;
	/**
	 * The three memory figures are stored independently; nothing here recomputes, for example,
	 * free as total minus used, so the caller keeps them consistent.
	 */
	private double memTotalMb;
	private double memUtil;
	private double memFreeMb;
	private String memFreeStatus;
	private String masterPartition;
	/**
	 * The partition sizes are strings, so no arithmetic or unit conversion happens here; they hold
	 * whatever text the caller supplies.
	 */
	private String masterPartitionTotal;
	private String masterPartitionUsed;
	private String masterPartitionFree;
	/**
	 * The byte counts are longs, which default to 0 and can hold totals past the int limit of
	 * 2,147,483,647.
	 */
	private long diskReadByte;
	private long diskWritenByte;
	private long netReadByte;
	private long netWritenByte;
	private Date insertTime; 
    private String sysStatus;	
    /**
     * Starts empty rather than null; setHostMonDetails replaces the reference with whatever list
     * is passed.
     */
    private List<MtHostMonDetail> hostMonDetails = new ArrayList<MtHostMonDetail>();
    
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
	 * Formats timeRangeStart as the two-digit hour from 00 to 23 in the JVM default time zone;
	 * 14:45 gives "14". Every object shares one lock.
	 */
	public String getTimeRangeStartHour() {
		synchronized (sdf) {
			return sdf.format(getTimeRangeStart());
		}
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
	public String getSysStatus() {
		return sysStatus;
	}
	public void setSysStatus(String sysStatus) {
		this.sysStatus = sysStatus;
	}
	public List<MtHostMonDetail> getHostMonDetails() {
		return hostMonDetails;
	}
	public void setHostMonDetails(List<MtHostMonDetail> hostMonDetails) {
		this.hostMonDetails = hostMonDetails;
	}
}
