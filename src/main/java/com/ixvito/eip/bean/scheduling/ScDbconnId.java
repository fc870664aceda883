/*
 * Two-part id pairing a routing number with a connection pool number; ScDbconn uses it as its
 * BaseBean type argument.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseId;

public class ScDbconnId extends BaseId {

	private String routingNo;
	private String connpoolNo;
	
	/**
	 * Both parts stay null until they are set.
	 */
	public ScDbconnId() {
		
	}
	
	/**
	 * The argument order is routing number, then pool number; nothing is validated.
	 */
	public ScDbconnId(String routingNo, String connpoolNo) {
		this.routingNo = routingNo;
		this.connpoolNo = connpoolNo;
	}

	public String getRoutingNo() {
		return routingNo;
	}

	public void setRoutingNo(String routingNo) {
		this.routingNo = routingNo;
	}

	public String getConnpoolNo() {
		return connpoolNo;
	}

	public void setConnpoolNo(String connpoolNo) {
		this.connpoolNo = connpoolNo;
	}
}
