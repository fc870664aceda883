/*
 * History counterpart of ScRoutingExec: it reports 'H' as its data type and narrows the node, path
 * and owner lists to ScNodeExecHis, ScNodePathExecHis and ScRoutingOwnerHis. Each list is held
 * here and starts empty, so a freshly built instance has no nodes, paths or owners.
 */
package com.ixvito.eip.bean.scheduling;

import java.util.ArrayList;
import java.util.List;

/**
 * 执行工序流程历史档
 */
public class ScRoutingExecHis extends ScRoutingExecI {
	private List<ScNodeExecHis> nodes = new ArrayList<ScNodeExecHis>(0);
	private List<ScNodePathExecHis> nodePaths = new ArrayList<ScNodePathExecHis>(0);
	private List<ScRoutingOwnerHis> owners = new ArrayList<ScRoutingOwnerHis>();
    
    /**
     * Constant that tells this class apart from ScRoutingExec, which returns 'T'.
     */
    @Override
    public char getDataType() {
    	return 'H';
    }

	/**
	 * Returns the live list, not a copy, so adding to it changes this history record.
	 */
	@Override
	public List<ScNodeExecHis> getNodes() {
		return nodes;
	}

	public void setNodes(List<ScNodeExecHis> nodes) {
		this.nodes = nodes;
	}

	@Override
	public List<ScNodePathExecHis> getNodePaths() {
		return nodePaths;
	}

	public void setNodePaths(List<ScNodePathExecHis> nodePaths) {
		this.nodePaths = nodePaths;
	}

	@Override
	public List<ScRoutingOwnerHis> getOwners() {
	    return owners;
	}

	/**
	 * Replaces the reference, so a null argument makes getOwners return null.
	 */
	public void setOwners(List<ScRoutingOwnerHis> owners) {
		this.owners = owners;
	}
}
