package com.ixvito.base.zk.zul;

/**
 * A ZK Longbox under the framework's name that can be bound to a numeric entity field (see
 * {@link FldBound}); the value is written as a Long, which the entity's setter gets in its own number
 * type.
 */
public class Longbox extends org.zkoss.zul.Longbox implements FldBound {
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
		// Any Number is accepted and a fraction is cut off, e.g. 3.7 shows 3; a value that is not
		// a Number throws ClassCastException.
		setValue(value == null ? null : Long.valueOf(((Number) value).longValue()));
	}

	public void writeToEntity(Object entity) {
		Form.setEntityValue(entity, fld, getValue());
	}

	public void setEditable(boolean editable) {
		setReadonly(!editable);
	}
}
