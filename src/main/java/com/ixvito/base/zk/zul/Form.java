package com.ixvito.base.zk.zul;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.IdSpace;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SerializableEventListener;
import org.zkoss.zul.Foot;
import org.zkoss.zul.Footer;
import org.zkoss.zul.ext.Selectable;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.zk.ui.event.AddEntityEvent;
import com.ixvito.base.zk.ui.event.AfterSaveEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeModifyEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.ContinuableEvent;
import com.ixvito.base.zk.ui.event.DeleteEntityEvent;
import com.ixvito.base.zk.ui.event.EditModeChangeEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.util.Labels;

/**
 * Form showing one entity (the current entity) in its fld-bound components, read-only or in edit
 * mode. Its rows are the {@link Formrow}s of the page. The button bar ({@link #setBtns}: A = add,
 * M = modify, D = delete; save and cancel in edit mode) runs the sequences
 * <ul>
 * <li>add: onAddEntity (handler sets the new entity) → onRenderEntity(editable) →
 * onEditModeChange(true);</li>
 * <li>modify: onBeforeModifyEntity (veto) → onRenderEntity(editable) → onEditModeChange(true);</li>
 * <li>save: the edited values go into a copy → onBeforeSaveEntity(entity, copy, isNew) (veto or
 * confirm) → the values go into the entity → onSaveEntity (a throwing handler leaves the form in
 * edit mode) → onAfterSaveEntity → onRenderEntity(read-only) → onEditModeChange(false);</li>
 * <li>delete: onBeforeDeleteEntity (veto or confirm) → onDeleteEntity → the entity leaves the
 * master and the next one is shown.</li>
 * </ul>
 * A window template binds the form to its master list or tree: the form shows the master's
 * selection and an added entity is put into the master.
 */
public class Form extends Grid {
	private static final long serialVersionUID = 1L;

	private String btns = "";
	private Object currentEntity;
	private boolean newEntity;
	private boolean editMode;
	/** The master this form mirrors, set by a window template. */
	Binding binding;

	private Foot foot;
	private org.zkoss.zul.Button addBtn, modifyBtn, deleteBtn, saveBtn, cancelBtn;

	/** The entity shown: the master selection, a new entity, or null. */
	public Object getCurrentEntity() {
		return currentEntity;
	}

	/** Whether the form is in edit mode. */
	public boolean isEditMode() {
		return editMode;
	}

	/** Button letters: A = add, M = modify, D = delete; null or "" = none. */
	public void setBtns(String btns) {
		// Null is stored as "", so the indexOf checks in updateButtons never see null.
		this.btns = btns == null ? "" : btns;
		updateButtons();
	}

	/**
	 * A one-entity source: the form shows the model's (first) selected entity, else its first
	 * entity.
	 */
	@Override
	public void setModel(org.zkoss.zul.ListModel<?> model) {
		Object entity = null;
		if (model != null) {
			// With several entities selected, the first one the selection's iterator gives is
			// shown.
			if (model instanceof Selectable && !((Selectable<?>) model).getSelection().isEmpty()) {
				entity = ((Selectable<?>) model).getSelection().iterator().next();
			} else if (model.getSize() > 0) {
				entity = model.getElementAt(0);
			}
		}
		// This leaves edit mode; a new, unsaved entity is dropped from the master.
		showEntity(entity);
	}

	/** Renders the current entity again (after it was changed outside the form). */
	public void rerenderEntity() {
		render();
	}

	/** Shows entity as a new entity in edit mode; the bound master gets it too. */
	public void addEntity(Object entity) {
		if (binding != null) {
			binding.added(this, entity);
		}
		currentEntity = entity;
		newEntity = true;
		editMode = true;
		render();
		// The event is sent after render, so its handlers see the fields already filled.
		Events.sendEvent(new EditModeChangeEvent(this, true));
	}

	/**
	 * Shows entity read-only. A new entity still being edited is dropped from the master first.
	 */
	void showEntity(Object entity) {
		// This is an identity check. Showing the same new entity again does not discard it from
		// the master.
		if (editMode && newEntity && currentEntity != entity && binding != null) {
			binding.discarded(this, currentEntity);
		}
		// The old mode is captured before the reset, so the change event fires only on a real
		// switch out of edit mode.
		boolean wasEditing = editMode;
		currentEntity = entity;
		newEntity = false;
		editMode = false;
		render();
		if (wasEditing) {
			Events.sendEvent(new EditModeChangeEvent(this, false));
		}
	}

