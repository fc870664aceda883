package com.ixvito.base.dao;

/**
 * DAO 工廠. 同一執行緒的 DAO 共用一個交易, 由 commit/rollback 結束.
 */
public interface BaseDAOFactory {

	/**
	 * 提交目前執行緒的交易
	 */
	void commit() throws DAOException;

	/**
	 * 撤銷目前執行緒的交易
	 */
	void rollback();

	/**
	 * 可存取任何實體的通用 DAO
	 */
	GenericDAO getDAO();
}
