package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired after a row of a list box was moved up or down.
 */
public class AfterMoveElistitemEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onAfterMoveElistitem";
	/**
	 * The moved row, typed as a plain Component.
	 */
	private final Component item;

	public AfterMoveElistitemEvent(Component target, Component item) {
		super(EVENT_NAME, target);
		this.item = item;
	}

	public Component getItem() {
		return item;
	}
}
