/*
 * Serves ScNodeExec rows keyed by ScNodeExecId and adds to the generic operations a lookup that
 * returns the rows recorded under one exec number.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScNodeExec;
import com.ixvito.eip.bean.scheduling.ScNodeExecId;

import java.util.List;

/**
 * 所有nodeexec相关表的dao共用的接口
 * */
public interface ScNodeExecDAO extends GenericDAO<ScNodeExec, ScNodeExecId> {

	public List<ScNodeExec> queryByExecNo(String execNo) throws DAOException;
}
