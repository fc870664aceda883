/*
 * Gives data access to ScDbconn rows keyed by ScDbconnId and adds to the generic operations a
 * lookup of rows by routing id.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScDbconn;
import com.ixvito.eip.bean.scheduling.ScDbconnId;

import java.util.List;

/**
 * 所有dbconn相关表的dao共用的接口
 * */
public interface ScDbconnDAO extends GenericDAO<ScDbconn, ScDbconnId> {

	public List<ScDbconn> queryByRouting(String routingId)
			throws DAOException;
}
