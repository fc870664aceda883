/*
 * Live execution of a routing: it reports 'T' as its data type and narrows the node, path and
 * owner lists to ScNodeExec, ScNodePathExec and ScRoutingOwner. Each list is held here and starts
 * empty. ScRoutingExecHis mirrors this class with history types and 'H'.
 */
package com.ixvito.eip.bean.scheduling;

import java.util.ArrayList;
import java.util.List;

/**
 * 执行工序流程
 */
public class ScRoutingExec extends ScRoutingExecI {
	private List<ScNodeExec> nodes = new ArrayList<ScNodeExec>(0);
	private List<ScNodePathExec> nodePaths = new ArrayList<ScNodePathExec>(0);
	private List<ScRoutingOwner> owners = new ArrayList<ScRoutingOwner>();
    
    /**
     * Constant that tells this class apart from ScRoutingExecHis, which returns 'H'.
     */
    @Override
    public char getDataType() {
    	return 'T';
    }

	/**
	 * Returns the live list, not a copy, so adding to it changes this execution.
	 */
	@Override
	public List<ScNodeExec> getNodes() {
		return nodes;
	}

	public void setNodes(List<ScNodeExec> nodes) {
		this.nodes = nodes;
	}

	@Override
	public List<ScNodePathExec> getNodePaths() {
		return nodePaths;
	}

	public void setNodePaths(List<ScNodePathExec> nodePaths) {
		this.nodePaths = nodePaths;
	}

	@Override
	public List<ScRoutingOwner> getOwners() {
	    return owners;
	}

	/**
	 * Replaces the reference, so a null argument makes getOwners return null.
	 */
	public void setOwners(List<ScRoutingOwner> owners) {
		this.owners = owners;
	}
}
