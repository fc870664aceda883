/*
 * Casts both path ends to ScNodeExec when read; any other ScNodeExecI set earlier throws
 * ClassCastException.
 */
package com.ixvito.eip.bean.scheduling;

/**
 * 执行工序线
 */
public class ScNodePathExec extends ScNodePathExecI {
	
	@Override
	public ScNodeExec getFrontNode() {
		return (ScNodeExec) super.getFrontNode();
	}
	
	@Override
	public ScNodeExec getRearNode() {
		return (ScNodeExec) super.getRearNode();
	}
}
