/*
 * Gives ScDbconnExec records, keyed by ScDbconnExecId, all their persistence from the generic base
 * DAO. It adds and overrides no method.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScDbconnExec;
import com.ixvito.eip.bean.scheduling.ScDbconnExecId;
import com.ixvito.eip.dao.scheduling.ScDbconnExecDAO;

public class ScDbconnExecDAOImpl extends BaseGenericDAOSupport<ScDbconnExec, ScDbconnExecId> implements
		ScDbconnExecDAO {
}
