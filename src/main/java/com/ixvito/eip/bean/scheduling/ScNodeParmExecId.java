/*
 * Three-part id for a live execution parameter: execution number, node number and parameter name,
 * which extends the node-execution key by the name.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseId;

/**
 * 执行工序参数档
 */
public class ScNodeParmExecId extends BaseId {
	private String executionNo;
    private String nodeNo;
    private String parmName;

    /**
     * All three parts stay null until they are set.
     */
    public ScNodeParmExecId() {

    }

    /**
     * The argument order is execution, node, then parameter name; all are Strings, so misordered
     * arguments compile but form another key.
     */
    public ScNodeParmExecId(String executionNo, String nodeNo, String parmName) {
        this.executionNo = executionNo;
        this.nodeNo = nodeNo;
        this.parmName = parmName;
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

	public String getParmName() {
		return parmName;
	}

	public void setParmName(String parmName) {
		this.parmName = parmName;
	}
}
