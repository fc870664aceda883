/*
 * Stores and loads ScRoutingOwnerHis history records, keyed by ScRoutingOwnerHisId, through the
 * generic base DAO. It lists the owner rows of one past execution by running
 * queryScRoutingOwnerHisByExecNo.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScRoutingOwnerHis;
import com.ixvito.eip.bean.scheduling.ScRoutingOwnerHisId;
import com.ixvito.eip.dao.scheduling.ScRoutingOwnerHisDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScRoutingOwnerHisDAOImpl extends BaseGenericDAOSupport<ScRoutingOwnerHis, ScRoutingOwnerHisId>
		implements ScRoutingOwnerHisDAO {
	@Override
	@SuppressWarnings("unchecked")
	public List<ScRoutingOwnerHis> queryByExecNo(String execNo) throws DAOException {
		// The execution number is keyed as execNo for the named query.
		Map args = new HashMap<>();
		args.put("execNo", execNo);
		return (List<ScRoutingOwnerHis>)super.getNamedQueryResult("queryScRoutingOwnerHisByExecNo",
				args);
	}
}
