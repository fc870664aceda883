/*
 * Serves ScNodePathExec rows keyed by ScNodePathExecId and adds to the generic operations a lookup
 * that lists the rows for one exec number.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScNodePathExec;
import com.ixvito.eip.bean.scheduling.ScNodePathExecId;

import java.util.List;

/**
 * 所有nodepathexec相关表的dao共用的接口
 * */
public interface ScNodePathExecDAO extends
		GenericDAO<ScNodePathExec, ScNodePathExecId> {

	public List<ScNodePathExec> queryByExecNo(String execNo)
			throws DAOException;
}
