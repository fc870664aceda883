/*
 * Looks up group membership rows through named queries that are defined outside this class. Each
 * method packs its arguments into a new name-to-value map and passes the query name and map to
 * getNamedQueryResult or getUniqueNamedQueryResult, both inherited from GenericDAOSupport. The map
 * keys must equal the parameter names the named queries declare, so renaming a key breaks binding.
 * The methods share no mutable state and can be called in any order.
 */
package com.ixvito.eip.dao.hibernate;

import com.ixvito.base.dao.DAOException;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.eip.bean.EipGroup;
import com.ixvito.eip.bean.EipGroupUser;
import com.ixvito.eip.bean.EipGroupUserId;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.dao.EipGroupUserDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The generic arguments tie this DAO to the EipGroupUser entity and its composite key
 * EipGroupUserId, so identifiers handled by the base class are that compound type rather than a
 * single string.
 */
public class EipGroupUserDAOImpl extends
		GenericDAOSupport<EipGroupUser, EipGroupUserId> implements
		EipGroupUserDAO {
	private static final Logger log = LoggerFactory.getLogger(EipGroupUserDAOImpl.class);
	    
	@Override
	public List<EipGroupUser> queryUserByGroupId(String groupId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("groupId", groupId);
		return super.getNamedQueryResult("queryUserByGroupId", args);
	}

	@Override
	public List<EipGroupUser> queryEipGroupUserByManager(String userId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("userId", userId);
		return super.getNamedQueryResult("queryEipGroupUserByManager", args);		
	}

	@Override
	public boolean isEipGroupUserExisted(String groupId, String userId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("groupId", groupId);
		args.put("userId", userId);
		// The count of rows for the group and user pair is turned into a boolean: 0 gives false,
		// and 1 or 2 both give true.
		Long rowCount = (Long)super.getUniqueNamedQueryResult("isEipGroupUserExisted", args);
		if (rowCount > 0){
			return true;
		}
		return false;
	}

	@Override
	public List<EipGroupUser> queryEipGroupUserByGroupIdAndFactId(
			String groupId, String factId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("groupId", groupId);
		args.put("factId", factId);
		return super.getNamedQueryResult("queryEipGroupUserByGroupIdAndFactId", args);	
	}
	
	@Override
	public List<EipGroupUser> queryEipGroupUserByUserIdAndFactId(
			String userId, String factId) throws DAOException{
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("userId", userId);
		args.put("factId", factId);
		return super.getNamedQueryResult("queryEipGroupUserByUserIdAndFactId", args);	
	}

	/**
	 * Returns EipGroup objects rather than membership rows. The user, the fact and a group name
	 * are all bound, and the named query decides which groups fall outside the user's memberships.
	 */
	@Override
	public List<EipGroup> queryEipGroupWhoIsNotInGroupUserByUserIdAndFactIdAndGroupName(
			String userId, String factId, String name) throws DAOException {
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("userId", userId);
		args.put("factId", factId);
		args.put("name", name);
		return super.getNamedQueryResult("queryEipGroupWhoIsNotInGroupUserByUserIdAndFactIdAndGroupName", args);	
	}

	/**
	 * Mirror of the previous method with the roles swapped: a group, a fact and a user name are
	 * bound, and the result is EipUser objects.
	 */
	@Override
	public List<EipUser> queryEipUserWhoIsNotInGroupUserByGroupIdAndFactIdAndUserName(
			String groupId, String factId, String name) throws DAOException {
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("groupId", groupId);
		args.put("factId", factId);
		args.put("name", name);
		return super.getNamedQueryResult("queryEipUserWhoIsNotInGroupUserByGroupIdAndFactIdAndUserName", args);	
	}
	
}
