package com.ixvito.base.zk.ui.event;

import java.util.List;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired when the changes of a list box are cancelled; entries are the changes dropped.
 */
public class CancelAllEntityEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onCancelAllEntity";
	/**
	 * The changes that were dropped. The firer's own list is kept, not a copy.
	 */
	private final List<DirtyEntry> entries;

	public CancelAllEntityEvent(Component target, List<DirtyEntry> entries) {
		super(EVENT_NAME, target);
		this.entries = entries;
	}

	public List<DirtyEntry> getEntries() {
		return entries;
	}
}
