/*
 * Provides data access for ScNode rows with String keys and adds to the generic operations id
 * generation and a lookup of nodes by routing id.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScNode;

import java.util.List;

/**
 * 所有node相关表的dao共用的接口
 * */
public interface ScNodeDAO extends GenericDAO<ScNode, String> {

	/**
	 * 生成nodeId
	 * 
	 * @throws DAOException
	 */
	public String generateId() throws DAOException;
	
	public List<ScNode> queryByRouting(String routingId)
			throws DAOException;
}
