/*
 * Answers permission questions against the fwcore tables: which systems a user may manage or open,
 * which menus they may see, which management identity they hold in a system, and what add, modify,
 * delete and export rights they have on a menu. Every method is static, takes a DAO, and runs one
 * or a few named-parameter SQL queries, returning beans or simple values. Most checks share one
 * rule: a pending sys_user_disable row (confirm_action null) for the user and system removes
 * role-based access, tested by isDisabledByChangeOU or repeated inline, while the user's
 * super_manager flag widens access. A static list of super-manager menu rights is loaded once when
 * the class initialises and is then read by checkPermission and getPermission.
 */
package com.ixvito.eip.util;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.sql.Scope;
import com.ixvito.base.util.MapUtils;
import com.ixvito.eip.bean.MLMapBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PermissionUtils {
	private static final Logger log = LoggerFactory.getLogger(PermissionUtils.class);

	/**
	 * Fixed list of column-name suffixes that may be spliced into SQL text; each one matches the
	 * NAME_<suffix> and ROLE_NAME_<suffix> columns used by the name queries at the end of the
	 * class.
	 */
	private static final List<String> LOCALE_COLUMN_SUFFIXES =
		Arrays.asList("ZH_TW", "ZH_CN", "EN", "VI_VN", "IN_ID", "JA_JP", "KO_KR");

	/**
	 * Upper-cases with Locale.ROOT so the result does not depend on the default locale's casing
	 * rules, then keeps the value only if it is in the list. For example "ja_jp" gives "JA_JP",
	 * while "fr", "zh-TW" or null give "EN". The result is concatenated into SQL, so callers only
	 * ever get one of the seven listed suffixes.
	 */
	private static String localeColumnSuffix(String localeName){
		String suffix = localeName == null ? null : localeName.toUpperCase(Locale.ROOT);
		return LOCALE_COLUMN_SUFFIXES.contains(suffix) ? suffix : "EN";
	}

	/**
	 * 無論有無停用的權限都能管理權限，只能管理自己的系統，和自己建立角色的子孫。
	 */
	public static List<? extends MapBean> getSystemsForRoleMgr(DAO dao, String userId, boolean includeDisabled)
		throws SQLException
	{
		Boolean isSuperMgr = (Boolean)dao.queryUnique("select super_manager from fwcore.eip_user where user_id=:user_id", MapUtils.newHashMap("user_id", userId));
		// These keys are bound by name in the query; INCLUDE_DISABLED is compared with 'Y', so the
		// flag decides whether disabled systems are also listed.
		Map args = MapUtils.newHashMap("USER_ID", userId, "INCLUDE_DISABLED", includeDisabled, "SUPER_MANAGER", isSuperMgr);
		// A system qualifies when the user has a role-user row pointing at it. For RoleMgr this
		// goes through a managed role that is enabled and whose SYS_ID is this system; the LEFT
		// JOIN only matches RoleMgr rows. For SysAdm, SuperUsr and SysCtc it goes through the ADM,
		// MGR or CTC system column. A pending disable row for the user and system cancels that
		// path. The super-manager branch sits outside it and ignores disable rows. Results follow
		// the system SEQ.
		List<MLMapBean> systems =
			dao.query("SELECT S.* "
					 +"FROM FWCORE.EIP_SYSTEM S "
					 +"WHERE (S.IS_DISABLED='N' OR :INCLUDE_DISABLED='Y' ) "
					 +"	AND "
					 +"	( "
					 +"		( "
					 +"			EXISTS ( "
					 +"				SELECT * FROM FWCORE.EIP_ROLE_USER RU "
					 +"					LEFT JOIN FWCORE.EIP_ROLE R "
					 +"						ON RU.MGR_ROLE_ID = R.ROLE_ID AND RU.ROLE_ID='RoleMgr' "
					 +"							AND R.IS_DISABLED='N' "
					 +"				WHERE RU.USER_ID = :USER_ID "
					 +"					AND ( "
					 +"						(RU.ROLE_ID='RoleMgr' AND R.SYS_ID = S.SYS_ID ) "
					 +"						OR (RU.ROLE_ID='SysAdm' AND RU.ADM_SYS_ID=S.SYS_ID ) "
					 +"						OR (RU.ROLE_ID='SuperUsr' AND RU.MGR_SYS_ID=S.SYS_ID ) "
					 +"						OR (RU.ROLE_ID='SysCtc' AND RU.CTC_SYS_ID=S.SYS_ID ) "
					 +"					) "
					 +"			) "
					 +"			AND NOT EXISTS ("
					 +"				SELECT * FROM FWCORE.SYS_USER_DISABLE UD"
					 +"				WHERE UD.CONFIRM_ACTION IS NULL "
					 +"					AND S.SYS_ID=UD.SYS_ID"
					 +"					AND UD.USER_ID=:USER_ID"
					 +"			)"
					 +"		)"
					 +"		OR :SUPER_MANAGER='Y' "
					 +"	) ORDER BY S.SEQ ",
				args, -1, -1, true,
				null, MLMapBean.class);
		return systems;
	}

	/**
	 * 取得用戶所有的預設角色的可用系統的條件
	 */
	public static List<? extends MapBean> getSystemsForAllDefaultRole(DAO dao, String userId, boolean includeDisabled)
		throws SQLException
	{
		Boolean isSuperMgr = (Boolean)dao.queryUnique("select super_manager from fwcore.eip_user where user_id=:user_id", MapUtils.newHashMap("user_id", userId));
		Map args = MapUtils.newHashMap("USER_ID", userId, "INCLUDE_DISABLED", includeDisabled, "SUPER_MANAGER", isSuperMgr);
		// Applies the same rule as getSystemsForRoleMgr and adds a fifth path: a CFMgr row whose
		// managed CF group (MGR_CFG_ID) belongs to the system. The second LEFT JOIN only matches
		// CFMgr rows, so G.SYS_ID is null for every other role type and cannot satisfy the CFMgr
		// branch for them.
		List<MLMapBean> systems =
			dao.query("SELECT S.* "
					 +"FROM FWCORE.EIP_SYSTEM S "
					 +"WHERE (S.IS_DISABLED='N' OR :INCLUDE_DISABLED='Y' ) "
					 +"	AND "
					 +"	( "
					 +"		( "
					 +"			EXISTS ( "
					 +"				SELECT * FROM FWCORE.EIP_ROLE_USER RU "
					 +"					LEFT JOIN FWCORE.EIP_ROLE R "
					 +"						ON RU.MGR_ROLE_ID = R.ROLE_ID AND RU.ROLE_ID='RoleMgr' "
					 +"							AND R.IS_DISABLED='N' "
					 +"					LEFT JOIN FWCORE.EIP_CF_GROUP G "
					 +"						ON RU.MGR_CFG_ID = G.CF_GROUP_ID AND RU.ROLE_ID='CFMgr' "
					 +"				WHERE RU.USER_ID = :USER_ID "
					 +"					AND ( "
					 +"						(RU.ROLE_ID='RoleMgr' AND R.SYS_ID = S.SYS_ID ) "
					 +"						OR (RU.ROLE_ID='SysAdm' AND RU.ADM_SYS_ID=S.SYS_ID ) "
					 +"						OR (RU.ROLE_ID='SuperUsr' AND RU.MGR_SYS_ID=S.SYS_ID ) "
					 +"						OR (RU.ROLE_ID='SysCtc' AND RU.CTC_SYS_ID=S.SYS_ID ) "
					 +"						OR (RU.ROLE_ID='CFMgr' AND G.SYS_ID=S.SYS_ID ) "
					 +"					) "
					 +"			) "
					 +"			AND NOT EXISTS ("
					 +"				SELECT * FROM FWCORE.SYS_USER_DISABLE UD"
					 +"				WHERE UD.CONFIRM_ACTION IS NULL "
					 +"					AND S.SYS_ID=UD.SYS_ID"
					 +"					AND UD.USER_ID=:USER_ID"
					 +"			)"
					 +"		)"
					 +"		OR :SUPER_MANAGER='Y' "
					 +"	) ORDER BY S.SEQ ",
				args, -1, -1, true,
				null, MLMapBean.class);
		return systems;
	}

	/**
	 * 取得用戶在指定系統的管理身分：只有一個身分時回傳該身分；
	 * 多個身分時優先回傳SysAdm，其次RoleMgr，其餘為else。
	 */
	public static String getSystemsIdentityForRoleMgr(DAO dao, String sysId, String userId)
		throws SQLException
	{
		// A pending disable row means the user holds no identity here. The method returns null in
		// that case, which is the same value it returns when no role row matches, so callers
		// cannot tell the two apart.
		if(isDisabledByChangeOU(dao, sysId, userId)) return null;

		// Collects the distinct role ids among SysAdm, SuperUsr, SysCtc and RoleMgr that tie the
		// user to sysId. RoleMgr only counts when the managed role is enabled and belongs to
		// sysId.
		List<MapBean> identityDatas =
			dao.query("SELECT DISTINCT RU.ROLE_ID AS IDENTITY FROM FWCORE.EIP_ROLE_USER RU "
					 +"	LEFT JOIN FWCORE.EIP_ROLE R ON RU.MGR_ROLE_ID = R.ROLE_ID "
					 +"WHERE RU.USER_ID=:USER_ID "
					 +"	AND( (UPPER(RU.ROLE_ID)='SYSADM' AND RU.ADM_SYS_ID = :SYS_ID) "
					 +"		OR (UPPER(RU.ROLE_ID)='SUPERUSR' AND RU.MGR_SYS_ID = :SYS_ID) "
					 +"		OR (UPPER(RU.ROLE_ID)='SYSCTC' AND RU.CTC_SYS_ID = :SYS_ID) "
					 +"		OR (UPPER(RU.ROLE_ID)='ROLEMGR' AND R.IS_DISABLED='N' AND R.SYS_ID = :SYS_ID)) ",
				MapUtils.newHashMap( "USER_ID", userId, "SYS_ID", sysId) );
		// A single identity is returned as stored, so the result can be any of the four ids, not
		// only SysAdm or RoleMgr.
		if(identityDatas.size()==1){
			String ident = (String)identityDatas.get(0).get("IDENTITY");
			return ident;
		}
		else if(identityDatas.size()>1){
			// With several identities, SysAdm wins over RoleMgr and any other mix collapses to the
			// literal "else". For example {SuperUsr, RoleMgr} gives "RoleMgr" and {SuperUsr,
			// SysCtc} gives "else".
			List identities = new ArrayList();
			for(MapBean b : identityDatas){
				identities.add(b.get("IDENTITY"));
			}
			if(identities.contains("SysAdm")){
				return "SysAdm";
			}
			else if(identities.contains("RoleMgr")){
				return "RoleMgr";
			}
			else {
				return "else";
			}
		} else {
			return null;
		}
	}

	/**
	 * 取得用戶在指定系統下的所有預設角色身分
	 * @param dao the dao object
	 * @param sysId the system id
	 * @param userId the user id
	 * @return a string list
	 * @throws SQLException
	 */
	public static List<String> getSystemsIdentityForAllDefaultRole(DAO dao, String sysId, String userId) throws SQLException{
		// Returns null rather than an empty list when the user is disabled for the system, so
		// callers must handle both; with no matching roles the list is empty.
		if(isDisabledByChangeOU(dao, sysId, userId)) return null;

		// Uses the same four identities as getSystemsIdentityForRoleMgr plus CFMgr through a CF
		// group of the system. All of them are returned without ranking, and DISTINCT keeps one
		// entry per role id.
		List<MapBean> identityDatas =
			dao.query("SELECT DISTINCT RU.ROLE_ID AS IDENTITY FROM FWCORE.EIP_ROLE_USER RU "
					 +"	LEFT JOIN FWCORE.EIP_ROLE R ON RU.MGR_ROLE_ID = R.ROLE_ID "
					 +"	LEFT JOIN FWCORE.EIP_CF_GROUP G ON RU.MGR_CFG_ID = G.CF_GROUP_ID "
					 +"WHERE RU.USER_ID=:USER_ID "
					 +"	AND( (UPPER(RU.ROLE_ID)='SYSADM' AND RU.ADM_SYS_ID = :SYS_ID) "
					 +"		OR (UPPER(RU.ROLE_ID)='SUPERUSR' AND RU.MGR_SYS_ID = :SYS_ID) "
					 +"		OR (UPPER(RU.ROLE_ID)='SYSCTC' AND RU.CTC_SYS_ID = :SYS_ID) "
					 +"		OR (UPPER(RU.ROLE_ID)='ROLEMGR' AND R.IS_DISABLED='N' AND R.SYS_ID = :SYS_ID)"
					 +"		OR (UPPER(RU.ROLE_ID)='CFMGR' AND G.SYS_ID = :SYS_ID)"
					 +"	) ",
				MapUtils.newHashMap( "USER_ID", userId, "SYS_ID", sysId) );
		List<String> identities = new ArrayList<String>();
		for(MapBean bean : identityDatas){
			identities.add((String)bean.get("IDENTITY"));
		}
		return identities;
	}

	/**
	 * 取得用戶在指定系統下的所有管理角色身分
	 * @param dao the dao object
	 * @param sysId the system id
	 * @param userId the user id
	 * @return a bean list
	 * @throws SQLException
	 */
	public static List<MapBean> getAllRoleMgrIdentiies(DAO dao, String sysId, String userId) throws SQLException {
		// The result list is created first so that the disabled case returns it empty instead of
		// null.
		List<MapBean> identitiesDatas = new ArrayList<MapBean>();
		if(isDisabledByChangeOU(dao, sysId, userId)) return identitiesDatas;

		// Rows are the user's RoleMgr assignments whose managed role belongs to sysId, sorted by
		// tree path. Each row carries the role id and tree path that the pruning below compares.
		List<MapBean> roleIdentityDatas =
			dao.query("SELECT R.ROLE_ID,R.SYS_ID,R.TREE_PATH FROM FWCORE.EIP_ROLE_USER RU "
					 +"	INNER JOIN FWCORE.EIP_ROLE R ON R.ROLE_ID= RU.MGR_ROLE_ID "
					 +"WHERE R.SYS_ID=:SYS_ID AND RU.USER_ID=:USER_ID  "
					 +" AND UPPER(RU.ROLE_ID) = 'ROLEMGR' "
					 +"ORDER BY R.TREE_PATH ",
				MapUtils.newHashMap("SYS_ID", sysId, "USER_ID", userId) );
		// sb collects the indexes of rows to drop as a comma-delimited string that starts and ends
		// with a comma, such as ",2,3,". An index can appear more than once when several managed
		// ancestors cover it, and the membership test below accepts that.
		StringBuilder sb = new StringBuilder();
		sb.append(",");
		// Compares every ordered pair, so the cost grows with the square of the row count.
		// Example: row 0 is role A with path /A/ and row 1 is role B with path /A/B/. At i=0, k=1
		// the string "/A/" is found in row 1's path, so index 1 is recorded and only row 0 is
		// returned.
		for(int i=0; i<roleIdentityDatas.size(); i++){
			MapBean aRoleBean = roleIdentityDatas.get(i);
			for(int k=0; k<roleIdentityDatas.size(); k++){
				if(i!=k){
					MapBean bRoleBean = roleIdentityDatas.get(k);
					String aRoleId = (String)aRoleBean.get("ROLE_ID");
					String bTreePath = (String)bRoleBean.get("TREE_PATH");
					// Row k is dropped when its tree path contains the id of another row i, which
					// means that row lies under a role this user already manages. Only the topmost
					// managed roles are kept. The id must be a whole segment of the path.
					if(bTreePath.contains(new StringBuilder("/").append(aRoleId).append("/").toString())){
						sb.append(k);
						sb.append(",");
					}
				}
			}
		}
		String excludeBeanNum = sb.toString();
		// A row is kept when the regex ".*,i,.*" does not match. Wrapping i in commas stops index
		// 1 from matching inside ",12,". With ",1," recorded, rows 0 and 2 are kept and tree-path
		// order is preserved.
		for(int i=0; i<roleIdentityDatas.size(); i++){
			if(!excludeBeanNum.matches(new StringBuilder(".*,").append(i).append(",.*").toString())){
				identitiesDatas.add(roleIdentityDatas.get(i));
			}
		}
		return identitiesDatas;
	}

	/**
	 * 先搜尋屬於指定角色的所有權限限制部門或系統別（系統別則由family的第2個元素開始搜尋），
	 * 如果權限限制的部門或系統別的父階依然相同，則一直往下搜尋直至搜尋完後指定角色的祖先角色，
	 * 回傳的是權限限制為'自己' 且 父階相同 的的最頂層角色ID
	 * @param dao the dao object
	 * @param roleTreePath the family tree path of the user role
	 * @return if only differet parent scope exist , return the first ID of the scope; otherwise return "A"
	 * @throws SQLException
	 */
	public static String getExistUserScopeReallyRoleId(DAO dao, String roleTreePath, boolean isStartSelf, boolean isQueryUntilRootRole) throws SQLException{
		// split keeps a leading empty string but drops trailing ones, so "/R1/R2/R3/" becomes ["",
		// "R1", "R2", "R3"], which has length 4, R2 at index 2 and R3 at index 3.
		String [] roleFamilyIds = roleTreePath.split("/");
		int indexOfRoleFamaily = roleFamilyIds.length;
		List<MapBean> scopeBeans = new ArrayList<MapBean>();
		boolean existSameParentScope = false;
		// When isStartSelf is false the role itself is skipped. Together with the pre-decrement in
		// the loop, the first query is for index length-1 (the role) or length-2 (its parent);
		// with the example path and isStartSelf false, the first query is for R2.
		if(!isStartSelf){
			indexOfRoleFamaily--;
		}
		// Each pass reads the scope rows of one role on the path. Q is 'Y' for a row with a null
		// FACT_NO, and sorting Q DESC puts such a row first, so the first row's Q tells whether at
		// least one exists. The walk climbs while that holds, the index is above 2 and
		// isQueryUntilRootRole is set. Index 2 is therefore the highest entry ever queried, and
		// index 1 never is.
		do{
			scopeBeans.clear();
			indexOfRoleFamaily--;
			scopeBeans =
				dao.query("SELECT CASE WHEN RS.FACT_NO IS NULL THEN 'Y' ELSE 'N' END AS Q FROM FWCORE.EIP_ROLE_USER_SCOPE RS WHERE RS.ROLE_ID=:ROLE_ID ORDER BY Q DESC ",
					MapUtils.newHashMap("ROLE_ID", roleFamilyIds[indexOfRoleFamaily]) );
			// A role with no scope rows stops the walk and discards what lower roles returned, so
			// the method then yields null even when those roles had rows.
			if(scopeBeans.size()==0){
				break;
			}
			existSameParentScope = ((Boolean)scopeBeans.get(0).get("Q"));
		}
		while( existSameParentScope && indexOfRoleFamaily>2 && isQueryUntilRootRole );
		// The method returns null when the last queried role had no rows. It returns "A" when the
		// walk ended at index 2 with a 'Y' row, and otherwise the id where it stopped. Examples,
		// starting with self on /R1/R2/R3/: R3 'Y' and R2 'Y' give "A"; R3 'Y' and R2 'N' give
		// "R2"; R3 'N' gives "R3".
		if(scopeBeans.size()==0){
			return null;
		} else {
			if(existSameParentScope && indexOfRoleFamaily==2){
				return "A";
			} else {
				return roleFamilyIds[indexOfRoleFamaily];
			}
		}
	}

	/**
	 * 取得CF管理、系統管理者、資安管理人、系統聯絡人或super_manager的可用系統
	 */
	public static List<MLMapBean> getSystemsForCFMgr(DAO dao, String userId, boolean includeDisabled)
		throws SQLException
	{
		Boolean isSuperMgr = (Boolean)dao.queryUnique("select super_manager from fwcore.eip_user where user_id=:user_id", MapUtils.newHashMap("user_id", userId));
		// The flag is bound under SUPER_ADM here, matching the :SUPER_ADM name used in this query.
		Map args = MapUtils.newHashMap("USER_ID", userId, "INCLUDE_DISABLED", includeDisabled, "SUPER_ADM", isSuperMgr);
		// There are two role paths. One is a CFMgr row whose managed CF group belongs to the
		// system. The other is a SysAdm, SuperUsr or SysCtc row for the system whose EIP_ROLE
		// record is enabled. RoleMgr does not qualify here. Pending disable rows cancel both paths
		// but not the super-admin branch.
		List<MLMapBean> systems =
			dao.query("SELECT S.* "
					 +"FROM FWCORE.EIP_SYSTEM S "
					 +"WHERE ( S.IS_DISABLED='N' OR :INCLUDE_DISABLED = 'Y' ) "
					 +"	AND ( "
					 +"		( "
					 +"			( "
					 +"				EXISTS "
					 +"					(SELECT * FROM FWCORE.EIP_CF_GROUP G "
					 +"					INNER JOIN FWCORE.EIP_ROLE_USER RU1 "
					 +"					ON G.CF_GROUP_ID=RU1.MGR_CFG_ID "
					 +"					WHERE RU1.ROLE_ID='CFMgr' AND RU1.USER_ID=:USER_ID "
					 +"					AND G.SYS_ID=S.SYS_ID ) "
					 +"				OR EXISTS "
					 +"					(SELECT * FROM FWCORE.EIP_ROLE R2 "
					 +"					INNER JOIN FWCORE.EIP_ROLE_USER RU2 ON R2.ROLE_ID=RU2.ROLE_ID "
					 +"					WHERE R2.IS_DISABLED='N' AND RU2.USER_ID=:USER_ID "
					 +"					AND ( (R2.ROLE_ID='SysAdm' AND RU2.ADM_SYS_ID=S.SYS_ID) "
					 +"						OR (R2.ROLE_ID='SuperUsr' AND RU2.MGR_SYS_ID=S.SYS_ID ) "
					 +"						OR (R2.ROLE_ID='SysCtc' AND RU2.CTC_SYS_ID=S.SYS_ID ) ) "
					 +"					) "
					 +"			) AND NOT EXISTS ("
					 +"				SELECT * FROM FWCORE.SYS_USER_DISABLE UD"
					 +"				WHERE UD.CONFIRM_ACTION IS NULL "
					 +"					AND S.SYS_ID=UD.SYS_ID"
					 +"					AND UD.USER_ID=:USER_ID"
					 +"			)"
					 +"		)"
					 +"		OR :SUPER_ADM='Y' "
					 +"	) ORDER BY S.SEQ ",
				args, -1, -1, true,
				null, MLMapBean.class);
		return systems;
	}

	/**
	 * 判斷CF管理所屬系統的管理身分：所有屬於該用戶管理的群組屬於SysAdm身分的角色身分為SysAdm,
	 * 否則為CFMgr,另外其它角色身分為else
	 */
	public static String getSystemsIdentityForCFMgr(DAO dao, String sysId, String userId)
		throws SQLException
	{
		// Returns null both when the user is disabled for the system and when no identity matches,
		// as getSystemsIdentityForRoleMgr does.
		if(isDisabledByChangeOU(dao, sysId, userId)) return null;

		// The candidate identities are SysAdm, SuperUsr, SysCtc and CFMgr, where CFMgr goes
		// through a CF group of sysId; RoleMgr is not considered.
		List<MapBean> identityDatas =
			dao.query("SELECT DISTINCT RU.ROLE_ID AS IDENTITY FROM FWCORE.EIP_ROLE_USER RU "
					 +"LEFT JOIN FWCORE.EIP_CF_GROUP G ON RU.MGR_CFG_ID = G.CF_GROUP_ID "
					 +"WHERE RU.USER_ID=:USER_ID "
					 +"	AND( (UPPER(RU.ROLE_ID)='SYSADM' AND RU.ADM_SYS_ID = :SYS_ID) "
					 +"		OR (UPPER(RU.ROLE_ID)='SUPERUSR' AND RU.MGR_SYS_ID = :SYS_ID) "
					 +"		OR (UPPER(RU.ROLE_ID)='SYSCTC' AND RU.CTC_SYS_ID = :SYS_ID) "
					 +"		OR (UPPER(RU.ROLE_ID)='CFMGR' AND G.SYS_ID = :SYS_ID) ) ",
				MapUtils.newHashMap( "USER_ID", userId, "SYS_ID", sysId) );
		// A single identity is returned as stored. Several are ranked SysAdm, then CFMgr, then
		// "else"; for example {SuperUsr, CFMgr} gives "CFMgr" and {SuperUsr, SysCtc} gives "else".
		if(identityDatas.size()==1){
			String ident = (String)identityDatas.get(0).get("IDENTITY");
			return ident;
		}
		else if(identityDatas.size()>1){
			List identities = new ArrayList();
			for(MapBean b : identityDatas){
				identities.add(b.get("IDENTITY"));
			}
			if(identities.contains("SysAdm")){
				return "SysAdm";
			}
			else if(identities.contains("CFMgr")){
				return "CFMgr";
			}
			else {
				return "else";
			}
		} else {
			return null;
		}
	}

	/**
	 * 取得用戶在指定系統下的所有CF群組在管理身分
	 * @param dao the dao object
	 * @param sysId the system id
	 * @param userId the user id
	 * @return a bean list
	 * @throws SQLException
	 */
	public static List<MapBean> getAllCFMgrIdentiies(DAO dao, String sysId, String userId) throws SQLException {
		List<MapBean> identitiesDatas = new ArrayList<MapBean>();
		if(isDisabledByChangeOU(dao, sysId, userId)) return identitiesDatas;

		// Rows are the user's CFMgr groups in sysId, ordered by tree path, with the group id and
		// TREE_PATH needed for pruning.
		List<MapBean> cfGroupIdentityDatas =
			dao.query("SELECT G.CF_GROUP_ID,G.SYS_ID,G.TREE_PATH FROM FWCORE.EIP_ROLE_USER RU "
					 +"	INNER JOIN FWCORE.EIP_CF_GROUP G ON G.CF_GROUP_ID= RU.MGR_CFG_ID "
					 +"WHERE G.SYS_ID=:SYS_ID AND RU.USER_ID=:USER_ID "
					 +"	AND UPPER(RU.ROLE_ID) = 'CFMGR' "
					 +"ORDER BY G.TREE_PATH ",
				MapUtils.newHashMap("SYS_ID", sysId, "USER_ID", userId) );
		// Uses the same pruning as getAllRoleMgrIdentiies. A group is dropped when its TREE_PATH
		// contains "/id/" of another managed group, so only the topmost groups remain.
		StringBuilder sb = new StringBuilder();
		sb.append(",");
		for(int i=0; i<cfGroupIdentityDatas.size(); i++){
			MapBean aGroupBean = cfGroupIdentityDatas.get(i);
			for(int k=0; k<cfGroupIdentityDatas.size(); k++){
				if(i!=k){
					MapBean bGroupBean = cfGroupIdentityDatas.get(k);
					String aGroupId = (String)aGroupBean.get("CF_GROUP_ID");
					String bTreePath = (String)bGroupBean.get("TREE_PATH");
					if(bTreePath.contains(new StringBuilder("/").append(aGroupId).append("/").toString())){
						sb.append(k);
						sb.append(",");
					}
				}
			}
		}
		String excludeBeanNum = sb.toString();
		// Keeps every index not listed in excludeBeanNum; wrapping the index in commas stops 1
		// from matching ",12,".
		for(int i=0; i<cfGroupIdentityDatas.size(); i++){
			if(!excludeBeanNum.matches(new StringBuilder(".*,").append(i).append(",.*").toString())){
				identitiesDatas.add(cfGroupIdentityDatas.get(i));
			}
		}
		return identitiesDatas;
	}

	/**
	 * 先搜尋屬於指定群組的所有某個權限限制的EIP_CF_GROUP_SCOPE,
	 * 如果EIP_CF_GROUP_SCOPE的父階依然產生全部的次層群組，則一直往下搜尋直至搜尋完後指定群組的祖先群組ID，
	 * isQueryUntillRootGroup是true且群組檢索順序有兩個以上時回傳的是全部的次層群組最頂層的群組ID,其餘回傳最頂層群組
	 * isQueryUntillRootGroup是false回傳 'N' ,如果不存在則回傳null.
	 * scope is 'userScopeFact' ,'cfScopeComp', 'cfScopeFact' .
	 */
	public static String getExistScopeReallyGroupId(DAO dao, String scopeNm, String groupTreePath, boolean isQueryUntillRootGroup) throws SQLException{
		// Maps each accepted scopeNm to its query, and scopeNm must be one of these three keys, as
		// the wrappers below pass. In each query Q is 'Y' for a row marked 'AS-PARENT' in the
		// tested column, or for a user-scope row with a null FACT_NO, and ORDER BY Q DESC puts
		// such a row first.
		Map<String, String> sql = new HashMap<String, String>();
		sql.put("cfScopeComp", "SELECT CASE WHEN GCS.COMP_NO = 'AS-PARENT' THEN 'Y' ELSE 'N' END AS Q FROM FWCORE.EIP_CFG_CF_SCOPE GCS WHERE GCS.FACT_NO IS NULL AND GCS.CF_GROUP_ID =:CF_GROUP_ID ORDER BY Q DESC ");
		sql.put("cfScopeFact", "SELECT CASE WHEN GCS.FACT_NO = 'AS-PARENT' THEN 'Y' ELSE 'N' END AS Q FROM FWCORE.EIP_CFG_CF_SCOPE GCS WHERE GCS.COMP_NO IS NULL AND GCS.CF_GROUP_ID =:CF_GROUP_ID ORDER BY Q DESC ");
		sql.put( "userScopeFact", "SELECT CASE WHEN GUS.FACT_NO IS NULL THEN 'Y' ELSE 'N' END AS Q FROM FWCORE.EIP_CFG_USER_SCOPE GUS WHERE GUS.USER_ID IS NULL AND GUS.CF_GROUP_ID=:CF_GROUP_ID ORDER BY Q DESC ");
		// Unlike the role variant, the walk always starts at the group itself. For example
		// "/G1/G2/G3/" splits to ["", "G1", "G2", "G3"], so the first query is for G3 at index 3.
		String [] groupFamilyIds = groupTreePath.split("/");
		int indexOfGroupFamaily = groupFamilyIds.length;
		List<MapBean> scopeBeans = new ArrayList<MapBean>();
		boolean existSameParentScope = false;
		// The walk climbs while the first row's Q is 'Y', the index is above 2 and
		// isQueryUntillRootGroup is set. Index 2 (G2 in the example) is the highest group queried,
		// and a group with no rows ends the walk.
		do{
			scopeBeans.clear();
			indexOfGroupFamaily--;
			scopeBeans =
				dao.query(sql.get(scopeNm), MapUtils.newHashMap( "CF_GROUP_ID", groupFamilyIds[indexOfGroupFamaily]) );
			if(scopeBeans.size()==0){
				break;
			}
			existSameParentScope = ((Boolean)scopeBeans.get(0).get("Q"));
		}
		while(existSameParentScope && indexOfGroupFamaily>2 && isQueryUntillRootGroup);
		// The method returns null when the last queried group had no rows, "A" when the walk ended
		// at index 2 still 'Y', and "N" when not climbing and the group is 'Y' at another index.
		// Otherwise it returns the id where the walk stopped. Examples with climbing on: G3 'Y',
		// G2 'N' give "G2". With climbing off: G3 'Y' gives "N", and G3 'N' gives "G3".
		if(scopeBeans.size()==0){
			return null;
		} else {
			if(existSameParentScope && indexOfGroupFamaily==2){
				return "A";
			} else if(!isQueryUntillRootGroup && existSameParentScope) {
				return "N";
			} else {
				return groupFamilyIds[indexOfGroupFamaily];
			}
		}
	}
	/**
	 * Delegates with the userScopeFact query, which reads EIP_CFG_USER_SCOPE rows with a null
	 * USER_ID for each group on the path.
	 */
	public static String getExistCfgUserScopeReallyGroupId(DAO dao, String groupTreePath, boolean isQueryUntillRootGroup) throws SQLException{
		return getExistScopeReallyGroupId(dao, "userScopeFact", groupTreePath, isQueryUntillRootGroup);
	}
	/**
	 * 先搜尋屬於指定群組的所有計成權限限制的EIP_CF_GROUP_SCOPE,
	 * 如果EIP_CF_GROUP_SCOPE的父階依然產生全部的次層群組，則一直往下搜尋直至搜尋完後指定群組的祖先群組ID，
	 * 回傳的是計成權限為公司、且該群組下次層的所有群組每一個群組的父階都是公司的計成限制權限，
	 * 他們中的最頂層群組（可能是下次層群組、或自己），其餘回傳最頂層群組。
	 */
	public static String getExistCfgCompScopeReallyGroupId(DAO dao, String groupTreePath, boolean isQueryUntillRootGroup) throws SQLException{
		// Uses the cfScopeComp query: rows with a null FACT_NO, where Q marks a COMP_NO of
		// 'AS-PARENT'.
		return getExistScopeReallyGroupId(dao, "cfScopeComp", groupTreePath, isQueryUntillRootGroup);
	}
	/**
	 * 先搜尋屬於指定群組的所有計成權限限制的EIP_CF_GROUP_SCOPE,
	 * 如果EIP_CF_GROUP_SCOPE的父階依然產生全部的次層群組，則一直往下搜尋直至搜尋完後指定群組的祖先群組ID，
	 * isQueryUntillRootGroup是true且群組檢索順序有兩個以上時回傳的是全部的次層群組最頂層的群組ID,其餘回傳最頂層群組,
	 * 否則回傳的是計成權限為底表且該群組下次層的所有群組每一個群組的父階都是底表的計成限制權限。
	 */
	public static String getExistCfgFactScopeReallyGroupId(DAO dao, String groupTreePath, boolean isQueryUntillRootGroup) throws SQLException{
		// Uses the cfScopeFact query: rows with a null COMP_NO, where Q marks a FACT_NO of
		// 'AS-PARENT'.
		return getExistScopeReallyGroupId(dao, "cfScopeFact", groupTreePath, isQueryUntillRootGroup);
	}

	/**
	 * 取得用戶為系統管理者的可用系統
	 */
	public static List<? extends MapBean> getSystemsForSysCtc(DAO dao, String userId, boolean includeDisabled)
		throws SQLException
	{
		// The keys are lower-case to match the :user_id and :include_disabled names in this query.
		Map args = MapUtils.newHashMap("user_id", userId, "include_disabled", includeDisabled);
		// A system qualifies only through a SysAdm row for it with an enabled SysAdm role record,
		// and a pending disable row removes it. There is no super-manager branch, so a super
		// manager without such a row gets nothing.
		List<MLMapBean> systems =
			dao.query("select s.* from fwcore.eip_system s where "
					+"(s.is_disabled='N' or :include_disabled='Y') "
					+"and ("
					+"	not exists("
					+"		select * from fwcore.sys_user_disable ud"
					+"		where ud.confirm_action is null and s.sys_id=ud.sys_id"
					+"		and ud.user_id=:user_id"
					+"	)"
					+"	and exists (" //自己是系統管理者。
					+"		select * from fwcore.eip_role r"
					+"		inner join fwcore.eip_role_user ru on r.role_id=ru.role_id"
					+"		where r.is_disabled='N' and ru.user_id=:user_id"
					+"		and ("
					+"			(ru.adm_sys_id=s.sys_id and ru.role_id='SysAdm')"
					+"		)"
					+"	) "
					+") order by s.seq",
				args, -1, -1, true,
				null, MLMapBean.class);
		return systems;
	}

	/**
	 * 取得系統管理者或super_manager可用的系統，可依系統名稱關鍵字過濾
	 */
	public static List<? extends MapBean> getSystemsForSysAdmAndSuperAdm(DAO dao, String userId, boolean isDisabledData, String sysNm)
		throws SQLException
	{
		// The whole eip_user row serves as the parameter map and supplies :user_id and
		// :super_manager. With no user row, an empty list is returned before any system query
		// runs.
		MapBean args = (MapBean)dao.queryUnique("select * from fwcore.eip_user where user_id=:user_id", MapUtils.newHashMap("user_id", userId));
		if(args==null) return new ArrayList<MLMapBean>();
		// is_disabled is matched by equality, not by the OR used elsewhere, so the flag selects
		// systems in one state only.
		args.putAsInitial("is_disabled", isDisabledData);
		// The keyword is upper-cased here and the names are upper-cased in SQL, which makes the
		// match case-insensitive; a null keyword skips the filter.
		args.putAsInitial("sys_nm", sysNm == null ? null : sysNm.toUpperCase());
		// The seven locale names are joined with a '!@#' separator before the LIKE, so one keyword
		// is tested against all of them at once. For example "PAY" matches a system whose name in
		// any locale contains "pay", and the separator keeps two adjacent names from running
		// together.
		List<MLMapBean> systems =
			dao.query("select s.* from fwcore.eip_system s where "
					+"s.is_disabled=:is_disabled "
					+"and ( "
					+":sys_nm is null "
					+"or upper(s.name_zh_tw || '!@#'||s.name_zh_cn || '!@#'||s.name_en || '!@#'||s.name_vi_vn || '!@#'"
					+"		||s.name_in_id || '!@#'||s.name_ja_jp || '!@#'||s.name_ko_kr ) "
					+"like '%'||:sys_nm||'%' ) "
					+"and ("
					+"(" //自己是系統管理者。
					+"	not exists("
					+"		select * from fwcore.sys_user_disable ud"
					+"		where ud.confirm_action is null and s.sys_id=ud.sys_id"
					+"		and ud.user_id=:user_id"
					+"	)"
					+"	and exists (" 
					+"		select * from fwcore.eip_role r"
					+"		inner join fwcore.eip_role_user ru on r.role_id=ru.role_id"
					+"		where r.is_disabled='N' and ru.user_id=:user_id"
					+"		and r.role_id='SysAdm' and ru.adm_sys_id=s.sys_id"
					+"	)"
					+")"
					+"or :super_manager='Y' "
					+") order by s.seq",
				args, -1, -1, true,
				null, MLMapBean.class);
		return systems;
	}

	/**
	 * 取得用戶為系統管理者的系統
	 */
	public static List<MLMapBean> getSystemsForSysAdm(DAO dao, String userId)
		throws SQLException
	{
		// Requires a SysAdm row for the system and no pending disable row. It checks neither the
		// system's nor the SysAdm role's disabled flag, and it repeats the name columns under
		// sys_name_* aliases.
		List<MLMapBean> systems =
			dao.query("select s.* ,s.name_en sys_name_en ,s.name_zh_tw sys_name_zh_tw ,s.name_zh_cn sys_name_zh_cn"
			         +" ,s.name_vi_vn sys_name_vi_vn ,s.name_in_id sys_name_in_id"
			         +" ,s.name_ja_jp sys_name_ja_jp ,s.name_ko_kr sys_name_ko_kr"
					+" from fwcore.eip_system s "
					+" inner join fwcore.eip_role_user ru on ru.role_id='SysAdm' and ru.adm_sys_id=s.sys_id"
					+" where ru.user_id=:user_id and not exists("
					+"	select * from fwcore.sys_user_disable ud"
					+"	where ud.confirm_action is null and s.sys_id=ud.sys_id"
					+"	and ud.user_id=:user_id "
					+") order by s.seq",
				MapUtils.newHashMap("user_id", userId), -1, -1, true,
				null, MLMapBean.class);
		return systems;
	}

	/**
	 * Lists systems where the user is SysAdm through an enabled SysAdm role with no pending
	 * disable row, or every system for a super manager; includeDisabled adds disabled systems.
	 */
	public static List<MLMapBean> getSystemsToMailMgForSysAdmAndSuperAdm(DAO dao, String userId, boolean includeDisabled)
		throws SQLException
	{
		// The user row is the parameter map and supplies :super_manager; with no row the method
		// returns an empty list.
		MapBean args = (MapBean)dao.queryUnique("select * from fwcore.eip_user where user_id=:user_id", MapUtils.newHashMap("user_id", userId));
		if(args==null) return new ArrayList<MLMapBean>();
		args.putAsInitial("include_disabled", includeDisabled);
		List<MLMapBean> systems =
			dao.query("select s.* from fwcore.eip_system s where "
					+"(s.is_disabled='N' or :include_disabled='Y') "
					+"and ("
					+"(" //自己是系統管理者。
					+"	not exists("
					+"		select * from fwcore.sys_user_disable ud"
					+"		where ud.confirm_action is null and s.sys_id=ud.sys_id"
					+"		and ud.user_id=:user_id"
					+"	)"
					+"	and exists (" 
					+"		select * from fwcore.eip_role r"
					+"		inner join fwcore.eip_role_user ru on r.role_id=ru.role_id"
					+"		where r.is_disabled='N' and ru.user_id=:user_id"
					+"		and r.role_id='SysAdm' and ru.adm_sys_id=s.sys_id"
					+"	)"
					+")"
					+"or :super_manager='Y' "
					+") order by s.seq",
				args, -1, -1, true,
				null, MLMapBean.class);
		return systems;
	}

	/**
	 * 取得系統管理者或super_manager可維護選單的系統
	 */
	public static List<? extends MapBean> getSystemsInMaintainSysMenus(DAO dao, String userId, boolean includeDisabled)
		throws SQLException
	{
		MapBean args = (MapBean)dao.queryUnique("select * from fwcore.eip_user where user_id=:user_id", MapUtils.newHashMap("user_id", userId));
		if(args==null) return new ArrayList<MLMapBean>();
		args.putAsInitial("include_disabled", includeDisabled);
		// Runs the same query text as getSystemsToMailMgForSysAdmAndSuperAdm; an edit to one has
		// to be repeated in the other to keep them in step.
		List<MLMapBean> systems =
			dao.query("select s.* from fwcore.eip_system s where "
					+"(s.is_disabled='N' or :include_disabled='Y') "
					+"and ("
					+"(" //自己是系統管理者。
					+"	not exists("
					+"		select * from fwcore.sys_user_disable ud"
					+"		where ud.confirm_action is null and s.sys_id=ud.sys_id"
					+"		and ud.user_id=:user_id"
					+"	)"
					+"	and exists (" 
					+"		select * from fwcore.eip_role r"
					+"		inner join fwcore.eip_role_user ru on r.role_id=ru.role_id"
					+"		where r.is_disabled='N' and ru.user_id=:user_id"
					+"		and r.role_id='SysAdm' and ru.adm_sys_id=s.sys_id"
					+"	)"
					+")"
					+"or :super_manager='Y' "
					+") order by s.seq",
				args, -1, -1, true,
				null, MLMapBean.class);
		return systems;
	}

	/**
	 * 取得權限狀態可用的系統
	 */
	public static List<? extends MapBean> getSystemsForMenuAuthorizationStatus(DAO dao, String userId, boolean includeDisabled)
		throws SQLException
	{
		MapBean args = (MapBean)dao.queryUnique("select * from fwcore.eip_user where user_id=:user_id", MapUtils.newHashMap("user_id", userId));
		if(args==null) return new ArrayList<MLMapBean>();
		args.putAsInitial("include_disabled", includeDisabled);
		// A system qualifies through a SysAdm, SuperUsr or SysCtc row pointing at it, read without
		// EIP_ROLE, so role records' disabled flags do not matter here. The super-manager branch
		// skips the disable check.
		List<MLMapBean> systems =
			dao.query("select s.* from fwcore.eip_system s where "
					+"(s.is_disabled='N' or :include_disabled='Y') "
					+"and ("
					+"(" 
					+"	not exists("
					+"		select * from fwcore.sys_user_disable ud"
					+"		where ud.confirm_action is null and s.sys_id=ud.sys_id"
					+"		and ud.user_id=:user_id"
					+"	)"
					+"	and exists ( "
					+"			select * from fwcore.eip_role_user ru " //自其是系統管理員 、系統聯絡人、資安管理人。
					+"			where ru.user_id = :user_id "
					+"				and ( (ru.role_id='SysAdm' and ru.adm_sys_id=s.sys_id ) "
					+"					or (ru.role_id='SuperUsr' and ru.mgr_sys_id=s.sys_id ) "
					+"					or (ru.role_id='SysCtc' and ru.ctc_sys_id=s.sys_id ) "
					+"			) "
					+"		) " 
					+")"
					+"or :super_manager='Y' "
					+") order by s.seq",
				args, -1, -1, true,
				null, MLMapBean.class);
		return systems;
	}

	/**
	 * 取得有可執行的sysMenu的系統<br/>
	 * 有以下兩種情況:<br/>
	 *   有選單可以存取<br/>
	 *   為指定系統之系統管理者<br/>
	 * @param dao the dao object
	 * @param userId the user id
	 * @return list of system or system beans
	 * @throws SQLException
	 */
	public static List<MLMapBean> getSystemsInExecQuery(DAO dao, String domain, String userId)
		throws SQLException
	{
		MapBean args = (MapBean)dao.queryUnique("select * from fwcore.eip_user where user_id=:user_id", MapUtils.newHashMap("user_id", userId));
		if(args==null) return new ArrayList<MLMapBean>();
		args.putAsInitial("domain", domain);
		// site_domain holds a comma list, and prefixing it with a comma lets '%,domain%' match any
		// entry. For example "a.com,b.com" becomes ",a.com,b.com" and matches domain "b.com"; a
		// null site_domain shows the system on every domain. Access needs either a role granting
		// an enabled menu with a non-empty url or SysAdm for the system, plus no pending disable
		// row.
		List<MLMapBean> systems =
			dao.query("select s.* from fwcore.eip_system s where s.is_disabled='N' and (s.site_domain is null "
					+"or ','|| s.site_domain like '%,' ||:domain|| '%' ) "
					+"and ("
					+"	(" //以下為可以執行此系統的條件
					+"		not exists("
					+"			select * from fwcore.sys_user_disable ud"
					+"			where ud.confirm_action is null and s.sys_id=ud.sys_id"
					+"			and ud.user_id=:user_id"
					+"		)"
					+"		and (" // 1. 該使用者所擁有有所有系統選單
					+"			exists ("
					+"				select m2.* from fwcore.eip_sys_menu m2"
					+"				inner join fwcore.eip_role_menu rm2 on rm2.sys_menu_id=m2.sys_menu_id"
					+"				inner join fwcore.eip_role r2 on r2.role_id=rm2.role_id"
					+"				inner join fwcore.eip_role_user ru2 on ru2.role_id=r2.role_id"
					+"				where m2.sys_id=s.sys_id and m2.is_disabled='N'"
					+"				and m2.url is not null and length(m2.url)>0"
					+"				and r2.is_disabled='N'"
					+"				and ("
					+"					ru2.user_id=:user_id"
					+"					)"
					+"			)"
					+"			or exists ("
					+"				select * from fwcore.eip_role r3"
					+"				inner join fwcore.eip_role_user ru3 on r3.role_id=ru3.role_id"
					+"				where r3.is_disabled='N' and ru3.user_id=:user_id"
					+"				and r3.role_id='SysAdm' and ru3.adm_sys_id=s.sys_id"
					+"			)"
					+"		)"
					+"	)"
					+") order by s.seq",
				args, -1, -1, true,
				null, MLMapBean.class);
		return systems;
	}

	/**
	 * 取得用戶可存取的系統<br/>
	 * 有以下兩種情況:<br/>
	 *   有公開可查詢的sysMenu<br/>
	 *   指定為系統管理者<br/>
	 */
	public static List<? extends MapBean> getSystemsForUser(DAO dao, String domain, String userId) throws SQLException{
		MapBean args = (MapBean)dao.queryUnique("select * from fwcore.eip_user where user_id=:user_id", MapUtils.newHashMap("user_id", userId));
		if(args==null) return new ArrayList<MLMapBean>();
		args.putAsInitial("domain", domain);
		// Applies the same domain and role tests as getSystemsInExecQuery and adds a public path:
		// any enabled public menu with a url makes the system visible, and that path is not
		// cancelled by sys_user_disable rows.
		List<MLMapBean> systems =
			dao.query("select s.* from fwcore.eip_system s where s.is_disabled='N' and (s.site_domain is null "
					+"or ','|| s.site_domain like '%,' ||:domain|| '%' ) "
					+"and ("
					+"	exists ("
					+"		select m1.* from fwcore.eip_sys_menu m1"
					+"		where m1.sys_id=s.sys_id and m1.is_disabled='N'"
					+"		and m1.url is not null and length(m1.url)>0"
					+"		and m1.is_public='Y'"
					+"	)"
					+"	or ("
					+"		not exists("
					+"			select * from fwcore.sys_user_disable ud"
					+"			where ud.confirm_action is null and s.sys_id=ud.sys_id"
					+"			and ud.user_id=:user_id"
					+"		)"
					+"		and ("
					+"			exists ("
					+"				select m2.* from fwcore.eip_sys_menu m2"
					+"				inner join fwcore.eip_role_menu rm2 on rm2.sys_menu_id=m2.sys_menu_id"
					+"				inner join fwcore.eip_role r2 on r2.role_id=rm2.role_id"
					+"				inner join fwcore.eip_role_user ru2 on ru2.role_id=r2.role_id"
					+"				where m2.sys_id=s.sys_id and m2.is_disabled='N'"
					+"				and m2.url is not null and length(m2.url)>0"
					+"				and r2.is_disabled='N'"
					+"				and ("
					+"					ru2.user_id=:user_id"
					+"					)"
					+"			)"
					+"			or exists ("
					+"				select * from fwcore.eip_role r3"
					+"				inner join fwcore.eip_role_user ru3 on r3.role_id=ru3.role_id"
					+"				where r3.is_disabled='N' and ru3.user_id=:user_id"
					+"				and r3.role_id='SysAdm' and ru3.adm_sys_id=s.sys_id"
					+"			)"
					+"		)"
					+"	)"
					+") order by s.seq",
				args, -1, -1, true,
				null, MLMapBean.class);
		return systems;
	}

	/**
	 * 取得用戶在指定父選單下可用的SysMenu
	 */
	public static List<? extends MapBean> getSysMenusForUser(DAO dao, String sysId, String parentId, String userId)
		throws SQLException
	{
		MapBean args = (MapBean)dao.queryUnique("select * from fwcore.eip_user where user_id=:user_id", MapUtils.newHashMap("user_id", userId));
		if(args==null) return new ArrayList<MLMapBean>();
		// Only this one system id uses the stricter first query below, which checks each granting
		// role's managed target and honours super_manager; every other system uses the simpler
		// second query.
		boolean isEIP = "SYS-1112-001-TW".equals(sysId);
		// Computed once in Java and bound as isDisabledByOU, which the SQL compares with 'Y'.
		boolean isDisabledByOU = isDisabledByChangeOU(dao, sysId, userId);
		args.putAsInitial("sys_id", sysId);
		args.putAsInitial("parent_id", parentId);
		args.putAsInitial("isDisabledByOU", isDisabledByOU);
		List<MLMapBean> sysMenus;
		if(isEIP){
			// Lists enabled menus of sysId under parentId, where a null parentId asks for
			// top-level menus. A menu m shows when an enabled menu m2 with a url, whose tree path
			// contains /m's id/, is public or granted through a role whose CASE count stays below
			// 1. For SysAdm, SuperUsr and SysCtc the count adds disabled managed systems and
			// pending disable rows. RoleMgr and CFMgr count a disabled target, and other roles
			// count 1 only when isDisabledByOU is set. SysAdm of the system and super_manager also
			// show m.
			sysMenus =
				dao.query("select m.*,sys.context_path from fwcore.eip_sys_menu m"
						+" inner join fwcore.eip_system sys on sys.sys_id=m.sys_id"
						+" where m.is_disabled='N' and m.sys_id=:sys_id"
						+" and ("
						+"	(:parent_id is null and m.parent_id is null)"
						+"	or (m.parent_id=:parent_id) "
						+") and ("
						+"	exists ("
						+"		select m2.* from fwcore.eip_sys_menu m2"
						+"		left outer join fwcore.eip_role_menu rm2 on rm2.sys_menu_id=m2.sys_menu_id"
						+"		left outer join fwcore.eip_role r on r.role_id=rm2.role_id"
						+"		left outer join fwcore.eip_role_user ru on ru.role_id=r.role_id"
						+"		where m2.sys_id=m.sys_id and m2.is_disabled='N'"
						+"		and m2.url is not null and length(m2.url)>0"
						+"		and m2.tree_path like '%/'||m.sys_menu_id||'/%'"
						+"		and (r.is_disabled is null or r.is_disabled='N')"
						+"		and ("
						+"			m2.is_public='Y'"
						+"			or ("
						+"				("
						+"					ru.user_id=:user_id"
						+"				)"
						//依角色類型判斷所管理的系統或角色是否已停用
						+" and case when r.role_id in('SysAdm','SuperUsr','SysCtc') then "
						+"	("
						+"		select count(*) from fwcore.eip_system "
						+"		where is_disabled='Y' "
						+"		and sys_id in(ru.adm_sys_id,ru.mgr_sys_id,ru.ctc_sys_id)"
						+"	)+("
						+"		select count(*) from fwcore.sys_user_disable ud "
						+"		where ud.confirm_action is null and ud.user_id=:user_id "
						+"		and ud.sys_id in(ru.adm_sys_id,ru.mgr_sys_id,ru.ctc_sys_id)"
						+"	)"
						+" when r.role_id='RoleMgr' then "
						+"	("
						+"		select count(*) from fwcore.eip_role rr"
						+"		inner join fwcore.eip_system s on rr.sys_id=s.sys_id"
						+"		where rr.role_id=ru.mgr_role_id"
						+"		and ("
						+"			rr.is_disabled='Y' "
						+"			or s.is_disabled='Y'"
						+"			or exists("
						+"				select * from fwcore.sys_user_disable ud"
						+"				where ud.confirm_action is null and ud.user_id=:user_id"
						+"				and ud.sys_id=s.sys_id"
						+"			)"
						+"		)"
						+"	)"
						+" when r.role_id='CFMgr' then "
						+"	("
						+"		select count(*) from fwcore.eip_cf_group g"
						+"		inner join fwcore.eip_system s on g.sys_id=s.sys_id"
						+"		where g.cf_group_id=ru.mgr_cfg_id"
						+"		and ("
						+"			s.is_disabled='Y'"
						+"			or exists("
						+"				select * from fwcore.sys_user_disable ud"
						+"				where ud.confirm_action is null and ud.user_id=:user_id"
						+"				and ud.sys_id=s.sys_id"
						+"			)"
						+"		)"
						+"	)"
						+" when :isDisabledByOU='Y' then "
						+"	1"
						+" else 0"
						+" end <1"
						+"			)"
						+"		)"
						+"	)"
						+"	or ("
						+"		:isDisabledByOU<>'Y'"
						+"		and exists ("
						+"			select * from fwcore.eip_role r3"
						+"			inner join fwcore.eip_role_user ru3 on r3.role_id=ru3.role_id"
						+"			where r3.is_disabled='N' and ru3.user_id=:user_id"
						+"			and r3.role_id='SysAdm' and ru3.adm_sys_id=m.sys_id"
						+"		)"
						+"	)"
						+"	or (:super_manager='Y')"
						+") order by m.seq",
					args, -1, -1, true,
					null, MLMapBean.class);
		}
		else{
			// Other systems use a simpler rule. Public descendants always show the menu, while
			// role grants and the SysAdm path are both switched off when isDisabledByOU is set;
			// super_manager gives nothing extra here.
			sysMenus =
				dao.query("select m.*,sys.context_path from fwcore.eip_sys_menu m"
						+" inner join fwcore.eip_system sys on sys.sys_id=m.sys_id"
						+" where m.is_disabled='N' and m.sys_id=:sys_id"
						+" and ("
						+"	(:parent_id is null and m.parent_id is null)"
						+"	or (m.parent_id=:parent_id) "
						+") and ("
						+"	exists ("
						+"		select m2.* from fwcore.eip_sys_menu m2"
						+"		left outer join fwcore.eip_role_menu rm2 on rm2.sys_menu_id=m2.sys_menu_id"
						+"		left outer join fwcore.eip_role r2 on r2.role_id=rm2.role_id"
						+"		left outer join fwcore.eip_role_user ru2 on ru2.role_id=r2.role_id"
						+"		where m2.sys_id=m.sys_id and m2.is_disabled='N'"
						+"		and m2.url is not null and length(m2.url)>0"
						+"		and m2.tree_path like '%/'||m.sys_menu_id||'/%'"
						+"		and (r2.is_disabled is null or r2.is_disabled='N')"
						+"		and ("
						+"			m2.is_public='Y'"
						+"			or ("
						+"				:isDisabledByOU<>'Y'"
						+"				and ("
						+"					ru2.user_id=:user_id"
						+"					)"
						+"			)"
						+"		)"
						+"	)"
						+"	or ("
						+"		:isDisabledByOU<>'Y'"
						+"		and exists ("
						+"			select * from fwcore.eip_role r3"
						+"			inner join fwcore.eip_role_user ru3 on r3.role_id=ru3.role_id"
						+"			where r3.is_disabled='N' and ru3.user_id=:user_id"
						+"			and r3.role_id='SysAdm' and ru3.adm_sys_id=m.sys_id"
						+"		)"
						+"	)"
						+") order by m.seq",
					args, -1, -1, true,
					null, MLMapBean.class);
		}
		return sysMenus;
	}

	public static List<? extends MapBean> getUsualSysMenus(DAO dao, String sysId, String userId)
		throws SQLException
	{
		MapBean args = (MapBean)dao.queryUnique("select * from fwcore.eip_user where user_id=:user_id", MapUtils.newHashMap("user_id", userId));
		if(args==null) return new ArrayList<MLMapBean>();
		boolean isEIP = "SYS-1112-001-TW".equals(sysId);
		boolean isDisabledByOU = isDisabledByChangeOU(dao, sysId, userId);
		args.putAsInitial("sys_id", sysId);
		args.putAsInitial("isDisabledByOU", isDisabledByOU);
		List<MLMapBean> sysMenus;
		if(isEIP){
			// Only menus with a visit-count row for the user are listed, ordered by visit_count
			// descending then seq, with 0 and 15 passed where other queries pass -1, -1. DISTINCT
			// folds the extra rows that the role LEFT JOINs produce when several roles grant one
			// menu. Grants use the same per-role CASE count as getSysMenusForUser, and the final
			// OR admits any visited menu for a super manager.
			sysMenus =
				dao.query("select distinct m.*,sys.context_path,vc.visit_count from fwcore.eip_sys_menu m"
						+" inner join fwcore.eip_system sys on sys.sys_id=m.sys_id"
						+" inner join fwcore.eip_user_visit_count vc on m.sys_menu_id=vc.sys_menu_id "
						+" left outer join fwcore.eip_role_menu rm on rm.sys_menu_id=m.sys_menu_id"
						+" left outer join fwcore.eip_role r on r.role_id=rm.role_id"
						+" left outer join fwcore.eip_role_user ru on ru.role_id=r.role_id"
						+" where m.sys_id=:sys_id and vc.user_id=:user_id and m.is_disabled='N'"
						+" and m.url is not null and length(m.url)>0"
						+" and (r.is_disabled is null or r.is_disabled='N')"
						+" and ("
						+"	m.is_public='Y'"
						+"	or ("
						+"		("
						+"			("
						+"				ru.user_id=:user_id"
						+"			)"
						//依角色類型判斷所管理的系統或角色是否已停用
						+" and case when r.role_id in('SysAdm','SuperUsr','SysCtc') then "
						+"	("
						+"		select count(*) from fwcore.eip_system "
						+"		where is_disabled='Y' "
						+"		and sys_id in(ru.adm_sys_id,ru.mgr_sys_id,ru.ctc_sys_id)"
						+"	)+("
						+"		select count(*) from fwcore.sys_user_disable ud "
						+"		where ud.confirm_action is null and ud.user_id=:user_id "
						+"		and ud.sys_id in(ru.adm_sys_id,ru.mgr_sys_id,ru.ctc_sys_id)"
						+"	)"
						+" when r.role_id='RoleMgr' then "
						+"	("
						+"		select count(*) from fwcore.eip_role rr"
						+"		inner join fwcore.eip_system s on rr.sys_id=s.sys_id"
						+"		where rr.role_id=ru.mgr_role_id"
						+"		and ("
						+"			rr.is_disabled='Y' "
						+"			or s.is_disabled='Y'"
						+"			or exists("
						+"				select * from fwcore.sys_user_disable ud"
						+"				where ud.confirm_action is null and ud.user_id=:user_id"
						+"				and ud.sys_id=s.sys_id"
						+"			)"
						+"		)"
						+"	)"
						+" when r.role_id='CFMgr' then "
						+"	("
						+"		select count(*) from fwcore.eip_cf_group g"
						+"		inner join fwcore.eip_system s on g.sys_id=s.sys_id"
						+"		where g.cf_group_id=ru.mgr_cfg_id"
						+"		and ("
						+"			s.is_disabled='Y'"
						+"			or exists("
						+"				select * from fwcore.sys_user_disable ud"
						+"				where ud.confirm_action is null and ud.user_id=:user_id"
						+"				and ud.sys_id=s.sys_id"
						+"			)"
						+"		)"
						+"	)"
						+" when :isDisabledByOU='Y' then "
						+"	1"
						+" else 0"
						+" end <1"
						+"	)"
						+"	or ("
						+"		:isDisabledByOU<>'Y'"
						+"		and exists ("
						+"			select * from fwcore.eip_role r2"
						+"			inner join fwcore.eip_role_user ru2 on r2.role_id=ru2.role_id"
						+"			where r2.is_disabled='N' and ru2.user_id=:user_id"
						+"			and r2.role_id='SysAdm' and ru2.adm_sys_id=:sys_id"
						+"		)"
						+"	)"
						+")"
						+" or (:super_manager='Y') "
						+") order by vc.visit_count desc,m.seq",
					args, 0, 15, true,
					null, MLMapBean.class);
		}
		else{
			// Outside this system, public visited menus always qualify, and a role grant or SysAdm
			// of sysId qualifies only when isDisabledByOU is not set; super_manager is not
			// consulted.
			sysMenus =
				dao.query("select distinct m.*,sys.context_path,vc.visit_count from fwcore.eip_sys_menu m"
						+" inner join fwcore.eip_system sys on sys.sys_id=m.sys_id"
						+" inner join fwcore.eip_user_visit_count vc on m.sys_menu_id=vc.sys_menu_id "
						+" left outer join fwcore.eip_role_menu rm on rm.sys_menu_id=m.sys_menu_id"
						+" left outer join fwcore.eip_role r on r.role_id=rm.role_id"
						+" left outer join fwcore.eip_role_user ru on ru.role_id=r.role_id"
						+" where m.sys_id=:sys_id and vc.user_id=:user_id and m.is_disabled='N'"
						+" and m.url is not null and length(m.url)>0"
						+" and (r.is_disabled is null or r.is_disabled='N')"
						+" and ("
						+"	m.is_public='Y'"
						+" or ("
						+"	:isDisabledByOU<>'Y'"
						+"	and ("
						+"		ru.user_id=:user_id"
						+"		or exists ("
						+"			select * from fwcore.eip_role r2"
						+"			inner join fwcore.eip_role_user ru2 on r2.role_id=ru2.role_id"
						+"			where r2.is_disabled='N' and ru2.user_id=:user_id"
						+"			and r2.role_id='SysAdm' and ru2.adm_sys_id=:sys_id"
						+"		)"
						+"	)"
						+")"
						+") order by vc.visit_count desc,m.seq",
					args, 0, 15, true,
					null, MLMapBean.class);
		}
		return sysMenus;

	}

	/**
	 * 檢查用戶是否有指定選單的權限
	 * @param user the user record.
	 */
	public static boolean checkPermission(DAO dao, String sysId, String sysMenuId, MapBean user) throws SQLException{
		// sysId only picks the branch and drives the OU check; the queries look at sysMenuId and,
		// in the second branch, the menu's own system.
		boolean isEIP = "SYS-1112-001-TW".equals(sysId);
		boolean isDisabledByOU = isDisabledByChangeOU(dao, sysId, (String)user.get("user_id"));
		// The argument map holds the listed user fields plus sys_menu_id, which is added below.
		Map args = user.clone(new String[]{ "user_id", "super_manager", "fact_no", "lo_dept_no", "lo_branch_no"});
		args.put("sys_menu_id", sysMenuId);
		int count;
		if(isEIP){
			args.put("isDisabledByOU", isDisabledByOU);
			// Counts the user's enabled roles that grant the menu and pass the per-role CASE test
			// used by getSysMenusForUser. The fallback for other role ids is spliced in as a
			// literal 1 or 0 from isDisabledByOU, so a user disabled for sysId keeps only
			// manager-type grants whose own count is zero.
			count = (Integer)dao.queryUnique(
				"select count(*) c from fwcore.eip_role r "
				+" inner join fwcore.eip_role_menu rm on r.role_id=rm.role_id"
				+" inner join fwcore.eip_role_user ru on ru.role_id=r.role_id"
				+" where rm.sys_menu_id=:sys_menu_id and ru.user_id=:user_id"
				+" and r.is_disabled='N' and"
				//依角色類型判斷所管理的系統或角色是否已停用
				+" case when r.role_id in('SysAdm','SuperUsr','SysCtc') then "
				+"	("
				+"		select count(*) from fwcore.eip_system "
				+"		where is_disabled='Y' "
				+"		and sys_id in(ru.adm_sys_id,ru.mgr_sys_id,ru.ctc_sys_id)"
				+"	)+("
				+"		select count(*) from fwcore.sys_user_disable ud "
				+"		where ud.confirm_action is null and ud.user_id=:user_id "
				+"		and ud.sys_id in(ru.adm_sys_id,ru.mgr_sys_id,ru.ctc_sys_id)"
				+"	)"
				+" when r.role_id='RoleMgr' then "
				+"	("
				+"		select count(*) from fwcore.eip_role rr"
				+"		inner join fwcore.eip_system s on rr.sys_id=s.sys_id"
				+"		where rr.role_id=ru.mgr_role_id"
				+"		and ("
				+"			rr.is_disabled='Y' "
				+"			or s.is_disabled='Y'"
				+"			or exists("
				+"				select * from fwcore.sys_user_disable ud"
				+"				where ud.confirm_action is null and ud.user_id=:user_id"
				+"				and ud.sys_id=s.sys_id"
				+"			)"
				+"		)"
				+"	)"
				+" when r.role_id='CFMgr' then "
				+"	("
				+"		select count(*) from fwcore.eip_cf_group g"
				+"		inner join fwcore.eip_system s on g.sys_id=s.sys_id"
				+"		where g.cf_group_id=ru.mgr_cfg_id"
				+"		and ("
				+"			s.is_disabled='Y'"
				+"			or exists("
				+"				select * from fwcore.sys_user_disable ud"
				+"				where ud.confirm_action is null and ud.user_id=:user_id"
				+"				and ud.sys_id=s.sys_id"
				+"			)"
				+"		)"
				+"	)"
				+" else "+(isDisabledByOU ? 1 : 0)
				+" end <1",
				args, true,
				MapUtils.newHashMap("c", Integer.class));
			// A super manager with no role grant is checked again against the database row, then
			// against the static superAdmLimits list, where any listed menu counts as 1 whether or
			// not it is editable. A null from the re-read means there is no user row, and access
			// is denied.
			if(count<=0 && (Boolean)user.get("super_manager")){
				Boolean superAdm = (Boolean)dao.queryUnique("select super_manager from fwcore.eip_user where user_id=:user_id", user);
				if(superAdm==null) //異常，用戶ID不存在。
					return false;
				else if(superAdm){
					for(MapBean bean : superAdmLimits){
						if(bean.get("sys_menu_id").equals(sysMenuId)){
							count = 1;
							break;
						}
					}
				}
			}
		}
		else{
			// Outside this system, a pending disable row denies access before any query runs.
			if(isDisabledByOU) return false;
			// Counts menu rows that have a role granting the menu to the user, or a SysAdm row for
			// the menu's own system. The LEFT JOINs let the SysAdm test pass even when no role
			// grants the menu.
			count = (Integer)dao.queryUnique(
				"select count(*) c from fwcore.eip_sys_menu m "
				+" left outer join fwcore.eip_role_menu rm on rm.sys_menu_id=m.sys_menu_id"
				+" left outer join fwcore.eip_role r on r.role_id=rm.role_id"
				+" left outer join fwcore.eip_role_user ru on ru.role_id=r.role_id"
				+" where m.sys_menu_id=:sys_menu_id"
				+" and m.is_disabled='N' and (r.is_disabled is null or r.is_disabled='N')"
				+" and ("
				+"	ru.user_id=:user_id"
				+"	or exists ("
				+"		select * from fwcore.eip_role r2"
				+"		inner join fwcore.eip_role_user ru2 on r2.role_id=ru2.role_id"
				+"		where r2.is_disabled='N' and ru2.user_id=:user_id"
				+"		and r2.role_id='SysAdm' and ru2.adm_sys_id=m.sys_id"
				+"	)"
				+")",
				args, true,
				MapUtils.newHashMap(
					"c", Integer.class
				));
		}
		if(count>0){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 取得用戶在指定選單的各項權限
	 * @param user the user record.
	 */
	public static List<MapBean> getPermission(DAO dao, String sysId, String sysMenuId, MapBean user) throws SQLException{
		MapBean args = user.clone(new String[]{
			"user_id", "super_manager", "fact_no", "lo_dept_no", "lo_branch_no"
		});
		args.putAsInitial("sys_menu_id", sysMenuId);
		// Filled by one of two queries. For an available SysAdm of sysId every right is 1, with
		// one row per limit detail of the menu plus a synthetic 'M' row from the union with dual,
		// so the default limit row is always present.
		List<MapBean> beans;
		// For users who are not SysAdm there is one row per limit_no, and each right is summed
		// over the granting role rows. A null role_menu value or 'Y' counts 1, so roles giving
		// can_add 'Y' and 'N' sum to 1, and any value above 0 means the right is held. limit_no
		// falls back to 'M' when no limit detail matches, and a public menu with no role_menu rows
		// gets 1 for every right.
		if(!isAvailableSysAdm(dao, user, sysId)){
			beans = dao.query(
				"select m.sys_menu_id"
				+" , coalesce(ld.limit_no,'M') limit_no"
				+" ,sum(case when rm.can_add is null then 1 when rm.can_add='Y' then 1 else 0 end) can_add"
				+" ,sum(case when rm.can_modify is null then 1 when rm.can_modify='Y' then 1 else 0 end) can_modify"
				+" ,sum(case when rm.can_delete is null then 1 when rm.can_delete='Y' then 1 else 0 end) can_delete"
				+" ,sum(case when rm.can_topdf is null then 1 when rm.can_topdf='Y' then 1 else 0 end) can_topdf"
				+" ,sum(case when rm.can_toods is null then 1 when rm.can_toods='Y' then 1 else 0 end) can_toods "
				+"from fwcore.eip_sys_menu m"
				+" left outer join fwcore.eip_role_menu rm on rm.sys_menu_id=m.sys_menu_id"
				+" left outer join fwcore.eip_role r on r.role_id=rm.role_id"
				+" left outer join fwcore.eip_role_user ru on ru.role_id=r.role_id"
				+" left outer join fwcore.EIP_SYS_MENU_LIMIT_DETAIL ld"
				+"	on ld.sys_menu_id=rm.sys_menu_id and ld.item_id=rm.limit_item_id"
				+" where m.is_disabled='N' and m.sys_menu_id=:sys_menu_id"
				+" and ("
				+"	m.is_public='Y'"
				+"	or ru.user_id=:user_id"
				+" ) group by m.sys_menu_id,ld.limit_no",
			args, -1, -1, true,
			MapUtils.newHashMap(
				"can_add", Integer.class
				,"can_modify", Integer.class
				,"can_delete", Integer.class
				,"can_topdf", Integer.class
				,"can_toods", Integer.class
			));
		}
		else{
			//系統管理者擁有所有權限
			beans = dao.query(
				"select m.sys_menu_id"
				+" , ld.limit_no"
				+" ,1 can_add "
				+" ,1 can_modify "
				+" ,1 can_delete "
				+" ,1 can_topdf "
				+" ,1 can_toods "
				+"from fwcore.eip_sys_menu m"
				+" left outer join (select sys_menu_id,item_id,limit_no from fwcore.EIP_SYS_MENU_LIMIT_DETAIL"
				+"					union select 'M' sys_menu_id, 0 item_id, 'M' limit_no from dual) ld"
				+"	on ld.sys_menu_id=m.sys_menu_id or ld.sys_menu_id='M'"
				+" where m.is_disabled='N' and m.sys_menu_id=:sys_menu_id",
			args, -1, -1, true,
			MapUtils.newHashMap(
				"can_add", Integer.class
				,"can_modify", Integer.class
				,"can_delete", Integer.class
				,"can_topdf", Integer.class
				,"can_toods", Integer.class
			));
		}
		// Only for this system and a user whose bean has super_manager set are the static
		// super-admin rights added onto the 'M' row.
		if("SYS-1112-001-TW".equals(sysId) && (Boolean)user.get("super_manager")){
			mergeSuperAdmPermission(sysMenuId, (String)user.get("user_id"), beans);
		}
		return beans;
	}

	/**
	 * Loaded once by the static block below and only read afterwards. It holds one bean per
	 * enabled menu of the fixed system that has a url, in parent_id then seq order, and
	 * checkPermission and mergeSuperAdmPermission look menus up in it by sys_menu_id.
	 */
	private static final List<MapBean> superAdmLimits = new ArrayList<MapBean>();
	static{
		Scope scope = new Scope();
		DAO dao = null;
		try {
			// Uses its own Scope-bound DAO, separate from any caller's, and the finally block
			// finalizes that scope whether or not the query succeeds.
			dao = DaoUtils.getDAD(scope);
			List<MLMapBean> superAdmMenus = dao.query(
					"select * from fwcore.eip_sys_menu where sys_id='SYS-1112-001-TW'"
					+" and is_disabled='N' and url is not null and length(url)>0 order by parent_id,seq", null, -1, -1, true,
					null, MLMapBean.class
				);
			for(MLMapBean menu : superAdmMenus){
				String menuId = (String)menu.get("sys_menu_id");
				// Add, modify and delete are granted only for three fixed menus and for menus
				// under one fixed parent except one id. Every other listed menu gets only the
				// export rights.
				boolean editable = "SYSMENU-1112-001-TW".equals(menuId) || "DomainSettings".equals(menuId) || "SYSMENU-1112-013-TW".equals(menuId)
						//EIP-維護系統下的選單可編輯（SYSMENU-1112-019-TW除外）。
						|| "SYSMENU-1112-004-TW".equals(menu.get("parent_id")) && !"SYSMENU-1112-019-TW".equals(menuId)
						;
				superAdmLimits.add(createBean(menuId, editable));
			}
		}
		catch (Exception e) {
			// Errors are logged, not rethrown, so class initialisation still completes, leaving
			// the list empty or partly filled.
			log.error(e, "Cannot initial permissions of SuperAdm.");
		}
		finally {
			if(scope!=null)
				scope.finalize();
			scope = null;
		}
	}
	/**
	 * Builds one super-admin rights bean under limit 'M'. Add, modify and delete are 1 or 0
	 * according to editable, while both export rights are always 1, and the values are Integers so
	 * mergeLimit can add them.
	 */
	private static MapBean createBean(String menuId, boolean editable){
		int can = editable?1:0;
		return new MapBean(
			new Object[]{
				"sys_menu_id", menuId,
				"limit_no", "M",
				"can_add", can,
				"can_modify", can,
				"can_delete", can,
				"can_topdf", 1,
				"can_toods", 1
			}
		);
	}
	/**
	 * Adds super-admin rights onto the first bean whose limit_no is "M", and changes nothing when
	 * there is no such bean. Because rights are counts, adding keeps any role grant, and a sum
	 * above 0 means allowed.
	 */
	private static void mergeSuperAdmPermission(String menuId, String userId, List<MapBean> limits){
		MapBean origin = null;
		for(MapBean limit : limits){
			if("M".equals(limit.get("limit_no"))){
				origin = limit;
				break;
			}
		}
		if(origin==null){
			return;
		}
		// One fixed user id gets only modify on one fixed menu: the 0,1,0,0,0 increment turns
		// can_modify 0 into 1 and leaves the other rights as they were. Every other menu gets
		// nothing for that user.
		if("USER-1112-0001-TW".equals(userId)){ //此接管人只能修改系統參數。
			if("SYSMENU-1112-001-TW".equals(menuId)){
				mergeLimit(origin, 0, 1, 0, 0, 0);
			}
		}
		else{
			MapBean addOn = null;
			// Other super managers get the matching superAdmLimits entry added; a menu absent from
			// that list stays as the queries returned it.
			for(MapBean bean : superAdmLimits){
				if(bean.get("sys_menu_id").equals(menuId)){
					addOn = bean;
					break;
				}
			}
			if(addOn!=null){
				mergeLimit(origin,
					(Integer)addOn.get("can_add"),
					(Integer)addOn.get("can_modify"),
					(Integer)addOn.get("can_delete"),
					(Integer)addOn.get("can_topdf"),
					(Integer)addOn.get("can_toods"));
			}
		}
	}
	/**
	 * Adds each increment to the current Integer and stores the sum, so can_add 2 plus 1 gives 3.
	 * The bean must already hold all five keys as Integers.
	 */
	private static void mergeLimit(MapBean limit, int add, int modify, int del, int pdf, int ods){
		limit.putAsInitial("can_add", (Integer)limit.get("can_add")+add);
		limit.putAsInitial("can_modify", (Integer)limit.get("can_modify")+modify);
		limit.putAsInitial("can_delete", (Integer)limit.get("can_delete")+del);
		limit.putAsInitial("can_topdf", (Integer)limit.get("can_topdf")+pdf);
		limit.putAsInitial("can_toods", (Integer)limit.get("can_toods")+ods);
	}
	/**
	 *
	 * @param dao
	 * @param sysId
	 * @param userId the user account id.
	 * @return A list of categories with factories.
	 * @throws SQLException
	 */
	public static List<MapBean> getCFPermission(DAO dao, String sysId, String userId) throws SQLException{
		// A pending disable row yields an empty list. Otherwise the method returns the user's
		// eip_cf_user rows for the system with company and factory names, using the English name
		// when the local one is null, ordered by company then factory.
		if(isDisabledByChangeOU(dao, sysId, userId))
			return new ArrayList<MapBean>();
		List<MapBean> beans = dao.query(
			"select p.* ,coalesce(c.comp_nm,c.comp_eng_nm) comp_nm ,coalesce(f.fact_name,f.fact_eng_name) fact_name"
			+" from fwcore.eip_cf_user p"
			+" left outer join fwcore.fa_comp c on p.comp_no=c.comp_no"
			+" left outer join fwcore.fa_fact f on p.fact_no=f.fact_no"
			+" where p.sys_id=:sys_id and p.user_id=:user_id"
			+" order by p.comp_no,p.fact_no",
			MapUtils.newHashMap("sys_id", sysId, "user_id", userId)
		);
		return beans;
	}
	/**
	 *
	 * @param dao
	 * @param sysId
	 * @param userId the user account id.
	 * @return A list of categories.
	 * @throws SQLException
	 */
	public static List<MapBean> getCompPermission(DAO dao, String sysId, String userId) throws SQLException{
		if(isDisabledByChangeOU(dao, sysId, userId))
			return new ArrayList<MapBean>();
		// The inner join keeps only rows with a matching company. A company reached through
		// several eip_cf_user rows, such as one per factory, appears once per row.
		List<MapBean> beans = dao.query(
			"select c.*"
			+" from fwcore.fa_comp c"
			+" join fwcore.eip_cf_user p on p.comp_no=c.comp_no"
			+" where p.sys_id=:sys_id and p.user_id=:user_id"
			+" order by c.comp_no",
			MapUtils.newHashMap("sys_id", sysId, "user_id", userId)
			);
		return beans;
	}
	/**
	 *
	 * @param dao
	 * @param sysId
	 * @param userId the user account id.
	 * @return A list of factories.
	 * @throws SQLException
	 */
	public static List<MapBean> getFactPermission(DAO dao, String sysId, String userId) throws SQLException{
		if(isDisabledByChangeOU(dao, sysId, userId))
			return new ArrayList<MapBean>();
		// Same shape for factories; a fact_no with no fa_fact record is left out by the join.
		List<MapBean> beans = dao.query(
			"select f.*"
			+" from fwcore.fa_fact f"
			+" join fwcore.eip_cf_user p on p.fact_no=f.fact_no"
			+" where p.sys_id=:sys_id and p.user_id=:user_id"
			+" order by f.fact_no",
			MapUtils.newHashMap("sys_id", sysId, "user_id", userId)
		);
		return beans;
	}
	/**
	 * 判斷用戶是否為指定系統的系統管理者
	 * @param user the user record.
	 */
	public static boolean isSysAdm(DAO dao, MapBean user, String sysId) throws SQLException{
		String userId = (String)user.get("user_id");
		// After the OU test, only a SysAdm row on sysId is checked; unlike the private
		// isAvailableSysAdm, this ignores whether the system itself is disabled.
		if(isDisabledByChangeOU(dao, sysId, userId)) return false;
		int count = (Integer)dao.queryUnique(
			"select count(*) c from fwcore.eip_role_user ru where ru.role_id='SysAdm' and ru.user_id=:user_id and adm_sys_id=:sys_id", 
			MapUtils.newHashMap("user_id", userId, "sys_id", sysId), true,
			MapUtils.newHashMap(
				"c", Integer.class
				));
		if(count>0){
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Stricter test used by getPermission: the SysAdm row must point at an enabled system, and the
	 * user must have no pending disable row for it.
	 */
	private static boolean isAvailableSysAdm(DAO dao, MapBean user, String sysId) throws SQLException{
		MapBean args = user.clone(new String[]{
			"user_id"
		});
		args.putAsInitial("sys_id", sysId);
		int count = (Integer)dao.queryUnique(
			"select count(*) c from fwcore.eip_role_user ru inner join fwcore.eip_system s on s.sys_id=ru.adm_sys_id"
		+" where ru.role_id='SysAdm' and s.is_disabled='N' and ru.user_id=:user_id and adm_sys_id=:sys_id"
		+" and not exists("
		+"	select * from fwcore.sys_user_disable ud"
		+"	where ud.confirm_action is null and s.sys_id=ud.sys_id"
		+"	and ud.user_id=:user_id "
		+")", 
			args, true,
			MapUtils.newHashMap(
				"c", Integer.class
				));
		if(count>0){
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 判斷用戶是否為任一未停用系統的系統管理者
	 * @param user the user record.
	 */
	public static boolean isAvailableSysAdm(DAO dao, MapBean user) throws SQLException{
		// Binds the caller's user bean directly, so it must carry user_id. Returns true when any
		// enabled system with no pending disable row for the user lists the user as SysAdm.
		int count = (Integer)dao.queryUnique(
			"select count(*) c from fwcore.eip_role_user ru inner join fwcore.eip_system s on s.sys_id=ru.adm_sys_id"
		+" where ru.role_id='SysAdm' and s.is_disabled='N' and ru.user_id=:user_id"
		+" and not exists("
		+"	select * from fwcore.sys_user_disable ud"
		+"	where ud.confirm_action is null and s.sys_id=ud.sys_id"
		+"	and ud.user_id=:user_id "
		+")",
			user, true,
			MapUtils.newHashMap(
				"c", Integer.class
				));
		if(count>0){
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 取得系統管理者、資安管理人、系統聯絡人或super_manager的可用系統及是否不可編輯
	 */
	public static List<? extends MapBean> getSystemsAndIdentitiesForSysAdmAndSuperUsrAndSuperAdm
	(DAO dao, String userId, boolean includeDisabled)  throws SQLException{
		Boolean isSuperAdm = (Boolean)dao.queryUnique("select super_manager from fwcore.eip_user where user_id=:user_id", MapUtils.newHashMap("user_id", userId));
		Map args = MapUtils.newHashMap("USER_ID", userId, "INCLUDE_DISABLED", includeDisabled, "SUPER_ADM", isSuperAdm);
		// CAN_NOT_EDIT is 'N' when any of the user's role rows names the system in ADM_SYS_ID or
		// MGR_SYS_ID, whatever the role id. It is 'Y' otherwise, for example for a super manager
		// or a user linked only through CTC_SYS_ID. Here the pending-disable test is ANDed outside
		// the super-admin OR, so it removes systems even for a super manager.
		List<MLMapBean> systems = 
			dao.query
				("SELECT CASE WHEN EXISTS( "
				+ "	SELECT RU2.* FROM FWCORE.EIP_ROLE_USER RU2 "
				+ "	WHERE RU2.USER_ID=:USER_ID "
				+ "		AND (S.SYS_ID=RU2.ADM_SYS_ID OR S.SYS_ID=RU2.MGR_SYS_ID) "
				+ "	) "
				+ "	THEN 'N' ELSE 'Y' END AS CAN_NOT_EDIT "
				+ ",S.* FROM FWCORE.EIP_SYSTEM S "
				+ "WHERE (S.IS_DISABLED='N' OR :INCLUDE_DISABLED='Y') "
				+ "	AND ( "
				+ "		:SUPER_ADM='Y' "
				+ "		OR EXISTS( "
				+ "			SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU "
				+ "			WHERE RU.USER_ID=:USER_ID "
				+ "			AND ( S.SYS_ID=RU.ADM_SYS_ID OR S.SYS_ID=RU.MGR_SYS_ID OR S.SYS_ID=RU.CTC_SYS_ID) ) "
				+ "	) "
                + "	AND NOT EXISTS( "
                + "		SELECT * FROM FWCORE.SYS_USER_DISABLE UD "
                + "		WHERE UD.CONFIRM_ACTION IS NULL "
                + "			AND S.SYS_ID=UD.SYS_ID "
                + "			AND UD.USER_ID=:USER_ID "
                + "	) "
				+ "ORDER BY S.SEQ "
				, args, -1, -1, true, null, MLMapBean.class);
		return systems;
	}

	/**
	 * True when at least one sys_user_disable row for this system and user still has a null
	 * confirm_action; once confirm_action is set, that row no longer blocks. Most checks in this
	 * class call it first or repeat the condition inline.
	 */
	public static boolean isDisabledByChangeOU(DAO dao, String sysId, String userId) throws SQLException{
		int count = (Integer)dao.queryUnique(
			"select count(*) c from fwcore.sys_user_disable ud where ud.confirm_action is null and ud.sys_id=:sys_id and ud.user_id=:user_id",
			MapUtils.newHashMap("sys_id", sysId, "user_id", userId), true,
			MapUtils.newHashMap(
				"c", Integer.class
				));
		if(count>0){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 透過傳入的系統選單，取得有權限看到及操作此選單的使用者
	 * @param dao
	 * @param localeName 語言經別
	 * @param sysId 傳入的系統ID
	 * @param sysMenuId 傳入的選單ID
	 * @return 使用者資料
	 * @throws SQLException
	 */
	public static List<? extends MapBean> getUsersBySysMenu(DAO dao, String localeName, String sysId, String sysMenuId) throws SQLException{
		Map args = MapUtils.newHashMap("localeName", localeName, "sysId", sysId, "sysMenuId", sysMenuId);
		List<MapBean> users = null;
		// The inner query finds enabled users holding any role of sysId that grants the menu. The
		// outer query adds display labels, such as factory F1 named Plant giving "[F1]Plant" and a
		// department shown as name then "[no]". It also adds the updater's name and sorts by
		// factory, department, branch, then name in TCHINESE_STROKE_M order.
		users = dao.query(
				"SELECT DISTINCT ('['"
				+ " || f.FACT_NO || ']' || (COALESCE(f.FACT_NAME,f.FACT_ENG_NAME))) DISPLAY_FACT"
				+ ",((COALESCE(d.LO_DEPT_NM,d.LO_DEPT_ENM)) || '['"
				+ " || d.LO_DEPT_NO || ']') DISPLAY_DEPT"
				+ ",(b.LO_BRANCH_NM || '[' || b.LO_BRANCH_NO || ']') DISPLAY_BRANCH"
				+ ",COALESCE(u.UPDATE_NM,u.UPDATE_NM_EN) UPDATE_NM"
				+ ",u.* FROM("
				+ "SELECT DISTINCT u.*,uu.NAME UPDATE_NM,uu.NAME_EN UPDATE_NM_EN "
				+ "FROM FWCORE.EIP_USER u "
				+ "INNER JOIN FWCORE.EIP_ROLE_USER ru ON ru.USER_ID=u.USER_ID "
				+ "INNER JOIN FWCORE.EIP_ROLE_MENU rm ON rm.ROLE_ID=ru.ROLE_ID "
				+ "INNER JOIN FWCORE.EIP_ROLE r ON r.ROLE_ID=rm.ROLE_ID "
				+ "LEFT OUTER JOIN FWCORE.EIP_USER uu ON uu.USER_ID=u.UPDATE_USER_ID "
				+ "WHERE rm.SYS_MENU_ID=:sysMenuId  "
				+ " AND r.SYS_ID=:sysId  "
				+ " AND u.IS_DISABLED='N'"
				+ ") u "
				+ "LEFT OUTER JOIN FWCORE.FA_FACT f ON f.FACT_NO=u.FACT_NO "
				+ "LEFT OUTER JOIN FWCORE.HRDC_DEPT d ON d.LO_DEPT_NO=u.LO_DEPT_NO "
				+ "LEFT OUTER JOIN FWCORE.HRDC_BRANCH b ON b.LO_BRANCH_NO=u.LO_BRANCH_NO "
				+ "ORDER BY u.FACT_NO,u.LO_DEPT_NO,u.LO_BRANCH_NO,"
				+ "NLSSORT(u.NAME,'NLS_SORT=TCHINESE_STROKE_M')",
				args, -1, -1, true
				, null, MapBean.class);
		
		return users;
	}
	
	/**
	 * 透過傳入的選單ID、系統ID查詢有此選單權限的角色ID、角色名稱
	 * @param dao
	 * @param localeName 多國語系的多國語系簡碼
	 * @param sysId 傳入的系統ID
	 * @param sysMenuId 傳入的選單ID
	 * @return 角色資料
	 * @throws SQLException
	 */
	public static List<? extends MLMapBean> getRolesBySysMenu(DAO dao, String localeName, String sysId, String sysMenuId) throws SQLException
	{
		Map args = MapUtils.newHashMap("sysId", sysId, "sysMenuId", sysMenuId);
		// Only a suffix from the fixed list reaches the concatenated column names. SYS_NAME and
		// ROLE_NAME fall back to the English columns when the chosen locale's name is null.
		String localeColumn = localeColumnSuffix(localeName);
		// Lists the enabled roles that grant the menu, with DISTINCT over the role columns and the
		// two derived names.
		List<MLMapBean> systems =
				dao.query(
						"SELECT DISTINCT r.*,COALESCE(es.NAME_"+localeColumn+",es.NAME_EN) SYS_NAME"
					+",COALESCE(r.NAME_"+localeColumn+",r.NAME_EN) ROLE_NAME"
					+" FROM FWCORE.EIP_ROLE r"
					+" INNER JOIN FWCORE.EIP_ROLE_MENU rm ON rm.ROLE_ID=r.ROLE_ID"
					+" INNER JOIN FWCORE.EIP_SYSTEM es ON es.SYS_ID=r.SYS_ID"
					+" WHERE rm.SYS_MENU_ID=:sysMenuId AND r.IS_DISABLED='N'" 
				,args, -1, -1, true
				, null, MLMapBean.class);
		return systems;
	}
	/**
	 * Returns the user's rights on one menu in two parts joined by UNION: FOR_ORDER 0 rows merge
	 * all of the user's roles per limit item, and FOR_ORDER 2 rows show each role's own flags.
	 */
	public static List<? extends MapBean> getMenuPermissionByUser(DAO dao, String localeName, String sysMenuId, String userId) throws SQLException{
		Map args = MapUtils.newHashMap("sysMenuId", sysMenuId, "userId", userId);
		// The suffix picks the ROLE_NAME_ column used for ordering, and it comes from the fixed
		// list because it is spliced into the ORDER BY.
		String localeColumn = localeColumnSuffix(localeName);
		// In the merged part each right is 'Y' when at least one role sets it, so CAN_ADD 'Y' and
		// 'N' give 'Y'. Role names there are the literal 'merged', and MEMO shows only for
		// LIMIT_ITEM_ID above 0. Column names come from the first SELECT, so the second part lines
		// up by position, and FOR_ORDER puts the merged rows first.
		List<MLMapBean> ordByMenuLimit = 
			dao.query(
				"SELECT 0 AS FOR_ORDER"
				      +",'merged' ROLE_NAME_ZH_TW,'merged' ROLE_NAME_ZH_CN,'merged' ROLE_NAME_EN,'merged' ROLE_NAME_VI_VN"
				      +",'merged' ROLE_NAME_IN_ID,'merged' ROLE_NAME_JA_JP,'merged' ROLE_NAME_KO_KR"
				      +",m.SYS_MENU_ID"
				      +",m.NAME_ZH_TW MENU_NAME_ZH_TW,m.NAME_Zh_CN MENU_NAME_ZH_CN,m.NAME_EN MENU_NAME_EN,m.NAME_VI_VN MENU_NAME_VI_VN"
				      +",m.NAME_IN_ID MENU_NAME_IN_ID,m.NAME_JA_JP MENU_NAME_JA_JP,m.NAME_KO_KR MENU_NAME_KO_KR"
				      +",(CASE WHEN rm.LIMIT_ITEM_ID>0 THEN md.MEMO ELSE NULL END) MEMO"
				      +",rm.LIMIT_ITEM_ID"
				      +",(CASE WHEN SUM(CASE WHEN rm.CAN_ADD='Y' THEN 1 ELSE 0 END) > 0 THEN 'Y' ELSE 'N' END) CAN_ADD"
				      +",(CASE WHEN SUM(CASE WHEN rm.CAN_MODIFY='Y' THEN 1 ELSE 0 END) > 0 THEN 'Y' ELSE 'N' END)  CAN_MODIFY"
				      +",(CASE WHEN SUM(CASE WHEN rm.CAN_DELETE='Y' THEN 1 ELSE 0 END) > 0 THEN 'Y' ELSE 'N' END)  CAN_DELETE"
				      +",(CASE WHEN SUM(CASE WHEN rm.CAN_TOPDF='Y' THEN 1 ELSE 0 END) > 0 THEN 'Y' ELSE 'N' END)  CAN_TOPDF"
				      +",(CASE WHEN SUM(CASE WHEN rm.CAN_TOODS='Y' THEN 1 ELSE 0 END) > 0 THEN 'Y' ELSE 'N' END)  CAN_TOODS "
			  +"FROM FWCORE.EIP_SYS_MENU m INNER JOIN FWCORE.EIP_ROLE_MENU rm ON rm.SYS_MENU_ID=m.SYS_MENU_ID "
			  +"INNER JOIN FWCORE.EIP_ROLE_USER RU ON RU.ROLE_ID=rm.ROLE_ID "
			  +"LEFT OUTER JOIN FWCORE.EIP_SYS_MENU_LIMIT_DETAIL md ON md.SYS_MENU_ID=m.SYS_MENU_ID AND md.ITEM_ID=rm.LIMIT_ITEM_ID "
			  +"WHERE ru.USER_ID=:userId AND rm.SYS_MENU_ID=:sysMenuId "
			  +"GROUP BY m.SYS_MENU_ID,m.NAME_ZH_TW,m.NAME_ZH_CN,m.NAME_EN,m.NAME_VI_VN,m.NAME_IN_ID,m.NAME_JA_JP,m.NAME_KO_KR,md.MEMO,rm.LIMIT_ITEM_ID "

			+"UNION "
			  
			+"SELECT 2 AS FOR_ORDER"
			      +",r.NAME_ZH_TW ROLE_NAME_ZH_TW,r.NAME_ZH_CN ROLE_NAME_ZH_CN,r.NAME_EN ROLE_NAME_EN,r.NAME_VI_VN ROLE_NAME_VI_VN,r.NAME_IN_ID ROLE_NAME_IN_ID,r.NAME_JA_JP ROLE_NAME_JA_JP,r.NAME_KO_KR ROLE_NAME_KO_KR"
			      +",m.SYS_MENU_ID,m.NAME_ZH_TW,m.NAME_Zh_CN,m.NAME_EN,m.NAME_VI_VN,m.NAME_IN_ID,m.NAME_JA_JP,m.NAME_KO_KR,(CASE WHEN rm.LIMIT_ITEM_ID>0 THEN md.MEMO ELSE NULL END) MEMO,rm.LIMIT_ITEM_ID"
			      +",rm.CAN_ADD,rm.CAN_MODIFY,rm.CAN_DELETE,rm.CAN_TOPDF,rm.CAN_TOODS "
			+"FROM FWCORE.EIP_SYS_MENU m INNER JOIN FWCORE.EIP_ROLE_MENU rm ON rm.SYS_MENU_ID=m.SYS_MENU_ID "
			+"INNER JOIN FWCORE.EIP_ROLE r ON r.ROLE_ID=rm.ROLE_ID "
			+"INNER JOIN FWCORE.EIP_ROLE_USER RU ON RU.ROLE_ID=rm.ROLE_ID "
			+"LEFT OUTER JOIN FWCORE.EIP_SYS_MENU_LIMIT_DETAIL md ON md.SYS_MENU_ID=m.SYS_MENU_ID AND md.ITEM_ID=rm.LIMIT_ITEM_ID "
			+"WHERE ru.USER_ID=:userId AND rm.SYS_MENU_ID=:sysMenuId "
			+"ORDER BY FOR_ORDER,ROLE_NAME_"+localeColumn+",SYS_MENU_ID,LIMIT_ITEM_ID",
			args, -1, -1, true,
			MapUtils.newHashMap(
				"FOR_ORDER", Integer.class
				,"LIMIT_ITEM_ID", Integer.class
			), MLMapBean.class);

		return ordByMenuLimit;
	}
}
