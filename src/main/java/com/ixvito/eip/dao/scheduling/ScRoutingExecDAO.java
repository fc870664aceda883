/*
 * Handles ScRoutingExec rows with String keys, adding id generation, the waiting execs of a
 * routing, the connection pools of one exec, and UI searches over live records or live records
 * plus history.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.MtDbConnPool;
import com.ixvito.eip.bean.scheduling.ScRoutingExec;

import java.util.Date;
import java.util.List;

/**
 * 所有routingexec相关表的dao共用的接口
 * */
public interface ScRoutingExecDAO extends GenericDAO<ScRoutingExec, String> {

	/**
	 * 生成id
	 * 
	 * @throws DAOException
	 */
	public String generateId() throws DAOException;

	public List<ScRoutingExec> queryWaitingsByRouting(String routingId)
			throws DAOException;

	/**
	 * Returns a raw List, so this signature does not fix the element type; the Date pair gives the
	 * exec date range, alongside exec, routing and system criteria.
	 */
	public List queryByUICondition(String execNo, String routingId,
			String routingName, String routingType, String systemId,
			Date execDateBegin, Date execDateEnd) throws DAOException;

	public List<MtDbConnPool> queryPoolByExecNo(String execNo)
			throws DAOException;
	
	public List queryIncludeHisByUICondition(String execNo,
			String routingId, String routingName, String routingType,
			String systemId, Date execDateBegin, Date execDateEnd) throws DAOException;
}
