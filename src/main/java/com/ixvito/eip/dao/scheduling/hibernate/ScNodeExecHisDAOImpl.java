/*
 * Stores and loads ScNodeExecHis history records, keyed by ScNodeExecHisId, through the generic
 * base DAO. It lists the history node rows of one execution through the named query
 * queryScNodeExecHisByExecNo.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScNodeExecHis;
import com.ixvito.eip.bean.scheduling.ScNodeExecHisId;
import com.ixvito.eip.dao.scheduling.ScNodeExecHisDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScNodeExecHisDAOImpl extends BaseGenericDAOSupport<ScNodeExecHis, ScNodeExecHisId> implements
		ScNodeExecHisDAO {
	@Override
	@SuppressWarnings("unchecked")
	public List<ScNodeExecHis> queryByExecNo(final String execNo) throws DAOException {
		// Marking execNo final changes nothing about the query, because the value is copied into
		// the map under execNo.
		Map args = new HashMap<>();
		args.put("execNo", execNo);
		return (List<ScNodeExecHis>)super.getNamedQueryResult("queryScNodeExecHisByExecNo", args);
	}
}
