package com.ixvito.base.util;

/**
 * 陣列工具.
 */
public class ArrayUtils {

	private ArrayUtils() {
	}

	/** @return value 在 array 中第一次出現的位置; 找不到時為 -1 */
	public static <T> int indexOf(T[] array, T value) {
		for (int i = 0; i < array.length; i++) {
			if (ObjectUtils.equals(array[i], value)) {
				return i;
			}
		}
		return -1;
	}
}
