package com.ixvito.base.util;

import java.util.Map;

import com.ixvito.base.bean.MapBean;

/**
 * Map 工具.
 */
public class MapUtils {

	private MapUtils() {
	}

	/**
	 * @param keysAndValues key, value, key, value ...
	 * @return 含這些項目的 {@link MapBean} (key 不分大小寫)
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Map> T newHashMap(Object... keysAndValues) {
		// The cast is unchecked. A target type that MapBean does not fit fails at the caller.
		return (T) new MapBean(keysAndValues);
	}
}
