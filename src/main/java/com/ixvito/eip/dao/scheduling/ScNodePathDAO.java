/*
 * Gives data access to ScNodePath rows keyed by ScNodePathId and adds to the generic operations a
 * count of paths referencing one node and a lookup of paths by routing id.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScNodePath;
import com.ixvito.eip.bean.scheduling.ScNodePathId;

import java.util.List;

/**
 * 所有nodepath相关表的dao共用的接口
 * */
public interface ScNodePathDAO extends GenericDAO<ScNodePath, ScNodePathId> {

	/**
	 * 某个路线中，引用了当前node的路径的数量
	 * 
	 * @throws DAOException
	 */
	public long getCountByNode(String nodeId) throws DAOException;

	public List<ScNodePath> queryByRouting(String routingId)
			throws DAOException;
}
