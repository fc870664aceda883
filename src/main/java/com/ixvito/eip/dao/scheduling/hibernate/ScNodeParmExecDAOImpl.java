/*
 * Stores and loads ScNodeParmExec records, keyed by ScNodeParmExecId, through the generic base
 * DAO. It lists the parameter rows of one node within one execution through
 * queryScNodeParmExecByExecNoAndNodeNo.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScNodeParmExec;
import com.ixvito.eip.bean.scheduling.ScNodeParmExecId;
import com.ixvito.eip.dao.scheduling.ScNodeParmExecDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScNodeParmExecDAOImpl extends BaseGenericDAOSupport<ScNodeParmExec, ScNodeParmExecId> implements
		ScNodeParmExecDAO {
	@Override
	@SuppressWarnings("unchecked")
	public List<ScNodeParmExec> queryByExecNoAndNodeNo(String execNo, String nodeNo) throws DAOException {
		// Both values are bound, execNo first and then nodeNo. The order of insertion makes no
		// difference, since the query receives them by key.
		Map args = new HashMap<>();
		args.put("execNo", execNo);
		args.put("nodeNo", nodeNo);
		return (List<ScNodeParmExec>)super.getNamedQueryResult("queryScNodeParmExecByExecNoAndNodeNo", args);
	}
}
