/*
 * Looks up company administrator records, keyed by EipFactAdminId, through the named Hibernate
 * queries inherited from GenericDAOSupport. Each method puts one argument into a raw HashMap,
 * whose key must match the named query's parameter, and returns the query's result list unchanged.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.bean.EipFactAdmin;
import com.ixvito.eip.bean.EipFactAdminId;
import com.ixvito.eip.dao.EipFactAdminDAO;

import java.util.HashMap;
import java.util.List;

public class EipFactAdminDAOImpl extends GenericDAOSupport<EipFactAdmin, EipFactAdminId> implements EipFactAdminDAO {

	@SuppressWarnings({ "rawtypes" })
	@Override
	public List<EipFactAdmin> queryFactAdminByFactId(String factId) throws DAOException {
		HashMap args = new HashMap();
		args.put("factId", factId);
		return super.getNamedQueryResult("queryFactAdminByFactId", args);
	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	public List<EipFactAdmin> queryFactAdminByUserId(String userId) throws DAOException {
		HashMap args = new HashMap();
		args.put("userId", userId);
		return super.getNamedQueryResult("queryFactAdminByUserId", args);
	}

}
