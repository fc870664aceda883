package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired by a tree to add a child under parentEntity; the handler supplies it with setNewEntity.
 */
public class AddChildEntityEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onAddChildEntity";
	private final Object parentEntity;
	/**
	 * Stays null unless a handler calls setNewEntity, so the firer must handle null.
	 */
	private Object newEntity;

	public AddChildEntityEvent(Component target, Object parentEntity) {
		super(EVENT_NAME, target);
		this.parentEntity = parentEntity;
	}

	public Object getParentEntity() {
		return parentEntity;
	}

	public Object getNewEntity() {
		return newEntity;
	}

	public void setNewEntity(Object newEntity) {
		this.newEntity = newEntity;
	}
}
