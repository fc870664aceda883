/*
 * Binds an MtMonItem to a host, with its own operator and threshold values and a list of contacts,
 * keyed by a String id through BaseBeanEx. monitorType, operator and dcriticalValue are held
 * separately from the same-named fields on monItem, and nothing here copies one set into the
 * other.
 */
package com.ixvito.eip.bean;

import java.util.ArrayList;
import java.util.List;

public class MtMonParm extends BaseBeanEx<String> {
	private MtHostInfo hostInfo;
	private MtMonItem monItem;
	private String monitorType;
	private String operator;
	private String criticalValue;
	private String dcriticalValue;
	/**
	 * Starts empty rather than null; the setter stores the passed list reference.
	 */
	private List<MtContact> contacts = new ArrayList<MtContact>();
	
	public MtHostInfo getHostInfo() {
		return hostInfo;
	}
	public void setHostInfo(MtHostInfo hostInfo) {
		this.hostInfo = hostInfo;
	}
	public MtMonItem getMonItem() {
		return monItem;
	}
	public void setMonItem(MtMonItem monItem) {
		this.monItem = monItem;
	}
	public String getMonitorType() {
		return monitorType;
	}
	public void setMonitorType(String monitorType) {
		this.monitorType = monitorType;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public String getCriticalValue() {
		return criticalValue;
	}
	public void setCriticalValue(String criticalValue) {
		this.criticalValue = criticalValue;
	}
	public String getDcriticalValue() {
		return dcriticalValue;
	}
	public void setDcriticalValue(String dcriticalValue) {
		this.dcriticalValue = dcriticalValue;
	}
	public List<MtContact> getContacts() {
		return contacts;
	}
	public void setContacts(List<MtContact> contacts) {
		this.contacts = contacts;
	}
}
