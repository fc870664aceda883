/*
 * Manages ScRouting rows with String keys: besides id generation it finds one routing by system
 * and code, lists enabled routings or filters them by system, type, name and disabled state, and
 * returns counts for duplicate-name and duplicate-code checks within one routing type and for exec
 * plans that reference a routing.
 */
package com.ixvito.eip.dao.scheduling;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.GenericDAO;
import com.ixvito.eip.bean.scheduling.ScRouting;

import java.util.List;

/**
 * 所有scroutings相关表的dao共用的接口
 * */
public interface ScRoutingDAO extends GenericDAO<ScRouting, String> {

	/**
	 * 生成routingId
	 * 
	 * @throws DAOException
	 */
	public String generateId() throws DAOException;

	public List<ScRouting> queryEnabledRouting() throws DAOException;

	/**
	 * Returns one ScRouting, not a list, for the given system id and corrCode pair.
	 */
	public ScRouting findBySystemAndCorrCode(String systemId,
			String corrCode) throws DAOException;

	/**
	 * The flag here is named excludeDisabled, the opposite sense to the includeDisabled flags
	 * taken by the fact queries.
	 */
	public List<ScRouting> queryBySystemAndTypeAndNameAndDisabled(
			String systemId, String routingType, String routingName,
			boolean excludeDisabled) throws DAOException;

	/**
	 * 相同作业类型的路线是否有重名的
	 * 
	 * @throws DAOException
	 */
	public long getCountBySystemAndNameRouting(String systemId,
			String routingType, String routingName) throws DAOException;

	/**
	 * 相同作业类型的路线是否有重coderouting
	 * 
	 * @throws DAOException
	 */
	public long getCountBySystemAndCodeRouting(String systemId,
			String routingType, String routingCode) throws DAOException;

	/**
	 * 引用了这个Routing的执行计划的数量
	 * 
	 * @throws DAOException
	 */
	public long getExecCountByRouting(String routingId) throws DAOException;
}
