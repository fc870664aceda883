/*
 * Reads and creates group records, identified by a String key, through the named-query helpers
 * inherited from GenericDAOSupport. Each query method copies its arguments into a raw map whose
 * keys must match the named query's parameters. It then returns either the full result list or a
 * single unique result cast to the expected type. New IDs come from the ID encoder reached through
 * DAOHelper, using the EIP_GROUP table, the GROUP_ID column and the configured encoding version.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.eip.bean.EipGroup;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.EipGroupDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipGroupDAOImpl extends GenericDAOSupport<EipGroup, String> implements EipGroupDAO {
	private static final Logger log = LoggerFactory.getLogger(EipGroupDAOImpl.class);

	/**
	 * The method is synchronized on this DAO instance, so threads sharing one object take turns
	 * asking the encoder for an ID; callers holding other instances are not serialized by this
	 * lock.
	 */
	@Override
	public synchronized String generateId() throws DAOException {
		String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("EIP_GROUP", "GROUP_ID", SysConf.getIdEncodeVer());
		return newId;
	}

	@Override
	public List<EipGroup> queryEnabledEipGroupWithMLByNameAndSystem(String groupType, String queryString, String systemId) throws DAOException {
		@SuppressWarnings("rawtypes")
		HashMap args = new HashMap();
		args.put("groupType", groupType);
		args.put("queryString", queryString);
		args.put("systemId", systemId);
		return super.getNamedQueryResult("queryEnabledEipGroupWithMLByNameAndSystem", args);
	}

	/**
	 * This method uses the single-result helper, so the named query is expected to match at most
	 * one group for this combination of type, name, system, company and group ID.
	 */
	@Override
	public EipGroup queryRepeatEipGropNameByCondition(String groupType, String name, String systemId, String factId, String groupId) throws DAOException {
		@SuppressWarnings("rawtypes")
		Map args = new HashMap();
		args.put("groupType", groupType);
		args.put("name", name);
		args.put("systemId", systemId);
		args.put("factId", factId);
		args.put("groupId", groupId);
		return (EipGroup) super.getUniqueNamedQueryResult("queryRepeatEipGropNameByCondition", args);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<EipGroup> queryEipGroupBySuperManager(String groupType, String groupName, String systemId, String factId, boolean includeDisabled) throws DAOException {
		HashMap args = new HashMap();
		args.put("groupType", groupType);
		args.put("groupName", groupName);
		args.put("systemId", systemId);
		args.put("factId", factId);
		// The boolean includeDisabled is autoboxed to a Boolean when it is put into the map, so
		// the query receives it as an object parameter.
		args.put("includeDisabled", includeDisabled);
		return super.getNamedQueryResult("queryEipGroupBySuperManager", args);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<EipGroup> queryEipGroupBySystemManager(String groupType, String userId, String groupName, String systemId, String factId, boolean includeDisabled) throws DAOException {
		Map args = new HashMap();
		args.put("groupType", groupType);
		args.put("userId", userId);
		args.put("groupName", groupName);
		args.put("systemId", systemId);
		args.put("factId", factId);
		args.put("includeDisabled", includeDisabled);
		return super.getNamedQueryResult("queryEipGroupBySystemManager", args);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<EipGroup> queryEipGroupByManager(String groupType, String userId, String groupName, String systemId, String factId, boolean includeDisabled) throws DAOException {
		Map args = new HashMap();
		args.put("groupType", groupType);
		args.put("userId", userId);
		args.put("groupName", groupName);
		args.put("systemId", systemId);
		args.put("factId", factId);
		args.put("includeDisabled", includeDisabled);
		return super.getNamedQueryResult("queryEipGroupByManager", args);
	}

	@Override
	public long getCountOfTheSameGroupName(String groupType, String groupName, String systemId, String factId, String groupId) throws DAOException {
		Map args = new HashMap();
		args.put("groupType", groupType);
		// The group name is stored under the key name, not groupName, which is the same key
		// queryRepeatEipGropNameByCondition uses, so the count query must declare its parameter as
		// name.
		args.put("name", groupName);
		args.put("systemId", systemId);
		args.put("factId", factId);
		args.put("groupId", groupId);
		// The unique result is cast to Long and unboxed into the primitive return value, so the
		// named query must yield a count.
		return (Long) super.getUniqueNamedQueryResult("getCountOfTheSameGroupName", args);
	}

	@Override
	public List<EipGroup> queryEipGroupByUserId(String userId) throws DAOException {
		Map args = new HashMap();
		args.put("userId", userId);
		return super.getNamedQueryResult("queryEipGroupByUserId", args);
	}

}
