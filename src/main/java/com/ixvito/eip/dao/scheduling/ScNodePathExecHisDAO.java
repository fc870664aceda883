/*
 * Reads ScNodePathExecHis history rows, keyed by the ScNodePathExecId type, and adds to the
 * generic operations a list lookup by exec number.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScNodePathExecHis;
import com.ixvito.eip.bean.scheduling.ScNodePathExecId;

import java.util.List;

/**
 * 所有nodepathexechis相关表的dao共用的接口
 * */
public interface ScNodePathExecHisDAO extends
		GenericDAO<ScNodePathExecHis, ScNodePathExecId> {

	public List<ScNodePathExecHis> queryByExecNo(
			String execNo) throws DAOException;
}
