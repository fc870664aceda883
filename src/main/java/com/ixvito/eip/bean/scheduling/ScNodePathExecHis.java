/*
 * Casts both path ends to ScNodeExecHis when read; a live ScNodeExec set earlier throws
 * ClassCastException, while null passes through.
 */
package com.ixvito.eip.bean.scheduling;

/**
 * 执行工序线历史档
 */
public class ScNodePathExecHis extends ScNodePathExecI {
	
	@Override
	public ScNodeExecHis getFrontNode() {
		return (ScNodeExecHis) super.getFrontNode();
	}
	
	@Override
	public ScNodeExecHis getRearNode() {
		return (ScNodeExecHis) super.getRearNode();
	}
}
