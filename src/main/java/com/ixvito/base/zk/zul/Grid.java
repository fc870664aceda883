package com.ixvito.base.zk.zul;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Rows;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;

import com.ixvito.base.zk.ui.event.RenderEntityEvent;

/**
 * Grid that takes rows ({@link Griditem}, {@link Formrow}) directly as children (they go into its
 * rows) and renders the entities of a list model through a row template: the first
 * {@link Griditem} declared in the page is taken out when the first model is set and cloned for
 * every entity (its value is the entity). The fld-bound components of a row are filled from the
 * entity; then {@code onRenderEntity} (container = the row) is sent.
 */
public class Grid extends org.zkoss.zul.Grid {
	private static final long serialVersionUID = 1L;

	private org.zkoss.zul.ListModel<?> entityModel;
	private Griditem template;
	private boolean templateTaken;
	private DataListener dataListener;

	@Override
	public boolean insertBefore(Component newChild, Component refChild) {
		// Any Row, Formrow and Griditem included, goes into the rows. The rows are created on
		// first need.
		if (newChild instanceof org.zkoss.zul.Row) {
			Rows rows = getRows();
			if (rows == null) {
				rows = new Rows();
				rows.setParent(this);
			}
			// A reference child outside the rows is ignored, and the row is appended.
			return rows.insertBefore(newChild, refChild != null && refChild.getParent() == rows ? refChild : null);
		}
		return super.insertBefore(newChild, refChild);
	}

	/** All rows of the grid (raw list, the rows are {@link Griditem}s when rendered from a model). */
	@SuppressWarnings("rawtypes")
	public List getItems() {
		Rows rows = getRows();
		// Returns a copy, so detaching rows while iterating it does not disturb the loop. With no
		// rows yet, the list is empty.
		return rows == null ? new ArrayList() : new ArrayList<Component>(rows.getChildren());
	}

	@Override
	public void setModel(org.zkoss.zul.ListModel<?> model) {
		// The template is taken only on the first setModel call. Rows declared after that call are
		// never used as a template.
		takeTemplate();
		// The old model stops driving this grid before the new one is attached.
		if (entityModel != null && dataListener != null) {
			entityModel.removeListDataListener(dataListener);
		}
		entityModel = model;
		// A null model leaves the grid with no listener and, after rendering, no rows.
		dataListener = null;
		if (model != null) {
			dataListener = new DataListener();
			model.addListDataListener(dataListener);
		}
		renderEntities();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public org.zkoss.zul.ListModel getModel() {
		return entityModel;
	}

	@Override
	public Object clone() {
		Grid clone = (Grid) super.clone();
		// The clone needs its own listener. The inner listener of the original would update the
		// original's rows.
		clone.dataListener = null;
		if (clone.entityModel != null) {
			clone.dataListener = clone.new DataListener();
			clone.entityModel.addListDataListener(clone.dataListener);
		}
		return clone;
	}

	private void takeTemplate() {
		if (!templateTaken) {
			templateTaken = true;
			Rows rows = getRows();
			if (rows != null) {
				for (Component child : rows.getChildren()) {
					if (child instanceof Griditem) {
						template = (Griditem) child;
						template.detach();
						break;
					}
				}
			}
		}
	}

	private void renderEntities() {
		Rows rows = getRows();
		if (rows != null) {
			// Iterates a copy, because detach changes the children list.
			for (Component child : new ArrayList<Component>(rows.getChildren())) {
				child.detach();
			}
		}
		if (entityModel != null) {
			for (int i = 0; i < entityModel.getSize(); i++) {
				insertRow(i, entityModel.getElementAt(i));
			}
		}
	}

	private void insertRow(int index, Object entity) {
		org.zkoss.zul.Row row = template != null ? (org.zkoss.zul.Row) Listitem.cloneTemplate(template)
				: new Griditem();
		if (template == null) {
			row.appendChild(new org.zkoss.zul.Label(entity == null ? "" : String.valueOf(entity)));
		}
		row.setValue(entity);
		List<Component> rows = getRows() == null ? new ArrayList<Component>() : getRows().getChildren();
		// An index past the last row appends the new row.
		insertBefore(row, index < rows.size() ? rows.get(index) : null);
		renderEntityRow(row);
	}

	private void renderEntityRow(org.zkoss.zul.Row row) {
		Object entity = row.getValue();
		Form.fillFields(row, entity, false);
		Form.sendRenderEntity(row, entity, new RenderEntityEvent(this, entity, row, false));
	}

	/** Keeps the rows in step with changes of the model. */
	private class DataListener implements ListDataListener, Serializable {
		private static final long serialVersionUID = 1L;

		public void onChange(ListDataEvent event) {
			int index0 = event.getIndex0();
			int index1 = event.getIndex1();
			List<Component> rows = getRows() == null ? new ArrayList<Component>() : getRows().getChildren();
			switch (event.getType()) {
			case ListDataEvent.INTERVAL_ADDED:
				// A negative index leaves the range unknown, so every row is rendered again.
				if (index0 < 0) {
					renderEntities();
					return;
				}
				for (int i = index0; i <= index1; i++) {
					insertRow(i, entityModel.getElementAt(i));
				}
				break;
			case ListDataEvent.INTERVAL_REMOVED:
				if (index0 < 0) {
					renderEntities();
					return;
				}
				// Removes from the back so earlier indexes stay valid. The start is capped at the
				// last existing row.
				for (int i = Math.min(index1, rows.size() - 1); i >= index0; i--) {
					rows.get(i).detach();
				}
				break;
			case ListDataEvent.CONTENTS_CHANGED:
				// A range that falls outside the current rows falls back to a full render.
				if (index0 < 0 || index1 >= rows.size()) {
					renderEntities();
					return;
				}
				for (int i = index0; i <= index1; i++) {
					org.zkoss.zul.Row row = (org.zkoss.zul.Row) rows.get(i);
					row.setValue(entityModel.getElementAt(i));
					renderEntityRow(row);
				}
				break;
			case ListDataEvent.SELECTION_CHANGED:
				// Selection does not change the rows.
				break;
			default:
				renderEntities();
			}
		}
	}
}
