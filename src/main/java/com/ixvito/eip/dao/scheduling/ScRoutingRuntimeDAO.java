/*
 * Provides data access for ScRoutingRuntime rows with String keys and adds to the generic
 * operations id generation and a lookup of rows for one routing id.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScRoutingRuntime;

import java.util.List;

/**
 * 所有routingruntime相关表的dao共用的接口
 * */
public interface ScRoutingRuntimeDAO extends GenericDAO<ScRoutingRuntime, String> {

	public String generateId() throws DAOException;
	
	public List<ScRoutingRuntime> queryByRouting(String routingId)
			throws DAOException;
}
