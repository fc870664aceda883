/*
 * Wraps one slf4j logger and passes messages with {} placeholders on to it, so every logging call
 * in the package goes through slf4j.
 */
package com.ixvito.base.log;

import org.slf4j.helpers.MessageFormatter;

/**
 * 日誌記錄器. 訊息格式使用 slf4j 的 {} 佔位符, 以 slf4j 輸出.
 */
public class Logger {

	private final org.slf4j.Logger logger;

	Logger(org.slf4j.Logger logger) {
		this.logger = logger;
	}

	public void debug(String format, Object... args) {
		logger.debug(format, args);
	}

	public void info(String format, Object... args) {
		logger.info(format, args);
	}

	public void warn(String format, Object... args) {
		logger.warn(format, args);
	}

	public void error(Throwable t) {
		// The throwable's own toString serves as the message, so the log line shows its class and
		// message before the stack trace.
		logger.error(String.valueOf(t), t);
	}

	public void error(Throwable t, String format, Object... args) {
		// The format is expanded first, so t is always logged as the exception, even when args
		// fill every placeholder.
		logger.error(MessageFormatter.arrayFormat(format, args).getMessage(), t);
	}

	/**
	 * 最後一個參數為 Throwable 且沒有對應的 {} 時, 作為例外輸出.
	 */
	public void error(String format, Object... args) {
		logger.error(format, args);
	}
}
