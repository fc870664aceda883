/*
 * Two-part id made of an execution number and a connection pool number, used as the type argument
 * of ScDbconnExecHis.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseId;

public class ScDbconnExecHisId extends BaseId {

	private String executionNo;
	private String connpoolNo;
	
	/**
	 * Leaves both parts null, so they must be filled through the setters.
	 */
	public ScDbconnExecHisId() {
		
	}
	
	/**
	 * Stores both parts as given, first the execution number, then the pool number; neither is
	 * checked for null or blank.
	 */
	public ScDbconnExecHisId(String executionNo, String connpoolNo) {
		this.executionNo = executionNo;
		this.connpoolNo = connpoolNo;
	}

	public String getExecutionNo() {
		return executionNo;
	}

	public void setExecutionNo(String executionNo) {
		this.executionNo = executionNo;
	}

	public String getConnpoolNo() {
		return connpoolNo;
	}

	public void setConnpoolNo(String connpoolNo) {
		this.connpoolNo = connpoolNo;
	}
}
