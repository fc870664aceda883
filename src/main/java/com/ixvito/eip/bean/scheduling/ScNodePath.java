/*
 * Directed link from a front ScNode to a rear ScNode with a sort number, typed by ScNodePathId;
 * ScRouting holds these in nodePaths.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;

/**
 * 工序线
 */
public class ScNodePath extends BaseBean<ScNodePathId> {
	/**
	 * Primitive int, so an unset sort reads as 0 rather than null.
	 */
	private int sort;		    //顺序号
	private ScNode frontNode;	//前置工序
	private ScNode rearNode;	//后置工序

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public ScNode getFrontNode() {
		return frontNode;
	}

	/**
	 * Stores the node object itself; nothing here checks it against the routing's nodes list.
	 */
	public void setFrontNode(ScNode frontNode) {
		this.frontNode = frontNode;
	}

	public ScNode getRearNode() {
		return rearNode;
	}

	public void setRearNode(ScNode rearNode) {
		this.rearNode = rearNode;
	}
}
