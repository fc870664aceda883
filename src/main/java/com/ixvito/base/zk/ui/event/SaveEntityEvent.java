package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired to persist an entity that already holds the edited values; a handler that throws keeps the component in edit mode.
 */
public class SaveEntityEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onSaveEntity";
	private final Object entity;
	/**
	 * True for a row added and not yet saved; the list box resets its flag only after this event's
	 * handler returns.
	 */
	private final boolean newEntity;

	public SaveEntityEvent(Component target, Object entity, boolean newEntity) {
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
