/*
 * A plain ZK event sent after a save, carrying the entity and a flag that handlers read through
 * isNewEntity.
 */
package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired after an entity was saved.
 */
public class AfterSaveEntityEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onAfterSaveEntity";
	private final Object entity;
	/**
	 * Set by the firer at construction; the event offers no way to change it later.
	 */
	private final boolean newEntity;

	public AfterSaveEntityEvent(Component target, Object entity, boolean newEntity) {
		super(EVENT_NAME, target);
		this.entity = entity;
		this.newEntity = newEntity;
	}

	public Object getEntity() {
		return entity;
	}

	public boolean isNewEntity() {
		return newEntity;
	}
}
