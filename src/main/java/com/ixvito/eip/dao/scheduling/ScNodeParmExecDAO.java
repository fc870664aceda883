/*
 * Covers ScNodeParmExec rows keyed by ScNodeParmExecId; its extra lookup filters by exec number
 * and node id together, on top of the generic operations.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScNodeParmExec;
import com.ixvito.eip.bean.scheduling.ScNodeParmExecId;

import java.util.List;

/**
 * 所有nodeparmexec相关表的dao共用的接口
 * */
public interface ScNodeParmExecDAO extends
		GenericDAO<ScNodeParmExec, ScNodeParmExecId> {

	public List<ScNodeParmExec> queryByExecNoAndNodeNo(String execNo,
			String nodeId) throws DAOException;
}
