/*
 * Checks the veto and confirmation protocol of ContinuableEvent through BeforeSaveEntityEvent:
 * handlers may veto, or attach a confirmation whose listener vetoes by button, and the action runs
 * only if the event is still continuable. Each case builds an event whose send calls one listener
 * directly and whose confirmation box is answered with a fixed button, while a Recorder counts how
 * often the action ran.
 */
package com.ixvito.base.zk.ui.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Div;
import org.zkoss.zul.Messagebox.Button;

/**
 * The veto/confirm protocol of the before-events. Sending to the handlers and the click on the
 * confirmation box are done in place of ZK (which needs a running desktop).
 */
class ContinuableEventTest {

	/** A before-save event whose "handlers" are the given listener and whose box is answered with answer. */
	private static BeforeSaveEntityEvent event(final EventListener<Event> handler, final Button answer) {
		// Checked exceptions from the listener or from confirmed are wrapped in
		// IllegalStateException, so a failing listener fails the test.
		return new BeforeSaveEntityEvent(new Div(), "entity", "temp", false) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void send() {
				try {
					handler.onEvent(this);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			protected void askConfirmation(Action action) {
				try {
					// A null answer stands for the box being closed with no button chosen.
					confirmed(answer, action);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	private static final class Recorder implements ContinuableEvent.Action {
		int runs;

		public void perform() {
			runs++;
		}
	}

	/** Vetoes unless OK was clicked, as the windows' BeforeActionListener does. */
	private static final EventListener<Event> OK_OR_VETO = new EventListener<Event>() {
		public void onEvent(Event e) {
			ConfirmEvent confirm = (ConfirmEvent) e;
			// Any result other than OK, null included, marks the original event as not
			// continuable.
			if (confirm.getResultButton() != Button.OK) {
				((ContinuableEvent) confirm.getFromEvent()).setContinuable(false);
			}
		}
	};

	@Test
	void actionRunsWhenNoHandlerVetoes() throws Exception {
		Recorder action = new Recorder();
		// With no veto, sendAndThen returns true and performs the action exactly once.
		assertTrue(event(new EventListener<Event>() {
			public void onEvent(Event e) {
			}
		}, null).sendAndThen(action));
		assertEquals(1, action.runs);
	}

	@Test
	void vetoingHandlerStopsTheAction() throws Exception {
		Recorder action = new Recorder();
		assertFalse(event(new EventListener<Event>() {
			public void onEvent(Event e) {
				((BeforeSaveEntityEvent) e).setContinuable(false);
			}
		}, null).sendAndThen(action));
		assertEquals(0, action.runs);
	}

	@Test
	void confirmationDecidesWhetherTheActionRuns() throws Exception {
		final List<Event> fromEvents = new ArrayList<Event>();
		EventListener<Event> askingHandler = new EventListener<Event>() {
			public void onEvent(Event e) {
				((BeforeSaveEntityEvent) e).setConfirmListener("Sure?", new Button[] { Button.OK, Button.CANCEL },
						new String[] { "Add" }, Button.OK, new EventListener<Event>() {
							public void onEvent(Event c) throws Exception {
								fromEvents.add(((ConfirmEvent) c).getFromEvent());
								OK_OR_VETO.onEvent(c);
							}
						});
			}
		};

		Recorder okAction = new Recorder();
		BeforeSaveEntityEvent ok = event(askingHandler, Button.OK);
		ok.sendAndThen(okAction);
		assertEquals(1, okAction.runs);
		// The ConfirmEvent's fromEvent is the very event instance that was sent.
		assertSame(ok, fromEvents.get(0));

		Recorder cancelAction = new Recorder();
		BeforeSaveEntityEvent cancel = event(askingHandler, Button.CANCEL);
		cancel.sendAndThen(cancelAction);
		assertEquals(0, cancelAction.runs);
		assertFalse(cancel.isContinuable());
	}

	@Test
	void closingTheConfirmationWithoutAnswerVetoes() throws Exception {
		Recorder action = new Recorder();
		// Even with a listener that sets nothing, the action stays unrun when no button is chosen.
		event(new EventListener<Event>() {
			public void onEvent(Event e) {
				((BeforeSaveEntityEvent) e).setConfirmListener("Sure?", new Button[] { Button.OK, Button.CANCEL }, null,
						Button.OK, new EventListener<Event>() {
							public void onEvent(Event c) {
							}
						});
			}
		}, null).sendAndThen(action);
		assertEquals(0, action.runs);
	}
}
