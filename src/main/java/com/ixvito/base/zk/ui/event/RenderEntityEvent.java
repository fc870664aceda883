package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired after a row (or a form) was filled from its entity; entity may be null on a form without selection.
 */
public class RenderEntityEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onRenderEntity";
	private final Object entity;
	/**
	 * The row or form whose fields were filled; the target is the list box that sent the event.
	 */
	private final Component container;
	/**
	 * In a batch list this is false for a row marked deleted, even in edit mode.
	 */
	private final boolean editableMode;

	public RenderEntityEvent(Component target, Object entity, Component container, boolean editableMode) {
		super(EVENT_NAME, target);
		this.entity = entity;
		this.container = container;
		this.editableMode = editableMode;
	}

	public Object getEntity() {
		return entity;
	}

	public Component getContainer() {
		return container;
	}

	public boolean isEditableMode() {
		return editableMode;
	}

	/** The opposite of {@link #isEditableMode()}. */
	public boolean isReadOnlyMode() {
		return !editableMode;
	}
}
