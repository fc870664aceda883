package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;

/**
 * Fired before an entity goes into edit mode.
 * A handler vetoes with setContinuable(false); see {@link ContinuableEvent}.
 */
public class BeforeModifyEntityEvent extends ContinuableEvent {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onBeforeModifyEntity";
	/**
	 * On a veto the entity does not go into edit mode.
	 */
	private final Object entity;

	public BeforeModifyEntityEvent(Component target, Object entity) {
		super(EVENT_NAME, target);
		this.entity = entity;
	}

	public Object getEntity() {
		return entity;
	}
}
