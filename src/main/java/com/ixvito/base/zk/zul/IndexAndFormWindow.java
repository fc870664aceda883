package com.ixvito.base.zk.zul;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.event.SerializableEventListener;

/**
 * Window template: query fields, an index list ({@code indexLbox} or {@code lbox}, a
 * {@link Listbox}) and a {@link Form} ({@code form}) that shows the selected entity of the list;
 * the form's add puts its new entity into the list (selected), a saved entity is shown again in
 * its row, a deleted one leaves the list (the next row selected); these selections, and the saved
 * new row, send the list's onSelect as a user's pick would. Page contract: ids {@code indexLbox}/{@code lbox} and
 * {@code form}; a button {@code queryBtn} (optional) sends {@code onQuery} to the window.
 * {@link #onInit()} runs after creation.
 */
public class IndexAndFormWindow extends Window {
	private static final long serialVersionUID = 1L;

	@Override
	public void afterCompose() {
		super.afterCompose();
		SingleGridWindow.wireQueryButton(this);
		// indexLbox takes precedence over lbox.
		Component master = getFellowIfAny("indexLbox");
		if (master == null) {
			master = getFellowIfAny("lbox");
		}
		Component form = getFellowIfAny("form");
		// If either component is missing or of another type, no binding is made and the list and
		// form work on their own.
		if (master instanceof Listbox && form instanceof Form) {
			ListBinding binding = new ListBinding((Listbox) master);
			binding.link((Form) form);
		}
	}

	public void onCreate() throws Exception {
		onInit();
	}

	/** Hook: runs once after the window is created and wired. */
	public void onInit() throws Exception {
	}

	/** Hook: the query. */
	public void onQuery() throws Exception {
	}

	/** Binds a form to the selection of a list box. */
	static class ListBinding extends Form.Binding {
		private static final long serialVersionUID = 1L;
		private final Listbox lbox;
		/** Set while the binding sends the select event of its own selection. */
		private transient boolean selecting;

		ListBinding(Listbox lbox) {
			this.lbox = lbox;
			lbox.binding = this;
			lbox.addEventListener(Events.ON_SELECT, new SerializableEventListener<Event>() {
				private static final long serialVersionUID = 1L;

				public void onEvent(Event event) {
					// Skipped while select() sends its event, so the binding does not react to
					// selections it makes itself.
					if (!selecting) {
						selectionChanged();
					}
				}
			});
		}

		/** Selects item as the user would: the window's onSelect handlers of the list run. */
		private void select(org.zkoss.zul.Listitem item) {
			// The selection is set before the event, so handlers see the new item.
			lbox.setSelectedItem(item);
			selecting = true;
			try {
				Events.sendEvent(new SelectEvent<org.zkoss.zul.Listitem, Object>(Events.ON_SELECT, lbox,
						new HashSet<org.zkoss.zul.Listitem>(lbox.getSelectedItems())));
			} finally {
				// Reset in finally: a flag left set by a throwing handler would make every later
				// user selection be ignored.
				selecting = false;
			}
		}

		/** Makes form the form that mirrors the list (read-only until an entity is shown). */
		void link(Form form) {
			if (this.form != null && this.form != form) {
				this.form.binding = null;
			}
			this.form = form;
			form.binding = this;
			Form.setFieldsEditable(form, false);
		}

		private org.zkoss.zul.Listitem itemOf(Object entity) {
			for (org.zkoss.zul.Listitem item : ((org.zkoss.zul.Listbox) lbox).getItems()) {
				// Matches by identity, not equals, so two equal entities stay distinct rows.
				if (item.getValue() == entity) {
					return item;
				}
			}
			return null;
		}

		@Override
		Object selectedEntity() {
			org.zkoss.zul.Listitem item = ((org.zkoss.zul.Listbox) lbox).getSelectedItem();
			return item == null ? null : item.getValue();
		}

		@Override
		boolean isNew(Object entity) {
			org.zkoss.zul.Listitem item = itemOf(entity);
			return item != null && item.getAttribute(Tree.NEW_ENTITY) != null;
		}

		@Override
		@SuppressWarnings({ "rawtypes", "unchecked" })
		void added(Form form, Object entity) {
			// A model that is not a List is copied into a ListModelList, so the entity can be
			// added. The list's binding is cleared during setModel and set again afterwards.
			if (!(lbox.getModel() instanceof List)) {
				List<Object> entities = new ArrayList<Object>();
				org.zkoss.zul.ListModel old = lbox.getModel();
				for (int i = 0; old != null && i < old.getSize(); i++) {
					entities.add(old.getElementAt(i));
				}
				lbox.binding = null;
				lbox.setModel(new org.zkoss.zul.ListModelList(entities));
				lbox.binding = this;
			}
			((List) lbox.getModel()).add(entity);
			org.zkoss.zul.Listitem item = itemOf(entity);
			if (item != null) {
				// The mark makes isNew true until saved removes it.
				item.setAttribute(Tree.NEW_ENTITY, Boolean.TRUE);
				select(item);
			}
		}

		@Override
		@SuppressWarnings("rawtypes")
		void discarded(Form form, Object entity) {
			org.zkoss.zul.Listitem item = itemOf(entity);
			if (item != null) {
				((List) lbox.getModel()).remove(item.getIndex());
			}
		}

		@Override
		void saved(Form form, Object entity, boolean isNew) {
			org.zkoss.zul.Listitem item = itemOf(entity);
			if (item != null) {
				item.removeAttribute(Tree.NEW_ENTITY);
				lbox.renderEntityRow(item);
				// Only a newly saved row that is still selected sends onSelect again.
				if (isNew && item.isSelected()) {
					select(item);
				}
			}
		}

		@Override
		@SuppressWarnings("rawtypes")
		void deleted(Form form, Object entity) {
			org.zkoss.zul.Listitem item = itemOf(entity);
			if (item != null) {
				int index = item.getIndex();
				((List) lbox.getModel()).remove(index);
				List<org.zkoss.zul.Listitem> items = ((org.zkoss.zul.Listbox) lbox).getItems();
				if (!items.isEmpty()) {
					// Selects the row that moved into the deleted one's place, or the last row.
					// For example, deleting index 4 of 5 selects the new index 3. An emptied list
					// selects nothing.
					select(items.get(Math.min(index, items.size() - 1)));
				}
			}
		}
	}
}
