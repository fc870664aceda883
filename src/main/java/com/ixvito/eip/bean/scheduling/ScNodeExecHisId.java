/*
 * Id pairing an execution number with a node number for the node execution history.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseId;

/**
 * 执行工序历史档
 */
public class ScNodeExecHisId extends BaseId {
	private String executionNo;
    private String nodeNo;
    
    /**
     * Both parts stay null until they are set.
     */
    public ScNodeExecHisId() {

    }

    /**
     * The argument order is execution number, then node number; both are Strings, so swapped
     * arguments compile unnoticed.
     */
    public ScNodeExecHisId(String executionNo, String nodeNo) {
        this.executionNo = executionNo;
        this.nodeNo = nodeNo;
    }

	public String getExecutionNo() {
		return executionNo;
	}

	public void setExecutionNo(String executionNo) {
		this.executionNo = executionNo;
	}

	public String getNodeNo() {
		return nodeNo;
	}

	public void setNodeNo(String nodeNo) {
		this.nodeNo = nodeNo;
	}
}
