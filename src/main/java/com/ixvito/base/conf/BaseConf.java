/*
 * Loads base_conf.properties from the class path once, when the class is initialized, and answers
 * typed settings from it with built-in defaults. Each accessor looks up its key through get and
 * then parses the string it gets back.
 */
package com.ixvito.base.conf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import com.ixvito.base.util.ResourceUtils;

/**
 * 框架的基本組態, 讀取類別路徑下的 {@value #CONF_FILE_PATH}.
 */
public class BaseConf {

	/** 基本組態檔 */
	public static final String CONF_FILE_PATH = "base_conf.properties";

	private static final Properties props = new Properties();

	static {
		// An exception escaping this static block makes first use fail with
		// ExceptionInInitializerError and every later use fail with NoClassDefFoundError.
		URL url = ResourceUtils.getResource(CONF_FILE_PATH);
		if (url == null) {
			throw new RuntimeException("Config file not found: " + CONF_FILE_PATH);
		}
		try {
			InputStream in = url.openStream();
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read config file: " + CONF_FILE_PATH, e);
		}
	}

	private BaseConf() {
	}

	private static String get(String key, String defaultValue) {
		String value = props.getProperty(key);
		// Values found in the file are trimmed, so " 8080 " becomes "8080". Defaults are returned
		// as given.
		return value == null ? defaultValue : value.trim();
	}

	/** @return EIP 的 context path, 例如 /eip */
	public static String getEipContextPath() {
		return get("eipContextPath", "/eip");
	}

	/** @return 本服務對外的網址 (scheme://host[:port]) */
	public static String getServiceHost() {
		return get("serviceHost", null);
	}

	/** @return 是否強制以 http 連線 */
	public static boolean isForceHttp() {
		// parseBoolean treats anything but "true", in any case, as false; "yes" gives false.
		return Boolean.parseBoolean(get("forceHttp", "false"));
	}

	/** @return 是否強制以 https 連線 */
	public static boolean isForceHttps() {
		return Boolean.parseBoolean(get("forceHttps", "false"));
	}

	public static int getHttpPort() {
		// A non-numeric value throws NumberFormatException on each call.
		return Integer.parseInt(get("httpPort", "80"));
	}

	public static int getHttpsPort() {
		return Integer.parseInt(get("httpsPort", "443"));
	}

	/** @return 版本 (含 "@EIP V&lt;x&gt;.&lt;yyyy&gt;.&lt;MM&gt;.&lt;dd&gt;"); 未設定時為 "Undetected" */
	public static String getVersion() {
		return get("version", "Undetected");
	}

	/** @return yyyy/MM/dd HH:mm:ss */
	public static String formatDatetime(Date date) {
		// A new SimpleDateFormat is built per call because instances are not thread-safe. A bad
		// pattern throws IllegalArgumentException.
		return new SimpleDateFormat(get("datetimeFormat", "yyyy/MM/dd HH:mm:ss")).format(date);
	}

	/** @return HH:mm:ss */
	public static String formatTime(Date date) {
		return new SimpleDateFormat(get("timeFormat", "HH:mm:ss")).format(date);
	}
}
