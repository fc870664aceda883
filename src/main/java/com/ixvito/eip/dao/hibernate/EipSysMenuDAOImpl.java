/*
 * Reads system menu records and the users, groups and limit views tied to them. Every method
 * except generateId goes through the named-query helpers of GenericDAOSupport; generateId asks the
 * ID encoder for the next SYS_MENU_ID of EIP_SYS_MENU. Each method fills a fresh map whose keys
 * must equal the named query's parameter names, and several methods take a Java parameter called
 * menuId but bind it as sysMenuId. The is... methods run a count query and return whether it
 * exceeded zero.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.bean.EipGroup;
import com.ixvito.eip.bean.EipSysMenu;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.EipSysMenuDAO;
import com.ixvito.eip.vo.SysMenuLimitVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipSysMenuDAOImpl extends
		GenericDAOSupport<EipSysMenu, String> implements
		EipSysMenuDAO {

	@Override
	public String generateId() throws DAOException{
	    String newId = DAOHelper.getDAOF().getIDEncodeDAO().generateId(
	    		"EIP_SYS_MENU", "SYS_MENU_ID", SysConf.getIdEncodeVer());
		return newId;
	}

	@Override
	public List<EipSysMenu> queryBySystemAndParentAndLimitProvider(
				String systemId, String parentId, String userId
				, boolean includeDisabled) throws DAOException{
		// System, parent, user and the includeDisabled flag are bound together for a single named
		// query. This method does no filtering of its own.
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("systemId", systemId);
		args.put("parentId", parentId);
		args.put("userId", userId);	
		args.put("includeDisabled", includeDisabled);
		List<EipSysMenu> menus = super.getNamedQueryResult(
			"queryEipSysMenuBySystemAndParentAndLimitProvider", args);
		return menus;
	}

	@Override
	public List<EipSysMenu> queryRootBySystem(String systemId
				, boolean includeDisabled) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("systemId", systemId);
		args.put("includeDisabled", includeDisabled);
		List<EipSysMenu> menus = 
				super.getNamedQueryResult("queryRootEipSysMenuBySystem", args);
		return menus;
	}

	@Override
	public List<EipSysMenu> queryByParent(String parentId, boolean includeDisabled)
			throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("parentId", parentId);
		args.put("includeDisabled", includeDisabled);
		List<EipSysMenu> menus = 
				super.getNamedQueryResult("queryEipSysMenuByParent", args);
		return menus;
	}

	@Override
	public List<EipUser> queryAllLimitEipUserByEipSysMenu(String sysMenuId)
			throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		// Returns EipUser objects linked to the menu through limits, even though the list variable
		// carries a menu name.
		args.put("sysMenuId", sysMenuId);
		List<EipUser> menus = 
				super.getNamedQueryResult("queryAllLimitEipUserByEipSysMenu", args);
		return menus;
	}

	@Override
	public List<EipSysMenu> queryHomeMenuByUserAndParentAndSystem(
			String userId, String parentId, String systemId) throws DAOException{	
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("userId", userId);
		args.put("parentId", parentId);
		args.put("systemId", systemId);
		List<EipSysMenu> menus = 
				super.getNamedQueryResult("queryHomeEipSysMenuByUserAndParentAndSystem", args);
		return menus;
	}

	@Override
	public List<EipSysMenu> queryHomeMenuByParentAndSystem(String parentId
			, String systemId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("parentId", parentId);
		args.put("systemId", systemId);

		List<EipSysMenu> menus = 
				super.getNamedQueryResult("queryHomeEipSysMenuByParentAndSystem", args);
		return menus;
	}

	@Override
	public List<EipSysMenu> queryBySystemAndURL(String systemId, String url)
			throws DAOException {
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("systemId", systemId);
		// The url is bound exactly as given, with no trimming or case change, unlike the menu-name
		// checks.
		args.put("url", url);
		List<EipSysMenu> menus = 
				super.getNamedQueryResult("queryEipSysMenuBySystemAndURL", args);
		return menus;
	}

	@Override
	public List<SysMenuLimitVO> getSysMenuLimitVOByUserAndSysMenu(String userId, 
			String sysMenuId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("userId", userId);
		args.put("sysMenuId", sysMenuId);
		List<SysMenuLimitVO> datas = 
				super.getNamedQueryResult("querySysMenuLimitVOByUserAndSysMenu", args);
		return datas;
	}
	
	@Override
	public List<EipGroup> queryPermissionEipGroupByEipSysMenu(String menuId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		// The parameter menuId is bound under the key sysMenuId, the name the named query binds.
		args.put("sysMenuId", menuId);
		List<EipGroup> menus = 
				super.getNamedQueryResult("queryPermissionEipGroupByEipSysMenu", args);
		return menus;
	}

	@Override
	public List<EipUser> queryAllPermissionEipUserByEipSysMenu(String menuId)
			throws DAOException {
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("sysMenuId", menuId);
		List<EipUser> menus = 
				super.getNamedQueryResult("queryAllPermissionEipUserByEipSysMenu", args);
		return menus;
	}
	
	@Override
	public boolean isURLExistedOfTheSameEipSysMenu(String systemId, String url
			, String sysMenuId) throws DAOException {
		Map<String,Object> args = new HashMap<String,Object>();
		// Counts menus of the same system that have this URL, with sysMenuId also bound. The url
		// is not normalized, so "A.jsp" and "a.jsp" are bound as different values.
		args.put("systemId", systemId);
		args.put("url", url);
		args.put("sysMenuId", sysMenuId);

		Long rowCount = (Long)super.getUniqueNamedQueryResult("isURLExistedOfTheSameEipSysMenu", args);
		if (rowCount > 0){
			return true;
		}
		return false;
	}

	@Override
	public boolean isSysMenuNameExistedOfTheSameParent(String menuName
			, String parentId ,String systemId, String sysMenuId) throws DAOException {
		Map<String,Object> args = new HashMap<String,Object>();
		// A blank name becomes a fixed literal, and other names are trimmed and lower-cased, so "
		// Orders" is sent as "orders".
		args.put("menuName", StringUtils.isBlank(menuName)
				? "!@-1@!" : menuName.trim().toLowerCase());
		args.put("parentId", parentId);
		args.put("systemId", systemId);
		// sysMenuId is bound under the key menuId to match the named query's parameter name.
		args.put("menuId", sysMenuId);

		Long rowCount = (Long)super.getUniqueNamedQueryResult(
					"isSysMenuNameExistedOfTheSameParent", args);
		if (rowCount > 0){
			return true;
		}
		return false;
	}

	@Override
	public List<EipSysMenu> queryEipSysMenuByUserId(String userId) throws DAOException{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		
		return super.getNamedQueryResult(
					"queryEipSysMenuByUserId", args);
	}

	@Override
	public boolean isProgCodeExistedOfTheSameSystem(String systemId,
			String progCode, String sysMenuId) throws DAOException {
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("systemId", systemId);
		// progCode is bound without trimming or case change, next to the system and the current
		// menu id.
		args.put("progCode", progCode);
		args.put("sysMenuId", sysMenuId);

		Long rowCount = (Long)super.getUniqueNamedQueryResult(
					"isProgCodeExistedOfTheSameSystem", args);
		if (rowCount > 0){
			return true;
		}
		return false;
	}

	@Override
	public List<EipSysMenu> queryEipSysMenuByGroupIdAndSystemId(
			String groupId, String systemId) throws DAOException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("groupId", groupId);
		args.put("systemId", systemId);
		
		return super.getNamedQueryResult(
				"queryEipSysMenuByGroupIdAndSystemId", args);
	}

	@Override
	public boolean isLimitProvider(String userId) throws DAOException {
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("userId", userId);

		// The count is cast to Integer here, while the other is... methods cast to Long, so this
		// named query must yield an Integer for the cast to succeed.
		int rowCount = (Integer)super.getUniqueNamedQueryResult(
					"isLimitProviderByUser", args);
		if (rowCount > 0){
			return true;
		}
		return false;
	}
	
}
