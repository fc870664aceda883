/*
 * Lets each helper subclass obtain its DAO factory reflectively by package convention, with no
 * compile-time link to the implementation class.
 */
package com.ixvito.base.dao;

/**
 * DAO 幫助類別的基底. 工廠實作類別為 helper 所在套件下的 hibernate.DAOFactoryImpl.
 */
public class BaseDAOHelper {

	protected static BaseDAOFactory generateDAOFactory(Class<? extends BaseDAOHelper> helperClass) {
		String className = helperClass.getPackage().getName() + ".hibernate.DAOFactoryImpl";
		try {
			// Any failure becomes IllegalStateException, whether the class is missing, lacks a
			// no-arg constructor or is not a BaseDAOFactory.
			return (BaseDAOFactory) Class.forName(className, true, helperClass.getClassLoader()).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create DAO factory " + className, e);
		}
	}
}
