/*
 * Stores and loads ScRouting definitions keyed by a String routing number, with new numbers issued
 * by the shared ID-encoding DAO. Its lookups are named queries: single-row queries for one routing
 * or for counts, and list queries for filtered sets. Every query receives its arguments in a
 * HashMap under fixed key names. The usage count adds together the counts from the live execution
 * table and the history execution table.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScRouting;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.scheduling.ScRoutingDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScRoutingDAOImpl extends BaseGenericDAOSupport<ScRouting, String> implements ScRoutingDAO {
	@Override
	public synchronized String generateId() throws DAOException {
		// The method is synchronized on this instance, so callers of this DAO never request a
		// number concurrently. SC_ROUTING and ROUTING_NO name the target, and the encoding version
		// comes from SysConf.
		String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("SC_ROUTING",
				"ROUTING_NO", SysConf.getIdEncodeVer());
		return newId;
	}

	@Override
	public ScRouting findBySystemAndCorrCode(String sysId, String code) throws DAOException {
		// The system id and code are keyed as sysId and code.
		Map args = new HashMap<>();
		args.put("sysId", sysId);
		args.put("code", code);
		// The unique result is cast to ScRouting, so the query is expected to yield at most one
		// row.
		return (ScRouting)super.getUniqueNamedQueryResult("queryScRoutingBySystemAndCorrCode", args);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ScRouting> queryEnabledRouting() throws DAOException {
		// No arguments are passed: null is given in place of a parameter map.
		return (List<ScRouting>)super.getNamedQueryResult("queryEnabledScRouting", null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ScRouting> queryBySystemAndTypeAndNameAndDisabled(String sysId, String type, String name,
			boolean disabled) throws DAOException {
		// The boolean disabled is autoboxed to Boolean when it is stored, next to the three string
		// filters.
		Map args = new HashMap<>();
		args.put("sysId", sysId);
		args.put("routingType", type);
		args.put("routingName", name);
		args.put("disabled", disabled);
		return (List<ScRouting>)super.getNamedQueryResult("queryScRoutingBySystemAndTypeAndNameAndDisabled", args);
	}

	@Override
	public long getCountBySystemAndNameRouting(String sysId, String routingName, String routingNo)
			throws DAOException {
		// All three values are bound. The routing number is passed with the name, so the query can
		// tell that routing apart from the others it counts.
		Map args = new HashMap<>();
		args.put("sysId", sysId);
		args.put("routingName", routingName);
		args.put("routingNo", routingNo);
		// The single result is cast to Long and unboxed to long.
		return (Long)super.getUniqueNamedQueryResult("queryScRoutingCountBySystemAndNameAndRouting", args);
	}

	@Override
	public long getCountBySystemAndCodeRouting(String sysId, String code, String routingNo) throws DAOException {
		// The arguments follow the same pattern as the name check, with code in place of
		// routingName.
		Map args = new HashMap<>();
		args.put("sysId", sysId);
		args.put("code", code);
		args.put("routingNo", routingNo);
		return (Long)super.getUniqueNamedQueryResult("queryScRoutingCountBySystemAndCodeAndRouting", args);
	}

	@Override
	public long getExecCountByRouting(String routingNo) throws DAOException {
		Map args = new HashMap<>();
		args.put("routingNo", routingNo);
		// Both queries reuse the same args map, so each one receives routingNo. For example, 3
		// live executions plus 5 history executions return 8.
		long execCount = (Long)super.getUniqueNamedQueryResult("getScRoutingExecCountByRouting", args);
		long execHisCount = (Long)super.getUniqueNamedQueryResult("getScRoutingExecHisCountByRouting", args);
		return execCount + execHisCount;
	}
}
