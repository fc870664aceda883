package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.ConfirmEvent;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.eip.zk.ui.event.AddMemberWinSeletedFactBboxQEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWindowFactBandboxQueryEvent;
import com.ixvito.eip.zk.ui.event.FactBandboxQueryEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

public class EipRoleWindow extends FormMasterAndTabDetailWindow {

	private DAO dao;
	private boolean isRoleMgr = false;
	private boolean isFootRoleLayer = false;
	private boolean isRootRoleLayer = false;
	private boolean isToRunSaveAllScopeReplaceOrgScope = false;
	
	/**
	 * Builds TREE_PATH as the parent path plus ROLE_ID plus "/". A root role uses "/SYS_ID/" as
	 * its parent, so SYS_ID "S1" and ROLE_ID "R9" give "/S1/R9/". Other roles read the parent's
	 * TREE_PATH, and if the parent row is missing the path starts with "null".
	 */
	public void setRoleTreePath(MapBean bean) throws SQLException {
		String parentPath = null;
		String sql = null;
		if (isRootRoleLayer) {
			// SYS_ID must be present, because toString on a missing value throws.
			parentPath = new StringBuilder("/").append(bean.get("SYS_ID").toString()).append("/").toString();
		} else {
			sql = "SELECT R.TREE_PATH FROM FWCORE.EIP_ROLE R WHERE R.ROLE_ID=:PARENT_ROLE_ID ";
			parentPath = (String) dao.queryUnique(sql,
					MapUtils.newHashMap(new Object[] {"PARENT_ROLE_ID", bean.get("PARENT_ROLE_ID")}), true, MapUtils.newHashMap(new Object[] {"TREE_PATH", String.class}));
		}
		String newPath = parentPath + bean.get("ROLE_ID") + "/";
		bean.put("TREE_PATH", newPath);
	}
	
	public boolean isRoleMgr() {
		return isRoleMgr;
	}

	public boolean isRootRoleLayer() {
		return isRootRoleLayer;
	}

	public boolean isFootRoleLayer() {
		return isFootRoleLayer;
	}

	private static class BeforeActionListener implements EventListener {

		/**
		 * Shared listener with no window and isFromMemberScopeEbox false, usable by any window for
		 * plain confirm-or-cancel handling.
		 */
		public static BeforeActionListener INSTANCE = new BeforeActionListener();

		EipRoleWindow mainWin;

		boolean isFromMemberScopeEbox = false;

		public BeforeActionListener() {
		};

		public BeforeActionListener(EipRoleWindow mainWin) {
			this.mainWin = mainWin;
			this.isFromMemberScopeEbox = true;
		}

		@Override
		public void onEvent(Event rawEvent) throws Exception {
			ConfirmEvent event = (ConfirmEvent) rawEvent;
			org.zkoss.zul.Messagebox.Button rtn = event.getResultButton();
			Event fromEvent = event.getFromEvent();
			if (rtn != org.zkoss.zul.Messagebox.Button.OK) {
				// A non-OK answer vetoes the pending delete, save-all or single save by marking
				// its before-event not continuable; other event types pass through unchanged.
				if (fromEvent instanceof BeforeDeleteEntityEvent) {
					((BeforeDeleteEntityEvent) fromEvent).setContinuable(false);
				} else if(fromEvent instanceof BeforeSaveAllEntityEvent){
					((BeforeSaveAllEntityEvent) fromEvent).setContinuable(false);
					
				} else if(fromEvent instanceof BeforeSaveEntityEvent){
					((BeforeSaveEntityEvent) fromEvent).setContinuable(false);
				}
				return;
			} else {
				// Only instances built with a window set this flag, so the shared INSTANCE never
				// touches mainWin; an OK answer there just lets the action continue.
				if (isFromMemberScopeEbox) {
					// An OK confirmation from the member-scope path marks the window so that the
					// later save-all replaces the organisation scope with the chosen scope.
					mainWin.isToRunSaveAllScopeReplaceOrgScope = true;
				}
			}

		}

	}
	
	
	
	private class OnAddMemberWinSeletedFactBboxQListener implements EventListener {
		private final Logger log = LoggerFactory
				.getLogger(OnAddMemberWinSeletedFactBboxQListener.class);
		
		private DAO dao;
		private String scopeRoleId;
		private String roleId;
		
		public OnAddMemberWinSeletedFactBboxQListener(DAO dao, String scopeRoleId, String roleId){
			this.dao = dao;
			this.scopeRoleId = scopeRoleId;
			this.roleId = roleId;
		}

