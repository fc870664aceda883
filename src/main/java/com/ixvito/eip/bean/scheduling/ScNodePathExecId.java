/*
 * Three-part id naming one directed link in a live execution: execution number, front node number
 * and rear node number.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseId;

/**
 * 执行工序线
 */
public class ScNodePathExecId extends BaseId {
	private String executionNo;				//执行编号
	private String frontNodeNo;				//前置工序编号
	private String rearNodeNo;				//后置工序编号
	
	/**
	 * All three parts stay null until they are set.
	 */
	public ScNodePathExecId() {

	}
	
	/**
	 * The order is execution, front, then rear; swapping the two node numbers names the reversed
	 * link, so both compile but identify different paths.
	 */
	public ScNodePathExecId(String executionNo, String frontNodeNo, String rearNodeNo) {
		this.executionNo = executionNo;
		this.frontNodeNo = frontNodeNo;
		this.rearNodeNo = rearNodeNo;
	}

	public String getExecutionNo() {
		return executionNo;
	}

	public void setExecutionNo(String executionNo) {
		this.executionNo = executionNo;
	}

	public String getFrontNodeNo() {
		return frontNodeNo;
	}

	public void setFrontNodeNo(String frontNodeNo) {
		this.frontNodeNo = frontNodeNo;
	}

	public String getRearNodeNo() {
		return rearNodeNo;
	}

	public void setRearNodeNo(String rearNodeNo) {
		this.rearNodeNo = rearNodeNo;
	}
}
