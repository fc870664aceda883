/*
 * Reads limit detail rows of system menus, keyed by the composite EipSysMenuLimitDetailId. It
 * lists the details of a menu, fetches the highest item id under a menu and counts matches of a
 * limit number. Each method uses only a fresh parameter map, so no state carries between calls.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.bean.EipSysMenuLimitDetail;
import com.ixvito.eip.bean.EipSysMenuLimitDetailId;
import com.ixvito.eip.dao.EipSysMenuLimitDetailDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipSysMenuLimitDetailDAOImpl extends
		GenericDAOSupport<EipSysMenuLimitDetail, EipSysMenuLimitDetailId> implements
		EipSysMenuLimitDetailDAO {

	@Override
	public List<EipSysMenuLimitDetail> queryBySysMenu(
			String sysMenuId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("sysMenuId", sysMenuId);
		List<EipSysMenuLimitDetail> datas = 
				super.getNamedQueryResult("queryEipSysMenuLimitDetailByEipSysMenu", args);
		return datas;
	}

	@Override
	public Integer getMaxItemIdOfTheSameEipSysMenu(
			String sysMenuId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("sysMenuId", sysMenuId);	
		// The single result is cast to Integer and returned as is, so any null the query yields
		// for a menu without detail rows reaches the caller as null.
		Integer maxItemId = (Integer)super.getUniqueNamedQueryResult("getMaxItemIdOfTheSameEipSysMenu"
				, args);
		return maxItemId;
	}

	@Override
	public boolean isLimitNoExistedOfTheSameEipSysMenu(String sysMenuId
			, String limitNo, int itemId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("sysMenuId", sysMenuId);
		args.put("limitNo", limitNo);
		// itemId is autoboxed into the map beside the menu and limit number. A count of 1 or more
		// gives true, and 0 gives false.
		args.put("itemId", itemId);
		Long rowCount = (Long)super.getUniqueNamedQueryResult(
				"isLimitNoExistedOfTheSameEipSysMenu", args);
		if (rowCount > 0){
			return true;
		}
		return false;
	}
	
}
