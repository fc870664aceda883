/*
 * Reads and checks module menu records. generateId asks the shared ID encoder for the next
 * MOD_MENU_ID of table EIP_MOD_MENU, and the query methods fetch root, child and home menus
 * through named queries. The two is...Existed methods turn a count query into a boolean. Every
 * method builds a fresh parameter map, so calls share no state, and the map keys are the parameter
 * names the named queries expect.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.bean.EipModMenu;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.EipModMenuDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipModMenuDAOImpl extends
		GenericDAOSupport<EipModMenu, String> implements
		EipModMenuDAO {

	@Override
	public String generateId() throws DAOException {
	    // Passes the table EIP_MOD_MENU, the key column MOD_MENU_ID and the encoding version from
	    // SysConf to the IDEncode DAO taken from the DAO factory. The encoder's string is returned
	    // unchanged.
	    String newId = DAOHelper.getDAOF().getIDEncodeDAO()
	    		.generateId("EIP_MOD_MENU", "MOD_MENU_ID"
	    				, SysConf.getIdEncodeVer());
		return newId;
	}

	@Override
	public List<EipModMenu> queryRootByModule(String moduleId
			, boolean includeDisabled) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("moduleId", moduleId);
		// includeDisabled goes in as a boolean parameter, so this method filters nothing itself;
		// whether disabled menus appear is settled inside the named query.
		args.put("includeDisabled", includeDisabled);
		List<EipModMenu> menus = 
				super.getNamedQueryResult("queryRootEipModMenuByModule", args);
		return menus;
	}

	@Override
	public List<EipModMenu> queryByParent(String parentId
				, boolean includeDisabled) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("parentId", parentId);
		args.put("includeDisabled", includeDisabled);
		List<EipModMenu> menus = 
				super.getNamedQueryResult("queryEipModMenuByParent", args);
		return menus;
	}

	@Override
	public List<EipModMenu> queryHomeMenuByUserAndParentAndModule(
			String userId, String parentId, String moduleId) throws DAOException{	
		Map<String,Object> args = new HashMap<String,Object>();
		// The home-menu lookup binds the user along with the parent and module. The next method
		// runs a separate named query with only parent and module.
		args.put("userId", userId);
		args.put("parentId", parentId);
		args.put("moduleId", moduleId);
		List<EipModMenu> menus = 
				super.getNamedQueryResult("queryHomeEipModMenuByUserAndParentAndModule"
						, args);
		return menus;
	}

	@Override
	public List<EipModMenu> queryHomeMenuByParentAndModule(String parentId
			, String moduleId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("parentId", parentId);
		args.put("moduleId", moduleId);

		List<EipModMenu> menus = 
				super.getNamedQueryResult("queryHomeEipModMenuByParentAndModule", args);
		return menus;
	}

	@Override
	public boolean isModMenuNameExistedOfTheSameParent(String menuName
			, String parentId, String moduleId, String modMenuId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		// A blank name is replaced by a fixed literal rather than trimmed. Any other name is
		// trimmed and lower-cased, so "  Reports " is sent as "reports".
		args.put("menuName", StringUtils.isBlank(menuName)
				? "!@-1@!" : menuName.trim().toLowerCase());
		args.put("parentId", parentId);
		args.put("moduleId", moduleId);
		// The id of the menu being checked is bound under the key menuId, not modMenuId, because
		// the named query binds it by that name.
		args.put("menuId", modMenuId);

		Long rowCount = (Long)super.getUniqueNamedQueryResult(
					"isModMenuNameExistedOfTheSameParent", args);
		if (rowCount > 0){
			return true;
		}
		return false;
	}

	@Override
	public boolean isSysMenuExistedOfTheSameParent(String parentId
			, String moduleId, String sysMenuId, String modMenuId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("parentId", parentId);
		args.put("moduleId", moduleId);
		args.put("sysMenuId", sysMenuId);
		// Same count-to-boolean pattern as the name check, but keyed on the linked system menu id
		// instead of a name. None of the arguments is normalized.
		args.put("menuId", modMenuId);

		Long rowCount = (Long)super.getUniqueNamedQueryResult(
				"isSysMenuExistedOfTheSameParent", args);		
		if (rowCount > 0){
			return true;
		}
		return false;
	}
}
