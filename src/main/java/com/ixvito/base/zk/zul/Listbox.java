package com.ixvito.base.zk.zul;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;
import org.zkoss.zul.ext.Selectable;

import com.ixvito.base.zk.ui.event.RenderEntityEvent;

/**
 * List box that renders the entities of a ZK list model through a row template: the first
 * {@link Listitem} declared in the page is taken out when the first model is set and cloned for
 * every entity (its value is the entity). The fld-bound components of a row are filled from the
 * entity; then {@code onRenderEntity} ({@link RenderEntityEvent}, container = the row) is sent, and
 * the components whose entity value its handlers changed are filled again.
 * Without a template a row shows the entity as its label.
 */
public class Listbox extends org.zkoss.zul.Listbox {
	private static final long serialVersionUID = 1L;

	private org.zkoss.zul.ListModel<?> entityModel;
	private org.zkoss.zul.Listitem template;
	private boolean templateTaken;
	private DataListener dataListener;
	/** Set when a window template binds a {@link Form} to this list's selection. */
	Form.Binding binding;

	@Override
	public void setModel(org.zkoss.zul.ListModel<?> model) {
		takeTemplate();
		if (entityModel != null && dataListener != null) {
			entityModel.removeListDataListener(dataListener);
		}
		entityModel = model;
		dataListener = null;
		if (model != null) {
			dataListener = new DataListener();
			model.addListDataListener(dataListener);
		}
		renderEntities();
		if (binding != null) {
			binding.modelChanged();
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public org.zkoss.zul.ListModel getModel() {
		return entityModel;
	}

	@Override
	public Listitem getSelectedItem() {
		return (Listitem) super.getSelectedItem();
	}

	/** The row of this list box that contains child, or null. */
	public Listitem getItemByChild(Component child) {
		for (Component comp = child; comp != null; comp = comp.getParent()) {
			if (comp instanceof Listitem && comp.getParent() == this) {
				return (Listitem) comp;
			}
		}
		return null;
	}

	@Override
	public Object clone() {
		Listbox clone = (Listbox) super.clone();
		clone.binding = null;
		clone.dataListener = null;
		if (clone.entityModel != null) {
			clone.dataListener = clone.new DataListener();
			clone.entityModel.addListDataListener(clone.dataListener);
		}
		return clone;
	}

	/**
	 * The first row declared in the page is the row template: it stays hidden (its components
	 * are wired and forwarded like the others) and leaves the list box when the first model is set.
	 */
	@Override
	public boolean insertBefore(Component newChild, Component refChild) {
		if (!templateTaken && hidesTemplate() && newChild instanceof org.zkoss.zul.Listitem
				&& super.getItems().isEmpty()) {
			newChild.setVisible(false);
		}
		return super.insertBefore(newChild, refChild);
	}

	/** Whether the first row of the page is a hidden row template (not for a select's options). */
	protected boolean hidesTemplate() {
		return true;
	}

	/** The row template taken from the page, or null. */
	org.zkoss.zul.Listitem getTemplate() {
		takeTemplate();
		return template;
	}

	private void takeTemplate() {
		if (!templateTaken) {
			templateTaken = true;
			for (Component child : hidesTemplate() ? getChildren() : new ArrayList<Component>()) {
				if (child instanceof org.zkoss.zul.Listitem) {
					template = (org.zkoss.zul.Listitem) child;
					template.detach();
					break;
				}
			}
		}
	}

	/** Replaces all rows by rows for the model's entities. */
	protected void renderEntities() {
		for (org.zkoss.zul.Listitem item : new ArrayList<org.zkoss.zul.Listitem>(super.getItems())) {
			item.detach();
		}
		if (entityModel != null) {
			for (int i = 0; i < entityModel.getSize(); i++) {
				insertRow(i, entityModel.getElementAt(i));
			}
		}
		syncSelection();
		afterRenderAll();
	}

	/** Called after all rows were rendered. */
	protected void afterRenderAll() {
	}

	/** Creates, inserts and renders the row of entity at position index. */
	protected org.zkoss.zul.Listitem insertRow(int index, Object entity) {
		org.zkoss.zul.Listitem item = newRow(entity);
		item.setValue(entity);
		List<org.zkoss.zul.Listitem> items = super.getItems();
		insertBefore(item, index < items.size() ? items.get(index) : null);
		renderEntityRow(item);
		return item;
	}

	/** A clone of the template, or a plain row labelled with the entity. */
	protected org.zkoss.zul.Listitem newRow(Object entity) {
		if (template != null) {
			org.zkoss.zul.Listitem row = (org.zkoss.zul.Listitem) Listitem.cloneTemplate(template);
			row.setVisible(true);
			return row;
		}
		return new Listitem(entity == null ? "" : String.valueOf(entity), entity);
	}

	/** Fills the row from its entity and sends onRenderEntity. */
	protected void renderEntityRow(org.zkoss.zul.Listitem item) {
		Object entity = item.getValue();
		Form.fillFields(item, entity, false);
		Form.sendRenderEntity(item, entity, new RenderEntityEvent(this, entity, item, false));
	}

	/** Selects the rows whose entities the model holds as selected, and deselects the others. */
	protected void syncSelection() {
		if (entityModel instanceof Selectable) {
			Set<?> selection = ((Selectable<?>) entityModel).getSelection();
			for (org.zkoss.zul.Listitem item : super.getItems()) {
				if (selection.contains(item.getValue())) {
					addItemToSelection(item);
				} else {
					removeItemFromSelection(item);
				}
			}
		}
	}

	/** Keeps the rows in step with changes of the model. */
	private class DataListener implements ListDataListener, Serializable {
		private static final long serialVersionUID = 1L;

		public void onChange(ListDataEvent event) {
			int index0 = event.getIndex0();
			int index1 = event.getIndex1();
			List<org.zkoss.zul.Listitem> items = Listbox.super.getItems();
			switch (event.getType()) {
			case ListDataEvent.INTERVAL_ADDED:
				if (index0 < 0) {
					renderEntities();
					return;
				}
				for (int i = index0; i <= index1; i++) {
					insertRow(i, entityModel.getElementAt(i));
				}
				afterRenderAll();
				break;
			case ListDataEvent.INTERVAL_REMOVED:
				if (index0 < 0) {
					renderEntities();
					return;
				}
				for (int i = Math.min(index1, items.size() - 1); i >= index0; i--) {
					items.get(i).detach();
				}
				break;
			case ListDataEvent.CONTENTS_CHANGED:
				if (index0 < 0 || index1 >= items.size()) {
					renderEntities();
					return;
				}
				for (int i = index0; i <= index1; i++) {
					org.zkoss.zul.Listitem item = items.get(i);
					item.setValue(entityModel.getElementAt(i));
					renderEntityRow(item);
				}
				break;
			case ListDataEvent.SELECTION_CHANGED:
				syncSelection();
				break;
			default:
				renderEntities();
			}
		}
	}
}
