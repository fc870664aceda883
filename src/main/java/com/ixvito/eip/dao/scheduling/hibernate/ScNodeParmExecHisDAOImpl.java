/*
 * Stores and loads ScNodeParmExecHis history records through the generic base DAO. Its key type is
 * ScNodeParmExecId, the same key type the live table uses.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScNodeParmExecHis;
import com.ixvito.eip.bean.scheduling.ScNodeParmExecId;
import com.ixvito.eip.dao.scheduling.ScNodeParmExecHisDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScNodeParmExecHisDAOImpl extends BaseGenericDAOSupport<ScNodeParmExecHis, ScNodeParmExecId> implements
		ScNodeParmExecHisDAO {
	@Override
	@SuppressWarnings("unchecked")
	public List<ScNodeParmExecHis> queryByNodeNo(String execNo, String nodeNo) throws DAOException {
		// Both execNo and nodeNo go to queryScNodeParmExecHisByExecNoAndNode under these key
		// names.
		Map args = new HashMap<>();
		args.put("execNo", execNo);
		args.put("nodeNo", nodeNo);
		return (List<ScNodeParmExecHis>)super.getNamedQueryResult("queryScNodeParmExecHisByExecNoAndNode", args);
	}
}
