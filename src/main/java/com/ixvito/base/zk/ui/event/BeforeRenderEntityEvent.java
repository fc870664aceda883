/*
 * A plain ZK event, not a ContinuableEvent, so handlers cannot stop rendering; they only get the
 * entity and its row to adjust.
 */
package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired per row before it is filled from its entity.
 */
public class BeforeRenderEntityEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onBeforeRenderEntity";
	private final Object entity;
	/**
	 * The row component, distinct from the target that fires the event.
	 */
	private final Component container;

	public BeforeRenderEntityEvent(Component target, Object entity, Component container) {
		super(EVENT_NAME, target);
		this.entity = entity;
		this.container = container;
	}

	public Object getEntity() {
		return entity;
	}

	public Component getContainer() {
		return container;
	}
}
