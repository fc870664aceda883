package com.ixvito.base.zk.zul;

import java.math.BigDecimal;

import org.zkoss.zk.ui.WrongValueException;

import com.ixvito.base.zk.util.Labels;

/**
 * A ZK Textbox that can be bound to an entity field (see {@link FldBound}). The text is written back
 * as a String (empty text as null); when the entity already holds a number at that field, the text
 * is turned into a number of the same type.
 */
public class Textbox extends org.zkoss.zul.Textbox implements FldBound {
	private static final long serialVersionUID = 1L;
	private String fld;

	public Textbox() {
		super();
	}

	public String getFld() {
		return fld;
	}

	public void setFld(String fld) {
		this.fld = fld;
	}

	public void fillFromEntity(Object entity) {
		Object value = entity == null ? null : Form.getEntityValue(entity, fld);
		setRawValue(value == null ? "" : value.toString());
	}

	public void writeToEntity(Object entity) {
		String text = getValue();
		// Only empty text becomes null; blank text stays text and, on a number field, fails to
		// parse as a number.
		Object value = text.length() == 0 ? null : text;
		// The entity's current value decides the type: a number field that is still null takes the
		// text as a String.
		Object before = Form.getEntityValue(entity, fld);
		if (value != null && before instanceof Number) {
			value = toNumber(text.trim(), (Number) before);
		}
		Form.setEntityValue(entity, fld, value);
	}

	public void setEditable(boolean editable) {
		setReadonly(!editable);
	}

	/** text as a number of the same type as sample. */
	private Object toNumber(String text, Number sample) {
		try {
			if (sample instanceof Integer) {
				return Integer.valueOf(text);
			} else if (sample instanceof Long) {
				return Long.valueOf(text);
			} else if (sample instanceof Short) {
				return Short.valueOf(text);
			} else if (sample instanceof Double) {
				return Double.valueOf(text);
			} else if (sample instanceof Float) {
				return Float.valueOf(text);
			}
			// Any other number type, e.g. BigDecimal or BigInteger, gets a BigDecimal.
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			// A value out of range fails the same way, e.g. "40000" for a Short; the message is
			// shown at this box.
			throw new WrongValueException(this, Labels.getLabel("base.msg.notNumber", text));
		}
	}
}
