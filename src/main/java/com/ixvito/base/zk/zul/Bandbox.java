package com.ixvito.base.zk.zul;

/**
 * Band box that keeps the selected value (usually an entity) apart from its text: the text shows
 * the boxFld value of the selected entity. Bound by fld, it shows and takes the selected value.
 */
public class Bandbox extends org.zkoss.zul.Bandbox implements FldBound {
	private static final long serialVersionUID = 1L;

	private String boxFld;
	private String fld;
	private Object selectedValue;

	public String getBoxFld() {
		return boxFld;
	}

	/** The entity value shown as the text. */
	public void setBoxFld(String boxFld) {
		this.boxFld = boxFld;
	}

	public String getFld() {
		return fld;
	}

	public void setFld(String fld) {
		this.fld = fld;
	}

	@SuppressWarnings("unchecked")
	public <T> T getSelectedValue() {
		return (T) selectedValue;
	}

	/** Selects value (null clears) and shows its text. */
	public void setSelectedValue(Object value) {
		selectedValue = value;
		setText(textOf(value));
	}

	/** Selects value and shows its text without validating or sending events. */
	public void setRawSelectedValue(Object value) {
		selectedValue = value;
		setRawValue(textOf(value));
	}

	/** The text shown for value. */
	String textOf(Object value) {
		if (value == null) {
			return "";
		}
		Object text = boxFld == null ? value : Form.getEntityValue(value, boxFld);
		return text == null ? "" : String.valueOf(text);
	}

	public void fillFromEntity(Object entity) {
		setRawSelectedValue(entity == null ? null : Form.getEntityValue(entity, fld));
	}

	public void writeToEntity(Object entity) {
		Form.setEntityValue(entity, fld, selectedValue);
	}

	public void setEditable(boolean editable) {
		setDisabled(!editable);
	}
}
