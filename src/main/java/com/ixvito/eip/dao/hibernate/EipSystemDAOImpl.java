/*
 * Data access for EipSystem records, built on GenericDAOSupport. Most lookups put their named
 * parameters into a map and hand it, with a named query, to the base class. The two system
 * searches instead build native SQL that reads a locale-specific name column, and the manager
 * check builds an HQL count. Callers get lists of EipSystem entities, or a boolean that is true
 * when a count is above zero. New identifiers come from the shared ID encoder that the DAO factory
 * provides.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.bean.EipSystem;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.EipSystemDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipSystemDAOImpl extends GenericDAOSupport<EipSystem, String>
	implements EipSystemDAO
{
	/**
	 * Asks the factory's ID encoder for the next SYS_ID of EIP_SYSTEM under the configured
	 * encoding version; synchronized, so concurrent calls on this instance request ids one at a
	 * time.
	 */
	@Override
	public synchronized String generateId() throws DAOException
	{
		String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId("EIP_SYSTEM",
			"SYS_ID", SysConf.getIdEncodeVer());
		return newId;
	}

	@Override
	public List<EipSystem> queryByIsDisabled(boolean isDisabled) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("isDisabled", isDisabled);
		return super.getNamedQueryResult("queryEipSystemByIsDisabled", args);
	}

	/**
	 * Searches every system by localized name with native SQL; {s.name} and {s.*} are Hibernate
	 * alias placeholders resolved through entityMap, which maps alias s to EipSystem, and
	 * selecting s.name as {s.name} fills the entity's name with the localized text instead of the
	 * stored column.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<EipSystem> queryEipSystemBySuperManager(String systemName, boolean isDisable)
		throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("systemName", systemName);
		// The SQL predicate (1=:isDisable or is_disabled=0) lets disabled systems through only
		// when isDisable binds as 1; otherwise just rows with is_disabled=0 remain.
		args.put("isDisable", isDisable);

		Map<String, Class<?>> entityMap = new HashMap<String, Class<?>>();
		entityMap.put("s", EipSystem.class);

		StringBuilder sb = new StringBuilder();
		// The inner select reads the column name_ followed by the current closest locale and falls
		// back to name_en through nvl, so a locale that prints as zh_TW reads name_zh_TW. The
		// outer filter is a case-insensitive substring match on that name, and rows come back
		// ordered by seq.
		sb.append("select s.name as {s.name},{s.*} from (")
				.append("select nvl(name_")
				.append(LocaleUtils.getCurrentClosestLocale())
				.append(",name_en) as name, m.*")
				.append(" from eip_system m")
				.append(" where (1=:isDisable or is_disabled=0)")
				.append(") s")
				.append(" where lower(s.name) like lower('%'||:systemName||'%')")
				.append(" order by s.seq");

		return super.getNativeQueryResult(sb.toString(), args, entityMap);
	}

	/**
	 * Same localized search as the super-manager version, but the join to eip_system_manager on
	 * sys_id with user_id equal to userId keeps only systems linked to that user.
	 */
	@Override
	public List<EipSystem> queryEipSystemByManager(String systemName, boolean isDisable,
		String userId) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("systemName", systemName);
		args.put("isDisable", isDisable);
		args.put("userId", userId);

		Map<String, Class<?>> entityMap = new HashMap<String, Class<?>>();
		entityMap.put("s", EipSystem.class);

		StringBuilder sb = new StringBuilder();
		sb.append("select s.name as {s.name},{s.*} from (")
				.append("select nvl(name_")
				.append(LocaleUtils.getCurrentClosestLocale())
				.append(",name_en) as name, m.*")
				.append(" from eip_system m")
				.append(" where (1=:isDisable or is_disabled=0)")
				.append(") s,eip_system_manager mg")
				.append(" where s.sys_id = mg.sys_id")
				.append(" and mg.user_id=:userId")
				.append(" and lower(s.name) like lower('%'||:systemName||'%')")
				.append(" order by s.seq");

		return super.getNativeQueryResult(sb.toString(), args, entityMap);
	}

	@Override
	public List<EipSystem> queryByIsIncludeDisabled(boolean includeDisabled) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("includeDisabled", includeDisabled);
		return super.getNamedQueryResult("queryEipSystemByIsIncludeDisabled", args);
	}

	@Override
	public List<EipSystem> queryByManagerAndIsIncludeDisabled(String userId, boolean includeDisabled) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		args.put("includeDisabled", includeDisabled);
		return super.getNamedQueryResult("queryEipSystemByManagerAndIsIncludeDisabled", args);
	}

	@Override
	public List<EipSystem> queryByContextPath(String contextPath) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("contextPath", contextPath);
		return super.getNamedQueryResult("queryEipSystemByContextPath", args);
	}

	@Override
	public List<EipSystem> queryHasEnabledSysMenu() throws DAOException
	{
		// This named query takes no parameters, so null is passed in place of an argument map.
		return super.getNamedQueryResult("queryEipSystemHasEnabledSysMenu",null);
	}
	
	@Override
	public List<EipSystem> queryByUser(String userId) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		return super.getNamedQueryResult("queryEipSystemByUser", args);
	}

	@Override
	public List<EipSystem> queryEnabledEipSystemByManager(String userId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		return super.getNamedQueryResult("queryEnabledEipSystemByManager", args);
	}

	@Override
	public List<EipSystem> queryByRightAndSysNameAndIsDisabled(String name, String userId,
			boolean isSuperManager, boolean isDisabled) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("sysName", name);
		args.put("userId", userId);
		args.put("isSuperManager", isSuperManager);
		args.put("isDisabled", isDisabled);
		return super.getNamedQueryResult("queryEipSystemByRightAndSysNameAndIsDisabled", args);
	}

	@Override
	public List<EipSystem> queryByRightAndIsDisabled(String userId, boolean isSuperManager,
			boolean isDisabled) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		args.put("isSuperManager", isSuperManager);
		args.put("isDisabled", isDisabled);
		// Binds userId, isSuperManager and isDisabled to a named query whose name ends in
		// IsIncludeDisabled; the query text decides how isDisabled is applied.
		return super.getNamedQueryResult("queryEipSystemByRightAndIsIncludeDisabled", args);
	}

	@Override
	public boolean isContextPathExisted(String contextPath, String systemId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("contextPath", contextPath);
		args.put("systemId", systemId);
		// The named count is unboxed from Long; any value above zero means the path is already
		// taken, and systemId is bound alongside it.
		long counter = (Long)super.getUniqueNamedQueryResult("isContextPathExisted", args);
		if(counter > 0L){
			return true;
		}
		return false;
	}

	@Override
	public boolean isSystemNameExisted(String sysName, String systemId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		// Blank names are replaced by a fixed placeholder string; any other name is trimmed and
		// lower-cased, so "  HR Portal " is bound as "hr portal" and the comparison works on
		// normalized text.
		args.put("sysName", StringUtils.isBlank(sysName) ? "!@-1@!" : sysName.trim().toLowerCase());
		args.put("systemId", systemId);
		long counter = (Long)super.getUniqueNamedQueryResult("isSystemNameExisted", args);
		if(counter > 0L){
			return true;
		}
		return false;
	}

	@Override
	public boolean isEnabledSystemManager(String userId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		StringBuilder sb = new StringBuilder();
		// HQL over the entity model: counts EipSystem rows joined through the managers association
		// to a manager whose id equals userId; any positive count yields true.
		sb.append("select count(*)")
		  .append(" from EipSystem m")
		  .append(" join m.managers mgr")
		  .append(" where mgr.id=:userId");
		long count = (Long)super.getUniqueResult(sb.toString(), args);
		if(count > 0L){
			return true;
		}
		return false;
	}

	@Override
	public List<EipSystem> queryEipSystemByGroupManagerAndIncludeDisabled(String userId,
			boolean includeDisabled) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		args.put("includeDisabled", includeDisabled);
		return super.getNamedQueryResult("queryEipSystemByGroupManagerAndIncludeDisabled", args);
	}
}
