package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired to add an entity; the handler supplies it with setNewEntity.
 */
public class AddEntityEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onAddEntity";
	/**
	 * Stays null unless a handler calls setNewEntity, so the firer must handle null.
	 */
	private Object newEntity;

	public AddEntityEvent(Component target) {
		super(EVENT_NAME, target);
	}

	public Object getNewEntity() {
		return newEntity;
	}

	public void setNewEntity(Object newEntity) {
		this.newEntity = newEntity;
	}
}
