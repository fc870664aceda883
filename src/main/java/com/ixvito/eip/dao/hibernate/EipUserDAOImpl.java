/*
 * Data access for EipUser covering login lookups, user searches scoped by super manager, manager,
 * factory manager or department, duplicate-login checks and several related user lists. Each
 * method packs its filter values into a parameter map and runs a named query through
 * GenericDAOSupport, and count methods narrow the returned Long to an int. The sorted manager and
 * department listings instead fetch the named query's text, let getHql append an order by clause
 * chosen from orderByMap and the current locale, and run the result as a paged query. New ids come
 * from the shared ID encoder.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.ObjectUtils;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.EipUserDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipUserDAOImpl extends GenericDAOSupport<EipUser, String> implements EipUserDAO
{
	/**
	 * Sort keys accepted by getHql; it checks an incoming orderBy against these keys and uses name
	 * for anything absent. Filled once when the class loads.
	 */
	private static Map<String, String> orderByMap = new HashMap<String, String>();

	static {
		orderByMap.put("name", "u.name");
		orderByMap.put("loginId", "u.login_id");
		orderByMap.put("email", "u.email");
		orderByMap.put("pnlNo", "u.pnl_no");
		orderByMap.put("fact.name", "u.fact_name");
		orderByMap.put("dept.name", "u.dept_name");
		orderByMap.put("superManager", "u.super_manager");
		orderByMap.put("disabled", "u.is_disabled");
	}

	/**
	 * Requests the next USER_ID for EIP_USER from the factory's ID encoder under the configured
	 * version; synchronized on this instance so concurrent requests are issued one after another.
	 */
	@Override
	public synchronized String generateId() throws DAOException
	{
		String newId = DAOHelper.getDAOF().getIDEncodeDAO()
				.generateId("EIP_USER", "USER_ID", SysConf.getIdEncodeVer());
		return newId;
	}

	@Override
	public EipUser findByLogin(String login) throws DAOException
	{
		EipUser eipUser;
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("login", login);
		eipUser = (EipUser) super.getUniqueNamedQueryResult("queryEipUserByLogin", args);

		return eipUser;
	}

	/**
	 * The password is bound exactly as received, with no hashing here, so callers must pass the
	 * same form that the named query compares against.
	 */
	@Override
	public EipUser findByLoginAndPassword(String login, String md5Password) throws DAOException
	{
		EipUser eipUser;
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("login", login);
		args.put("password", md5Password);
		eipUser = (EipUser) super.getUniqueNamedQueryResult("queryEipUserByLoginAndPassword", args);

		return eipUser;
	}

	@Override
	public int queryEipUserCountBySuperMangaer(String loginId, String factId, String deptId, String pnlNo, String name, String nameEn, String eMail, boolean includeDisabled) throws DAOException
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("loginId", loginId);
		args.put("factId", factId);
		args.put("deptId", deptId);
		args.put("pnlNo", pnlNo);
		args.put("name", name);
		args.put("nameEn", nameEn);
		args.put("eMail", eMail);
		args.put("includeDisabled", includeDisabled);

		// The count comes back as a Long and is narrowed to int with intValue.
		return ((Long) super.getUniqueNamedQueryResult("queryEipUserCountBySuperMangaer", args)).intValue();
	}

	@Override
	public List<EipUser> queryEipUserBySuperMangaer(String loginId, String factId, String deptId, String pnlNo, String name, String nameEn, String eMail, boolean showNoAccount, boolean includeDisabled, String orderBy, boolean isAsc) throws DAOException
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("loginId", loginId);
		args.put("factId", factId);
		args.put("deptId", deptId);
		args.put("pnlNo", pnlNo);
		args.put("name", name);
		args.put("nameEn", nameEn);
		args.put("eMail", eMail);
		args.put("showNoAccount", showNoAccount);
		args.put("includeDisabled", includeDisabled);

		// Unlike the manager and department listings, this runs the named query as it stands
		// through getNamedQueryResult, so the order of the results comes from the query text.
		return super.getNamedQueryResult("queryEipUserBySuperMangaer", args);
	}

	@Override
	public List<EipUser> queryInactiveBySuperMangaer(String loginId, String factId, String deptId, String pnlNo, String name, String nameEn, String eMail) throws DAOException
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("loginId", loginId);
		args.put("factId", factId);
		args.put("deptId", deptId);
		args.put("pnlNo", pnlNo);
		args.put("name", name);
		args.put("nameEn", nameEn);
		args.put("eMail", eMail);

		return super.getNamedQueryResult("queryInactiveEipUserBySuperMangaer", args);
	}

	/**
	 * Builds the final HQL as the named query's text followed by an order by clause on alias u, so
	 * the named query must name the user u. For example, orderBy "dept.name" under zh_TW with
	 * isAsc false gives "... order by u.dept.nameZhTw desc", and orderBy "email" with isAsc true
	 * gives "... order by u.email asc".
	 */
	private String getHql(String nameQuery, String orderBy, boolean isAsc)
	{
		// Null or unknown keys fall back to name, so only keys listed in orderByMap are ever
		// concatenated into the query text.
		if (orderBy == null || !orderByMap.containsKey(orderBy))
		{
			orderBy = "name";
		}
		StringBuilder hql = new StringBuilder();
		hql.append(super.getNamedQueryString(nameQuery))
				.append(" order by ").append("u.");
		if (ObjectUtils.equalsAny(orderBy, new Object[] { "fact.name", "dept.name" }))
		{
			// Compares the locale's toString with exactly "zh_TW"; every other locale, other
			// Chinese variants included, sorts on the En property.
			boolean isZhTw = "zh_TW".equals(LocaleUtils.getCurrentClosestLocale().toString());
			if (isZhTw)
				hql.append(orderBy).append("ZhTw");
			else
				hql.append(orderBy).append("En");
		} else
		{
			hql.append(orderBy);
		}
		hql.append(isAsc ? " asc" : " desc");

		return hql.toString();
	}

	@Override
	public int queryEipUserCountByMangaer(String loginId, String factId, String deptId, String pnlNo, String name, String nameEn, String eMail, String userId, String loginDeptId, boolean includeDisabled) throws DAOException
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("loginId", loginId);
		args.put("factId", factId);
		args.put("deptId", deptId);
		args.put("pnlNo", pnlNo);
		args.put("name", name);
		args.put("nameEn", nameEn);
		args.put("eMail", eMail);
		args.put("userId", userId);
		args.put("loginDeptId", loginDeptId);
		args.put("includeDisabled", includeDisabled);

		return ((Long) super.getUniqueNamedQueryResult("queryEipUserCountByMangaer", args)).intValue();
	}

	@Override
	public List<EipUser> queryEipUserByMangaer(String loginId, String factId, String deptId, String pnlNo, String name, String nameEn, String eMail, String userId, String loginDeptId, boolean includeDisabled, String orderBy, boolean isAsc) throws DAOException
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("loginId", loginId);
		args.put("factId", factId);
		args.put("deptId", deptId);
		args.put("pnlNo", pnlNo);
		args.put("name", name);
		args.put("nameEn", nameEn);
		args.put("eMail", eMail);
		args.put("userId", userId);
		args.put("loginDeptId", loginDeptId);
		args.put("includeDisabled", includeDisabled);

		// Fetches every match: the window starts at 0 and allows up to Integer.MAX_VALUE rows.
		String hql = getHql("queryEipUserByMangaer", orderBy, isAsc);

		return super.getPagingQueryResult(hql, args, 0, Integer.MAX_VALUE);
	}

	@Override
	public int queryEipUserCountByFactMangaer(String loginId, String factId, String deptId, String pnlNo, String name, String nameEn, String eMail, String userId, boolean includeDisabled) throws DAOException
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("loginId", loginId);
		args.put("factId", factId);
		args.put("deptId", deptId);
		args.put("pnlNo", pnlNo);
		args.put("name", name);
		args.put("nameEn", nameEn);
		args.put("eMail", eMail);
		args.put("userId", userId);
		args.put("includeDisabled", includeDisabled);

		return ((Long) super.getUniqueNamedQueryResult("queryEipUserCountByFactMangaer", args)).intValue();
	}

	@Override
	public List<EipUser> queryEipUserByFactMangaer(String loginId, String factId, String deptId, String pnlNo, String name, String nameEn, String eMail, String userId, boolean showNoAccount, boolean includeDisabled, String orderBy, boolean isAsc) throws DAOException
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("loginId", loginId);
		args.put("factId", factId);
		args.put("deptId", deptId);
		args.put("pnlNo", pnlNo);
		args.put("name", name);
		args.put("nameEn", nameEn);
		args.put("eMail", eMail);
		args.put("userId", userId);
		args.put("showNoAccount", showNoAccount);
		args.put("includeDisabled", includeDisabled);

		String hql = getHql("queryEipUserByFactMangaer", orderBy, isAsc);

		return super.getPagingQueryResult(hql, args, 0, Integer.MAX_VALUE);
	}

	@Override
	public List<EipUser> queryInactiveByFactMangaer(String loginId, String factId, String deptId, String pnlNo, String name, String nameEn, String eMail, String userId) throws DAOException
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("loginId", loginId);
		args.put("factId", factId);
		args.put("deptId", deptId);
		args.put("pnlNo", pnlNo);
		args.put("name", name);
		args.put("nameEn", nameEn);
		args.put("eMail", eMail);
		args.put("userId", userId);

		return super.getNamedQueryResult("queryInactiveEipUserByFactMangaer", args);
	}

	@Override
	public int queryEipUserCountByDept(String loginId, String factId, String deptId, String pnlNo, String name,
			String eMail, String loginDeptId, boolean includeDisabled, String currLocale, String defaultLocale,
			boolean searchOtherLang) throws DAOException
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("loginId", loginId);
		// Filters are turned into prefix patterns by appending %, so factId "F01" becomes "F01%";
		// loginId and loginDeptId stay exact values.
		args.put("factId", factId + "%");
		args.put("deptId", deptId + "%");
		args.put("pnlNo", pnlNo + "%");
		args.put("name", name + "%");
		args.put("eMail", eMail + "%");

		args.put("loginDeptId", loginDeptId);
		args.put("includeDisabled", includeDisabled);

		return ((Long) super.getUniqueNamedQueryResult("queryEipUserCountByDept", args)).intValue();
	}

	@Override
	public List<EipUser> queryEipUserByDept(String loginId, String factId, String deptId, String pnlNo, String name,
			String eMail, String loginDeptId, boolean includeDisabled, String currLocale, String defaultLocale,
			boolean searchOtherLang, String orderBy, boolean isAsc, int firstResult, int maxResults)
			throws DAOException
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("loginId", loginId);
		// Uses the same prefix patterns as queryEipUserCountByDept, so the count and the pages are
		// computed over the same filter.
		args.put("factId", factId + "%");
		args.put("deptId", deptId + "%");
		args.put("pnlNo", pnlNo + "%");
		args.put("name", name + "%");
		args.put("eMail", eMail + "%");
		args.put("loginDeptId", loginDeptId);
		args.put("includeDisabled", includeDisabled);

		String hql = getHql("queryEipUserByDept", orderBy, isAsc);

		// Here the caller chooses the window through firstResult and maxResults, unlike the
		// manager listings, which return every row.
		return super.getPagingQueryResult(hql, args, firstResult, maxResults);
	}

	@Override
	public boolean isLoginIdExisted(String loginId, String userId) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("loginId", loginId);
		args.put("userId", userId);
		// True when the named count for this loginId, with userId bound as well, is above zero.
		if ((((Long) super.getUniqueNamedQueryResult("queryEipUserCountByLoginId", args)).intValue()) > 0)
		{
			return true;
		} else
		{
			return false;
		}
	}

	@Override
	public List<EipUser> queryEipUserByNameAndLoginId(String queryString) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("queryString", queryString);

		// A single queryString is bound, and the query named for name, English name and login id
		// applies it.
		return super.getNamedQueryResult("queryEipUserByNameAndNameEnAndLoginId", args);
	}

	@Override
	public List<EipUser> queryEipUserByDeptId(String deptId) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("deptId", deptId);

		return super.getNamedQueryResult("queryEipUserByDeptId", args);
	}

	@Override
	public List<EipUser> queryEipUserFromEipGroupCopyByFactIdAndDeptIdAndUserId(String factId, String deptId, String userId, String name) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("factId", factId);
		args.put("deptId", deptId);
		args.put("userId", userId);
		args.put("name", name);

		// The four filters are bound as given, without added wildcards.
		return super.getNamedQueryResult("queryEipUserFromEipGroupCopyByFactIdAndDeptIdAndUserId", args);
	}
}
