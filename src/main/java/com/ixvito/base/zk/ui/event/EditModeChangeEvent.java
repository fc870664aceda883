package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Fired when a component enters (true) or leaves (false) edit mode.
 */
public class EditModeChangeEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onEditModeChange";
	private final boolean editableMode;

	/**
	 * Fired for both transitions, so listeners must check isEditableMode.
	 */
	public EditModeChangeEvent(Component target, boolean editableMode) {
		super(EVENT_NAME, target);
		this.editableMode = editableMode;
	}

	public boolean isEditableMode() {
		return editableMode;
	}
}
