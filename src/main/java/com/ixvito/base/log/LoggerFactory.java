/*
 * Creates each Logger around the slf4j logger named after the given class.
 */
package com.ixvito.base.log;

/**
 * 取得 {@link Logger}.
 */
public class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
	}
}
