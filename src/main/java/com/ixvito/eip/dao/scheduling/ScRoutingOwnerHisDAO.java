/*
 * Reads ScRoutingOwnerHis history rows keyed by ScRoutingOwnerHisId and adds to the generic
 * operations a lookup that returns the rows for one exec number.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScRoutingOwnerHis;
import com.ixvito.eip.bean.scheduling.ScRoutingOwnerHisId;

import java.util.List;

/**
 * 所有routingownerhis相关表的dao共用的接口
 * */
public interface ScRoutingOwnerHisDAO extends
		GenericDAO<ScRoutingOwnerHis, ScRoutingOwnerHisId> {

	public List<ScRoutingOwnerHis> queryByExecNo(String execNo)
			throws DAOException;
}
