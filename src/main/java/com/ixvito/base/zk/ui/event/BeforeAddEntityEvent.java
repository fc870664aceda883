package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;

/**
 * Fired before a list box adds a row; a veto cancels the built-in add.
 * A handler vetoes with setContinuable(false); see {@link ContinuableEvent}.
 */
public class BeforeAddEntityEvent extends ContinuableEvent {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onBeforeAddEntity";

	/**
	 * A veto leaves the list box without the new row.
	 */
	public BeforeAddEntityEvent(Component target) {
		super(EVENT_NAME, target);
	}
}
