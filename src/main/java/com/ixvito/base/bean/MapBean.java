/*
 * Stores column values under upper-cased names and tracks which columns were set to new values, so
 * a DAO can write only those. Every override that takes a key routes it through toKey, so "deptId"
 * and "DEPTID" reach one entry. put marks a column when the key is new or the value differs.
 * putAsInitial stores a value and clears any mark. remove and clear drop marks along with the
 * entries. clone and cloneAsDirty copy the chosen columns into a new instance of the runtime
 * class.
 */
package com.ixvito.base.bean;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 以欄位名稱為 key 的資料列 / 參數 bean.
 * <ul>
 * <li>欄位名稱不分大小寫 (一律以大寫保存).</li>
 * <li>記錄已變更的欄位: put 的值與原值不同 (或欄位原本不存在) 時, 該欄位標為已變更; putAsInitial 存入的值為初始值, 不標為已變更.
 * DAO 新增/修改時只寫入已變更的欄位.</li>
 * </ul>
 */
public class MapBean extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/** 已變更的欄位 (大寫) */
	private final Set<String> changedColNames = new LinkedHashSet<String>();

	public MapBean() {
	}

	/**
	 * @param colNameAndValues 欄位名稱, 值, 欄位名稱, 值 ...; 皆視為已變更
	 */
	public MapBean(Object... colNameAndValues) {
		// Names must be Strings. With an odd-length array the trailing name is ignored: ("a", 1,
		// "b") stores only A=1.
		for (int i = 0; i + 1 < colNameAndValues.length; i += 2) {
			put((String) colNameAndValues[i], colNameAndValues[i + 1]);
		}
	}

	private static Object toKey(Object colName) {
		// Locale.ENGLISH keeps upper-casing independent of the default locale. Non-String keys,
		// including null, pass through unchanged.
		return colName instanceof String ? ((String) colName).toUpperCase(Locale.ENGLISH) : colName;
	}

	/**
	 * 取欄位值 (不分大小寫). 經由 {@link #get(Object)} 取值, 子類別覆寫 get(Object) 時一併生效.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String colName) {
		// The cast to Object selects get(Object). Without it this call would resolve to
		// get(String) itself and recurse without end.
		return (T) get((Object) colName);
	}

	@Override
	public Object get(Object colName) {
		return super.get(toKey(colName));
	}

	/**
	 * 設定欄位值; 欄位原本不存在或值不同時, 標為已變更.
	 */
	@Override
	public Object put(String colName, Object value) {
		String key = (String) toKey(colName);
		// Existence is checked first because super.put returns null both for a missing key and for
		// a stored null. Putting null under a new key is still marked.
		boolean exists = super.containsKey(key);
		Object old = super.put(key, value);
		// Example: with A=1 stored, put("a", 1) leaves A unmarked, while put("a", 2) marks it.
		if (!exists || !(old == null ? value == null : old.equals(value))) {
			changedColNames.add(key);
		}
		return old;
	}

	/**
	 * 設定欄位的初始值 (不標為已變更).
	 */
	public void putAsInitial(String colName, Object value) {
		String key = (String) toKey(colName);
		super.put(key, value);
		changedColNames.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		// Each entry goes through put. The inherited putAll would store entries without calling
		// the overridden put, so keys would skip upper-casing and marking.
		for (Map.Entry<? extends String, ? extends Object> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public boolean containsKey(Object colName) {
		return super.containsKey(toKey(colName));
	}

	@Override
	public Object remove(Object colName) {
		Object key = toKey(colName);
		changedColNames.remove(key);
		return super.remove(key);
	}

	@Override
	public void clear() {
		super.clear();
		changedColNames.clear();
	}

	/**
	 * @return 所有欄位名稱 (依放入順序)
	 */
	public String[] getColNames() {
		return keySet().toArray(new String[size()]);
	}

	/**
	 * @return 已變更的欄位名稱 (依變更順序), 供 DAO 新增/修改使用
	 */
	public String[] getChangedColNames() {
		Set<String> names = new LinkedHashSet<String>(changedColNames);
		// Only names still present as keys are reported.
		names.retainAll(keySet());
		return names.toArray(new String[names.size()]);
	}

	/**
	 * @return 欄位是否已變更
	 */
	public boolean isChanged(String colName) {
		return changedColNames.contains(toKey(colName)) && containsKey(colName);
	}

	/**
	 * 複製指定欄位 (為初始值) 到同類別的新 bean.
	 */
	public MapBean clone(String[] colNames) {
		MapBean bean = newInstance();
		for (String colName : colNames) {
			// This overloads, not overrides, Object.clone. Values are shared by reference. A
			// column missing from the source appears in the copy with null.
			bean.putAsInitial(colName, get((Object) colName));
		}
		return bean;
	}

	/**
	 * 複製指定欄位 (為已變更) 到同類別的新 bean, 新增該 bean 時會寫入這些欄位.
	 */
	public MapBean cloneAsDirty(String... colNames) {
		MapBean bean = newInstance();
		for (String colName : colNames) {
			// The target starts empty, so every copied column is new and is marked, even when its
			// value is null.
			bean.put(colName, get((Object) colName));
		}
		return bean;
	}

	private MapBean newInstance() {
		try {
			return getClass().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create " + getClass().getName(), e);
		}
	}

	/**
	 * 比較指定欄位的值是否都相同 (null 視為相同).
	 */
	public boolean equals(MapBean other, String[] colNames) {
		if (other == null) {
			return false;
		}
		for (String colName : colNames) {
			Object v1 = get((Object) colName);
			Object v2 = other.get((Object) colName);
			// A column missing from both beans reads as null on both sides and counts as equal.
			if (v1 == null ? v2 != null : !v1.equals(v2)) {
				return false;
			}
		}
		return true;
	}
}
