/*
 * Stores and loads ScRoutingExec execution records keyed by a String execution number, with new
 * numbers drawn from the shared ID-encoding DAO. Its named queries do four things: list waiting
 * executions of a routing, search by screen filters, search live and history rows together, and
 * list the MtDbConnPool entries linked to an execution.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.MtDbConnPool;
import com.ixvito.eip.bean.scheduling.ScRoutingExec;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.scheduling.ScRoutingExecDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScRoutingExecDAOImpl extends BaseGenericDAOSupport<ScRoutingExec, String> implements ScRoutingExecDAO {
	@Override
	public synchronized String generateId() throws DAOException {
		// The method is synchronized on this instance. SC_ROUTING_EXEC and EXECUTION_NO name the
		// target, and the encoding version is read from SysConf on every call.
		String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("SC_ROUTING_EXEC",
				"EXECUTION_NO", SysConf.getIdEncodeVer());
		return newId;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ScRoutingExec> queryWaitingsByRouting(String routingNo) throws DAOException {
		// The routing number is keyed as routingNo, and which executions count as waiting is
		// decided by the named query.
		Map args = new HashMap<>();
		args.put("routingNo", routingNo);
		return (List<ScRoutingExec>)super.getNamedQueryResult("queryWaitingScRoutingExecByRouting", args);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List queryByUICondition(String routingType, String sysId, String routingName,
			String execNo, String status, Date sdate, Date edate) throws DAOException {
		// All seven filters are put into the map even when they are null. How a null filter is
		// treated is left to the named query.
		Map args = new HashMap<>();
		args.put("routingType", routingType);
		args.put("sysId", sysId);
		args.put("routingName", routingName);
		args.put("execNo", execNo);
		args.put("status", status);
		args.put("sdate", sdate);
		args.put("edate", edate);
		// A raw List is returned without a cast, so the row shape is whatever
		// queryScRoutingExecByUICondition selects.
		return super.getNamedQueryResult("queryScRoutingExecByUICondition", args);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<MtDbConnPool> queryPoolByExecNo(String execNo) throws DAOException {
		Map args = new HashMap<>();
		args.put("execNo", execNo);
		// The result is cast to a list of MtDbConnPool rather than execution records, because the
		// query returns the pools tied to the execution.
		return (List<MtDbConnPool>)super.getNamedQueryResult("queryPoolsOfScRoutingExecByExecNo",
				args);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List queryIncludeHisByUICondition(String routingType, String sysId, String routingName,
			String execNo, String status, Date sdate, Date edate) throws DAOException {
		// The same seven keys are used as in the live-only search, so callers can pass identical
		// filters to either method.
		Map args = new HashMap<>();
		args.put("routingType", routingType);
		args.put("sysId", sysId);
		args.put("routingName", routingName);
		args.put("execNo", execNo);
		args.put("status", status);
		args.put("sdate", sdate);
		args.put("edate", edate);
		// The raw list covers both the live and history tables, as the named query defines them.
		return super.getNamedQueryResult("queryScRoutingExecIncludeHisByUICondition", args);
	}
}
