/*
 * Keeps a visit counter for each user and menu pair and reports which menus a user opens most,
 * optionally narrowed to a system or a module. increaseCount reads the counter row for the pair,
 * then either creates it at 1 or adds one and updates it. The count queries and the three
 * usual-menu queries only bind their parameters and hand them to named queries in the inherited
 * support class. The usual-menu queries cap the list only when they are given a positive maximum.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.bean.EipSysMenu;
import com.ixvito.eip.bean.EipUserVisitCount;
import com.ixvito.eip.bean.EipUserVisitCountId;
import com.ixvito.eip.dao.EipUserVisitCountDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipUserVisitCountDAOImpl extends GenericDAOSupport<EipUserVisitCount, EipUserVisitCountId> implements EipUserVisitCountDAO {

	@Override
	public Long getCountBySysMenu(final String sysMenuId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("sysMenuId", sysMenuId);
		// The total comes back as one Long from a unique-result named query, so it may be null if
		// the query yields no row.
		Long count = super.getUniqueNamedQueryResult("getCountOfUserVisitCountBySysMenu", args);
		return count;
	}

	@Override
	public Long getCountByUser(final String userId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		Long count = super.getUniqueNamedQueryResult("getCountOfUserVisitCountByUser", args);
		return count;
	}

	@Override
	public EipUserVisitCount queryByUserAndSysMenu(final String userId, final String sysMenuId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		args.put("sysMenuId", sysMenuId);
		return super.getUniqueNamedQueryResult("queryUserVisitCountByUserAndSysMenu", args);
	}

	@Override
	public List<EipSysMenu> queryUsualSysMenuByUser(final String userId, final int maxResults) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		// A positive maxResults fetches a single page of that size starting at offset 0; for
		// example, 5 gives at most five menus. Zero or a negative value returns the full list. The
		// system and module variants below follow the same rule.
		if (maxResults > 0) {
			return super.getPagingNamedQueryResult("queryUsualSysMenuByUser", args, 0, maxResults);
		} else {
			return super.getNamedQueryResult("queryUsualSysMenuByUser", args);
		}
	}

	@Override
	public List<EipSysMenu> queryUsualSysMenuBySystemAndUser(final String sysId, final String userId, final int maxResults) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("sysId", sysId);
		args.put("userId", userId);
		if (maxResults > 0) {
			return super.getPagingNamedQueryResult("queryUsualSysMenuBySystemAndUser", args, 0, maxResults);
		} else {
			return super.getNamedQueryResult("queryUsualSysMenuBySystemAndUser", args);
		}
	}

	@Override
	public List<EipSysMenu> queryUsualSysMenuByModuleAndUser(final String moduleId, final String userId, final int maxResults) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("moduleId", moduleId);
		args.put("userId", userId);
		if (maxResults > 0) {
			return super.getPagingNamedQueryResult("queryUsualSysMenuByModuleAndUser", args, 0, maxResults);
		} else {
			return super.getNamedQueryResult("queryUsualSysMenuByModuleAndUser", args);
		}
	}

	@Override
	public void increaseCount(final String userId, final String sysMenuId) throws DAOException {
		// The composite key of user and menu identifies the single counter row this method reads
		// and writes.
		EipUserVisitCount vcount = queryByUserAndSysMenu(userId, sysMenuId);
		if (vcount == null) {
			vcount = new EipUserVisitCount();
			vcount.setId(new EipUserVisitCountId(userId, sysMenuId));
			// On the first visit the new row starts at 1, so after two calls for the same pair the
			// stored count is 2.
			vcount.setVisitCount(1);
			create(vcount);
		} else {
			vcount.setVisitCount(vcount.getVisitCount() + 1);
			update(vcount);
		}
	}

}
