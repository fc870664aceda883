/*
 * Stores and loads ScDbconn records, keyed by ScDbconnId, through the generic base DAO. It adds
 * one lookup that lists the records of a routing by running the named query
 * queryScDbconnByRouting.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScDbconn;
import com.ixvito.eip.bean.scheduling.ScDbconnId;
import com.ixvito.eip.dao.scheduling.ScDbconnDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScDbconnDAOImpl extends BaseGenericDAOSupport<ScDbconn, ScDbconnId> implements ScDbconnDAO {
	@Override
	@SuppressWarnings("unchecked")
	public List<ScDbconn> queryByRouting(String routingNo) throws DAOException {
		// The routing number goes in under the key routingNo, and a null value is kept as null
		// because HashMap allows it.
		Map args = new HashMap<>();
		args.put("routingNo", routingNo);
		return (List<ScDbconn>)super.getNamedQueryResult("queryScDbconnByRouting", args);
	}
}
