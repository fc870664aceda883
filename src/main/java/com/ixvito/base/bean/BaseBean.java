/*
 * Gives entities value equality. When getUniqueFields names properties, equals and hashCode
 * compare those property values, read through JavaBean getters. Otherwise they fall back to the
 * id. getUniqueValues does the lookup for both methods, so a subclass changes what equality means
 * only by overriding getUniqueFields.
 */
package com.ixvito.base.bean;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Hibernate 實體的基底類別.
 * <p>
 * 兩個實體相等的條件: 類別相容, 且 {@link #getUniqueFields()} 列出的屬性值都相同;
 * 未列出唯一屬性 (或列出的不是本 bean 的屬性) 時, 以 id 比較 (id 為 null 時只與自己相等).
 *
 * @param <PK> 主鍵型別
 */
public abstract class BaseBean<PK extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected PK id;

	public PK getId() {
		return id;
	}

	public void setId(PK id) {
		this.id = id;
	}

	/**
	 * @return 值必須唯一的屬性名稱; null 表示沒有
	 */
	protected String[] getUniqueFields() {
		return null;
	}

	/**
	 * @return 資料類別代碼; 預設為空白
	 */
	public char getDataType() {
		return ' ';
	}

	/**
	 * @return 唯一屬性的值; 未列出唯一屬性, 或列出的屬性不是本 bean 的屬性時為 null
	 */
	private Object[] getUniqueValues() {
		String[] fields = getUniqueFields();
		if (fields == null) {
			return null;
		}
		PropertyDescriptor[] pds;
		try {
			// Introspection runs on every equals or hashCode call. A failure is rethrown
			// unchecked, so callers of equals see a RuntimeException rather than false.
			pds = Introspector.getBeanInfo(getClass()).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		}
		Object[] values = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			Method getter = null;
			// Property names within one BeanInfo are distinct, so at most one descriptor matches;
			// the loop keeps scanning but cannot overwrite a match.
			for (PropertyDescriptor pd : pds) {
				if (pd.getName().equals(fields[i])) {
					getter = pd.getReadMethod();
				}
			}
			// A listed name that has no property, or has no getter, discards the whole list, and
			// equality quietly falls back to the id.
			if (getter == null) {
				return null;
			}
			try {
				values[i] = getter.invoke(this);
			} catch (Exception e) {
				throw new RuntimeException("Cannot read " + fields[i] + " of " + getClass().getName(), e);
			}
		}
		return values;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The classes are compatible when either object is an instance of the other's class, so a
		// subclass instance can equal a superclass instance.
		if (obj == null || !(getClass().isInstance(obj) || obj.getClass().isInstance(this))) {
			return false;
		}
		BaseBean<?> other = (BaseBean<?>) obj;
		Object[] values = getUniqueValues();
		if (values != null) {
			// Example: if the unique field is code, beans with ids 5 and 7 that both hold code
			// "A1" are equal, because the ids are never consulted. If the other bean yields null
			// here, the result is false.
			return Arrays.equals(values, other.getUniqueValues());
		}
		Object myId = getId();
		return myId != null && myId.equals(other.getId());
	}

	@Override
	public int hashCode() {
		Object[] values = getUniqueValues();
		if (values != null) {
			return Arrays.hashCode(values);
		}
		Object myId = getId();
		// An unsaved bean hashes by identity, so its hash changes once setId gives it an id.
		return myId == null ? System.identityHashCode(this) : myId.hashCode();
	}
}
