/*
 * A plain ZK event that cannot be vetoed; it hands its handlers the affected row apart from the
 * firing target.
 */
package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired after a row was marked for deletion.
 */
public class AfterDeleteEntityEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onAfterDeleteEntity";
	/**
	 * Stored as given; null is not rejected.
	 */
	private final Component container;

	public AfterDeleteEntityEvent(Component target, Component container) {
		super(EVENT_NAME, target);
		this.container = container;
	}

	public Component getContainer() {
		return container;
	}
}