		@Override
		public void onEvent(Event rawEvent) throws Exception {
			AddMemberWinSeletedFactBboxQEvent event = (AddMemberWinSeletedFactBboxQEvent) rawEvent;
			String factNo = event.getFactNo();
			List<MapBean> deptBeans = new ArrayList<MapBean>();
			List<MapBean> branchBeans = new ArrayList<MapBean>();
			String sql;
			
			Map args = MapUtils.newHashMap(new Object[] {"FACT_NO", factNo, "EXCLUDE_ROLE_ID", roleId});
			
			// Role ids starting with "ROLE" limit the choices to the scope rows recorded for that
			// role; any other id lists every department and branch of the factory.
			if (scopeRoleId.startsWith("ROLE")) {

				// 取得廠區授權部門直接範圍
				sql = "" +
						"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
						"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' " +
						"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' " +
						"		ELSE '' END AS DISPLAY_DEPT" +
						" FROM FWCORE.HRDC_DEPT D " +
						"WHERE D.FACT_NO=:FACT_NO " +
						"	AND EXISTS ( " +
						"		SELECT RS.* FROM FWCORE.EIP_ROLE_USER_SCOPE RS " +
						"		WHERE RS.ROLE_ID = :ROLE_ID AND RS.FACT_NO=:FACT_NO " +
						"			AND (RS.DEPT_NO IS NULL OR RS.DEPT_NO = D.LO_DEPT_NO )" +
						"			AND RS.BRANCH_NO IS NULL " +
						") " +
						"	AND NOT EXISTS ( " +
						"		SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
						"		WHERE RU.ROLE_ID = :EXCLUDE_ROLE_ID AND RU.FACT_NO = :FACT_NO " +
						"			AND ( RU.DEPT_NO = D.LO_DEPT_NO " +
						"				OR ( RU.DEPT_NO IS NULL AND RU.BRANCH_NO IS NULL ) ) " +
						") " +
						"ORDER BY DISPLAY_DEPT " ;
				
				// ROLE_ID is added only in this branch because only the scoped queries bind it;
				// the same args map then serves both queries below.
				args.put("ROLE_ID", scopeRoleId);
				deptBeans = dao.query(sql, args);
				
				sql= "" +
						"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO ," +
						"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL " +
						"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
						"		ELSE '' END AS DISPLAY_BRANCH" +
						" FROM FWCORE.HRDC_BRANCH B " +
						"WHERE B.FACT_NO=:FACT_NO " +
						"	AND EXISTS ( " +
						"		SELECT RS.* FROM FWCORE.EIP_ROLE_USER_SCOPE RS " +
						"		WHERE RS.ROLE_ID = :ROLE_ID AND RS.FACT_NO=:FACT_NO " +
						"			AND ( RS.BRANCH_NO IS NULL OR RS.BRANCH_NO = B.LO_BRANCH_NO )" +
						"			AND RS.DEPT_NO IS NULL " +
						" ) " +
						"	AND NOT EXISTS ( " +
						"		SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
						"		WHERE RU.ROLE_ID = :EXCLUDE_ROLE_ID AND RU.FACT_NO = :FACT_NO " +
						"			AND ( RU.BRANCH_NO = B.LO_BRANCH_NO " +
						"				OR ( RU.DEPT_NO IS NULL AND RU.BRANCH_NO IS NULL ) ) " +
						") " +
						"ORDER BY DISPLAY_BRANCH " ;
				// Branch scope is the mirror of department scope: a scope row with DEPT_NO null
				// and BRANCH_NO null covers every branch, and one with a BRANCH_NO covers that
				// branch only.
				branchBeans = dao.query(sql, args);
			
				
			} else {

				// Here EXCLUDE_ROLE_ID may be null, which turns off the exclusion so every
				// department of the factory is listed.
				sql= "" +
						"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
						"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' " +
						"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' " +
						"		ELSE '' END AS DISPLAY_DEPT" +
						" FROM FWCORE.HRDC_DEPT D " +
						"WHERE D.FACT_NO=:FACT_NO AND ( :EXCLUDE_ROLE_ID IS NULL " +
						"	OR NOT EXISTS( " +
						"		SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
						"		WHERE RU.ROLE_ID = :EXCLUDE_ROLE_ID AND RU.FACT_NO =:FACT_NO " +
						"			AND ( RU.DEPT_NO = D.LO_DEPT_NO " +
						"				OR ( RU.DEPT_NO IS NULL AND RU.BRANCH_NO IS NULL ) ) " +
						") ) ORDER BY DISPLAY_DEPT " ;
				deptBeans = dao.query(sql, args);
				
				sql= "" +
						"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO , " +
						"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL " +
						"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
						"		ELSE '' END AS DISPLAY_BRANCH" +
						" FROM FWCORE.HRDC_BRANCH B " +
						"WHERE B.FACT_NO=:FACT_NO " +
						" AND ( :EXCLUDE_ROLE_ID IS NULL " +
						"	OR NOT EXISTS( " +
						"		SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
						"		WHERE RU.ROLE_ID = :EXCLUDE_ROLE_ID AND RU.FACT_NO =:FACT_NO " +
						"			AND ( RU.BRANCH_NO = B.LO_BRANCH_NO " +
						"				OR ( RU.DEPT_NO IS NULL AND RU.BRANCH_NO IS NULL ) ) " +
						") ) ORDER BY DISPLAY_BRANCH " ;
				branchBeans = dao.query(sql, args);
				
			}
			
			// leading blank option for the department and branch selections
			MapBean blankDeptBean = new MapBean();
			blankDeptBean.put("FACT_NO", null);
			blankDeptBean.put("DEPT_NO", null);			
			blankDeptBean.put("DISPLAY_DEPT", "");
			deptBeans.add(0, blankDeptBean);
			
			MapBean blankBranchBean = new MapBean();
			blankBranchBean.put("FACT_NO", null);
			blankBranchBean.put("BRANCH_NO", null);			
			blankBranchBean.put("DISPLAY_BRANCH", "");
			branchBeans.add(0, blankBranchBean);
			
			event.setResultDeptSelectEntities(deptBeans);
			event.setResultBranchSelectEntities(branchBeans);
		}

		
	}
	
	
	private class OnAddMemberWinFactBboxQueryListener implements EventListener {
		
