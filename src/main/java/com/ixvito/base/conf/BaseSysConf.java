/*
 * Base for the system configuration. Each subclass constructor loads eip_conf.properties through
 * commons-configuration, and the first instance built becomes the one that getInstance returns.
 */
package com.ixvito.base.conf;

import java.net.URL;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

import com.ixvito.base.util.ResourceUtils;

/**
 * 系統組態的基底類別: 讀取類別路徑下的 {@value #CONF_FILE_PATH}.
 * 建構時只載入組態檔, 不呼叫子類別可覆寫的方法.
 */
public abstract class BaseSysConf {

	/** 系統組態檔 */
	public static final String CONF_FILE_PATH = "eip_conf.properties";

	private static volatile BaseSysConf instance;

	private final PropertiesConfiguration conf;

	protected BaseSysConf() {
		URL url = ResourceUtils.getResource(CONF_FILE_PATH);
		if (url == null) {
			throw new RuntimeException("Config file not found: " + CONF_FILE_PATH);
		}
		try {
			// PropertiesConfiguration splits values on its list delimiter, which is how
			// getStringArray yields several items for one key.
			conf = new PropertiesConfiguration(url);
		} catch (ConfigurationException e) {
			throw new RuntimeException("Cannot read config file: " + CONF_FILE_PATH, e);
		}
		// Later instances still answer their own lookups but never replace the stored one.
		// getInstance stays null until some subclass has been constructed.
		if (instance == null) {
			instance = this;
		}
	}

	/**
	 * @return 系統組態 (第一個建立的實例); 尚未建立時為 null
	 */
	public static BaseSysConf getInstance() {
		return instance;
	}

	/**
	 * @return 設定值; 未設定時為 null
	 */
	public String getString(String key) {
		return conf.getString(key);
	}

	/**
	 * @return 以逗號分隔的設定值; 未設定時為空陣列
	 */
	public String[] getStringArray(String key) {
		return conf.getStringArray(key);
	}
}
