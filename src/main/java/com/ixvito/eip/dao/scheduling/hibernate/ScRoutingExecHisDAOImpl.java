/*
 * Reads ScRoutingExecHis history records keyed by a String execution number, on top of the generic
 * base DAO. Its named queries search history by screen filters, optionally narrowed for one user,
 * and list the MtDbConnPool entries tied to a past execution.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.MtDbConnPool;
import com.ixvito.eip.bean.scheduling.ScRoutingExecHis;
import com.ixvito.eip.dao.scheduling.ScRoutingExecHisDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScRoutingExecHisDAOImpl extends BaseGenericDAOSupport<ScRoutingExecHis, String> implements
		ScRoutingExecHisDAO {
	@Override
	@SuppressWarnings("unchecked")
	public List queryByUICondition(String routingType, String sysId, String routingName,
			String execNo, String status, Date sdate, Date edate) throws DAOException {
		// All seven filters go into the map even when they are null, under the same key names that
		// the live execution DAO uses.
		Map args = new HashMap<>();
		args.put("routingType", routingType);
		args.put("sysId", sysId);
		args.put("routingName", routingName);
		args.put("execNo", execNo);
		args.put("status", status);
		args.put("sdate", sdate);
		args.put("edate", edate);
		// A raw List is returned, and its element type is set by the selection in the named query.
		return super.getNamedQueryResult("queryScRoutingExecHisByUICondition", args);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List queryByUIConditionAndSystemManager(String routingType, String sysId, String routingName,
			String execNo, String status, Date sdate, Date edate, String userId) throws DAOException {
		// The keys match those of queryByUICondition plus userId, which is the only added filter.
		Map args = new HashMap<>();
		args.put("routingType", routingType);
		args.put("sysId", sysId);
		args.put("routingName", routingName);
		args.put("execNo", execNo);
		args.put("status", status);
		args.put("sdate", sdate);
		args.put("edate", edate);
		args.put("userId", userId);
		// The query receives the user id alongside the screen filters, and the query decides which
		// rows that user sees.
		return super.getNamedQueryResult("queryScRoutingExecHisByUIConditionAndSystemManager", args);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<MtDbConnPool> queryPoolByExecNo(String execNo) throws DAOException {
		// The execution number is keyed as execNo, and the result is cast to MtDbConnPool entries
		// rather than history records.
		Map args = new HashMap<>();
		args.put("execNo", execNo);
		return (List<MtDbConnPool>)super.getNamedQueryResult("queryPoolsOfScRoutingExecHisByExecNo",
				args);
	}
}
