package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired after a row was refreshed from its entity; deleteEntity tells whether it was marked for deletion before.
 */
public class AfterRefreshEntityEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onAfterRefreshEntity";
	private final Component container;
	/**
	 * Records the state before the refresh, not after it.
	 */
	private final boolean deleteEntity;

	public AfterRefreshEntityEvent(Component target, Component container, boolean deleteEntity) {
		super(EVENT_NAME, target);
		this.container = container;
		this.deleteEntity = deleteEntity;
	}

	public Component getContainer() {
		return container;
	}

	public boolean isDeleteEntity() {
		return deleteEntity;
	}
}
