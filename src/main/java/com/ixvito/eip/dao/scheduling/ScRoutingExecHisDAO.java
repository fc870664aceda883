/*
 * Searches ScRoutingExecHis history rows with String keys by exec number, routing, system and exec
 * date range, optionally narrowed by a system manager id, and looks up connection pools by exec
 * number.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.MtDbConnPool;
import com.ixvito.eip.bean.scheduling.ScRoutingExecHis;

import java.util.Date;
import java.util.List;

/**
 * 所有routingexechis相关表的dao共用的接口
 * */
public interface ScRoutingExecHisDAO extends
		GenericDAO<ScRoutingExecHis, String> {

	public List queryByUICondition(String execNo,
			String routingId, String routingName, String routingType,
			String systemId, Date execDateBegin, Date execDateEnd)
			throws DAOException;

	/**
	 * Takes the same criteria as queryByUICondition, plus systemManagerId.
	 */
	public List queryByUIConditionAndSystemManager(String execNo,
			String routingId, String routingName, String routingType,
			String systemId, Date execDateBegin, Date execDateEnd,
			String systemManagerId) throws DAOException;

	public List<MtDbConnPool> queryPoolByExecNo(String execNo)
			throws DAOException;
}
