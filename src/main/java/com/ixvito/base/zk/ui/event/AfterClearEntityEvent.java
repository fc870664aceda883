package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired after a new row was cleared away; newSelectedContainer is the row selected now (may be null).
 */
public class AfterClearEntityEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onAfterClearEntity";
	private final Object entity;
	/**
	 * Null when no row is left selected after the clear.
	 */
	private final Component newSelectedContainer;

	/**
	 * entity is the one whose row was cleared. newSelectedContainer is the row selected
	 * afterwards.
	 */
	public AfterClearEntityEvent(Component target, Object entity, Component newSelectedContainer) {
		super(EVENT_NAME, target);
		this.entity = entity;
		this.newSelectedContainer = newSelectedContainer;
	}

	public Object getEntity() {
		return entity;
	}

	public Component getNewSelectedContainer() {
		return newSelectedContainer;
	}
}
