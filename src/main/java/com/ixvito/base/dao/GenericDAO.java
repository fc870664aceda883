package com.ixvito.base.dao;

import java.io.Serializable;
import java.util.List;

/**
 * 單一實體的基本存取.
 *
 * @param <T> 實體
 * @param <PK> 實體的主鍵
 */
public interface GenericDAO<T, PK extends Serializable> {

	/**
	 * 新增
	 */
	void create(T entity) throws DAOException;

	/**
	 * 修改
	 */
	void update(T entity) throws DAOException;

	/**
	 * 刪除
	 */
	void delete(T entity) throws DAOException;

	/**
	 * 由資料庫重新載入實體的狀態 (含其集合); 可為任何已對應的實體
	 */
	void refresh(Object entity) throws DAOException;

	/**
	 * 依主鍵取得, 查無資料時回傳 null
	 */
	T findByPK(PK id) throws DAOException;

	/**
	 * 取得某類實體的全部資料
	 */
	<E> List<E> getAllEntities(Class<E> entityClass) throws DAOException;
}
