package com.ixvito.base.zk.zul;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SerializableEventListener;
import org.zkoss.zul.Auxhead;
import org.zkoss.zul.Auxheader;
import org.zkoss.zul.Messagebox;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.zk.ui.event.AddEntityEvent;
import com.ixvito.base.zk.ui.event.AfterClearEntityEvent;
import com.ixvito.base.zk.ui.event.AfterDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.AfterMoveElistitemEvent;
import com.ixvito.base.zk.ui.event.AfterRefreshEntityEvent;
import com.ixvito.base.zk.ui.event.AfterSaveEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeRenderEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.CancelAllEntityEvent;
import com.ixvito.base.zk.ui.event.ContinuableEvent;
import com.ixvito.base.zk.ui.event.DeleteEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.util.Labels;

/**
 * Editable list box. Rows ({@link Elistitem}) are rendered from the model like {@link Listbox}
 * rows, with {@code onBeforeRenderEntity} before each and {@code onAfterRender} after all. The
 * button bar ({@link #setBtns}: A = add, M = modify, D = delete, V = move up/down; save and cancel
 * in edit mode) works in one of two modes:
 * <ul>
 * <li>batch mode, when someone listens to {@code onSaveAllEntity}: the whole list becomes
 * editable; added rows are new, deleted rows are only marked, changed rows are found by their
 * fld-bound values; save sends onBeforeSaveAllEntity(entries) (veto or confirm) →
 * onSaveAllEntity(entries) → onAfterSaveEntity per saved entity → onAfterSaveAllEntity, then the
 * rows are rendered again; cancel sends onCancelAllEntity(entries) and drops the changes;</li>
 * <li>per-row mode otherwise: one row at a time is edited; save sends onBeforeSaveEntity(entity,
 * copy with the edited values, isNew) → onSaveEntity → onAfterSaveEntity; delete sends
 * onBeforeDeleteEntity, asks the delete question and sends onDeleteEntity.</li>
 * </ul>
 * A handler that throws from onSaveEntity/onSaveAllEntity leaves the list in edit mode.
 */
public class Elistbox extends Listbox {
	private static final long serialVersionUID = 1L;

	/**
	 * Never null; setBtns turns null into "".
	 */
	private String btns = "";
	private boolean editMode;
	/** The row edited in per-row mode. */
	private Elistitem editingItem;
	/** Rows inserted while this is set hold new entities. */
	private boolean addingNew;
	private String deleteMsg;
	private boolean deleteConfirm = true;
	/** Id of a {@link Form} (same ID space) that shows the selected row's entity, or null. */
	private String detailForm;

	private Auxhead bar;
	private org.zkoss.zul.Button addBtn, modifyBtn, deleteBtn, upBtn, downBtn, saveBtn, cancelBtn;

	public Elistbox() {
		// One shared stateless listener serves every list box; it finds its list box through the
		// event target.
		addEventListener(Events.ON_SELECT, DetailFormListener.INSTANCE);
	}

	public String getDetailForm() {
		return detailForm;
	}

	/**
	 * Names a {@link Form} (id in the same ID space) that shows the entity of the selected row;
	 * onRenderEntity is sent for it with the form as container.
	 */
	public void setDetailForm(String detailForm) {
		this.detailForm = detailForm;
	}

	/** Shows the selected row's entity in the detail form, if there is one. */
	void renderDetailForm() {
		// getFellowIfAny gives null rather than throwing when no component in the ID space has
		// that id.
		Component form = detailForm == null ? null : getFellowIfAny(detailForm);
		Elistitem row = getSelectedItem();
		// With no selected row nothing is rendered, and the form keeps what it showed before.
		if (form instanceof Form && row != null) {
			Object entity = row.getValue();
			// The form is always filled read-only, whatever the list's edit mode.
			Form.fillFields(form, entity, false);
			Form.sendRenderEntity(form, entity, new RenderEntityEvent(this, entity, form, false));
		}
	}

	/** Button letters: A = add, M = modify, D = delete, V = move; null or "" = none. */
	public void setBtns(String btns) {
		this.btns = btns == null ? "" : btns;
		updateButtons();
	}

	/** The delete question and whether it is asked (per-row mode). */
	public void setDeleteMsg(String msg, boolean confirm) {
		this.deleteMsg = msg;
		this.deleteConfirm = confirm;
	}

	/** Whether the list is in edit mode. */
	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public Elistitem getSelectedItem() {
		return (Elistitem) super.getSelectedItem();
	}

