/*
 * Builds a single DAOFactory once, when the class loads, and hands that same instance to every
 * getDAOF caller.
 */
package com.ixvito.eip.dao;

import com.ixvito.base.dao.BaseDAOHelper;

/**
 * DAO帮助类
 */
public class DAOHelper extends BaseDAOHelper {
	/** DAO工厂对象 */
	private static final DAOFactory DAO_FACTORY = (DAOFactory) generateDAOFactory(DAOHelper.class);

	/**
	 * 获取DAO工厂对象
	 * @return DAO工厂对象
	 */
	public static DAOFactory getDAOF() {
		// Returns the shared instance built at class load, so no call here ever creates a new
		// factory.
		return DAO_FACTORY;
	}
}