	/** Shows entity as the new entity of the master (added there already), in edit mode. */
	void editNewEntity(Object entity) {
		currentEntity = entity;
		newEntity = true;
		editMode = true;
		render();
		Events.sendEvent(new EditModeChangeEvent(this, true));
	}

	/** Whether entity is shown by this form as a new entity being edited. */
	boolean isEditingNew(Object entity) {
		return editMode && newEntity && currentEntity == entity;
	}

	private void render() {
		fillFields(this, currentEntity, editMode);
		updateButtons();
		// This runs after fillFields, so handlers see filled components, and any value or fld they
		// change is filled again.
		sendRenderEntity(this, currentEntity, new RenderEntityEvent(this, currentEntity, this, editMode));
	}

	// ------------------------------------------------------------------ actions of the buttons

	void onAdd() {
		AddEntityEvent event = new AddEntityEvent(this);
		Events.sendEvent(event);
		Object entity = event.getNewEntity();
		// A handler that sets no entity gets a blank MapBean.
		addEntity(entity != null ? entity : new MapBean());
	}

	void onModify() throws Exception {
		if (currentEntity == null) {
			return;
		}
		new BeforeModifyEntityEvent(this, currentEntity).sendAndThen(new ContinuableEvent.Action() {
			public void perform() {
				editMode = true;
				render();
				Events.sendEvent(new EditModeChangeEvent(Form.this, true));
			}
		});
	}

	void onSave() throws Exception {
		// These are held in finals because perform may run later (after a confirm), when
		// currentEntity and newEntity may have changed.
		final Object entity = currentEntity;
		final boolean isNew = newEntity;
		Object temp = copyEntity(entity);
		// Values go into the copy first. A WrongValueException here stops the save before the veto
		// event, and the entity stays untouched.
		writeFields(this, temp);
		new BeforeSaveEntityEvent(this, entity, temp, isNew).sendAndThen(new ContinuableEvent.Action() {
			public void perform() {
				writeFields(Form.this, entity);
				// This is sent while still in edit mode. A throwing handler skips the lines below,
				// so the form keeps editing, with the values already in entity.
				Events.sendEvent(new SaveEntityEvent(Form.this, entity, isNew));
				newEntity = false;
				editMode = false;
				if (binding != null) {
					binding.saved(Form.this, entity, isNew);
				}
				Events.sendEvent(new AfterSaveEntityEvent(Form.this, entity, isNew));
				render();
				Events.sendEvent(new EditModeChangeEvent(Form.this, false));
			}
		});
	}

	void onCancel() {
		Object entity = currentEntity;
		boolean isNew = newEntity;
		// The flags are cleared before discarded. If the master reports a selection change back,
		// showEntity then sees no new entity and does not discard it again.
		newEntity = false;
		editMode = false;
		if (isNew) {
			// Without a binding, a cancelled new entity leaves the form empty.
			currentEntity = null;
			if (binding != null) {
				binding.discarded(this, entity);
				currentEntity = binding.selectedEntity();
			}
		}
		render();
		Events.sendEvent(new EditModeChangeEvent(this, false));
	}

	void onDelete() throws Exception {
		final Object entity = currentEntity;
		if (entity == null) {
			return;
		}
		new BeforeDeleteEntityEvent(this, entity).sendAndThen(new ContinuableEvent.Action() {
			public void perform() {
				Events.sendEvent(new DeleteEntityEvent(Form.this, entity));
				// Without a binding, the form shows nothing after a delete.
				currentEntity = null;
				if (binding != null) {
					binding.deleted(Form.this, entity);
					currentEntity = binding.selectedEntity();
				}
				render();
			}
		});
	}

	// ------------------------------------------------------------------ button bar

	private void updateButtons() {
		if (foot == null) {
			// The footer is built lazily. With no buttons and no edit mode, nothing is created.
			if (btns.length() == 0 && !editMode) {
				return;
			}
			createButtons();
		}
		((Footer) foot.getFirstChild()).setSpan(Math.max(1, countColumns()));
		boolean hasEntity = currentEntity != null;
		addBtn.setVisible(!editMode && btns.indexOf('A') >= 0);
		modifyBtn.setVisible(!editMode && hasEntity && btns.indexOf('M') >= 0);
		deleteBtn.setVisible(!editMode && hasEntity && btns.indexOf('D') >= 0);
		saveBtn.setVisible(editMode);
		cancelBtn.setVisible(editMode);
		// The footer stays visible in edit mode for save and cancel, even when btns is "".
		foot.setVisible(btns.length() > 0 || editMode);
	}

