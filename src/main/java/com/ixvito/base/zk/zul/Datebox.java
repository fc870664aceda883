package com.ixvito.base.zk.zul;

import java.util.Date;

/**
 * A ZK Datebox that can be bound to an entity field holding a java.util.Date (see {@link FldBound}).
 */
public class Datebox extends org.zkoss.zul.Datebox implements FldBound {
	private static final long serialVersionUID = 1L;
	private String fld;

	public String getFld() {
		return fld;
	}

	public void setFld(String fld) {
		this.fld = fld;
	}

	public void fillFromEntity(Object entity) {
		Object value = entity == null ? null : Form.getEntityValue(entity, fld);
		// The field must hold a Date or null; any other type fails the cast.
		setRawValue((Date) value);
	}

	public void writeToEntity(Object entity) {
		Form.setEntityValue(entity, fld, getValue());
	}

	public void setEditable(boolean editable) {
		// Both are set, since read-only alone would still show the calendar button.
		setReadonly(!editable);
		setButtonVisible(editable);
	}
}
