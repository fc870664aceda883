/*
 * Data access for factory records keyed by a composite FactoryId. It covers id issuance, lookups
 * by number or name, searches scoped to super, system and ordinary managers, an enabled lookup,
 * history rows, factory manager users and a factory-number existence check. Every query method
 * builds a parameter map and runs a named query through the inherited support, returning a list, a
 * single bean or a scalar. generateId instead asks the shared id encoder for the next FACT_ID
 * under the configured version.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.bean.Factory;
import com.ixvito.eip.bean.FactoryId;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.FactoryDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 廠別Factory Data access class<br>
 * 封裝Factory DAO
 */
public class FactoryDAOImpl extends GenericDAOSupport<Factory, FactoryId> implements FactoryDAO {

	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(FactoryDAOImpl.class);

	@Override
	public synchronized String generateId() throws DAOException {
		// Calls on this instance are serialized; the encoder is keyed on table EIP_FACT and column
		// FACT_ID.
		String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("EIP_FACT", "FACT_ID", SysConf.getIdEncodeVer());
		return newId;
	}

	@Override
	public List<Factory> queryByFactNo(final String factNo) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("factNo", factNo);
		List<Factory> list = super.getNamedQueryResult("queryFactoryByFactNo", args);
		return list;
	}

	@Override
	public List<Factory> queryByFactName(final String factName) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("factName", factName);
		List<Factory> list = super.getNamedQueryResult("queryFactoryByFactName", args);
		return list;
	}

	@Override
	public List<Factory> queryBySuperManager(final String factNO, final String factName, final boolean includeDisabled) throws DAOException {
		// The key is factNO with a capital O, and the named query must use that exact name;
		// queryByFactNo binds factNo instead. The system-manager and manager searches below use
		// factNO as well.
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("factNO", factNO);
		args.put("factName", factName);
		// The includeDisabled flag is bound as a parameter, so the named query decides whether
		// disabled factories appear.
		args.put("includeDisabled", includeDisabled);
		List<Factory> menus = super.getNamedQueryResult("queryFactoryBySuperManager", args);
		return menus;
	}

	@Override
	public List<Factory> queryFactoryBySystemManager(String userId, final String factNO, final String factName, final boolean includeDisabled) throws DAOException {

		// Takes the same parameters as the super-manager search plus the caller's userId, run
		// under a different named query.
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		args.put("factNO", factNO);
		args.put("factName", factName);
		args.put("includeDisabled", includeDisabled);
		List<Factory> factories = super.getNamedQueryResult("queryFactoryBySystemManager", args);
		return factories;

	}

	/**
	 * 一般管理員查詢廠別
	 * 
	 */
	@Override
	public List<Factory> queryByManager(final String userId, final String factNO, final String factName, final boolean includeDisabled) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		args.put("factNO", factNO);
		args.put("factName", factName);
		args.put("includeDisabled", includeDisabled);
		List<Factory> menus = super.getNamedQueryResult("queryFactoryByManager", args);
		return menus;
	}

	@Override
	public Factory queryByExistEnable(final String factId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("factId", factId);
		// Unique-result query: null when no row matches the factId.
		Factory factory = super.getUniqueNamedQueryResult("queryFactoryByFactidEnable", args);
		return factory;
	}

	@Override
	public List<Factory> queryByFactNameAndUserIdAndManager(final String factName, final String userId, final boolean isSuperManager) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("factName", factName);
		args.put("userId", userId);
		args.put("isSuperManager", isSuperManager);
		// isSuperManager is bound as a query parameter, so one named query serves both roles.
		List<Factory> menus = super.getNamedQueryResult("queryByFactNameAndUserIdAndManager", args);
		return menus;
	}

	@Override
	public Factory queryUpdFactoryByFactId(final String factId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("factId", factId);
		// Another single-row lookup by factId; null when nothing matches.
		Factory factory = super.getUniqueNamedQueryResult("queryUpdFactoryByFactId", args);
		return factory;
	}

	@Override
	public List<Factory> queryHistoryFactoryByFactId(final String factId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("factId", factId);
		// Returns every row the named query finds for the factId, in the order that query defines.
		List<Factory> factory = super.getNamedQueryResult("queryHistoryFactoryByFactId", args);
		return factory;
	}

	@Override
	public List<EipUser> queryEipUserWhoIsNotFactAdminByFactIdAndUserInfo(String factId, String userName) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("factId", factId);
		args.put("userName", userName);
		// Filters users by the given name text against the factory id, in a named query that
		// returns users rather than factories.
		List<EipUser> users = super.getNamedQueryResult("queryEipUserWhoIsNotFactAdminByFactIdAndUserInfo", args);
		return users;
	}

	@Override
	public List<EipUser> queryFactManagersByFactId(String factId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("factId", factId);
		List<EipUser> users = super.getNamedQueryResult("queryFactManagersByFactId", args);
		return users;
	}

	@Override
	public Integer queryMaxFactoryItemIdByFactId(String factId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("factId", factId);
		// The highest item id for the factId, passed through unchanged as the Integer from the
		// query.
		Integer maxItemId = super.getUniqueNamedQueryResult("queryMaxFactoryItemIdByFactId", args);
		return maxItemId;
	}

	@Override
	public boolean isFactNoExistedByFactIdAndFactNo(String factId, String factNo) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("factId", factId);
		args.put("factNo", factNo);
		// True only when the count is above zero; for example, 1 gives true and 0 gives false.
		Long count = super.getUniqueNamedQueryResult("isFactNoExistedByFactIdAndFactNo", args);
		if (count > 0)
			return true;
		return false;
	}

}
