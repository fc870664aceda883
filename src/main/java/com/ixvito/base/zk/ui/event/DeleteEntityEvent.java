/*
 * A plain ZK event with no veto; stopping a delete is left to BeforeDeleteEntityEvent, which is a
 * ContinuableEvent.
 */
package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired to delete an entity from the store.
 */
public class DeleteEntityEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onDeleteEntity";
	/**
	 * Handed over as given, possibly null.
	 */
	private final Object entity;

	public DeleteEntityEvent(Component target, Object entity) {
		super(EVENT_NAME, target);
		this.entity = entity;
	}

	public Object getEntity() {
		return entity;
	}
}
