/*
 * Reads host manager assignments for a host, and looks up users for a host and a search condition.
 * Both go through named queries with parameters bound by name in a fresh map.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.bean.MtHostManager;
import com.ixvito.eip.bean.MtHostManagerId;
import com.ixvito.eip.dao.MtHostManagerDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtHostManagerDAOImpl extends
		BaseGenericDAOSupport<MtHostManager, MtHostManagerId> implements
		MtHostManagerDAO {

	@Override
	public List<MtHostManager> queryByHost(String hostId) throws DAOException {

		Map args = new HashMap();
		args.put("hostId", hostId);

		// The cast to a typed list is unchecked; the real element type is whatever the named query
		// selects.
		return (List<MtHostManager>) super.getNamedQueryResult(
				"queryMtHostManagerByHost", args);
	}

	@Override
	public List<EipUser> queryEipUserByNotHostManagerAndCondition(String hostId,
			String condition) throws DAOException {
		
		Map args = new HashMap();
		args.put("hostId", hostId);
		args.put("condition", condition);
		

		return (List<EipUser>) super.getNamedQueryResult("queryEipUserByNotHostManagerAndCondition", args);
	}
}
