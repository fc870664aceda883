/*
 * Stores and loads ScNodePathExecHis history records through the generic base DAO. Its key type is
 * ScNodePathExecId, shared with the live table, and it lists one execution's history paths through
 * queryScNodePathExecHisByExecNo.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScNodePathExecHis;
import com.ixvito.eip.bean.scheduling.ScNodePathExecId;
import com.ixvito.eip.dao.scheduling.ScNodePathExecHisDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScNodePathExecHisDAOImpl extends BaseGenericDAOSupport<ScNodePathExecHis, ScNodePathExecId> implements
		ScNodePathExecHisDAO {
	@Override
	@SuppressWarnings("unchecked")
	public List<ScNodePathExecHis> queryByExecNo(String execNo) throws DAOException {
		// The execution number is keyed as execNo for the named query.
		Map args = new HashMap<>();
		args.put("execNo", execNo);
		return (List<ScNodePathExecHis>)super.getNamedQueryResult("queryScNodePathExecHisByExecNo", args);
	}
}
