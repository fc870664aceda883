package com.ixvito.base.zk.zul;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ZK Label that shows any value ({@link #setValue(Object)}, the formatting hook a subclass may
 * override) and can show an entity field (see {@link FldBound}; a label only shows, it writes
 * nothing back).
 */
public class Label extends org.zkoss.zul.Label implements FldBound {
	private static final long serialVersionUID = 1L;
	/** How dates are shown. */
	public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private String fld;

	public Label() {
		super();
	}

	public Label(String value) {
		super(value);
	}

	public Label(Object value) {
		super();
		setValue(value);
	}

	/** Shows value: null as empty, a date as {@value #DATE_FORMAT}, anything else as its text. */
	public void setValue(Object value) {
		String text;
		if (value == null) {
			text = "";
		} else if (value instanceof Date) {
			text = new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		} else {
			text = value.toString();
		}
		super.setValue(text);
	}

	public String getFld() {
		return fld;
	}

	public void setFld(String fld) {
		this.fld = fld;
	}

	/** Shows value as the bound field's value. */
	public void setRawFldValue(Object value) {
		setValue(value);
	}

	public void fillFromEntity(Object entity) {
		setRawFldValue(entity == null ? null : Form.getEntityValue(entity, fld));
	}

	/** A label is not edited, so it writes nothing. */
	public void writeToEntity(Object entity) {
	}

	/** A label is not edited, so edit mode changes nothing. */
	public void setEditable(boolean editable) {
	}
}
