/*
 * Stores and loads ScRoutingRuntime records keyed by a String runtime number. New numbers are
 * issued by the shared ID-encoding DAO, and the records belonging to a routing are listed through
 * queryScRoutingRuntimeByRouting.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScRoutingRuntime;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.scheduling.ScRoutingRuntimeDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScRoutingRuntimeDAOImpl extends BaseGenericDAOSupport<ScRoutingRuntime, String> implements ScRoutingRuntimeDAO {
	@Override
	public synchronized String generateId() throws DAOException {
		// The method is synchronized on this instance. SC_ROUTING_RUNTIME and RUNTIME_NO name the
		// target, and the encoding version is read from SysConf on every call.
		String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("SC_ROUTING_RUNTIME",
				"RUNTIME_NO", SysConf.getIdEncodeVer());
		return newId;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ScRoutingRuntime> queryByRouting(String routingNo) throws DAOException {
		// The routing number is keyed as routingNo, and a null value stays null in the HashMap.
		Map args = new HashMap<>();
		args.put("routingNo", routingNo);
		return (List<ScRoutingRuntime>)super.getNamedQueryResult(
				"queryScRoutingRuntimeByRouting", args);
	}

}
