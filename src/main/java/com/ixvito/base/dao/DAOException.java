/*
 * A checked exception for the DAO layer; each constructor forwards to Exception, so callers must
 * catch or declare it.
 */
package com.ixvito.base.dao;

/**
 * 資料存取失敗 (查詢、寫入、提交) 時拋出的例外.
 */
public class DAOException extends Exception {

	private static final long serialVersionUID = 1L;

	public DAOException(String message) {
		super(message);
	}

	public DAOException(Throwable cause) {
		super(cause);
	}

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}
