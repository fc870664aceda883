/*
 * Gives composite keys value equality over every instance field declared below BaseId, read by
 * reflection. A field holding an entity contributes that entity's id instead of the entity. equals
 * and hashCode both build their array through getKeyValues, so they compare and hash the same
 * values.
 */
package com.ixvito.base.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 複合主鍵的基底類別. equals/hashCode 比較子類別宣告的所有欄位;
 * 欄位為實體 ({@link BaseBean}) 時比較其 id.
 */
public abstract class BaseId implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object[] getKeyValues() {
		List<Object> values = new ArrayList<Object>();
		// Walks from the concrete class up to, but not including, BaseId, so subclass fields come
		// before inherited ones.
		for (Class<?> c = getClass(); c != BaseId.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				Object value;
				try {
					value = f.get(this);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				if (value instanceof BaseBean) {
					// Two keys whose entity fields hold different instances with the same id
					// therefore compare equal.
					value = ((BaseBean<?>) value).getId();
				}
				values.add(value);
			}
		}
		return values.toArray();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The classes must match exactly, so a subclass key never equals a key of its superclass.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return Arrays.equals(getKeyValues(), ((BaseId) obj).getKeyValues());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getKeyValues());
	}
}
