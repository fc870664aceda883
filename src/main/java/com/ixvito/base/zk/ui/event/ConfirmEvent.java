package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Messagebox.Button;

/**
 * The answer to a confirmation that a handler asked for with
 * {@link ContinuableEvent#setConfirmListener}; given to that listener.
 */
public class ConfirmEvent extends Event {
	private static final long serialVersionUID = 1L;
	public final static String EVENT_NAME = "onConfirm";
	/**
	 * Typed as Event. Cast it to ContinuableEvent to veto the pending action.
	 */
	private final Event fromEvent;
	/**
	 * Null when the box was closed. ContinuableEvent.confirmed has then already set fromEvent
	 * non-continuable.
	 */
	private final Button resultButton;

	/**
	 * @param target the component that fired fromEvent
	 * @param fromEvent the pending before-event
	 * @param resultButton the button clicked, null when the box was closed
	 */
	public ConfirmEvent(Component target, Event fromEvent, Button resultButton) {
		super(EVENT_NAME, target);
		this.fromEvent = fromEvent;
		this.resultButton = resultButton;
	}

	public Event getFromEvent() {
		return fromEvent;
	}

	public Button getResultButton() {
		return resultButton;
	}
}
