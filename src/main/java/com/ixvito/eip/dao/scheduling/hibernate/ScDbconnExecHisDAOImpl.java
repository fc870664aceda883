/*
 * Gives ScDbconnExecHis records, keyed by ScDbconnExecHisId, the generic base DAO's persistence
 * unchanged, and declares no members of its own.
 */
package com.ixvito.eip.dao.scheduling.hibernate;

import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.eip.bean.scheduling.ScDbconnExecHis;
import com.ixvito.eip.bean.scheduling.ScDbconnExecHisId;
import com.ixvito.eip.dao.scheduling.ScDbconnExecHisDAO;

public class ScDbconnExecHisDAOImpl extends BaseGenericDAOSupport<ScDbconnExecHis, ScDbconnExecHisId> implements
		ScDbconnExecHisDAO {
}
