package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;

/**
 * Asks a window to run its query (query button, or posted by the window itself); a handler vetoes to keep the framework from going on.
 * A handler vetoes with setContinuable(false); see {@link ContinuableEvent}.
 */
public class QueryEvent extends ContinuableEvent {
	private static final long serialVersionUID = 1L;
	/**
	 * A handler listens under this name, whether the query button or the window itself posted the
	 * event.
	 */
	public final static String EVENT_NAME = "onQuery";

	public QueryEvent(Component target) {
		super(EVENT_NAME, target);
	}
}
