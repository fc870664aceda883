/*
 * Fact lookups all run through Hibernate named queries: each method copies its arguments into a
 * map keyed by parameter name and hands that map, with a query name, to the inherited
 * getNamedQueryResult, returning its list unchanged. Filtering by fact name, number, manager role,
 * disabled state or system membership therefore happens inside the named queries, not in Java. The
 * methods read no fields and share no state, so calls may come in any order and each depends only
 * on its own arguments.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.dao.hibernate.BaseDAOFactoryImpl;
import com.ixvito.base.dao.hibernate.BaseGenericDAOSupport;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.eip.bean.EipSystem;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.bean.VFact;
import com.ixvito.eip.dao.VFactDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VFact and String fix the inherited helper's entity and key types, yet some queries here return
 * EipUser or EipSystem lists, so the row type comes from each named query rather than from this
 * parameter.
 */
public class VFactDAOImpl extends BaseGenericDAOSupport<VFact, String> implements
		VFactDAO {
	private static final Logger log = LoggerFactory
			.getLogger(FactoryDAOImpl.class);
	private BaseDAOFactoryImpl bdfl;

	/**
	 * 按厂名模糊查询，并添加厂管理者过滤条件
	 */
	@Override
	public List<VFact> queryVFactByFactNameAndManager(String factName,
			String userId, boolean isSuperManager, boolean isSystemManager,
			String includeFactId, boolean includeDisabled)
			throws DAOException {
		// Map keys must match the parameter names declared in the named query exactly, because a
		// misspelled key never reaches the query parameter of that name; null arguments are stored
		// as null values, since HashMap accepts them.
		Map args = new HashMap();
		args.put("factName", factName);
		args.put("userId", userId);
		// The role flags are autoboxed to Boolean and passed alongside userId; how they widen or
		// narrow the result is decided inside the query.
		args.put("isSuperManager", isSuperManager);
		args.put("isSystemManager", isSystemManager);
		args.put("includeFactId", includeFactId);
		args.put("includeDisabled", includeDisabled );
		return super.getNamedQueryResult("queryVFactByFactNameAndManager", args);
	}

	/**
	 * by factNo & factName & disabled + manager
	 */
	@Override
	public List<VFact> queryVFactByNoAndNameAndDisabledAndManager(
			String factNo, String factName, boolean includeDisabled,
			String userId, boolean isSuperManager, boolean isSystemManager)
			throws DAOException {
		Map args = new HashMap();
		args.put("factNo", factNo);
		args.put("factName", factName);
		args.put("includeDisabled", includeDisabled);
		args.put("userId", userId);
		args.put("isSuperManager", isSuperManager);
		args.put("isSystemManager", isSystemManager);
		// This takes the same role filters as the query above plus factNo, but has no
		// includeFactId; the name passed must match a named query registered with Hibernate.
		return super.getNamedQueryResult(
				"queryVFactByNoAndNameAndDisabledAndManager", args);
	}

	/**
	 * 按厂名模糊查询，并添加厂管理者和部门不否存在过滤条件
	 */
	@Override
	public List<VFact> queryVFactByFactNameAndManagerAndDeptExists(
			String factName, String userId, boolean isSuperManager,
			boolean isSystemManager) throws DAOException {
		Map args = new HashMap();
		args.put("factName", factName);
		args.put("userId", userId);
		args.put("isSuperManager", isSuperManager);
		args.put("isSystemManager", isSystemManager);
		return super.getNamedQueryResult(
				"queryVFactByFactNameAndManagerAndDeptExists", args);
	}

	/**
	 * 按厂ID查询厂管理者
	 */
	@Override
	public List<EipUser> queryFactManagerByFactId(String factId)
			throws DAOException {
		HashMap args = new HashMap();
		args.put("factId", factId);
		// The rows come back typed as EipUser even though this DAO is generic over VFact; only
		// factId is bound.
		return super.getNamedQueryResult("queryFactManagerByFactId", args);
	}

	/**
	 * 按照厂ID查询系统
	 */
	@Override
	public List<EipSystem> queryEipSystemByFactId(String factId)
			throws DAOException {
		HashMap args = new HashMap();
		args.put("factId", factId);
		return super.getNamedQueryResult("queryEipSystemByFactId", args);
	}

	/**
	 * 模糊查询
	 */
	@Override
	public List<VFact> queryVFactByFactName(String factName)
			throws DAOException {
		Map args = new HashMap();
		args.put("factName", factName);
		return super.getNamedQueryResult("queryVFactByFactName", args);
	}
	
	/**
	 * 按厂ID查询跟当前厂没有做关联的系统.
	 */
	@Override
	public List<EipSystem> querySystemHasNotBeenSetInTheFactByFactIdAndSuperManager(
			String factId) throws DAOException {
		HashMap args = new HashMap();
		args.put("factId", factId);
		// Only factId is bound here, with no user or role argument, unlike the system-manager
		// variant below, which also binds userId.
		return super
				.getNamedQueryResult(
						"querySystemHasNotBeenSetInTheFactByFactIdAndSuperManager",
						args);
	}

	/**
	 * 根据当前的用户ID查询当前用户要管理的厂.
	 */
	@Override
	public List<VFact> queryManageFactsByFactManagerUserId(String userId)
			throws DAOException {
		HashMap args = new HashMap();
		args.put("userId", userId);
		return super.getNamedQueryResult("queryManageFactsByFactManagerUserId",
				args);
	}

	/**
	 * 查询指定人当前负责的厂跟哪些系统没有做关联.
	 */
	@Override
	public List<EipSystem> querySystemHasNotBeenSetInTheFactByFactIdAndSystemManager(
			String factId, String userId) throws DAOException {
		Map args = new HashMap();
		args.put("factId", factId);
		args.put("userId", userId);
		return super
				.getNamedQueryResult(
						"querySystemHasNotBeenSetInTheFactByFactIdAndSystemManager",
						args);
	}
	
	/**
	 * by factName & userId & includeFactId & includeDisabled + group manager
	 */
	@Override
	public List<VFact> queryVFactByFactNameAndGroupManager(String factName,
			String userId, String includeFactId, boolean includeDisabled)
			throws DAOException {
		// This group-manager variant binds userId but sends no isSuperManager or isSystemManager
		// flag to the query.
		Map args = new HashMap();
		args.put("factName", factName);
		args.put("userId", userId);
		args.put("includeFactId", includeFactId);
		args.put("includeDisabled", includeDisabled );
		return super.getNamedQueryResult("queryVFactByFactNameAndGroupManager", args);
	}

	/**
	 * by factNo & factName & disabled + group manager
	 */
	@Override
	public List<VFact> queryVFactByNoAndNameAndDisabledAndGroupManager(
			String factNo, String factName, boolean includeDisabled, String userId)
			throws DAOException {
		Map args = new HashMap();
		args.put("factNo", factNo);
		args.put("factName", factName);
		args.put("includeDisabled", includeDisabled);
		args.put("userId", userId);
		
		return super.getNamedQueryResult(
				"queryVFactByNoAndNameAndDisabledAndGroupManager", args);
	}
}
