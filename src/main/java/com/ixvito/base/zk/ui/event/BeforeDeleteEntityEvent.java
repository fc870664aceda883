package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;

/**
 * Fired before an entity is deleted (or, in batch mode, its row marked for deletion).
 * A handler vetoes with setContinuable(false); see {@link ContinuableEvent}.
 */
public class BeforeDeleteEntityEvent extends ContinuableEvent {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onBeforeDeleteEntity";
	/**
	 * On a veto the entity stays stored, or in batch mode its row stays unmarked.
	 */
	private final Object entity;

	public BeforeDeleteEntityEvent(Component target, Object entity) {
		super(EVENT_NAME, target);
		this.entity = entity;
	}

	public Object getEntity() {
		return entity;
	}
}
