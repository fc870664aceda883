package com.ixvito.base.zk.zul;

/**
 * A ZK Spinner under the framework's name that can be bound to an Integer entity field (see
 * {@link FldBound}; null shows empty).
 */
public class Spinner extends org.zkoss.zul.Spinner implements FldBound {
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
		// A fraction is cut off, e.g. 2.9 shows 2, and a Long outside the int range wraps around.
		setRawValue(value == null ? null : Integer.valueOf(((Number) value).intValue()));
	}

	public void writeToEntity(Object entity) {
		Form.setEntityValue(entity, fld, getValue());
	}

	public void setEditable(boolean editable) {
		setDisabled(!editable);
	}
}
