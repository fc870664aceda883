package com.ixvito.base.util;

import java.net.URL;

/**
 * 類別路徑資源工具.
 */
public class ResourceUtils {

	private ResourceUtils() {
	}

	/**
	 * @param path 類別路徑下的資源 (可有開頭的 /)
	 * @return 資源 URL; 找不到時為 null
	 */
	public static URL getResource(String path) {
		// ClassLoader names take no leading slash, so "/a/b.txt" is looked up as "a/b.txt".
		String name = path.startsWith("/") ? path.substring(1) : path;
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		URL url = cl == null ? null : cl.getResource(name);
		// Falls back to this class's loader when the context loader is absent or lacks the
		// resource.
		return url != null ? url : ResourceUtils.class.getClassLoader().getResource(name);
	}
}
