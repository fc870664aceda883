/*
 * Stores and loads ScNode records keyed by a String node number. New numbers come from the shared
 * ID-encoding DAO, and a routing's nodes are listed through the named query queryScNodeByRouting.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScNode;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.scheduling.ScNodeDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScNodeDAOImpl extends BaseGenericDAOSupport<ScNode, String> implements ScNodeDAO {
	@Override
	public synchronized String generateId() throws DAOException {
		// The method is synchronized on this DAO instance, so two callers on it never request a
		// number at the same time. SC_NODE and NODE_NO name the target, and the encoding version
		// is read from SysConf on every call.
		String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("SC_NODE",
				"NODE_NO", SysConf.getIdEncodeVer());
		return newId;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ScNode> queryByRouting(String routingNo) throws DAOException {
		// The routing number is keyed as routingNo for the named query.
		Map args = new HashMap<>();
		args.put("routingNo", routingNo);
		return (List<ScNode>)super.getNamedQueryResult("queryScNodeByRouting", args);
	}
}
