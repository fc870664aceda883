/*
 * Reads module records. Most lookups go through named queries, while two keyword searches are
 * built as native SQL so the displayed name can follow the current locale. Both native searches
 * select through an inline view over eip_module that picks name_<locale> with name_en as fallback,
 * filter on the disabled flag and a case-insensitive substring, and map rows back to EipModule
 * through the alias "em". generateId is synchronized on the instance, so two callers using the
 * same DAO object never overlap in the ID encoder call.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.bean.EipModule;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.EipModuleDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EipModuleDAOImpl extends
		GenericDAOSupport<EipModule, String> implements
		EipModuleDAO {

	@Override
	public synchronized String generateId() throws DAOException {
	    // Runs inside the synchronized method, so the encoder request for EIP_MODULE.MODULE_ID
	    // completes before another thread can enter this method on the same instance.
	    String newId = DAOHelper.getDAOF().getIDEncodeDAO()
	    		.generateId("EIP_MODULE", "MODULE_ID"
	    				, SysConf.getIdEncodeVer());
		return newId;
	}

	@Override
	public List<EipModule> queryEipModuleByIsIncludeDisabled(boolean includeDisabled) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("includeDisabled", includeDisabled);
		return super.getNamedQueryResult("queryEipModuleByIsIncludeDisabled", args);		
	}

	@Override
	public List<EipModule> queryEipModuleByManagerAndIsIncludeDisabled(
			String userId, boolean includeDisabled) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("userId", userId);
		args.put("includeDisabled", includeDisabled);
		return super.getNamedQueryResult("queryEipModuleByManagerAndIsIncludeDisabled", args);		
	}

	@Override
	public List<EipModule> queryByIsDisabled(boolean isDisabled) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("isDisabled", isDisabled);
		return super.getNamedQueryResult("queryEipModuleByIsDisabled"
				, args);
	}

	@Override
	public List<EipModule> queryEipModuleBySuperManager(String moduleName
			, boolean isDisable) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("isDisable", isDisable); 
		args.put("moduleName", moduleName); 				
		
		Map<String, Object> entityMap = new HashMap<String, Object>();
	    // The alias "em" must match the {em.name} and {em.*} placeholders in the SQL below, which
	    // Hibernate expands into the EipModule column list.
	    entityMap.put("em", EipModule.class);
		
		StringBuilder sb = new StringBuilder();	       				
		sb.append("select em.name as {em.name},{em.*}")				
		.append(" from (")
		.append("select nvl(name_")
		.append(LocaleUtils.getCurrentClosestLocale())
		.append(",name_en) as name, m.*")
		.append(" from eip_module m")
		.append(" where (1=:isDisable or is_disabled=0)")
		.append(") em")	
		.append(" where lower(em.name) like lower('%'||:moduleName||'%')")
		.append(" order by em.seq");

		return super.getNativeQueryResult(sb.toString()
				, args, entityMap);
	}

	@Override
	public List<EipModule> queryEipModuleByManager(String moduleName
			, boolean isDisable
			, String userId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("moduleName", moduleName); 
		args.put("isDisable", isDisable); 
		args.put("userId", userId); 						

		Map<String, Object> entityMap = new HashMap<String, Object>();
	    entityMap.put("em", EipModule.class);
		
		StringBuilder sb = new StringBuilder();	       				
		sb.append("select em.name as {em.name},{em.*}")				
		.append(" from (")
		.append("select nvl(name_")
		.append(LocaleUtils.getCurrentClosestLocale())
		.append(",name_en) as name, m.*")
		.append(" from eip_module m")
		.append(" where (1=:isDisable or is_disabled=0)")
		.append(") em")	
		.append(",eip_module_manager mg")
		.append(" where em.module_id = mg.module_id")
		.append(" and mg.user_id=:userId")
		.append(" and lower(em.name) like lower('%'||:moduleName||'%')")
		.append(" order by em.seq");

		return super.getNativeQueryResult(sb.toString()
				, args, entityMap);
	}	
	
	@Override
	public List<EipModule> queryHasEnabledModMenu() throws DAOException{
		// Passes null instead of an argument map, so no parameters are supplied to this named
		// query.
		return super.getNamedQueryResult("queryEipModuleHasEnabledModMenu", null);
	}

	@Override
	public List<EipModule> queryByUser(String userId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("userId", userId);
		return super.getNamedQueryResult("queryEipModuleByUser", args);
	}

	@Override
	public List<EipModule> queryByRightAndModuleNameAndIsDisabled(String name
			, String userId, boolean isSuperManager, boolean isDisabled) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("moduleName", name);
		args.put("userId", userId);
		// The user id and the super-manager flag are both bound. This method does not branch on
		// isSuperManager; any effect the flag has comes from the named query.
		args.put("isSuperManager", isSuperManager);
		args.put("isDisabled", isDisabled);
		
		return super.getNamedQueryResult("queryEipModuleByRightAndModNameAndIsDisabled", args);
	}

	@Override
	public List<EipModule> queryEipModuleByRightAndIsDisabled(String userId
			, boolean isSuperManager, boolean isDisabled) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("userId", userId);
		args.put("isSuperManager", isSuperManager);
		args.put("isDisabled", isDisabled);
		
		return super.getNamedQueryResult("queryEipModuleByRightAndIsIncludeDisabled", args);
	}

	@Override
	public boolean isModuleNameExisted(String modName, String moduleId)
			throws DAOException {
		Map<String,Object> args = new HashMap<String,Object>();
		// A blank name becomes a fixed literal, and other names are trimmed and lower-cased, so "
		// HR " is sent as "hr". moduleId is bound next to it for the query's use.
		args.put("moduleName", StringUtils.isBlank(modName)
					? "!@-1@!" : modName.trim().toLowerCase());
		args.put("moduleId", moduleId);
		
		Long rowCount = (Long)super.getUniqueNamedQueryResult(
					"isModuleNameExisted", args);
		if (rowCount > 0){
			return true;
		}

		return false;
	}

}
