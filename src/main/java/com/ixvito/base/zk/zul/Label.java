package com.ixvito.base.zk.zul;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ZK Label that shows any value ({@link #setValue(Object)}, the formatting hook a subclass may
 * override) and can show an entity field (see {@link FldBound}; a label only shows, it writes
 * back only a value set with {@link #setRawFldValue}).
 */
public class Label extends org.zkoss.zul.Label implements FldBound {
	private static final long serialVersionUID = 1L;
	/** How dates are shown. */
	public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private String fld;
	/** A value set with setRawFldValue since the label was last filled, and whether there is one. */
	private Object rawFldValue;
	private boolean rawFldValueSet;

	public Label() {
		super();
	}

	public Label(String value) {
		super(value);
	}

	public Label(Object value) {
		super();
		// Goes through setValue(Object), so null and dates are formatted.
		setValue(value);
	}

	/** Shows value: null as empty, a date as {@value #DATE_FORMAT}, anything else as its text. */
	public void setValue(Object value) {
		String text;
		if (value == null) {
			text = "";
		} else if (value instanceof Date) {
			// A new formatter on each call, because SimpleDateFormat is not thread-safe to share.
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

	/**
	 * Shows value as the bound field's value; the entity gets it with the edited values (so a row
	 * shows it again after it is saved).
	 */
	public void setRawFldValue(Object value) {
		setValue(value);
		rawFldValue = value;
		// The flag tells a raw null that was set apart from no value set at all.
		rawFldValueSet = true;
	}

	public void fillFromEntity(Object entity) {
		setValue(entity == null ? null : Form.getEntityValue(entity, fld));
		// Filling drops any raw value, so writeToEntity no longer writes it.
		rawFldValueSet = false;
	}

	/** A label is not edited: it writes only a value set with setRawFldValue since it was filled. */
	public void writeToEntity(Object entity) {
		if (rawFldValueSet) {
			Form.setEntityValue(entity, fld, rawFldValue);
		}
	}

	/** A label is not edited, so edit mode changes nothing. */
	public void setEditable(boolean editable) {
	}
}
