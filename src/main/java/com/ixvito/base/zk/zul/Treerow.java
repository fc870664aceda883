package com.ixvito.base.zk.zul;

import org.zkoss.zk.ui.Component;

/**
 * Row of a {@link Treeitem}, cloned from the template item of the page for each tree entity.
 */
public class Treerow extends org.zkoss.zul.Treerow {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the component of this row that has the given id in the template, or null.
	 */
	public Component getComponent(String id) {
		return Listitem.findComponent(this, id);
	}

	public Treeitem getTreeitem() {
		// The cast throws ClassCastException if the row sits under a plain ZK Treeitem.
		return (Treeitem) getParent();
	}
}
