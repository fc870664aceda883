package com.ixvito.base.zk.zul;

import java.util.List;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.event.SerializableEventListener;
import org.zkoss.zul.Listitem;

import com.ixvito.base.zk.ui.event.SearchboxQueryEvent;

/**
 * Band box that searches: opening it or pressing Enter sends {@code onSearchboxQuery}
 * ({@link SearchboxQueryEvent}: the typed text as condition, the handler gives the result
 * entities); the results are listed in its popup (text = boxFld value) and a click on one selects
 * it, closes the popup and sends {@code onSelect} (data = the entity).
 */
public class Searchbox extends Bandbox {
	private static final long serialVersionUID = 1L;

	public Searchbox() {
		// Shared stateless listeners hold no reference to one box, so clones keep working.
		addEventListener(Events.ON_OPEN, QueryListener.INSTANCE);
		addEventListener(Events.ON_OK, QueryListener.INSTANCE);
		// Builds the popup and its result list now, so both exist before the first open.
		getResultList();
	}

	/** Sends the query with the typed text and lists the results. */
	void query() {
		SearchboxQueryEvent event = new SearchboxQueryEvent(this, getText());
		// sendEvent runs the handlers at once, so the result entities are already set when read
		// below.
		Events.sendEvent(event);
		org.zkoss.zul.Listbox list = getResultList();
		// Each query replaces the previous results.
		list.getItems().clear();
		List<?> results = event.getResultEntities();
		if (results != null) {
			for (Object entity : results) {
				Listitem item = new Listitem(textOf(entity), entity);
				item.setParent(list);
			}
		}
	}

	private org.zkoss.zul.Listbox getResultList() {
		org.zkoss.zul.Bandpopup popup = getDropdown();
		if (popup == null) {
			popup = new org.zkoss.zul.Bandpopup();
			popup.setParent(this);
		}
		// A result list already in the popup, e.g. one copied by cloning, is reused instead of
		// adding a second one.
		for (Object child : popup.getChildren()) {
			if (child instanceof org.zkoss.zul.Listbox) {
				return (org.zkoss.zul.Listbox) child;
			}
		}
		org.zkoss.zul.Listbox list = new org.zkoss.zul.Listbox();
		list.setWidth("300px");
		list.setRows(8);
		list.addEventListener(Events.ON_SELECT, PickListener.INSTANCE);
		list.setParent(popup);
		return list;
	}

	/** Selects entity, closes the popup and sends onSelect. */
	void pick(Object entity) {
		setSelectedValue(entity);
		close();
		Events.sendEvent(new Event(Events.ON_SELECT, this, entity));
	}

	/** Queries when the box opens or Enter is pressed (stateless: works for clones too). */
	private static class QueryListener implements SerializableEventListener<Event> {
		private static final long serialVersionUID = 1L;
		static final QueryListener INSTANCE = new QueryListener();

		public void onEvent(Event event) throws Exception {
			Searchbox box = (Searchbox) event.getTarget();
			// Closing the box does not query.
			if (event instanceof OpenEvent && !((OpenEvent) event).isOpen()) {
				return;
			}
			box.query();
			// On Enter the popup is opened after the query; an open event has opened it already.
			if (!(event instanceof OpenEvent)) {
				box.open();
			}
		}
	}

	/** Picks the clicked result (stateless). */
	private static class PickListener implements SerializableEventListener<Event> {
		private static final long serialVersionUID = 1L;
		static final PickListener INSTANCE = new PickListener();

		public void onEvent(Event event) throws Exception {
			org.zkoss.zul.Listbox list = (org.zkoss.zul.Listbox) event.getTarget();
			Listitem item = list.getSelectedItem();
			// The list's parent is the popup and the popup's parent is this box, as getResultList
			// builds them.
			if (item != null) {
				((Searchbox) list.getParent().getParent()).pick(item.getValue());
			}
		}
	}
}
