package com.ixvito.base.zk.zul;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SerializableEventListener;

/**
 * Window template: query fields, a master ({@code tree}, a {@link Tree}, or {@code indexLbox} /
 * {@code lbox}, a {@link Listbox}), a {@link Form} mirroring the master's selection and, in a
 * {@link Detailarea}, tabs of detail grids. Several forms can take turns: {@link #setActiveForm}
 * makes one mirror the master (shown, the one active before hidden). Page contract: master id as
 * above, the first form {@code form} (others hidden at start), a button {@code queryBtn}
 * (optional) that sends {@code onQuery}. With a tree master the form's add puts the new entity
 * next to the selected item, the tree's add-child below it; both are selected and edited in the
 * active form. {@link #onInit()} runs after creation.
 */
public class FormMasterAndTabDetailWindow extends Window {
	private static final long serialVersionUID = 1L;

	private Form.Binding binding;

	@Override
	public void afterCompose() {
		super.afterCompose();
		SingleGridWindow.wireQueryButton(this);
		// The first id found wins, in the order tree, indexLbox, lbox. If that component is
		// neither a Tree nor a Listbox, no binding is made.
		Component master = getFellowIfAny("tree");
		if (master == null) {
			master = getFellowIfAny("indexLbox");
		}
		if (master == null) {
			master = getFellowIfAny("lbox");
		}
		if (master instanceof Tree) {
			binding = new TreeBinding((Tree) master);
		} else if (master instanceof Listbox) {
			binding = new IndexAndFormWindow.ListBinding((Listbox) master);
		}
		Component form = getFellowIfAny("form");
		// Without a binding or a Form with id form, nothing is linked, and setActiveForm then
		// returns at once.
		if (binding != null && form instanceof Form) {
			link((Form) form);
		}
	}

	private void link(Form form) {
		// Unhooks the previous form, so only one form holds the binding at a time.
		if (binding.form != null && binding.form != form) {
			binding.form.binding = null;
		}
		binding.form = form;
		form.binding = binding;
		// A newly linked form starts read-only.
		Form.setFieldsEditable(form, false);
	}

	/** Makes form mirror the master's selection (shown; the form active before is hidden). */
	public void setActiveForm(Form form) {
		if (binding == null) {
			return;
		}
		Form old = binding.form;
		if (old != form) {
			if (old != null) {
				old.setVisible(false);
			}
			link(form);
		}
		form.setVisible(true);
		// Runs even when form was already active, so the form shows the current selection again.
		binding.selectionChanged();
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

	/** Binds a form to the selection of a tree. */
	static class TreeBinding extends Form.Binding {
		private static final long serialVersionUID = 1L;
		private final Tree tree;

		TreeBinding(Tree tree) {
			this.tree = tree;
			tree.binding = this;
			tree.addEventListener(Events.ON_SELECT, new SerializableEventListener<Event>() {
				private static final long serialVersionUID = 1L;

				public void onEvent(Event event) {
					selectionChanged();
				}
			});
		}

		@Override
		Object selectedEntity() {
			Treeitem item = tree.getSelectedItem();
			return item == null ? null : item.getValue();
		}

		@Override
		boolean isNew(Object entity) {
			Treeitem item = tree.findItem(entity);
			return item != null && item.getAttribute(Tree.NEW_ENTITY) != null;
		}

		@Override
		void added(Form form, Object entity) {
			Treeitem selected = tree.getSelectedItem();
			// The new entity becomes a sibling of the selected item: it is added under that item's
			// parent. With nothing selected, the parent passed is null.
			Treeitem item = tree.addChildItem(selected == null ? null : selected.getParentItem(), entity);
			tree.setSelectedItem(item);
		}

		@Override
		void discarded(Form form, Object entity) {
			Treeitem item = tree.findItem(entity);
			if (item != null) {
				tree.removeItem(item);
				// Nothing stays selected after the item is removed.
				tree.clearSelection();
			}
		}

		@Override
		void saved(Form form, Object entity, boolean isNew) {
			Treeitem item = tree.findItem(entity);
			if (item != null) {
				item.removeAttribute(Tree.NEW_ENTITY);
				tree.renderEntityItem(item);
			}
		}

		@Override
		void deleted(Form form, Object entity) {
			// A deleted entity leaves the tree the same way an unsaved discarded one does.
			discarded(form, entity);
		}
	}
}
