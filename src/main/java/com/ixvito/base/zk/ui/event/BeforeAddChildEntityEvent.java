package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;

/**
 * Fired by a tree before it adds a child under parentEntity.
 * A handler vetoes with setContinuable(false); see {@link ContinuableEvent}.
 */
public class BeforeAddChildEntityEvent extends ContinuableEvent {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onBeforeAddChildEntity";
	/**
	 * The entity the child would go under. Nothing has been added yet.
	 */
	private final Object parentEntity;

	public BeforeAddChildEntityEvent(Component target, Object parentEntity) {
		super(EVENT_NAME, target);
		this.parentEntity = parentEntity;
	}

	public Object getParentEntity() {
		return parentEntity;
	}
}
