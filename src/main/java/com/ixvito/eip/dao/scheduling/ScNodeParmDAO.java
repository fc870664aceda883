/*
 * Handles ScNodeParm rows keyed by ScNodeParmId and adds to the generic operations a lookup that
 * lists the rows belonging to one node id.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScNodeParm;
import com.ixvito.eip.bean.scheduling.ScNodeParmId;

import java.util.List;

/**
 * 所有nodeparm相关表的dao共用的接口
 * */
public interface ScNodeParmDAO extends GenericDAO<ScNodeParm, ScNodeParmId> {

	public List<ScNodeParm> queryByNode(String nodeId) throws DAOException;
}
