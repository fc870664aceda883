/*
 * Stores and loads ScNodePath records, keyed by ScNodePathId, through the generic base DAO. It can
 * count the paths attached to a node with a unique-result query, and it lists a routing's paths
 * with queryScNodePathByRouting.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScNodePath;
import com.ixvito.eip.bean.scheduling.ScNodePathId;
import com.ixvito.eip.dao.scheduling.ScNodePathDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScNodePathDAOImpl extends BaseGenericDAOSupport<ScNodePath, ScNodePathId> implements ScNodePathDAO {
	@Override
	public long getCountByNode(String nodeNo) throws DAOException {
		Map args = new HashMap<>();
		args.put("nodeNo", nodeNo);
		// The single result is cast to Long and then unboxed into the primitive long that the
		// method returns.
		return (Long)super.getUniqueNamedQueryResult("getScNodePathCountByNode", args);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ScNodePath> queryByRouting(String routingNo) throws DAOException {
		// The routing number is keyed as routingNo for the named query.
		Map args = new HashMap<>();
		args.put("routingNo", routingNo);
		return (List<ScNodePath>)super.getNamedQueryResult("queryScNodePathByRouting", args);
	}
}
