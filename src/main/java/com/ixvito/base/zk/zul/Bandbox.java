package com.ixvito.base.zk.zul;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Date;
import java.util.Map;

import org.zkoss.zk.ui.UiException;

/**
 * Band box that keeps the selected value (usually an entity) apart from its text: the text shows
 * the boxFld value of the selected entity (a plain value shows itself). Bound by fld, it shows the
 * field's value and puts back the selected value where the field holds entities, else the text;
 * with valueFld, the field holds the valueFld value of the picked entity.
 */
public class Bandbox extends org.zkoss.zul.Bandbox implements FldBound {
	private static final long serialVersionUID = 1L;

	private String boxFld;
	private String fld;
	private String valueFld;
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

	public String getValueFld() {
		return valueFld;
	}

	/** The value of a picked entity that goes into fld; the shown row's boxFld value is its text. */
	public void setValueFld(String valueFld) {
		this.valueFld = valueFld;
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
		// A plain value shows itself even when boxFld is set; an entity shows its boxFld value,
		// and a null boxFld value shows as "".
		Object text = boxFld == null || isPlain(value.getClass()) ? value : Form.getEntityValue(value, boxFld);
		return text == null ? "" : String.valueOf(text);
	}

	public void fillFromEntity(Object entity) {
		// The field's value becomes the selection; with valueFld that is a plain key, so at first
		// the box shows the key itself.
		setRawSelectedValue(entity == null ? null : Form.getEntityValue(entity, fld));
		if (valueFld != null && boxFld != null && getSelectedValue() != null) {
			// The row holds the boxFld value, so its text replaces the bare key: a row with code 7
			// and name "Red" shows "Red", not "7".
			setRawValue(textOf(entity));
		}
	}

	/**
	 * Puts the selected value into an entity-typed field; a plain field (a map column, a text or
	 * number property) gets the selected plain value while it is shown, else the text: typed, or
	 * the boxFld value of a picked entity (blank = null). With valueFld, fld gets the picked
	 * entity's valueFld value (or the plain value shown; blank text = null), and a map entity its
	 * boxFld value as an initial value, to show the row again.
	 */
	public void writeToEntity(Object entity) {
		Object value = selectedValue;
		// Worked out before the branch; it decides whether the text or the selected value is
		// written.
		Class<?> type = fldType(entity);
		if (valueFld != null) {
			// Only a picked entity has a boxFld value to keep; a plain selected value is skipped.
			if (entity instanceof Map && boxFld != null && value != null && !isPlain(value.getClass())) {
				Form.setEntityValue(entity, "#" + boxFld, Form.getEntityValue(value, boxFld));
			}
			// A blank box writes null even when a selection is still kept; a plain selection is
			// written as it stands, an entity gives its valueFld value.
			value = value == null || getText() == null || getText().length() == 0 ? null
					: isPlain(value.getClass()) ? value : Form.getEntityValue(value, valueFld);
		} else if ((type == null || isPlain(type))
				&& !(value != null && isPlain(value.getClass()) && textOf(value).equals(getText()))) {
			// Reached when fld is plain and the box no longer shows the selected plain value, that
			// is, when the user typed; the typed text is written, and blank becomes null.
			String text = getText();
			value = text == null || text.length() == 0 ? null : text;
		}
		Form.setEntityValue(entity, fld, value);
	}

	/** The declared type of fld in a bean entity, null for a map column, Object when unknown. */
	private Class<?> fldType(Object entity) {
		// A leading "#" is dropped; for "a.b" the property "b" is looked up on the value of "a".
		String name = fld == null ? "" : fld.startsWith("#") ? fld.substring(1) : fld;
		int dot = name.lastIndexOf('.');
		Object target = dot < 0 ? entity : Form.getEntityValue(entity, name.substring(0, dot));
		if (target instanceof Map) {
			// A map column has no declared type; null makes writeToEntity treat it as plain.
			return null;
		}
		if (target != null) {
			try {
				for (PropertyDescriptor pd : Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors()) {
					if (pd.getName().equals(name.substring(dot + 1))) {
						return pd.getPropertyType();
					}
				}
			} catch (IntrospectionException e) {
				throw new UiException(e);
			}
		}
		// Also returned when the parent path gives null or no property matches; Object is not
		// plain, so the selected value is written as it stands.
		return Object.class;
	}

	/** Whether type is a plain value (text, number, date, flag) rather than an entity. */
	private static boolean isPlain(Class<?> type) {
		// Boolean and Character are listed because they are neither Number nor CharSequence;
		// primitive covers properties such as int.
		return type.isPrimitive() || type.isEnum() || CharSequence.class.isAssignableFrom(type)
				|| Number.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)
				|| type == Boolean.class || type == Character.class;
	}

	public void setEditable(boolean editable) {
		setDisabled(!editable);
	}
}
