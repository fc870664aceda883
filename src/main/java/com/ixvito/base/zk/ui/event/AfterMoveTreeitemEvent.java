/*
 * A plain ZK event that names the tree item whose position changed; handlers cannot veto it.
 */
package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Treeitem;

/**
 * Fired after a tree item was moved up or down.
 */
public class AfterMoveTreeitemEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onAfterMoveTreeitem";
	/**
	 * The moved item itself, kept separate from the firing target.
	 */
	private final Treeitem item;

	public AfterMoveTreeitemEvent(Component target, Treeitem item) {
		super(EVENT_NAME, target);
		this.item = item;
	}

	public Treeitem getItem() {
		return item;
	}
}
