package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.zk.ui.event.AddCompanyWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWindowQueryEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

public class CFMgrWindow extends FormMasterAndTabDetailWindow {

	private DAO dao;
	private boolean isRootGroupLayer = false;

	/**
	 * Turns a comma list into named bind variables, puts each value into args under prefix+index,
	 * and returns the placeholder list. Example: "'A','B'" with prefix X_ gives ":X_0,:X_1" and
	 * args X_0="A", X_1="B".
	 */
	private static String toBindList(String values, String prefix, Map args) {

		StringBuilder names = new StringBuilder();
		// Splits only on commas outside single quotes: the lookahead needs an even number of
		// quotes to the end. A -1 limit keeps empty trailing tokens, so "a," gives two tokens, and
		// String.valueOf turns a null input into the token "null".
		String[] tokens = String.valueOf(values).split(",(?=(?:[^']*'[^']*')*[^']*$)", -1);

		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i].trim();
			Object value;
			if (token.equalsIgnoreCase("null")) {
				value = null;
			} else if (token.length() >= 2 && token.startsWith("'") && token.endsWith("'")) {
				value = token.substring(1, token.length() - 1).replace("''", "'");
			} else if (token.matches("-?\\d+(\\.\\d+)?")) {
				value = new BigDecimal(token);
			} else {
				value = token;
			}
			// Names restart at index 0 on every call, so two calls with the same prefix on one
			// args map would overwrite each other. The callers here use one call per prefix.
			String name = prefix + i;
			args.put(name, value);
			if (i > 0) {
				names.append(",");
			}
			names.append(":").append(name);
		}
		return names.toString();
	}

	/**
	 * Runs the member search for the add-member dialog and hands the rows back through the event.
	 * The SQL is chosen by queryCase.
	 */
	private class OnAddMemberWindowQueryListener implements EventListener {

		private DAO dao;
		//selects which of the member queries below is run
		private int queryCase=-1;
		private Map parameters;
		private String excludeUserIds;

		public OnAddMemberWindowQueryListener(DAO dao,int queryCase,Map parameters,
				String excludeUserIds){

			this.dao=dao;
			this.queryCase=queryCase;
			this.parameters=parameters;
			this.excludeUserIds=excludeUserIds;
		}


		public void onEvent(Event event) throws Exception {

			String sql;
			AddMemberWindowQueryEvent e=(AddMemberWindowQueryEvent) event;

			List<MapBean> datas=new ArrayList<MapBean>();

			Map args=new HashMap();
			args.put("FACT_NO", e.getFactNo());
			args.put("DEPT_NO", e.getDeptNo());
			args.put("BRANCH_NO", e.getBranchNo());
			args.put("NAME", e.getMemberName());
			args.put("EMAIL", e.getEmail());
			args.put("LOGIN_ID", e.getLoginId());

			// Caller parameters are copied after the search fields, so a key such as NAME in
			// parameters replaces the value from the event.
			for(Object key:parameters.keySet().toArray()){

				args.put(key,parameters.get(key));
			}

			String sqlExpress="";
			String tempSelectedUserIds=e.getRightLboxUserIds();

			// Users already in the right list box and the caller's excluded users are merged into
			// one NOT IN list. With neither, no exclusion is appended.
			if(!StringUtils.isBlank(tempSelectedUserIds)
					&& !StringUtils.isBlank(excludeUserIds) ) {

				sqlExpress=new StringBuilder(" AND U.USER_ID NOT IN (").
						append(toBindList(tempSelectedUserIds + "," + excludeUserIds, "EXCLUDE_USER_ID_", args))
						.append(") ").toString();

			}else if(!StringUtils.isBlank(tempSelectedUserIds)) {

				sqlExpress=new StringBuilder(" AND U.USER_ID NOT IN (").
						append(toBindList(tempSelectedUserIds, "EXCLUDE_USER_ID_", args)).append(") ").toString();

			}else if(!StringUtils.isBlank(excludeUserIds)) {

				sqlExpress=new StringBuilder(" AND U.USER_ID NOT IN (").
						append(toBindList(excludeUserIds, "EXCLUDE_USER_ID_", args)).append(") ").toString();
			}

			// Any queryCase other than 1, 2 or 3 runs no query and returns an empty list.
			switch(queryCase){

		    	case 1:
		    		// This id list is taken out of args before binding, so it never goes to the
		    		// query as a plain value and only reaches the SQL through the EXCLUDE_CFG_ID_
		    		// placeholders.
		    		String excludeFamilyGroupIds=(String)args.get("EXCLUDE_FAMILY_GROUP_IDS");
		    		args.remove("EXCLUDE_FAMILY_GROUP_IDS");

		    		sql=new StringBuilder(
		    				"SELECT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, " +
		    				"	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
		    				"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
		    				"		WHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
		    				"		ELSE '' END AS DISPLAY_FACT, " +
		    				"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
		    				"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
		    				"		ELSE '' END AS DISPLAY_DEPT, " +
		    				"	U.LO_BRANCH_NO AS BRANCH_NO, " +
		    				"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
		    				"		ELSE '' END AS DISPLAY_BRANCH " +
		    				"FROM FWCORE.EIP_USER U " +
		    				"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO " +
		    				"WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' " +
		    				"	AND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) " +
		    				"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) " +
		    				"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) " +
		    				"	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' " +
		    				"		OR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') " +
		    				"	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' " +
		    				"	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' " +
		    				"	AND EXISTS " +
		    				"		( SELECT R1.* FROM FWCORE.EIP_ROLE R1 " +
		    				"			INNER JOIN FWCORE.EIP_ROLE_USER RU1 " +
		    				"				ON (R1.ROLE_ID = RU1.ROLE_ID) OR (R1.ROLE_ID = RU1.MGR_ROLE_ID) " +
		    				"		WHERE R1.SYS_ID=:SYS_ID AND R1.IS_DISABLED = 'N' " +
		    				"			AND ( RU1.USER_ID=U.USER_ID " ).toString();

		    		// The first statement ends inside an open EXISTS. This part closes both
		    		// brackets before the NOT EXISTS, so the two pieces must stay together.
		    		sql=new StringBuilder(sql).
		    				append("				) ) " +
		    				"	AND NOT EXISTS ( " +
		    				"		SELECT RU2.* FROM FWCORE.EIP_ROLE_USER RU2 " +
		    				"			INNER JOIN FWCORE.EIP_USER U2 ON RU2.USER_ID=U2.USER_ID " +
		    				"		WHERE RU2.ROLE_ID='CFMgr' " +
		    				"			AND RU2.MGR_CFG_ID IN (")
		    				.append(toBindList(excludeFamilyGroupIds, "EXCLUDE_CFG_ID_", args)).append(" ) ")
		    				.append("			AND U2.USER_ID=U.USER_ID ) ")
		    				.append(sqlExpress)
		    				.append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO, ")
		    				.append("		NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString();

		    		datas=dao.query(sql,args);
		    		break;

		    	case 2:

		    		sql=new StringBuilder(
		    				"SELECT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, " +
		    				"	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
		    				"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
		    				"		WHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
		    				"		ELSE '' END AS DISPLAY_FACT, " +
		    				"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
		    				"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
		    				"		ELSE '' END AS DISPLAY_DEPT, " +
		    				"	U.LO_BRANCH_NO AS BRANCH_NO, " +
		    				"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
		    				"		ELSE '' END AS DISPLAY_BRANCH " +
		    				"FROM FWCORE.EIP_USER U " +
		    				"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO " +
		    				"WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' " +
		    				"	AND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) " +
		    				"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) " +
		    				"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) " +
		    				"	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' " +
		    				"		OR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') " +
		    				"	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' " +
		    				"	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' " +
		    				"	AND NOT EXISTS ( " +
		    				"		SELECT GUS2.* FROM FWCORE.EIP_CFG_USER_SCOPE GUS2 " +
		    				"		WHERE (GUS2.CF_GROUP_ID=:EXCLUDE_GROUP_ID AND GUS2.USER_ID=U.USER_ID ) " +
		    				"			OR :SELF_UNIT_SCOPE_GROUP_ID = 'A' " +
		    				"			OR (GUS2.CF_GROUP_ID= :SELF_UNIT_SCOPE_GROUP_ID " +
		    				"				AND GUS2.USER_ID IS NULL " +
		    				"				AND ( GUS2.FACT_NO IS NULL "+
		    				"					OR ( U.FACT_NO = GUS2.FACT_NO " +
		    				"						AND ( GUS2.DEPT_NO IS NULL OR GUS2.DEPT_NO = U.LO_DEPT_NO ) " +
		    				"						AND ( GUS2.BRANCH_NO IS NULL OR GUS2.BRANCH_NO = U.LO_BRANCH_NO ) ) ) ) ) ")
		    				.append(sqlExpress)
		    				.append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,")
		    				.append("	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString();

		    		datas=dao.query(sql,args);
		    		break;

		    	case 3:

		    		// DISTINCT is needed here because a user can match several scope rows, both by
		    		// user and by unit.
		    		sql=new StringBuilder(
		    				"SELECT DISTINCT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, " +
		    				"	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
		    				"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
		    				"		WHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
		    				"		ELSE '' END AS DISPLAY_FACT, " +
		    				"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
		    				"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
		    				"		ELSE '' END AS DISPLAY_DEPT, " +
		    				"	U.LO_BRANCH_NO AS BRANCH_NO, " +
		    				"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
		    				"		ELSE '' END AS DISPLAY_BRANCH " +
		    				"FROM FWCORE.EIP_USER U " +
		    				"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO " +
		    				"WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' " +
		    				"	AND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) " +
		    				"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) " +
		    				"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) " +
		    				"	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' " +
		    				"		OR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') " +
		    				"	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' " +
		    				"	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' " +
		    				"	AND EXISTS( " +
		    				"		SELECT GUS1.* FROM FWCORE.EIP_CFG_USER_SCOPE GUS1 " +
		    				"		WHERE ( GUS1.CF_GROUP_ID = :USER_SCOPE_GROUP_ID AND GUS1.USER_ID=U.USER_ID ) " +
		    				"			OR (GUS1.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID " +
		    				"			AND (GUS1.FACT_NO=U.FACT_NO " +
		    				"			AND (GUS1.DEPT_NO IS NULL OR GUS1.DEPT_NO=U.LO_DEPT_NO ) " +
		    				"			AND (GUS1.BRANCH_NO IS NULL OR GUS1.BRANCH_NO=U.LO_BRANCH_NO ) ) ) ) " +
		    				"	AND NOT EXISTS ( " +
		    				"		SELECT GUS2.* FROM FWCORE.EIP_CFG_USER_SCOPE GUS2 " +
		    				"		WHERE (GUS2.CF_GROUP_ID=:EXCLUDE_GROUP_ID AND GUS2.USER_ID=U.USER_ID ) " +
		    				"			OR ( GUS2.CF_GROUP_ID=:SELF_UNIT_SCOPE_GROUP_ID " +
		    				"			AND GUS2.FACT_NO = U.FACT_NO " +
		    				"			AND ( GUS2.DEPT_NO IS NULL OR GUS2.DEPT_NO = U.LO_DEPT_NO ) " +
		    				"			AND ( GUS2.BRANCH_NO IS NULL OR GUS2.BRANCH_NO = U.LO_BRANCH_NO ) ) ) ")
		    				.append(sqlExpress)
		    				.append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,")
		    				.append("	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString();

		    		datas=dao.query(sql,args);
		    		break;
		    }

			e.setResultEntities(datas);
		}
	}

	/**
	 * Runs the company search for the add-company dialog. It can put a leading "as parent" pseudo
	 * row in front of the results.
	 */
	private class OnAddCompanyWindowQueryListener implements EventListener {

		private DAO dao;
		private boolean isRootGroupLayer;
		private boolean isAbleToShowSameParentScope=true;
		private String scopeGroupId;
		private String groupId;
		private String excludeCompNos;
		/**
		 * Marker stored in SAVE_COMP_NO for the pseudo row. COMP_NO stays null, so the row can be
		 * told apart from a real company.
		 */
		private String ASPARENT="AS-PARENT";

		public OnAddCompanyWindowQueryListener(DAO dao,boolean isRootGroupLayer,String scopeGroupId,
				String groupId,String excludeCompNos){

			this.dao=dao;
			this.scopeGroupId=scopeGroupId;
			this.groupId=groupId;
			this.isRootGroupLayer=isRootGroupLayer;
			this.excludeCompNos=excludeCompNos;
		}

		public void onEvent(Event event) throws Exception {

			String sql=null;
			AddCompanyWindowQueryEvent e=(AddCompanyWindowQueryEvent) event;

			List<MLMapBean> datas=new ArrayList<MLMapBean>();

			Map args=new HashMap();
			// The search fields are upper-cased here because the SQL compares them against UPPER
			// columns. A null field throws a NullPointerException before any query runs.
			args.put("AREA_NM",e.getAreaNm().toUpperCase());
			args.put("AREA_NO",e.getAreaNo().toUpperCase());
			args.put("COMP_NO",e.getCompNo().toUpperCase());
			args.put("COMP_NM",e.getCompNm().toUpperCase());
			args.put("GROUP_ID", groupId);

			// Scope ids starting with "CFG" limit the search to that group's companies. Any other
			// id searches all enabled companies.
			if(scopeGroupId.startsWith("CFG")){
				args.put("SCOPE_GROUP_ID",scopeGroupId);

				sql=new StringBuilder(
						"SELECT C.COMP_NO ,C.COMP_NO AS SAVE_COMP_NO , ")
						.append("	C.AREA_NM, C.AREA_NO, ")
						.append("	CASE WHEN C.AREA_NM IS NOT NULL ")
						.append("		THEN C.AREA_NM||' ['||C.AREA_NO||']' ")
						.append("		ELSE '' END AS DISPLAY_AREA, ")
						.append("	C.COMP_NM AS COMP_ZH_TW,C.COMP_ENG_NM AS COMP_EN ")
						.append("FROM FWCORE.EIP_CFG_CF_SCOPE GCS ")
						.append("	INNER JOIN FWCORE.FA_COMP C ON GCS.COMP_NO = C.COMP_NO ")
						.append("WHERE GCS.CF_GROUP_ID = :SCOPE_GROUP_ID ")
						.append("	AND C.IS_DISABLED = 'N' ")
						.append("	AND UPPER(C.AREA_NM || C.AREA_ENG_NM ) LIKE '%'|| :AREA_NM ||'%' ")
						.append("	AND UPPER(C.AREA_NO ) LIKE '%'|| :AREA_NO ||'%' ")
						.append("	AND UPPER(C.COMP_NO) LIKE '%'|| :COMP_NO ||'%' ")
						.append("	AND (UPPER(C.COMP_NM) LIKE '%'|| :COMP_NM ||'%' ")
						.append("		OR UPPER(C.COMP_ENG_NM) LIKE '%'|| :COMP_NM ||'%' ) ")
						.append("	AND NOT EXISTS ( ")
						.append("		SELECT GCS1.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS1 ")
						.append("		WHERE GCS1.CF_GROUP_ID = :GROUP_ID ")
						.append("			AND GCS1.COMP_NO = GCS.COMP_NO ) ").toString();

			}else{
				sql=new StringBuilder(
						"SELECT C.COMP_NO ,C.COMP_NO AS SAVE_COMP_NO, ")
						.append("	C.AREA_NM, C.AREA_NO, ")
						.append("	CASE WHEN C.AREA_NM IS NOT NULL ")
						.append("		THEN C.AREA_NM||' ['||C.AREA_NO||']' ")
						.append("		ELSE '' END AS DISPLAY_AREA, ")
						.append("	C.COMP_NM AS COMP_ZH_TW,C.COMP_ENG_NM AS COMP_EN ")
						.append("FROM FWCORE.FA_COMP C ")
						.append("WHERE C.IS_DISABLED = 'N' ")
						.append("	AND UPPER(C.AREA_NM || C.AREA_ENG_NM ) LIKE '%'|| :AREA_NM ||'%' ")
						.append("	AND UPPER(C.AREA_NO ) LIKE '%'|| :AREA_NO ||'%' ")
						.append("	AND UPPER(C.COMP_NO) LIKE '%'|| :COMP_NO ||'%' ")
						.append("	AND ( UPPER(C.COMP_NM) LIKE '%'|| :COMP_NM ||'%' ")
						.append("		OR UPPER(C.COMP_ENG_NM) LIKE '%'|| :COMP_NM ||'%' ) ")
						.append("	AND NOT EXISTS ( ")
						.append("		SELECT GCS1.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS1 ")
						.append("		WHERE GCS1.CF_GROUP_ID = :GROUP_ID ")
						.append("			AND GCS1.COMP_NO = C.COMP_NO ) ").toString();
			}

			String sqlExpress="";
			String tempSelectedCompNos=e.getRightLboxCompNos();

			// Any "null" in the right list box means the pseudo row was already picked, so it is
			// not offered again. The field keeps that false value for later events on this
			// listener.
			if(!StringUtils.isBlank(tempSelectedCompNos)
					&& !StringUtils.isBlank(excludeCompNos) ) {

				// The check is a plain substring match, so it also fires on any company number
				// that contains "null".
				isAbleToShowSameParentScope= !tempSelectedCompNos.matches(".*null.*");

				sqlExpress=new StringBuilder(" AND C.COMP_NO NOT IN (").
						append(toBindList(tempSelectedCompNos + "," + excludeCompNos, "EXCLUDE_COMP_NO_", args))
						.append(") ").toString();

			}else if(!StringUtils.isBlank(excludeCompNos)){

				sqlExpress= new StringBuilder(" AND C.COMP_NO NOT IN (").
						append(toBindList(excludeCompNos, "EXCLUDE_COMP_NO_", args)).append(") ").toString();

			}else if(!StringUtils.isBlank(tempSelectedCompNos)) {

				isAbleToShowSameParentScope= !tempSelectedCompNos.matches(".*null.*");

				sqlExpress=new StringBuilder(" AND C.COMP_NO NOT IN (").
						append(toBindList(tempSelectedCompNos, "EXCLUDE_COMP_NO_", args)).append(") ").toString();

			}


			// The arguments -1,-1,true,null are passed through unchanged, and the rows come back
			// as MLMapBean.
			datas=dao.query(new StringBuilder(sql).append(sqlExpress)
					.append(" ORDER BY C.AREA_NO,C.AREA_NM,COMP_NO ").toString(),args,-1,-1,true,null,MLMapBean.class);

			//put an entry standing for the parent's scope (or all, at the root layer) in front
			if( datas.size()>0 && isAbleToShowSameParentScope) {

				MLMapBean asSameParentScope=new MLMapBean();

				asSameParentScope.put("COMP_NO", null);
				asSameParentScope.put("SAVE_COMP_NO", ASPARENT);

				asSameParentScope.put("AREA_NM", null);
				asSameParentScope.put("AREA_NO", null);
				asSameParentScope.put("DISPLAY_AREA", null);

				asSameParentScope.put("COMP_EN",isRootGroupLayer? Labels.getLabel("eip.setting.label.all") :
					Labels.getLabel("eip.setting.label.sameParentScope"));

				// Index 0 keeps the pseudo row first, ahead of the ORDER BY results.
				datas.add(0, asSameParentScope);
			}

			e.setResultEntities(datas);
		}
	}
}
