/*
 * Stores and loads ScRoutingOwner records, keyed by ScRoutingOwnerId, through the generic base
 * DAO. It lists the owner rows attached to one execution by running queryScRoutingOwnerByExecNo.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScRoutingOwner;
import com.ixvito.eip.bean.scheduling.ScRoutingOwnerId;
import com.ixvito.eip.dao.scheduling.ScRoutingOwnerDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScRoutingOwnerDAOImpl extends BaseGenericDAOSupport<ScRoutingOwner, ScRoutingOwnerId> implements
		ScRoutingOwnerDAO {
	@Override
	@SuppressWarnings("unchecked")
	public List<ScRoutingOwner> queryByExecNo(String execNo) throws DAOException {
		// The execution number is passed under execNo, and a null value stays null in the HashMap.
		Map args = new HashMap<>();
		args.put("execNo", execNo);
		return (List<ScRoutingOwner>)super.getNamedQueryResult("queryScRoutingOwnerByExecNo", args);
	}
}
