package com.ixvito.eip.zk.zul.setting;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import java.util.HashMap;
import java.util.Map;

/**
 * Role setting window. Each named box gets its query text from getSQL.
 */
@SuppressWarnings("serial")
public class EipRoleWindow extends FormMasterAndTabDetailWindow {
	/**
	 * Suffix for the localized name columns: the menu and system queries read NAME_ plus this
	 * value and fall back to NAME_EN when that column is null. It is read each time getSQL runs,
	 * so it must be set before the first call.
	 */
	private String localeName;

	/**
	 * Builds the SQL text for each named box of the role setting screen and
	 * returns the text for the requested box name, or null if the name is unknown.
	 */
	public String getSQL(String eboxNm) {
		// A new map is filled on every call and every query is built even though only one is
		// returned. The current localeName and label are therefore picked up each time, and
		// nothing is cached between calls.
		Map<String, String> querySql = new HashMap<String,String>();

		// Role managers of the role bound to :ROLE_ID. ROLE_ID is compared through UPPER, so any
		// letter case of RoleMgr matches here, unlike the exact 'RoleMgr' match in rolemgrLbox.
		// The inner joins drop a row whose user, updater or factory row is missing. Factory shows
		// as e.g. FACT_NO A1, FACT_NAME Plant gives "[A1] Plant". Department shows as name first,
		// e.g. "Sales [D01]".
		querySql.put("managerEbox",
		"SELECT U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, "+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	RU.MAIN_MGR , UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.ROLE_USER_ID,RU.USER_ID "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"WHERE UPPER(RU.ROLE_ID)='ROLEMGR' "+
		"	AND RU.MGR_ROLE_ID = :ROLE_ID "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);

		// Individual members only: rows with no factory, department or branch scope. This keeps
		// them apart from unitMemberEbox, which takes rows with a null USER_ID. The ORDER BY uses
		// the aliases DEPT_NO and BRANCH_NO, and it orders names by Oracle NLSSORT stroke order
		// rather than by binary value.
		querySql.put("userMemberEbox",
		"SELECT U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, "+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.ROLE_USER_ID "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"WHERE RU.ROLE_ID= :ROLE_ID "+
		"	AND RU.FACT_NO IS NULL "+
		"	AND RU.DEPT_NO IS NULL "+
		"	AND RU.BRANCH_NO IS NULL "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);

		// Unit members, meaning rows with no user. Left joins keep a row even when its factory,
		// department or branch lookup finds nothing. In that case the bare code is shown instead,
		// e.g. DEPT_NO D01 with no HRDC_DEPT match gives "[D01]". Department and branch are
		// matched together with FACT_NO, because their numbers are only looked up per factory.
		querySql.put("unitMemberEbox",
		"SELECT RU.FACT_NO, RU.DEPT_NO, "+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| RU.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| RU.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN D.LO_DEPT_NM IS NOT NULL "+
		"THEN D.LO_DEPT_NM||' ['|| RU.DEPT_NO ||']' "+
		"		WHEN D.LO_DEPT_ENM IS NOT NULL "+
		"THEN D.LO_DEPT_ENM||' ['|| RU.DEPT_NO ||']' "+
		"		WHEN RU.DEPT_NO IS NOT NULL "+
		"THEN '['|| RU.DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	RU.BRANCH_NO, "+
		"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL "+
		"THEN B.LO_BRANCH_NM ||' ['|| RU.BRANCH_NO ||']' "+
		"		WHEN RU.BRANCH_NO IS NOT NULL "+
		"THEN '['|| RU.BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	UP.NAME AS UPDATE_NM,RU.UPDATE_DATE, "+
		"	RU.ROLE_USER_ID "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	LEFT JOIN FWCORE.FA_FACT F ON RU.FACT_NO = F.FACT_NO "+
		"	LEFT JOIN FWCORE.HRDC_DEPT D ON RU.FACT_NO = D.FACT_NO AND RU.DEPT_NO = D.LO_DEPT_NO "+
		"	LEFT JOIN FWCORE.HRDC_BRANCH B ON RU.FACT_NO = B.FACT_NO AND RU.BRANCH_NO = B.LO_BRANCH_NO "+
		"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"WHERE RU.ROLE_ID = :ROLE_ID AND RU.USER_ID IS NULL "+
		"ORDER BY F.FACT_NO,DEPT_NO,BRANCH_NO "
		);

		// Scope rows of the role. Unlike the other queries, the factory CASE has no empty
		// fallback. With both names null, Oracle treats the null as empty text, so FACT_NO A1
		// gives "[A1] ". An unmatched department or branch falls back to the bare code, as in
		// unitMemberEbox.
		querySql.put("memberScopeEbox",
		"SELECT S.FACT_NO, S.DEPT_NO, "+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"		THEN '['||S.FACT_NO||'] '||F.FACT_NAME "+
		"		ELSE '['||S.FACT_NO||'] '||F.FACT_ENG_NAME END AS DISPLAY_FACT, "+
		"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['||S.DEPT_NO||']' "+
		"		WHEN D.LO_DEPT_ENM IS NOT NULL "+
		"THEN D.LO_DEPT_ENM||' ['||S.DEPT_NO||']' "+
		"		WHEN S.DEPT_NO IS NOT NULL "+
		"THEN '['||S.DEPT_NO||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	S.BRANCH_NO , "+
		"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL "+
		"THEN B.LO_BRANCH_NM||' ['|| S.BRANCH_NO||']' "+
		"		WHEN S.BRANCH_NO IS NOT NULL "+
		"THEN '['|| S.BRANCH_NO||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	UP.NAME AS UPDATE_NM, S.UPDATE_DATE, "+
		"	S.ROLE_USER_SCOPE_ID "+
		"FROM FWCORE.EIP_ROLE_USER_SCOPE S "+
		"	LEFT JOIN FWCORE.FA_FACT F ON S.FACT_NO = F.FACT_NO "+
		"	LEFT JOIN FWCORE.HRDC_DEPT D ON S.FACT_NO = D.FACT_NO AND S.DEPT_NO = D.LO_DEPT_NO "+
		"	LEFT JOIN FWCORE.HRDC_BRANCH B ON S.FACT_NO = B.FACT_NO AND S.BRANCH_NO = B.LO_BRANCH_NO "+
		"	INNER JOIN  FWCORE.EIP_USER UP ON S.UPDATE_USER_ID = UP.USER_ID "+
		"WHERE S.ROLE_ID = :ROLE_ID ORDER BY F.FACT_NO,DEPT_NO,BRANCH_NO "
		);

		// 可選擇的系統權限 (available)
		String masterNm = Labels.getLabel("eip.setting.label.master");
		// Menu permissions of the role, limited to menus whose IS_PUBLIC is 'N'. LIMIT_ITEM_ID 0
		// shows the master label read just above. Any other item shows the MEMO of its limit
		// detail, which is null when the left join finds no detail row.
		querySql.put("availableMenuEbox",
		""+"SELECT RM.* , M.IS_DISABLED , MD.LIMIT_NO, M.TREE_PATH,  CASE WHEN M.NAME_"+localeName+" IS NOT NULL THEN M.NAME_"+localeName+"	" +
		"ELSE M.NAME_EN END AS DISPLAY_MENU ,"+
		" CASE WHEN RM.LIMIT_ITEM_ID = 0 THEN '"+ masterNm + "' ELSE MD.MEMO END AS MASTER_DETAIL_NM, " +
		" UP.NAME AS UPDATE_NM " +
		"FROM FWCORE.EIP_ROLE_MENU RM " +
		" INNER JOIN FWCORE.EIP_USER UP ON RM.UPDATE_USER_ID = UP.USER_ID " +
		" INNER JOIN FWCORE.EIP_SYS_MENU M ON RM.SYS_MENU_ID = M.SYS_MENU_ID " +
		" LEFT JOIN FWCORE.EIP_SYS_MENU_LIMIT_DETAIL MD "+
		"	ON ( RM.SYS_MENU_ID =MD.SYS_MENU_ID "+
		"		AND RM.LIMIT_ITEM_ID = MD.ITEM_ID) "+
		"WHERE RM.ROLE_ID = :ROLE_ID "+
		" AND M.IS_PUBLIC = 'N' "+
		"ORDER BY DISPLAY_MENU ,RM.LIMIT_ITEM_ID "
		);


		// sysadmLbox
		querySql.put("sysadmLbox",
		"SELECT CASE WHEN S.NAME_"+localeName+" IS NOT NULL THEN S.NAME_"+localeName+"	" +
		"ELSE S.NAME_EN END AS SYS_NM ,"+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	RU.MAIN_MGR , UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.ROLE_USER_ID "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"	INNER JOIN FWCORE.EIP_SYSTEM S ON RU.ADM_SYS_ID = S.SYS_ID "+
		"WHERE RU.ROLE_ID='SysAdm' AND (:IS_ALL='Y' OR RU.ADM_SYS_ID=:SYS_ID ) "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
		"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);


		// superusrLbox
		querySql.put("superusrLbox",
		"SELECT CASE WHEN S.NAME_"+localeName+" IS NOT NULL THEN S.NAME_"+localeName+"	" +
		"ELSE S.NAME_EN END AS SYS_NM ,"+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	RU.CAN_EDIT_MAIL , UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.ROLE_USER_ID "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"	INNER JOIN FWCORE.EIP_SYSTEM S ON RU.MGR_SYS_ID = S.SYS_ID "+
		"WHERE RU.ROLE_ID='SuperUsr' AND (:IS_ALL='Y' OR RU.MGR_SYS_ID=:SYS_ID) "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
		"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);



		// sysctcLbox
		querySql.put("sysctcLbox",
		"SELECT CASE WHEN S.NAME_"+localeName+" IS NOT NULL THEN S.NAME_"+localeName+"	" +
		"ELSE S.NAME_EN END AS SYS_NM ,"+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.ROLE_USER_ID "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"	INNER JOIN FWCORE.EIP_SYSTEM S ON RU.CTC_SYS_ID = S.SYS_ID "+
		"WHERE RU.ROLE_ID='SysCtc' AND (:IS_ALL='Y' OR RU.CTC_SYS_ID=:SYS_ID ) "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
		"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);

		// rolemgrLbox
		querySql.put("rolemgrLbox",
		"SELECT CASE WHEN S.NAME_"+localeName+" IS NOT NULL THEN S.NAME_"+localeName+"	" +
		"ELSE S.NAME_EN END AS SYS_NM ,"+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.MAIN_MGR ,R.IS_DISABLED,RU.ROLE_USER_ID ,R.TREE_PATH "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"	INNER JOIN FWCORE.EIP_ROLE R ON RU.MGR_ROLE_ID = R.ROLE_ID "+
		"	INNER JOIN FWCORE.EIP_SYSTEM S ON R.SYS_ID = S.SYS_ID "+
		"WHERE RU.ROLE_ID='RoleMgr' AND (:IS_ALL='Y' OR S.SYS_ID=:SYS_ID ) "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
		"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);

		// cfmgrLbox
		querySql.put("cfmgrLbox",
		"SELECT CASE WHEN S.NAME_"+localeName+" IS NOT NULL THEN S.NAME_"+localeName+"	" +
		"ELSE S.NAME_EN END AS SYS_NM ,"+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.MAIN_MGR ,RU.ROLE_USER_ID ,G.TREE_PATH "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"	INNER JOIN FWCORE.EIP_CF_GROUP G ON RU.MGR_CFG_ID = G.CF_GROUP_ID "+
		"	INNER JOIN FWCORE.EIP_SYSTEM S ON G.SYS_ID = S.SYS_ID "+
		"WHERE RU.ROLE_ID='CFMgr' AND (:IS_ALL='Y' OR S.SYS_ID=:SYS_ID ) "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
		"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);

		// Returns null for a name that has no entry. The caller binds :ROLE_ID. The Lbox queries
		// also need :IS_ALL and :SYS_ID, and IS_ALL 'Y' turns off the system filter so that every
		// system is listed.
		return querySql.get(eboxNm);
	}

}
