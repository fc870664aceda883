package com.ixvito.base.zk.zul;

/**
 * Drop-down list (list box in select mold). Its rows are the items of the page or of the code,
 * or (replacing them) the entities of a model: then labelFld names the entity value shown and valueFld the entity
 * value that {@link #getSelectedValue()} gives (without valueFld the entity itself). Bound by fld,
 * it shows and takes the selected value.
 */
public class Select extends Listbox implements FldBound {
	private static final long serialVersionUID = 1L;

	private String fld;
	private String labelFld;
	private String valueFld;
	/** The entity last shown (fld-bound), to select its value again when the model changes. */
	private Object boundEntity;

	public Select() {
		setMold("select");
	}

	public String getFld() {
		return fld;
	}

	/** The entity value this select shows and takes; null un-binds it. */
	public void setFld(String fld) {
		this.fld = fld;
	}

	public String getLabelFld() {
		return labelFld;
	}

	/** The entity value shown as the label of a model row. */
	public void setLabelFld(String labelFld) {
		this.labelFld = labelFld;
	}

	public String getValueFld() {
		return valueFld;
	}

	/** The entity value that is the value of a model row. */
	public void setValueFld(String valueFld) {
		this.valueFld = valueFld;
	}

	/** The items of a select's page are options, not a template to hide. */
	@Override
	protected boolean hidesTemplate() {
		// A select's page items are its options, so none of them is taken out as a template.
		return false;
	}

	/**
	 * Sets the rows; a fld-bound select selects the bound entity's value again, else the first row
	 * is selected when none is (as the browser shows it).
	 */
	@Override
	public void setModel(org.zkoss.zul.ListModel<?> model) {
		super.setModel(model);
		// The new rows replaced the old ones and their selection, so the bound entity's value is
		// selected again.
		if (fld != null && boundEntity != null) {
			setSelectedValue(Form.getEntityValue(boundEntity, fld));
		} else if (super.getSelectedItem() == null && getFirstItem() != null) {
			setSelectedItem(getFirstItem());
		}
	}

	@Override
	protected org.zkoss.zul.Listitem newRow(Object entity) {
		// Without labelFld the entity itself is shown as text.
		Object label = labelFld == null ? entity : Form.getEntityValue(entity, labelFld);
		return new Listitem(label == null ? "" : String.valueOf(label), entity);
	}

	/** The value of a row: the value field of its entity for model rows, else its value. */
	private Object valueOf(org.zkoss.zul.Listitem item) {
		Object value = item.getValue();
		// valueFld applies only to model rows; page items give their own value.
		return getModel() != null && valueFld != null ? Form.getEntityValue(value, valueFld) : value;
	}

	/** The value of the selected row (see the class comment), or null. */
	@SuppressWarnings("unchecked")
	public <T> T getSelectedValue() {
		org.zkoss.zul.Listitem item = super.getSelectedItem();
		return item == null ? null : (T) valueOf(item);
	}

	/** The selected value as text, or null. */
	public String getSelectedStringValue() {
		Object value = getSelectedValue();
		return value == null ? null : String.valueOf(value);
	}

	/** Selects the row with that value; no such row clears the selection. */
	public void setSelectedValue(Object value) {
		for (org.zkoss.zul.Listitem item : super.getItems()) {
			if (same(valueOf(item), value)) {
				setSelectedItem(item);
				return;
			}
		}
		clearSelection();
	}

	/** The entity (or value) of the selected row itself, or null. */
	public Object getRawSelectedValue() {
		org.zkoss.zul.Listitem item = super.getSelectedItem();
		return item == null ? null : item.getValue();
	}

	/** Selects the row of that entity, without events. */
	public void setRawSelectedValue(Object entity) {
		for (org.zkoss.zul.Listitem item : super.getItems()) {
			if (same(item.getValue(), entity)) {
				setSelectedItem(item);
				return;
			}
		}
		clearSelection();
	}

	/** Shows value as the bound value without marking anything changed. */
	public void setRawFldValue(Object value) {
		setSelectedValue(value);
	}

	/** The first row, or null. */
	public Listitem getFirstItem() {
		return super.getItems().isEmpty() ? null : (Listitem) super.getItems().get(0);
	}

	public void fillFromEntity(Object entity) {
		// Kept so setModel can select this entity's value again after the rows change.
		boundEntity = entity;
		setSelectedValue(entity == null ? null : Form.getEntityValue(entity, fld));
	}

	public void writeToEntity(Object entity) {
		Form.setEntityValue(entity, fld, getSelectedValue());
	}

	public void setEditable(boolean editable) {
		setDisabled(!editable);
	}

	/** Equal values, or values of different types with the same text ('E' and "E"). */
	private static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			// Null matches null and the empty string, so an empty option stands for no value:
			// same("", null) is true.
			return a == b || "".equals(a) && b == null || a == null && "".equals(b);
		}
		// The text comparison lets 'E' match "E" and an Integer 5 match a Long 5.
		return a.equals(b) || String.valueOf(a).equals(String.valueOf(b));
	}

}
