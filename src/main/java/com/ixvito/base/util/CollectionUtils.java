package com.ixvito.base.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * 集合工具.
 */
public class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * @return 含有所列元素的 ArrayList (傳入一個陣列時, 元素為陣列的內容)
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList newArrayList(Object... elements) {
		return new ArrayList(Arrays.asList(elements));
	}

	/**
	 * @return 依走訪順序的第 index 個元素
	 */
	public static <T> T get(Collection<T> collection, int index) {
		if (index < 0 || index >= collection.size()) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + collection.size());
		}
		Iterator<T> it = collection.iterator();
		for (int i = 0; i < index; i++) {
			it.next();
		}
		return it.next();
	}
}