		private final Logger log = LoggerFactory
				.getLogger(OnAddMemberWinFactBboxQueryListener.class);

		private DAO dao;
		private String scopeRoleId;
		private String roleId;

		public OnAddMemberWinFactBboxQueryListener(DAO dao, String scopeRoleId,
				String roleId) {
			this.dao = dao;
			this.scopeRoleId = scopeRoleId;
			this.roleId = roleId;
		}

		@Override
		public void onEvent(Event rawEvent) throws Exception {
			AddMemberWindowFactBandboxQueryEvent queryEvent = (AddMemberWindowFactBandboxQueryEvent) rawEvent;
			FactBandboxQueryEvent factQuery = queryEvent
					.getFactBboxQueryEventEvent();
			List<MapBean> datas = new ArrayList<MapBean>();
			String sql;

			// Every filter value is upper-cased and matched by LIKE '%value%', so the getters must
			// not return null; an empty string matches every row with a non-null column.
			Map args = MapUtils.newHashMap(new Object[] {"FACT_NO",
					factQuery.getFactNo().toUpperCase(),
					"FACT_NM", factQuery.getFactNm().toUpperCase(),
					"AREA_NM", factQuery.getAreaNm().toUpperCase(),
					"AREA_NO", factQuery.getAreaNo().toUpperCase(),
					"SHOW_DISABLED", factQuery.isShowDisabled(),
					"ROLE_ID", scopeRoleId, // 查詢範圍,若有設定有角色,只需搜尋有角色範圍內廠區即可
					"EXCLUDE_ROLE_ID", roleId}); // 排除成員已存在之角色
			// As in the department lookup, a "ROLE" prefix limits the factories to the role's
			// scope rows.
			if (scopeRoleId.startsWith("ROLE")) {

				// DISTINCT is needed because one factory can have several scope rows for the role,
				// one per department or branch, which the join would otherwise repeat.
				sql = "" +
						"SELECT DISTINCT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +
						"	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, " +
						"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME " +
						"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME " +
						"		ELSE '' END AS DISPLAY_FACT " +
						"FROM FWCORE.EIP_ROLE_USER_SCOPE S " +
						"	INNER JOIN FWCORE.FA_FACT F ON S.FACT_NO= F.FACT_NO " +
						"WHERE S.ROLE_ID=:ROLE_ID " +
						"	AND ( F.IS_DISABLED='N' OR :SHOW_DISABLED='Y') " +
						"	AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " +
						"	AND ( UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' " +
						"		OR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%' ) " +
						"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' " +
						"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' " +
						"	AND NOT EXISTS ( " +
						"		SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
						"		WHERE RU.ROLE_ID=:EXCLUDE_ROLE_ID AND RU.FACT_NO = F.FACT_NO " +
						"			AND RU.DEPT_NO IS NULL AND RU.BRANCH_NO IS NULL ) " +
						"ORDER BY F.AREA_NO, F.AREA_NM, F.FACT_NO,DISPLAY_FACT ";

				datas = dao.query(sql, args);
			} else {
				// The NOT EXISTS check removes factories where the member already holds the whole
				// factory for EXCLUDE_ROLE_ID, meaning DEPT_NO and BRANCH_NO are both null; a
				// member limited to one department still sees the factory.
				sql = "" +
						"SELECT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +
						"	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, " +
						"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME " +
						"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME " +
						"		ELSE '' END AS DISPLAY_FACT " +
						"FROM FWCORE.FA_FACT F " +
						"WHERE ( F.IS_DISABLED = 'N' OR :SHOW_DISABLED = 'Y' ) " +
						"	AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " +
						"	AND ( UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' " +
						"		OR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%') " +
						"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' " +
						"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' " +
						"	AND ( :EXCLUDE_ROLE_ID IS NULL " +
						"		OR NOT EXISTS ( " +
						"			SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
						"			WHERE RU.ROLE_ID=:EXCLUDE_ROLE_ID AND RU.FACT_NO = F.FACT_NO " +
						"				AND RU.DEPT_NO IS NULL AND RU.BRANCH_NO IS NULL ) ) " +
						"ORDER BY F.AREA_NO, F.AREA_NM,F.FACT_NO,DISPLAY_FACT ";
				datas = dao.query(sql, args);
			}

			queryEvent.setResultEntities(datas);
		}
		
	}


}
