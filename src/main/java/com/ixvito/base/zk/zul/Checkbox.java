package com.ixvito.base.zk.zul;

/**
 * A ZK Checkbox under the framework's name that can be bound to a Boolean entity field (see
 * {@link FldBound}; null shows unchecked).
 */
public class Checkbox extends org.zkoss.zul.Checkbox implements FldBound {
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
		// Only Boolean.TRUE checks the box; null, false or a value of another type shows
		// unchecked.
		setChecked(Boolean.TRUE.equals(value));
	}

	public void writeToEntity(Object entity) {
		// Always writes a Boolean, so a null field becomes false once written back.
		Form.setEntityValue(entity, fld, Boolean.valueOf(isChecked()));
	}

	public void setEditable(boolean editable) {
		setDisabled(!editable);
	}
}
