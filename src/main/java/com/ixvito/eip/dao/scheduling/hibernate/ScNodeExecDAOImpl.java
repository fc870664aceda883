/*
 * Stores and loads ScNodeExec records, keyed by ScNodeExecId, through the generic base DAO. It
 * also lists the node rows of one execution by running queryScNodeExecByExecNo with that execution
 * number.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScNodeExec;
import com.ixvito.eip.bean.scheduling.ScNodeExecId;
import com.ixvito.eip.dao.scheduling.ScNodeExecDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScNodeExecDAOImpl extends BaseGenericDAOSupport<ScNodeExec, ScNodeExecId> implements ScNodeExecDAO {
	@Override
	@SuppressWarnings("unchecked")
	public List<ScNodeExec> queryByExecNo(String execNo) throws DAOException {
		// The execution number is passed under the key execNo, and a null value stays null in the
		// HashMap.
		Map args = new HashMap<>();
		args.put("execNo", execNo);
		return (List<ScNodeExec>)super.getNamedQueryResult("queryScNodeExecByExecNo", args);
	}
}
