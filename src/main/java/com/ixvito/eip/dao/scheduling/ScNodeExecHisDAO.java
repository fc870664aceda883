/*
 * Reads ScNodeExecHis history rows keyed by ScNodeExecHisId and extends the generic operations
 * with a list lookup by exec number.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScNodeExecHis;
import com.ixvito.eip.bean.scheduling.ScNodeExecHisId;

import java.util.List;

/**
 * 所有nodeexechis相关表的dao共用的接口
 * */
public interface ScNodeExecHisDAO extends
		GenericDAO<ScNodeExecHis, ScNodeExecHisId> {

	public List<ScNodeExecHis> queryByExecNo(String execNo)
			throws DAOException;
}