	private void createButtons() {
		foot = new Foot();
		Footer footer = new Footer();
		footer.setParent(foot);
		addBtn = newButton(footer, "base.btn.add", "add");
		modifyBtn = newButton(footer, "base.btn.modify", "modify");
		deleteBtn = newButton(footer, "base.btn.delete", "delete");
		saveBtn = newButton(footer, "base.btn.save", "save");
		cancelBtn = newButton(footer, "base.btn.cancel", "cancel");
		appendChild(foot);
	}

	private int countColumns() {
		int max = 0;
		for (Object row : getItems()) {
			int n = 0;
			for (Component cell : ((Component) row).getChildren()) {
				// A Cell whose colspan is 0 or less still counts as one column.
				n += cell instanceof org.zkoss.zul.Cell ? Math.max(1, ((org.zkoss.zul.Cell) cell).getColspan()) : 1;
			}
			max = Math.max(max, n);
		}
		return max;
	}

	private org.zkoss.zul.Button newButton(Component parent, String labelKey, final String action) {
		org.zkoss.zul.Button btn = new org.zkoss.zul.Button(Labels.getLabel(labelKey));
		btn.setSclass("base-form-btn");
		btn.addEventListener(Events.ON_CLICK, new SerializableEventListener<Event>() {
			private static final long serialVersionUID = 1L;

			public void onEvent(Event event) throws Exception {
				if ("add".equals(action)) {
					onAdd();
				} else if ("modify".equals(action)) {
					onModify();
				} else if ("delete".equals(action)) {
					onDelete();
				} else if ("save".equals(action)) {
					onSave();
				} else {
					onCancel();
				}
			}
		});
		btn.setParent(parent);
		return btn;
	}

	// ------------------------------------------------------------------ master binding

	/**
	 * Link between a master (list or tree) and the form that mirrors its selection; a window
	 * template creates it.
	 */
	abstract static class Binding implements Serializable {
		private static final long serialVersionUID = 1L;
		/** The form that mirrors the master now. */
		Form form;

		/** The entity selected in the master, or null. */
		abstract Object selectedEntity();

		/** Whether entity was added to the master and is not saved yet. */
		abstract boolean isNew(Object entity);

		/** A form added entity: the master takes it and selects it. */
		abstract void added(Form form, Object entity);

		/** A new entity was dropped before it was saved: the master removes it. */
		abstract void discarded(Form form, Object entity);

		/** The form saved entity: the master shows its new values. */
		abstract void saved(Form form, Object entity, boolean isNew);

		/** The form deleted entity: the master removes it and selects the next one. */
		abstract void deleted(Form form, Object entity);

		/** The master's model was replaced. */
		void modelChanged() {
			// A replaced model is handled like a selection change.
			selectionChanged();
		}

		/** The master's selection changed: the form shows it. */
		void selectionChanged() {
			if (form == null) {
				return;
			}
			Object entity = selectedEntity();
			// A new, unsaved entity in the master is shown in edit mode, unless the form edits it
			// already.
			if (entity != null && isNew(entity)) {
				if (!form.isEditingNew(entity)) {
					form.editNewEntity(entity);
				}
			} else if (entity != form.getCurrentEntity() || form.isEditMode()) {
				form.showEntity(entity);
			}
		}
	}

	// ------------------------------------------------------------------ field binding

	/**
	 * Fills the fld-bound components under root from entity (null clears them) and makes them
	 * editable or read-only. Nested lists, grids, trees and ID spaces are left alone.
	 */
	static void fillFields(Component root, Object entity, boolean editable) {
		for (Component child : root.getChildren()) {
			if (child instanceof FldBound) {
				FldBound input = (FldBound) child;
				if (input.getFld() != null) {
					input.fillFromEntity(entity);
					input.setEditable(editable);
				}
			}
			// Nested lists, grids, trees, bandboxes and ID spaces bind their own entities, so
			// their fields are not filled from this one.
			if (descends(child)) {
				fillFields(child, entity, editable);
			}
		}
	}

