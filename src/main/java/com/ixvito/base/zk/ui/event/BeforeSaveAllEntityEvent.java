package com.ixvito.base.zk.ui.event;

import java.util.List;
import org.zkoss.zk.ui.Component;

/**
 * Fired before the changed rows of a list box are saved together.
 * A handler vetoes with setContinuable(false); see {@link ContinuableEvent}.
 */
public class BeforeSaveAllEntityEvent extends ContinuableEvent {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onBeforeSaveAllEntity";
	/**
	 * The firer's own list is kept, not a copy, so changes made through it reach the firer.
	 */
	private final List<DirtyEntry> entries;

	public BeforeSaveAllEntityEvent(Component target, List<DirtyEntry> entries) {
		super(EVENT_NAME, target);
		this.entries = entries;
	}

	public List<DirtyEntry> getEntries() {
		return entries;
	}
}
