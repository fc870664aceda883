/*
 * Covers ScNodeParmExecHis history rows, keyed by the ScNodeParmExecId type, with one extra lookup
 * that takes an exec number and a node id together.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScNodeParmExecHis;
import com.ixvito.eip.bean.scheduling.ScNodeParmExecId;

import java.util.List;

/**
 * 所有nodeparmexechis相关表的dao共用的接口
 * */
public interface ScNodeParmExecHisDAO extends
		GenericDAO<ScNodeParmExecHis, ScNodeParmExecId> {

	public List<ScNodeParmExecHis> queryByNodeNo(String execNo, String nodeId)
			throws DAOException;
}