	/**
	 * Sends event (onRenderEntity) for entity, whose fld-bound components under root are filled,
	 * then fills again the components whose entity value the handlers changed (e.g. a display
	 * value put with putAsInitial) or whose fld they set (e.g. a select whose items they build);
	 * the latter also become editable or read-only as the event's mode. Components the handlers
	 * set themselves are kept.
	 */
	static void sendRenderEntity(Component root, Object entity, RenderEntityEvent event) {
		// The insertion order keeps the components in tree order for the refill below.
		Map<FldBound, Object> before = new LinkedHashMap<FldBound, Object>();
		collectValues(root, entity, before);
		Events.sendEvent(event);
		for (Map.Entry<FldBound, Object> e : before.entrySet()) {
			FldBound input = e.getKey();
			if (input.getFld() == null) {
				continue;
			}
			Object now = getEntityValue(entity, input.getFld());
			// The UNBOUND sentinel separates "had no fld" from "fld held null".
			boolean newlyBound = e.getValue() == UNBOUND;
			if (newlyBound || (now == null ? e.getValue() != null : !now.equals(e.getValue()))) {
				input.fillFromEntity(entity);
			}
			// Components that were bound before already got their mode from fillFields.
			if (newlyBound) {
				input.setEditable(event.isEditableMode());
			}
		}
	}

	/** Marks a component that had no fld before onRenderEntity. */
	private static final Object UNBOUND = new Object();

	private static void collectValues(Component root, Object entity, Map<FldBound, Object> values) {
		for (Component child : root.getChildren()) {
			if (child instanceof FldBound) {
				String fld = ((FldBound) child).getFld();
				values.put((FldBound) child, fld == null ? UNBOUND : getEntityValue(entity, fld));
			}
			if (descends(child)) {
				collectValues(child, entity, values);
			}
		}
	}

	/**
	 * Writes the values of the fld-bound components under root into entity; a WrongValueException
	 * of a component (shown on the field) stops it.
	 */
	static void writeFields(Component root, Object entity) {
		for (Component child : root.getChildren()) {
			if (child instanceof FldBound) {
				FldBound input = (FldBound) child;
				if (input.getFld() != null) {
					input.writeToEntity(entity);
				}
			}
			if (descends(child)) {
				writeFields(child, entity);
			}
		}
	}

	/**
	 * Whether a fld-bound component under root shows a value other than entity holds.
	 */
	static boolean isFieldsChanged(Component root, Object entity) {
		for (Component child : root.getChildren()) {
			if (child instanceof FldBound) {
				FldBound input = (FldBound) child;
				if (input.getFld() != null) {
					// A fresh copy for each component means each comparison sees only that
					// component's own write.
					Object copy = copyEntity(entity);
					input.writeToEntity(copy);
					Object now = getEntityValue(copy, input.getFld());
					Object before = getEntityValue(entity, input.getFld());
					if (now == null ? before != null : !now.equals(before)) {
						return true;
					}
				}
			}
			if (descends(child) && isFieldsChanged(child, entity)) {
				return true;
			}
		}
		return false;
	}

	/** Makes the fld-bound components under root read-only (editable=false). */
	static void setFieldsEditable(Component root, boolean editable) {
		for (Component child : root.getChildren()) {
			if (child instanceof FldBound && ((FldBound) child).getFld() != null) {
				((FldBound) child).setEditable(editable);
			}
			if (descends(child)) {
				setFieldsEditable(child, editable);
			}
		}
	}

	private static boolean descends(Component comp) {
		return !(comp instanceof IdSpace || comp instanceof org.zkoss.zul.Listbox || comp instanceof org.zkoss.zul.Grid
				|| comp instanceof org.zkoss.zul.Tree || comp instanceof org.zkoss.zul.Bandbox);
	}

	// ------------------------------------------------------------------ entity access

	/**
	 * The value of fld in entity: a key of a map bean (or map), or a property path ("id.user")
	 * of a bean. A leading '#' is ignored here.
	 */
	static Object getEntityValue(Object entity, String fld) {
		if (entity == null || fld == null) {
			return null;
		}
		// "#name" reads the same value as "name".
		String name = fld.startsWith("#") ? fld.substring(1) : fld;
		// For a map, the whole name is one key; "id.user" is not split at the dot.
		if (entity instanceof Map) {
			return ((Map<?, ?>) entity).get(name);
		}
		Object value = entity;
		// Example: "id.user" calls getId() and then getUser() on its result. A null part along the
		// way gives null.
		for (String part : name.split("\\.")) {
			if (value == null) {
				return null;
			}
			value = readProperty(value, part);
		}
		return value;
	}

