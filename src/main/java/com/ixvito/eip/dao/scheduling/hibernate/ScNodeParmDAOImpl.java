/*
 * Stores and loads ScNodeParm records, keyed by ScNodeParmId, through the generic base DAO. It
 * lists the parameters of one node by running the named query queryScNodeParmByNode.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScNodeParm;
import com.ixvito.eip.bean.scheduling.ScNodeParmId;
import com.ixvito.eip.dao.scheduling.ScNodeParmDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScNodeParmDAOImpl extends BaseGenericDAOSupport<ScNodeParm, ScNodeParmId> implements ScNodeParmDAO {
	@Override
	@SuppressWarnings("unchecked")
	public List<ScNodeParm> queryByNode(String nodeNo) throws DAOException {
		// The node number is keyed as nodeNo, and a null value stays null in the HashMap.
		Map args = new HashMap<>();
		args.put("nodeNo", nodeNo);
		return (List<ScNodeParm>)super.getNamedQueryResult("queryScNodeParmByNode", args);
	}
}
