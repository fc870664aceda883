package com.ixvito.base.zk.zul;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SerializableEventListener;

import com.ixvito.base.zk.ui.event.QueryEvent;

/**
 * Window template: query fields and one editable grid (an {@link Elistbox}, usually saved per
 * row). Page contract: a button {@code queryBtn} (optional) sends {@code onQuery}
 * ({@link QueryEvent}) to the window. After the window is created {@link #onInit()} runs; a
 * subclass that overrides onCreate() does its own start.
 */
public class SingleGridWindow extends Window {
	private static final long serialVersionUID = 1L;

	@Override
	public void afterCompose() {
		// Super first, so the page's children exist when queryBtn is looked up.
		super.afterCompose();
		wireQueryButton(this);
	}

	public void onCreate() throws Exception {
		onInit();
	}

	/** Hook: runs once after the window is created and wired. */
	public void onInit() throws Exception {
	}

	/** Hook: the query; overridden by the subclass (or an onQuery(QueryEvent) next to it). */
	public void onQuery() throws Exception {
	}

	/** Makes the window's {@code queryBtn} (if any) send a QueryEvent to the window. */
	static void wireQueryButton(final Component window) {
		// A page without queryBtn gets no listener and no error.
		Component btn = window.getFellowIfAny("queryBtn");
		if (btn != null) {
			// Each window gets its own listener holding that window, so a button always queries
			// the window it belongs to.
			btn.addEventListener(Events.ON_CLICK, new SerializableEventListener<Event>() {
				private static final long serialVersionUID = 1L;

				public void onEvent(Event event) {
					// sendEvent runs the query at once, before the click handler returns.
					Events.sendEvent(new QueryEvent(window));
				}
			});
		}
	}
}
