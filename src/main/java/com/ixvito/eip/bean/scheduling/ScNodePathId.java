/*
 * Three-part id naming one directed link in a routing definition: routing number, front node
 * number and rear node number; it is ScNodePath's type argument.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseId;

/**
 * 工序线
 */
public class ScNodePathId extends BaseId {
	private String routingNo;				//流程编号
	private String frontNodeNo;				//前置工序编号
	private String rearNodeNo;				//后置工序编号
	
	/**
	 * All three parts stay null until they are set.
	 */
	public ScNodePathId() {

	}
	
	/**
	 * The order is routing, front, then rear; exchanging front and rear yields the id of the
	 * opposite link, not the same one.
	 */
	public ScNodePathId(String routingNo, String frontNodeNo, String rearNodeNo) {
		this.routingNo = routingNo;
		this.frontNodeNo = frontNodeNo;
		this.rearNodeNo = rearNodeNo;
	}

	public String getRoutingNo() {
		return routingNo;
	}

	public void setRoutingNo(String routingNo) {
		this.routingNo = routingNo;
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
