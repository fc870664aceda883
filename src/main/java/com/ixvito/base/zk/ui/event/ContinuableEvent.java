package com.ixvito.base.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Messagebox.Button;
import org.zkoss.zul.Messagebox.ClickEvent;

import com.ixvito.base.zk.util.Labels;

/**
 * Base of the events a handler may veto (the "onBeforeXxx" events and QueryEvent).
 * <p>
 * Protocol, for the component that fires one: call {@link #sendAndThen(Action)}. The event is sent
 * synchronously ({@link Events#sendEvent(Event)}), so every handler (also those reached through
 * ForwardEvents) has run when it returns. If a handler called {@link #setContinuable(boolean)
 * setContinuable(false)} the action is dropped. If a handler asked for a confirmation with
 * {@link #setConfirmListener}, a Messagebox is shown; the answer is given to that listener as a
 * {@link ConfirmEvent} (whose {@link ConfirmEvent#getFromEvent()} is this event), and the action
 * runs afterwards only when this event is still continuable. Without a confirmation the action runs
 * at once.
 */
public abstract class ContinuableEvent extends Event {
	private static final long serialVersionUID = 1L;

	/** Starts as true: the action goes ahead unless a handler calls setContinuable(false). */
	private boolean continuable = true;
	private String confirmMsg;
	private Button[] confirmButtons;
	private String[] confirmBtnLabels;
	private Button confirmFocusBtn;
	private EventListener<Event> confirmListener;

	/** The action a firing component runs when the event was not vetoed. */
	public interface Action {
		void perform() throws Exception;
	}

	protected ContinuableEvent(String name, Component target) {
		super(name, target);
	}

	protected ContinuableEvent(String name, Component target, Object data) {
		super(name, target, data);
	}

	public boolean isContinuable() {
		return continuable;
	}

	public void setContinuable(boolean continuable) {
		// Handlers may set it back to true. The value left after all handlers, and after the
		// confirm listener, decides.
		this.continuable = continuable;
	}

	/**
	 * Asks the firing component to confirm before it goes on.
	 * @param msg the question shown
	 * @param buttons the buttons offered
	 * @param btnLabels labels for the buttons in the same order (null or missing entries keep the
	 *            default label)
	 * @param focusBtn the button with the focus
	 * @param listener receives a {@link ConfirmEvent}; it vetoes with
	 *            getFromEvent().setContinuable(false)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setConfirmListener(String msg, Button[] buttons, String[] btnLabels, Button focusBtn,
			EventListener listener) {
		// A second call replaces the first, so only one confirmation is shown, with the last
		// caller's settings.
		this.confirmMsg = msg;
		this.confirmButtons = buttons;
		this.confirmBtnLabels = btnLabels;
		this.confirmFocusBtn = focusBtn;
		this.confirmListener = listener;
	}

	public boolean isConfirmRequested() {
		// Only the listener counts. Passing a null listener cancels an earlier request.
		return confirmListener != null;
	}

	/**
	 * Sends this event to its target and runs the action unless a handler vetoes it (see the class
	 * comment). Returns false when the event was vetoed before any confirmation; true when the
	 * action ran or waits for the confirmation.
	 */
	public boolean sendAndThen(Action action) throws Exception {
		send();
		// Checked before any confirmation, so a veto also skips the Messagebox.
		if (!continuable) {
			return false;
		}
		if (confirmListener == null) {
			action.perform();
		} else {
			// The action then runs later, from the click, not before this returns. A true result
			// does not mean it has run yet.
			askConfirmation(action);
		}
		return true;
	}

	/** Sends this event synchronously to its target and its handlers. */
	protected void send() {
		// Because the send is synchronous, sendAndThen can read continuable and the confirm
		// request right after it.
		Events.sendEvent(this);
	}

	/**
	 * Shows the requested confirmation; the click goes to {@link #confirmed(Button, Action)}.
	 */
	protected void askConfirmation(final Action action) {
		Messagebox.show(confirmMsg, Labels.getLabel("base.title.confirm"), confirmButtons, confirmBtnLabels,
				Messagebox.QUESTION, confirmFocusBtn, new EventListener<ClickEvent>() {
					public void onEvent(ClickEvent click) throws Exception {
						confirmed(click.getButton(), action);
					}
				});
	}

	/**
	 * Gives the confirmation answer to the confirm listener and then runs the action if the event
	 * is still continuable. A closed box (no button) counts as a veto.
	 */
	public void confirmed(Button resultButton, Action action) throws Exception {
		if (resultButton == null) {
			// Set before the listener runs, so the listener sees a closed box as vetoed. It can
			// still set it back to true.
			continuable = false;
		}
		// confirmListener must be set. askConfirmation is only reached when it is.
		confirmListener.onEvent(new ConfirmEvent(getTarget(), this, resultButton));
		// Rechecked after the listener, which vetoes through getFromEvent().setContinuable(false).
		if (continuable) {
			action.perform();
		}
	}
}
