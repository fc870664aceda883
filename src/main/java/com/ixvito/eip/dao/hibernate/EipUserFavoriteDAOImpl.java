/*
 * Reads EipUserFavorite entries through named queries in GenericDAOSupport: all of a user's
 * favorites, a user's root entries, the children of one parent entry, and how many favorites point
 * at a given system menu. Root and child lookups together let a caller walk a user's favorites as
 * a tree, one level at a time. New ids for FAVORITE_ID come from the shared ID encoder.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.bean.EipUserFavorite;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.EipUserFavoriteDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipUserFavoriteDAOImpl extends
		GenericDAOSupport<EipUserFavorite, String> implements
		EipUserFavoriteDAO
{

	@Override
	public String generateId() throws DAOException
	{
		String newId = DAOHelper.getDAOF().getIDEncodeDAO()
				.generateId("EIP_USER_FAVORITE", "FAVORITE_ID", SysConf.getIdEncodeVer());
		return newId;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<EipUserFavorite> queryUserFavoriteByUser(String userId) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);

		List<EipUserFavorite> menus = super.getNamedQueryResult(
				"queryUserFavoriteByUser", args);

		return menus;
	}

	@Override
	public Long getCountBySysMenu(String sysMenuId) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("sysMenuId", sysMenuId);

		// Returns the Long the named count query yields as it is, without narrowing it to int.
		Long count = (Long) super.getUniqueNamedQueryResult(
				"getCountOfUserFavoriteBySysMenu", args);

		return count;

	}

	@SuppressWarnings("unchecked")
	@Override
	public List<EipUserFavorite> querUserFavoriteRootByUserId(String userId)
			throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);

		List<EipUserFavorite> menus = super.getNamedQueryResult(
				"querUserFavoriteRootByUserId", args);

		return menus;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<EipUserFavorite> querUserFavoriteChildrenByparentId(
			String parentId) throws DAOException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("parentId", parentId);

		// The query name spelled here, with lower-case "children", differs from the method name;
		// it has to match the name registered in the mapping exactly.
		List<EipUserFavorite> menus = super.getNamedQueryResult(
				"querUserFavoritechildrenByparentId", args);

		return menus;
	}

}
