package com.ixvito.base.zk.ui.event;

import java.util.List;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired to persist the changed rows of a list box; a handler that throws keeps them unsaved.
 */
public class SaveAllEntityEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onSaveAllEntity";
	/**
	 * Holds new, modified and deleted rows; the list box has already written the edited values
	 * into every entity that is not deleted.
	 */
	private final List<DirtyEntry> entries;

	public SaveAllEntityEvent(Component target, List<DirtyEntry> entries) {
		super(EVENT_NAME, target);
		this.entries = entries;
	}

	public List<DirtyEntry> getEntries() {
		return entries;
	}
}
