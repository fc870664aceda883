/*
 * Base for live and history path executions: a sort number plus front and rear ScNodeExecI ends,
 * typed by ScNodePathExecId. Subclasses only narrow the two getters by casting.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;

/**
 * 执行工序线基类
 */
public class ScNodePathExecI extends BaseBean<ScNodePathExecId> {
	/**
	 * Primitive int, so it reads as 0 when never set.
	 */
	private int sort;		    	//顺序号
	private ScNodeExecI frontNode;	//前置工序
	private ScNodeExecI rearNode;	//后置工序

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public ScNodeExecI getFrontNode() {
		return frontNode;
	}

	/**
	 * Accepts any ScNodeExecI, but the subclass getters cast the value, so it must match the
	 * subclass's node type.
	 */
	public void setFrontNode(ScNodeExecI frontNode) {
		this.frontNode = frontNode;
	}

	public ScNodeExecI getRearNode() {
		return rearNode;
	}

	public void setRearNode(ScNodeExecI rearNode) {
		this.rearNode = rearNode;
	}
}
