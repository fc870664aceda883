package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Treeitem;

/**
 * Fired before a dragged tree item is dropped on goalComponent.
 * A handler vetoes with setContinuable(false); see {@link ContinuableEvent}.
 */
public class BeforeDragDropTreeitemEvent extends ContinuableEvent {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onBeforeDragDropTreeitem";
	private final Treeitem movedItem;
	/**
	 * The component the item would be dropped on. A veto keeps the item where it is.
	 */
	private final Component goalComponent;

	public BeforeDragDropTreeitemEvent(Component target, Treeitem movedItem, Component goalComponent) {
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
