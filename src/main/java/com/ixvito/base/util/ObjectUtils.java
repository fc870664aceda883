package com.ixvito.base.util;

/**
 * 物件工具.
 */
public class ObjectUtils {

	private ObjectUtils() {
	}

	/** 兩值相等 (兩者皆 null 亦視為相等) */
	public static boolean equals(Object o1, Object o2) {
		// null equals only null. Otherwise o1's equals decides.
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	/** value 與任一候選值相等時為 true */
	public static boolean equalsAny(Object value, Object... candidates) {
		// With no candidates the result is false.
		for (Object candidate : candidates) {
			if (equals(value, candidate)) {
				return true;
			}
		}
		return false;
	}

	/** @return 第一個不為 null 的值; 皆為 null 時傳回 null */
	@SafeVarargs
	public static <T> T getFirstNotNull(T... values) {
		// With no values the result is null.
		for (T value : values) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}
}