	/**
	 * Puts value into entity at fld; a leading '#' puts it into a map bean as an initial (not
	 * changed) value.
	 */
	static void setEntityValue(Object entity, String fld, Object value) {
		if (entity == null || fld == null) {
			return;
		}
		// On a plain Map or a bean, the '#' is only stripped, and the value is set normally.
		boolean initial = fld.startsWith("#");
		String name = initial ? fld.substring(1) : fld;
		if (entity instanceof MapBean) {
			if (initial) {
				((MapBean) entity).putAsInitial(name, value);
			} else {
				((MapBean) entity).put(name, value);
			}
			return;
		}
		if (entity instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) entity;
			map.put(name, value);
			return;
		}
		String[] parts = name.split("\\.");
		Object target = entity;
		// If an intermediate part is null, nothing is written and no error is raised.
		for (int i = 0; i < parts.length - 1 && target != null; i++) {
			target = readProperty(target, parts[i]);
		}
		if (target != null) {
			writeProperty(target, parts[parts.length - 1], value);
		}
	}

	/**
	 * A copy of entity to validate edited values on: a map bean clone of the same class, or a new
	 * bean with the same property values.
	 */
	static Object copyEntity(Object entity) {
		if (entity == null) {
			return null;
		}
		if (entity instanceof MapBean) {
			MapBean bean = (MapBean) entity;
			return bean.clone(bean.getColNames());
		}
		try {
			// This needs a no-argument constructor; any failure is wrapped in UiException. Values
			// are passed as read, so nested objects are shared unless the accessors copy them.
			Object copy = entity.getClass().newInstance();
			for (PropertyDescriptor pd : Introspector.getBeanInfo(entity.getClass()).getPropertyDescriptors()) {
				if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
					pd.getWriteMethod().invoke(copy, pd.getReadMethod().invoke(entity));
				}
			}
			return copy;
		} catch (Exception e) {
			throw new UiException(e);
		}
	}

	private static PropertyDescriptor property(Class<?> type, String name) throws Exception {
		for (PropertyDescriptor pd : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
			if (pd.getName().equals(name)) {
				return pd;
			}
		}
		// An unknown property is an error, not a null value.
		throw new UiException("No property " + name + " in " + type.getName());
	}

	private static Object readProperty(Object bean, String name) {
		try {
			Method getter = property(bean.getClass(), name).getReadMethod();
			// A write-only property reads as null.
			return getter == null ? null : getter.invoke(bean);
		} catch (UiException e) {
			// This rethrows as it is, so a UiException is not wrapped twice.
			throw e;
		} catch (Exception e) {
			throw new UiException(e);
		}
	}

	private static void writeProperty(Object bean, String name, Object value) {
		try {
			Method setter = property(bean.getClass(), name).getWriteMethod();
			// A read-only property is skipped silently.
			if (setter != null) {
				setter.invoke(bean, toNumberType(value, setter.getParameterTypes()[0]));
			}
		} catch (UiException e) {
			throw e;
		} catch (Exception e) {
			throw new UiException(e);
		}
	}

	/** A number value in the setter's number type (a Longbox gives Long for an Integer field). */
	private static Object toNumberType(Object value, Class<?> type) {
		// Example: a Long 5 for an int setter becomes 5, but a Long 3000000000 becomes -1294967296
		// through intValue.
		if (!(value instanceof Number) || type.isInstance(value)) {
			return value;
		}
		Number num = (Number) value;
		if (type == Integer.class || type == int.class) {
			return num.intValue();
		} else if (type == Long.class || type == long.class) {
			return num.longValue();
		} else if (type == Short.class || type == short.class) {
			return num.shortValue();
		} else if (type == Double.class || type == double.class) {
			return num.doubleValue();
		} else if (type == Float.class || type == float.class) {
			return num.floatValue();
		}
		// Other target types (e.g. byte, BigDecimal) get the value unchanged. If the setter cannot
		// take it, invoke fails and this surfaces as UiException.
		return value;
	}
}
