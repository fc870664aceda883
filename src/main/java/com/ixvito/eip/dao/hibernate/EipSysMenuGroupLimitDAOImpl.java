/*
 * Reads group-to-system-menu limit rows keyed by the composite EipSysMenuGroupLimitId. It offers
 * lookups by menu with a master flag, by menu and group, and by menu and limit id. Each method
 * binds its arguments into a new map and returns the list from the matching named query unchanged.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.bean.EipSysMenuGroupLimit;
import com.ixvito.eip.bean.EipSysMenuGroupLimitId;
import com.ixvito.eip.dao.EipSysMenuGroupLimitDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipSysMenuGroupLimitDAOImpl extends 
		GenericDAOSupport<EipSysMenuGroupLimit
			, EipSysMenuGroupLimitId> implements
		EipSysMenuGroupLimitDAO {

	@Override
	public List<EipSysMenuGroupLimit> queryBySysMenu(String sysMenuId
			, boolean isMaster) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("sysMenuId", sysMenuId);
		// isMaster is bound as a boolean, so which rows count as master is decided by the named
		// query.
		args.put("isMaster", isMaster);
		List<EipSysMenuGroupLimit> datas = 
				super.getNamedQueryResult("queryEipSysMenuGroupLimitByMenu", args);
		return datas;
	}

	@Override
	public List<EipSysMenuGroupLimit> queryEipSysMenuGroupLimitByMenuAndGroup(String sysMenuId
			, String groupId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("sysMenuId", sysMenuId);
		args.put("groupId", groupId);
		List<EipSysMenuGroupLimit> datas = 
				super.getNamedQueryResult("queryEipSysMenuGroupLimitByMenuAndGroup", args);
		return datas;
	}

	@Override
	public List<EipSysMenuGroupLimit> queryEipSysMenuGroupLimitByDetail(String sysMenuId
			, int limitId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("sysMenuId", sysMenuId);
		// limitId is an int and is autoboxed to Integer in the map, so the query receives a
		// numeric parameter rather than a string.
		args.put("limitId", limitId);
		List<EipSysMenuGroupLimit> datas = 
				super.getNamedQueryResult("queryEipSysMenuGroupLimitByDetail", args);
		return datas;
	}

}
