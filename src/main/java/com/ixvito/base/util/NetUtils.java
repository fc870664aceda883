/*
 * Reads the client address from a servlet request, preferring a proxy header, and reads the
 * address of the local host.
 */
package com.ixvito.base.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

/**
 * 網路工具.
 */
public class NetUtils {

	private NetUtils() {
	}

	/**
	 * @return 用戶端 IP; 經由代理時取 X-Forwarded-For 的第一個位址
	 */
	public static String getRemoteIP(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (!StringUtils.isBlank(forwarded) && !"unknown".equalsIgnoreCase(forwarded.trim())) {
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	/**
	 * @return 本機的 IP 位址
	 */
	public static String getServerIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}
}
