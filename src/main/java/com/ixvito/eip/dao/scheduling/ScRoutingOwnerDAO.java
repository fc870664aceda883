/*
 * Serves ScRoutingOwner rows keyed by ScRoutingOwnerId and adds to the generic operations a lookup
 * that returns the rows for one exec number.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScRoutingOwner;
import com.ixvito.eip.bean.scheduling.ScRoutingOwnerId;

import java.util.List;

/**
 * 所有routingowner相关表的dao共用的接口
 * */
public interface ScRoutingOwnerDAO extends
		GenericDAO<ScRoutingOwner, ScRoutingOwnerId> {

	public List<ScRoutingOwner> queryByExecNo(String execNo)
			throws DAOException;
}
