/*
 * Id pairing a node number with a parameter name; it is ScNodeParm's type argument and, unlike
 * ScNodeParmId's execution counterparts, carries no execution number.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseId;

/**
 * 工序参数档
 */
public class ScNodeParmId extends BaseId {
	private String nodeNo;
    private String parmName;

    /**
     * Both parts stay null until they are set.
     */
    public ScNodeParmId() {

    }

    /**
     * The argument order is node number, then parameter name.
     */
    public ScNodeParmId(String nodeNo, String parmName) {
        this.nodeNo = nodeNo;
        this.parmName = parmName;
    }

	public String getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(String nodeNo) {
		this.nodeNo = nodeNo;
	}

	public String getParmName() {
		return parmName;
	}

	public void setParmName(String parmName) {
		this.parmName = parmName;
	}
}