	@Override
	public Elistitem getItemByChild(Component child) {
		return (Elistitem) super.getItemByChild(child);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List getItems() {
		return super.getItems();
	}

	@Override
	public void setModel(org.zkoss.zul.ListModel<?> model) {
		// A new model drops any edit in progress; editingItem would otherwise point at a row of
		// the old model.
		editMode = false;
		editingItem = null;
		super.setModel(model);
		updateButtons();
	}

	/** Appends entities as new rows in edit mode (to be saved with the list). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void addEntities(List<?> entities) {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		// Rows can be appended only to a model that is a List; any other model is copied into a
		// ListModelList first, and setModel also leaves edit mode.
		if (!(getModel() instanceof List)) {
			setModel(new ListModelList(getModel() == null ? new ArrayList() : modelEntities()));
		}
		// In per-row mode nothing is added while a row is being edited.
		if (!isBatchMode() && editingItem != null) {
			return;
		}
		enterEditMode();
		List model = (List) getModel();
		int first = model.size();
		// newRow reads this flag while addAll creates the rows and marks them as new; finally
		// resets it even if rendering throws.
		addingNew = true;
		try {
			model.addAll(entities);
		} finally {
			addingNew = false;
		}
		List<Elistitem> items = getItems();
		// The rows of the new entities are the last ones, from index first on.
		Elistitem last = items.get(items.size() - 1);
		if (!isBatchMode()) {
			// Only the first added row is editable in per-row mode; it is rendered again because
			// it was first rendered while editingItem was still unset.
			editingItem = items.get(first);
			renderEntityRow(editingItem);
			last = editingItem;
		}
		setSelectedItem(last);
		updateButtons();
	}

	private List<Object> modelEntities() {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < getModel().getSize(); i++) {
			list.add(getModel().getElementAt(i));
		}
		return list;
	}

	/** Batch mode when someone listens to onSaveAllEntity (also through a forward). */
	boolean isBatchMode() {
		// false counts every listener, not only those that must run at once; a listener for the
		// before-event alone also selects batch mode.
		return Events.isListened(this, SaveAllEntityEvent.EVENT_NAME, false)
				|| Events.isListened(this, BeforeSaveAllEntityEvent.EVENT_NAME, false);
	}

	// ------------------------------------------------------------------ rendering

	@Override
	protected org.zkoss.zul.Listitem newRow(Object entity) {
		// Without a template the row shows the entity's toString; with one, the cast below
		// requires the template row to be an Elistitem too.
		org.zkoss.zul.Listitem row = getTemplate() != null ? super.newRow(entity) : new Elistitem();
		if (getTemplate() == null) {
			row.setLabel(entity == null ? "" : String.valueOf(entity));
		}
		if (addingNew) {
			((Elistitem) row).setNewEntity(true);
		}
		return row;
	}

	@Override
	protected void renderEntityRow(org.zkoss.zul.Listitem item) {
		Elistitem row = (Elistitem) item;
		Object entity = row.getValue();
		// Sent synchronously before the fields are filled, so its listeners run before anything is
		// shown.
		Events.sendEvent(new BeforeRenderEntityEvent(this, entity, row));
		boolean editable = isEditable(row);
		Form.fillFields(row, entity, editable);
		// The clear button shows only in batch edit mode, on deleted rows too, where it takes back
		// the delete mark.
		row.showClearButton(editMode && isBatchMode());
		Form.sendRenderEntity(row, entity, new RenderEntityEvent(this, entity, row, editable));
	}

	@Override
	protected void afterRenderAll() {
		Events.sendEvent(new Event("onAfterRender", this));
	}

	private boolean isEditable(Elistitem row) {
		if (isBatchMode()) {
			// Deleted rows stay visible but read-only until the list is saved or the row cleared.
			return editMode && !row.isDeleted();
		}
		// In per-row mode only the edited row is editable; editMode alone decides nothing here.
		return row == editingItem;
	}

	/** Renders all rows again in place (their state kept). */
	private void rerenderRows() {
		for (Object row : getItems()) {
			renderEntityRow((Elistitem) row);
		}
		afterRenderAll();
	}

	private void enterEditMode() {
		if (!editMode) {
			// Set before rendering so that isEditable sees edit mode; in per-row mode the caller
			// renders the one edited row.
			editMode = true;
			if (isBatchMode()) {
				rerenderRows();
			}
		}
	}

	// ------------------------------------------------------------------ actions

	void onAdd() throws Exception {
		new BeforeAddEntityEvent(this).sendAndThen(new ContinuableEvent.Action() {
			public void perform() {
				AddEntityEvent event = new AddEntityEvent(Elistbox.this);
				Events.sendEvent(event);
				Object entity = event.getNewEntity();
				// When the handler gives no entity, an empty MapBean becomes the new row.
				addEntities(Collections.singletonList(entity != null ? entity : new MapBean()));
			}
		});
	}

	void onModify() {
		if (isBatchMode()) {
			enterEditMode();
		} else {
			Elistitem row = getSelectedItem();
			if (row == null) {
				return;
			}
			// The row is rendered again so that its fields turn editable.
			editMode = true;
			editingItem = row;
			renderEntityRow(row);
		}
		updateButtons();
	}

	void onDelete() throws Exception {
		final Elistitem row = getSelectedItem();
		if (row == null || !row.isDeletable()) {
			return;
		}
		final Object entity = row.getValue();
		if (isBatchMode()) {
			new BeforeDeleteEntityEvent(this, entity).sendAndThen(new ContinuableEvent.Action() {
				public void perform() {
					enterEditMode();
					// A row never saved is simply removed; a stored row is only marked, so the
					// save can send it as a delete.
					if (row.isNewEntity()) {
						removeEntity(row);
					} else {
						row.setDeleted(true);
						renderEntityRow(row);
						Events.sendEvent(new AfterDeleteEntityEvent(Elistbox.this, row));
					}
					updateButtons();
				}
			});
		} else {
			new BeforeDeleteEntityEvent(this, entity).sendAndThen(new ContinuableEvent.Action() {
				public void perform() {
					if (!deleteConfirm) {
						deleteRow(row);
						return;
					}
					// A null deleteMsg means the standard question text.
					String msg = deleteMsg != null ? deleteMsg : Labels.getLabel("base.msg.confirmDelete");
					Messagebox.show(msg, Labels.getLabel("base.msg.info"), Messagebox.OK | Messagebox.CANCEL,
							Messagebox.QUESTION, new SerializableEventListener<Event>() {
								private static final long serialVersionUID = 1L;

								// The answer comes back later through this listener; only OK
								// deletes, while Cancel or closing the box leaves the row.
								public void onEvent(Event event) {
									if (Messagebox.ON_OK.equals(event.getName())) {
										deleteRow(row);
									}
								}
							});
				}
			});
		}
	}

	/** Per-row delete after the question: onDeleteEntity, then the row leaves the model. */
	private void deleteRow(Elistitem row) {
		Object entity = row.getValue();
		// Sent before removal, so a handler that throws keeps the row in the list.
		Events.sendEvent(new DeleteEntityEvent(this, entity));
		removeEntity(row);
		updateButtons();
	}

	/** Removes the entity of row from the model (the row goes with it). */
	@SuppressWarnings("rawtypes")
	private void removeEntity(Elistitem row) {
		// Taken before the model changes; row order matches model order, which onMove keeps.
		int index = row.getIndex();
		if (row == editingItem) {
			editingItem = null;
		}
		((List) getModel()).remove(index);
	}

	/** Moves the selected row up (-1) or down (+1), then onAfterMoveElistitem. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void onMove(int step) {
		Elistitem row = getSelectedItem();
		// Moving reorders the inner list of a ListModelList directly; any other model is left
		// alone.
		if (row == null || !(getModel() instanceof org.zkoss.zul.ListModelList)) {
			return;
		}
		int index = row.getIndex();
		int goal = index + step;
		List<Elistitem> items = getItems();
		// The first row cannot move up and the last cannot move down; nothing happens.
		if (goal < 0 || goal >= items.size()) {
			return;
		}
		// Changing the inner list sends no model events, so no rows are rebuilt; the row
		// components are moved by hand to match.
		List inner = ((org.zkoss.zul.ListModelList) getModel()).getInnerList();
		inner.add(goal, inner.remove(index));
		Elistitem other = items.get(goal);
		// Up puts the row before its neighbour; down puts the neighbour before the row. Moving
		// index 2 down swaps entities 2 and 3 and places row 3 in front of row 2.
		if (step < 0) {
			insertBefore(row, other);
		} else {
			insertBefore(other, row);
		}
		setSelectedItem(row);
		Events.sendEvent(new AfterMoveElistitemEvent(this, row));
	}

	/** The clear button of a row (batch edit mode). */
	void clearRow(Elistitem row) {
		// A row that cannot be deleted cannot be cleared either.
		if (!row.isDeletable()) {
			return;
		}
		Object entity = row.getValue();
		if (row.isNewEntity()) {
			// Taken before removal; the row then at this index is the following one, which gets
			// selected, or none when the last row was cleared.
			int index = row.getIndex();
			removeEntity(row);
			List<Elistitem> items = getItems();
			Elistitem next = index < items.size() ? items.get(index) : null;
			if (next != null) {
				setSelectedItem(next);
			}
			Events.sendEvent(new AfterClearEntityEvent(this, entity, next));
		} else {
			// Rendering again refills the fields from the entity, which was never written, so both
			// the delete mark and any field edits are undone.
			boolean wasDeleted = row.isDeleted();
			row.setDeleted(false);
			renderEntityRow(row);
			Events.sendEvent(new AfterRefreshEntityEvent(this, row, wasDeleted));
		}
	}

	/** The changed rows of the list: new, deleted and modified ones (values in the copies). */
	List<DirtyEntry> getDirtyEntries() {
		List<DirtyEntry> entries = new ArrayList<DirtyEntry>();
		for (Object item : getItems()) {
			Elistitem row = (Elistitem) item;
			Object entity = row.getValue();
			// Order matters: a new row is NEW, and a deleted row is checked before any field
			// changes, so its edits are ignored.
			if (row.isNewEntity()) {
				entries.add(new DirtyEntry(entity, editedCopy(row), row, DirtyEntry.Kind.NEW));
			} else if (row.isDeleted()) {
				// A deleted row's copy holds the stored values, not what the fields show.
				entries.add(new DirtyEntry(entity, Form.copyEntity(entity), row, DirtyEntry.Kind.DELETE));
			} else if (Form.isFieldsChanged(row, entity)) {
				entries.add(new DirtyEntry(entity, editedCopy(row), row, DirtyEntry.Kind.MODIFY));
			}
		}
		return entries;
	}

	private Object editedCopy(Elistitem row) {
		// The copy takes the edited values, so handlers can compare it with the untouched entity.
		Object copy = Form.copyEntity(row.getValue());
		Form.writeFields(row, copy);
		return copy;
	}

	void onSave() throws Exception {
		if (isBatchMode()) {
			saveAll();
		} else if (editingItem != null) {
			saveRow(editingItem);
		}
	}

	private void saveAll() throws Exception {
		// Collected once before the before-event, so the same entries and row references pass
		// through every step.
		final List<DirtyEntry> entries = getDirtyEntries();
		new BeforeSaveAllEntityEvent(this, entries).sendAndThen(new ContinuableEvent.Action() {
			@SuppressWarnings("rawtypes")
			public void perform() {
				for (DirtyEntry entry : entries) {
					if (!entry.isDeleteEntity()) {
						// The entities take the edited values before onSaveAllEntity; if its
						// handler throws, they keep those values while the list stays in edit
						// mode.
						Form.writeFields(entry.getContainer(), entry.getEntity());
					}
				}
				Events.sendEvent(new SaveAllEntityEvent(Elistbox.this, entries));
				// Reached only when the save handler returned; an exception leaves edit mode on.
				editMode = false;
				List model = (List) getModel();
				for (DirtyEntry entry : entries) {
					Elistitem row = (Elistitem) entry.getContainer();
					if (entry.isDeleteEntity()) {
						// Each row's index is looked up again after earlier removals, so it always
						// matches the current model.
						model.remove(row.getIndex());
					} else {
						row.setNewEntity(false);
					}
				}
				for (DirtyEntry entry : entries) {
					if (!entry.isDeleteEntity()) {
						// Sent after all model changes, so listeners see the final rows.
						Events.sendEvent(new AfterSaveEntityEvent(Elistbox.this, entry.getEntity(), entry.isNewEntity()));
					}
				}
				Events.sendEvent(new Event("onAfterSaveAllEntity", Elistbox.this, entries));
				// Rendered again so that fields turn read-only and the clear buttons disappear.
				rerenderRows();
				updateButtons();
			}
		});
	}

	private void saveRow(final Elistitem row) throws Exception {
		final Object entity = row.getValue();
		final boolean isNew = row.isNewEntity();
		// The copy is made before the veto check, so onBeforeSaveEntity sees the edited values
		// while the entity is still untouched.
		Object temp = editedCopy(row);
		new BeforeSaveEntityEvent(this, entity, temp, isNew).sendAndThen(new ContinuableEvent.Action() {
			public void perform() {
				// The entity takes the edited values only after no handler vetoed.
				Form.writeFields(row, entity);
				Events.sendEvent(new SaveEntityEvent(Elistbox.this, entity, isNew));
				// Runs only if onSaveEntity returned; a throwing handler leaves the row new and in
				// edit mode, though the entity already holds the values.
				row.setNewEntity(false);
				editingItem = null;
				editMode = false;
				Events.sendEvent(new AfterSaveEntityEvent(Elistbox.this, entity, isNew));
				renderEntityRow(row);
				updateButtons();
			}
		});
	}

	void onCancel() {
		if (isBatchMode()) {
			List<DirtyEntry> entries = getDirtyEntries();
			// Sent before anything is reverted, so handlers still see the pending changes.
			Events.sendEvent(new CancelAllEntityEvent(this, entries));
			editMode = false;
			for (int i = entries.size() - 1; i >= 0; i--) {
				Elistitem row = (Elistitem) entries.get(i).getContainer();
				if (row.isNewEntity()) {
					removeEntity(row);
				} else {
					row.setDeleted(false);
				}
			}
			// Rendering again refills modified rows from their entities, which were never written,
			// and so drops the edits.
			rerenderRows();
		} else if (editingItem != null) {
			Elistitem row = editingItem;
			Object entity = row.getValue();
			editingItem = null;
			editMode = false;
			// Cancelling a row that is still being added removes it entirely.
			if (row.isNewEntity()) {
				removeEntity(row);
			} else {
				renderEntityRow(row);
			}
			// Sent after the row was reverted or removed; for an added row the entity is no longer
			// in the model.
			Events.sendEvent(new Event("onCancelEntity", this, entity));
		}
		updateButtons();
	}

	/** Renders the detail form when a row is selected (stateless). */
	private static class DetailFormListener implements SerializableEventListener<Event> {
		private static final long serialVersionUID = 1L;
		static final DetailFormListener INSTANCE = new DetailFormListener();

		public void onEvent(Event event) {
			((Elistbox) event.getTarget()).renderDetailForm();
		}
	}

	// ------------------------------------------------------------------ button bar

	private void updateButtons() {
		// The bar is created only once buttons or edit mode need it; its header is then made to
		// span all list head columns, at least one, on every call.
		if (bar == null) {
			if (btns.length() == 0 && !editMode) {
				return;
			}
			createButtons();
		}
		((Auxheader) bar.getFirstChild()).setColspan(
				Math.max(1, getListhead() == null ? 1 : getListhead().getChildren().size()));
		// Add and delete stay visible in batch edit mode, where they add rows and mark rows;
		// modify and move show only outside edit mode.
		addBtn.setVisible(btns.indexOf('A') >= 0 && (!editMode || isBatchMode()));
		modifyBtn.setVisible(btns.indexOf('M') >= 0 && !editMode);
		deleteBtn.setVisible(btns.indexOf('D') >= 0 && (!editMode || isBatchMode()));
		upBtn.setVisible(btns.indexOf('V') >= 0 && !editMode);
		downBtn.setVisible(btns.indexOf('V') >= 0 && !editMode);
		saveBtn.setVisible(editMode);
		cancelBtn.setVisible(editMode);
		bar.setVisible(btns.length() > 0 || editMode);
	}

	private void createButtons() {
		bar = new Auxhead();
		Auxheader header = new Auxheader();
		header.setParent(bar);
		addBtn = newButton(header, "base.btn.add", "add");
		modifyBtn = newButton(header, "base.btn.modify", "modify");
		deleteBtn = newButton(header, "base.btn.delete", "delete");
		upBtn = newButton(header, "base.btn.moveUp", "up");
		downBtn = newButton(header, "base.btn.moveDown", "down");
		saveBtn = newButton(header, "base.btn.save", "save");
		cancelBtn = newButton(header, "base.btn.cancel", "cancel");
		// Inserted as the first child, so the bar sits above the list head.
		insertBefore(bar, getFirstChild());
	}

	private org.zkoss.zul.Button newButton(Component parent, String labelKey, final String action) {
		org.zkoss.zul.Button btn = new org.zkoss.zul.Button(Labels.getLabel(labelKey));
		btn.setSclass("base-elistbox-btn");
		btn.addEventListener(Events.ON_CLICK, new SerializableEventListener<Event>() {
			private static final long serialVersionUID = 1L;

			public void onEvent(Event event) throws Exception {
				if ("add".equals(action)) {
					onAdd();
				} else if ("modify".equals(action)) {
					onModify();
				} else if ("delete".equals(action)) {
					onDelete();
				} else if ("up".equals(action)) {
					onMove(-1);
				} else if ("down".equals(action)) {
					onMove(1);
				} else if ("save".equals(action)) {
					onSave();
				} else {
					// Any action other than the ones above means cancel.
					onCancel();
				}
			}
		});
		btn.setParent(parent);
		return btn;
	}
}
