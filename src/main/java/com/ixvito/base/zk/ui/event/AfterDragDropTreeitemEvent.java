/*
 * A plain ZK event reporting a finished drop; unlike the ContinuableEvent fired before the drop,
 * it cannot be vetoed.
 */
package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Treeitem;

/**
 * Fired after a dragged tree item was dropped on goalComponent.
 */
public class AfterDragDropTreeitemEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onAfterDragDropTreeitem";
	private final Treeitem movedItem;
	/**
	 * Typed as Component, not Treeitem, so handlers must check its type before treating it as an
	 * item.
	 */
	private final Component goalComponent;

	public AfterDragDropTreeitemEvent(Component target, Treeitem movedItem, Component goalComponent) {
		super(EVENT_NAME, target);
		this.movedItem = movedItem;
		this.goalComponent = goalComponent;
	}

	public Treeitem getMovedItem() {
		return movedItem;
	}

	public Component getGoalComponent() {
		return goalComponent;
	}
}
