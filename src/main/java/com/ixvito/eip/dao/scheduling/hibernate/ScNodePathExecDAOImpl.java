/*
 * Stores and loads ScNodePathExec records, keyed by ScNodePathExecId, through the generic base
 * DAO. It lists the path rows of one execution by running queryScNodePathExecByExecNo.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScNodePathExec;
import com.ixvito.eip.bean.scheduling.ScNodePathExecId;
import com.ixvito.eip.dao.scheduling.ScNodePathExecDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScNodePathExecDAOImpl extends BaseGenericDAOSupport<ScNodePathExec, ScNodePathExecId> implements
		ScNodePathExecDAO {
	@Override
	@SuppressWarnings("unchecked")
	public List<ScNodePathExec> queryByExecNo(String execNo) throws DAOException {
		// The execution number is passed under execNo, and a null value stays null in the HashMap.
		Map args = new HashMap<>();
		args.put("execNo", execNo);
		return (List<ScNodePathExec>)super.getNamedQueryResult("queryScNodePathExecByExecNo", args);
	}
}
