package com.ixvito.base.zk.zul;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

import com.ixvito.base.log.Logger;
import com.ixvito.base.zk.util.Labels;

/**
 * ZK's Messagebox with the framework's short forms. The boxes are not modal in the event-thread
 * sense: they return at once, and a listener gets the answer.
 */
public class Messagebox extends org.zkoss.zul.Messagebox {
	private static final long serialVersionUID = 1L;

	/** Shows msg as a warning. */
	public static void warn(String msg) {
		show(msg, Labels.getLabel("base.title.warning"), OK, EXCLAMATION);
	}

	/** Shows msg as information. */
	public static void info(String msg) {
		show(msg, Labels.getLabel("base.msg.info"), OK, INFORMATION);
	}

	/** Shows msg as an error. */
	public static void error(String msg) {
		show(msg, Labels.getLabel("base.title.error"), OK, ERROR);
	}

	/** Logs e with its stack trace to log, then shows its message as an error. */
	public static void error(Logger log, Throwable e) {
		log.error(e);
		// Without a localized message the exception's class name is shown, e.g.
		// java.lang.IllegalStateException.
		String msg = e.getLocalizedMessage();
		error(Labels.getLabel("base.msg.defaultErrorMsg", msg == null ? e.getClass().getName() : msg));
	}

	/**
	 * Asks msg with OK and Cancel; listener gets an event whose data is the Integer of the button
	 * clicked ({@link #OK} = 1, {@link #CANCEL}).
	 */
	@SuppressWarnings("rawtypes")
	public static void confirm(String msg, EventListener listener) {
		confirm(msg, false, listener);
	}

	/**
	 * As {@link #confirm(String, EventListener)}; warning true shows the warning icon instead of the
	 * question icon (for an action that is hard to undo).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void confirm(String msg, boolean warning, EventListener listener) {
		// Cancel is the focused button, so confirming takes a deliberate choice. The listener is
		// cast unchecked and must accept an Event.
		show(msg, Labels.getLabel("base.title.confirm"), OK | CANCEL, warning ? EXCLAMATION : QUESTION, CANCEL,
				(EventListener<Event>) listener);
	}

	/**
	 * Asks msg with OK and Cancel, the OK button labelled okLabels[0]; listener gets a
	 * {@link org.zkoss.zul.Messagebox.ClickEvent} whose data is the {@link Button} clicked. warning
	 * as in {@link #confirm(String, boolean, EventListener)}.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void confirm(String msg, String[] okLabels, boolean warning, EventListener listener) {
		// Labels go to the buttons in order: okLabels[0] labels OK, and a second entry would label
		// Cancel. The listener is cast unchecked and must accept a ClickEvent.
		show(msg, Labels.getLabel("base.title.confirm"), new Button[] { Button.OK, Button.CANCEL }, okLabels,
				warning ? EXCLAMATION : QUESTION, Button.CANCEL, (EventListener<ClickEvent>) listener);
	}
}
