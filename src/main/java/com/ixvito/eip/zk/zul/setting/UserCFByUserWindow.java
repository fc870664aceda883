/*
 * A ZK master/detail screen where an operator picks a system, searches users, and then edits the
 * chosen user's company and factory authorization rows and the groups in which that user is an
 * authorization manager. onInit loads the systems the logged-in user may manage. onQuery finds the
 * operator's identity for the chosen system (SysAdm, CFMgr or any other), builds the manager's
 * scope group-id lists when needed, and fills the master list. Selecting a user builds the company
 * and factory scope lists the first time they are needed and loads the three detail lists, marking
 * which rows may be deleted. Add buttons open modal pickers whose query listeners keep results
 * inside the operator's scope and leave out rows already present. Save handlers write the rows,
 * commit, and tell each available system to clear the user's cached session; the identity flags
 * and scope builders set by onQuery must exist before the detail and add handlers run.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeRenderEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.QueryEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Detailarea;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.Formrow;
import com.ixvito.base.zk.zul.GridMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.comparator.MultiLangNameComparator;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.MapBeanUtils;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.util.RESTUtils;
import com.ixvito.eip.zk.ui.event.AddCompanyWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.AddFactoryWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.FactBandboxQueryEvent;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;

/**
 * Window controller whose handler names follow the ZK event$componentId convention, so each
 * on...$xxx method receives events from the field of that name.
 */
public class UserCFByUserWindow extends GridMasterAndTabDetailWindow{
	private static final Logger log = LoggerFactory.getLogger(UserCFByUserWindow.class);
	
	/**
	 * Created in onInit and shared with both picker listeners; the save handlers commit or roll
	 * back on this same instance.
	 */
	private DAO dao;

	/**
	 * masterEbox lists the users found by onQuery. compEbox and factEbox hold the selected user's
	 * company and factory rows, and cfMgrEbox holds the groups in which that user is a CFMgr.
	 */
	private Elistbox masterEbox , compEbox, factEbox, cfMgrEbox;
	private Select sysSelQ;
	private Select deptSelQ;
	private Select branchSelQ;
	/**
	 * Picking a factory here reloads the department and branch selects through
	 * onSelectedData$factBboxQ.
	 */
	private FactBandbox factBboxQ;
	private Textbox nmTboxQ,logidTboxQ,emailTboxQ;
	/* 來源資訊 */
	private Label userSourceLb;
	/**
	 * Hidden in onInit when the logged-in user has no system to manage.
	 */
	private Formrow userSourceRow;
	private Detailarea detailarea;
	
	/* 系統管理者 */
	private boolean isSysAdm = false;
	/* 系統授權管理者 */
	private boolean isCFMgr = false;
	/* 一般使用者 */
	private boolean isSuperUsr = false;
	/* 系統授權管理者是否可查詢所有使用者 */
	private boolean isCfMgrHaveAllUser = false;
	/* 系統授權管理者是否可設定所有公司 */
	private boolean isCfMgrHaveAllComp = false;
	/* 系統授權管理者是否可設定所有廠區 */
	private boolean isCfMgrHaveAllFact = false;

	/**
	 * Set only by onQuery, not by changing the dropdown, so detail loads, pickers and saves stay
	 * tied to the system that was last queried.
	 */
	private String sysId;
	/**
	 * Set when a master row is selected; the pickers, the inserts and clearUserOpCF all read it.
	 */
	private String userId;
	private String sysNm;
	//授權管理者所管的CfGroup
	private List<MapBean> userCfMgrBeans = new ArrayList();
	//授權管理者可觀的User群組
	private StringBuilder userScopeGroupIds = new StringBuilder();
	//授權管理者可觀的單位群組
	private StringBuilder unitScopeGroupIds = new StringBuilder();
	//授權管理者可設的公司群組
	private StringBuilder compScopeGroupIds = new StringBuilder();
	//授權管理者可設的廠區群組
	private StringBuilder factScopeGroupIds = new StringBuilder();

	/**
	 * The title captured at init, so that it can be prefixed with the selected user's name and
	 * restored when a search returns nothing.
	 */
	private String detailOrgTitle;
	
	@Override
	public void onInit() throws SQLException {
		// The DAO must exist first because every later handler queries through it.
		this.dao = new DAO(SysConf.getDsName());
		// userMB is inherited and holds the logged-in user; the result both feeds the system
		// select and decides whether the source row is shown.
		List<MLMapBean> datas = PermissionUtils.getSystemsForCFMgr(dao , (String)userMB.get("USER_ID"),false);
		ListModelList list = new ListModelList(datas);
		sysSelQ.setModel(list);
		
		// The source label starts from the first system in the list; after that, onSelect$sysSelQ
		// keeps it in step with the user's choice.
		if(datas.size() > 0) {
			MLMapBean sysBean = datas.get(0);
			setUserSourceLabelValue(sysBean);
		} else {
			userSourceRow.setVisible(false);
		}
		this.detailOrgTitle = this.detailarea.getTitle();
	}
	
	/**
	 * Asks for the logged-in user's identity in the given system. A CFMgr gets the message about
	 * their manageable user scope, and every other identity gets the role-manager-and-members
	 * message, both filled with the system's localized name.
	 */
	public void setUserSourceLabelValue(MLMapBean sysBean) throws SQLException {
		final String identity = PermissionUtils.getSystemsIdentityForCFMgr(this.dao, (String)sysBean.get("SYS_ID"), (String)userMB.get("USER_ID"));
		if("CFMgr".equalsIgnoreCase(identity)) {
			userSourceLb.setValue(Labels.getLabel("eip.setting.infoicon.mgrableUserScope", new Object[]{sysBean.get("NAME*")}));
		} else {
			userSourceLb.setValue(Labels.getLabel("eip.setting.infoicon.sysUseUserOfRoleMgrAndMembers", new Object[]{sysBean.get("NAME*")}));
		}
	}
	
	/**
	 * Only the label changes here; sysId and the identity flags keep their old values until the
	 * next onQuery.
	 */
	public void onSelect$sysSelQ() throws SQLException {
		MLMapBean sysBean = sysSelQ.getSelectedValue();
		this.setUserSourceLabelValue(sysBean);
	}
	
	/**
	 * Every text criterion is upper-cased and matched with LIKE '%x%' against upper-cased columns,
	 * so each one is a case-insensitive substring match. Disabled factories pass only when the
	 * SHOW_DISABLED bind compares equal to 'Y'.
	 */
	public void onFactBandboxQuery$factBboxQ(ForwardEvent forwardEvent) throws SQLException {
		FactBandboxQueryEvent event = (FactBandboxQueryEvent) forwardEvent.getOrigin();
		Map args = new HashMap();
		args.put("FACT_NO",event.getFactNo().toUpperCase());
		args.put("FACT_NM",event.getFactNm().toUpperCase());
		args.put("AREA_NM",event.getAreaNm().toUpperCase());
		args.put("AREA_NO",event.getAreaNo().toUpperCase());
		args.put("SHOW_DISABLED", event.isShowDisabled());
		// The area name filter matches AREA_NM and AREA_ENG_NM joined into one string, so a
		// substring that crosses both can also match. Rows are ordered by area and then by
		// factory.
		List<MapBean> datas = this.dao.query(
				"SELECT F.FACT_NO, "
				+"	F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, "
				+"	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, "
				+"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO ||']' ||F.FACT_NAME "
				+"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO ||']' ||F.FACT_ENG_NAME "
				+"		ELSE '' END AS DISPLAY_FACT "
				+"FROM FWCORE.FA_FACT F "
				+"WHERE ( F.IS_DISABLED = 'N' "
				+"OR :SHOW_DISABLED = 'Y' ) "
				+"	AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' "
				+"	AND ( UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' "
				+"		OR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%') "
				+"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' "
				+"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' "
				+ "ORDER BY F.AREA_NO,F.AREA_NM,F.FACT_NO,DISPLAY_FACT "
				,args);

		// The rows go back to the bandbox through the event, not through a return value.
		event.setResultEntities(datas);
	}
	
	/**
	 * With no factory, both selects get empty models, so department and branch options left from
	 * an earlier factory cannot be chosen.
	 */
	public void onSelectedData$factBboxQ() throws SQLException {
		MapBean factBboxData = factBboxQ.getSelectedValue();
		String factNo = factBboxData == null ? null : (String) factBboxData.get("FACT_NO");
		if(StringUtils.isBlank(factNo)) {
			this.deptSelQ.setModel(new ListModelList<>());
			this.branchSelQ.setModel(new ListModelList<>());
		} else {
			// The display text falls back from the local department name to the English one, then
			// to an empty string, and always adds the number in brackets.
			List<MapBean> deptDate = this.dao.query("SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, "
					+"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM ||' ['||D.LO_DEPT_NO||']' "
					+"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM ||' ['||D.LO_DEPT_NO||']' "
					+"		ELSE '' END AS DISPLAY_DEPT "
					+"FROM FWCORE.HRDC_DEPT D "
					+"WHERE D.FACT_NO=:FACT_NO ORDER BY DISPLAY_DEPT "
					, MapUtils.newHashMap("FACT_NO",factNo));
			List<MapBean> branchDate = this.dao.query("SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO, "
					+"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL THEN B.LO_BRANCH_NM ||' ['||B.LO_BRANCH_NO||']' "
					+"		ELSE '' END AS DISPLAY_BRANCH "
					+"FROM FWCORE.HRDC_BRANCH B "
					+"WHERE B.FACT_NO=:FACT_NO ORDER BY DISPLAY_BRANCH "
					, MapUtils.newHashMap("FACT_NO",factNo));
			
			// A blank first row with null keys gives an empty choice, so department and branch can
			// stay unset after a factory is picked.
			MapBean deptBlankBean = new MapBean();
			deptBlankBean.put("FACT_NO", null);
			deptBlankBean.put("DEPT_NO", null);
			deptBlankBean.put("DISPLAY_DEPT", "");
			deptDate.add(0, deptBlankBean);
			
			MapBean brankBlankBean = new MapBean();
			brankBlankBean.put("FACT_NO", null);
			brankBlankBean.put("BRANCH_NO", null);
			brankBlankBean.put("DISPLAY_BRANCH", "");
			branchDate.add(0,brankBlankBean);
			
			this.deptSelQ.setModel(new ListModelList<MapBean>(deptDate));
			this.branchSelQ.setModel(new ListModelList<MapBean>(branchDate));
		}
	}
	
	/** 清除onQuery前的控制資料*/
	public void setAllCtrlDatasInit() {
		// Called before the manager scopes are rebuilt and whenever the operator is not a CFMgr.
		// It also empties the company and factory builders, so onSelect$masterEbox rebuilds them
		// for the new system instead of reusing ids from the old one.
		this.userCfMgrBeans.clear();
		this.userScopeGroupIds.delete(0, this.userScopeGroupIds.length());
		this.unitScopeGroupIds.delete(0, this.unitScopeGroupIds.length());
		this.compScopeGroupIds.delete(0, this.compScopeGroupIds.length());
		this.factScopeGroupIds.delete(0, this.factScopeGroupIds.length());
		isCfMgrHaveAllUser =  false;
		isCfMgrHaveAllFact = false;
		isCfMgrHaveAllComp = false;
	}
	
	/**
	 * Any exception, including a DAO SQLException, is wrapped in a UiException at the end; a
	 * rejected search is reported by setContinuable(false).
	 */
	public void onQuery(QueryEvent event) throws SQLException{ 
		try {
			// Counts which of the six filters (name, email, login id, department, branch, factory)
			// are unset. A search needs at least one: only an email filled gives 5 and runs, while
			// nothing filled gives 6 and shows a warning.
			int countNullValue = 0;
			final String nm = nmTboxQ.getValue();
			final String email = emailTboxQ.getValue();
			final String loginId = logidTboxQ.getValue();
			if(StringUtils.isBlank(nm)) {
				countNullValue++;
			}
			if(StringUtils.isBlank(email)) {
				countNullValue++;
			}
			if(StringUtils.isBlank(loginId)) {
				countNullValue++;
			}
			String deptNo = new String();
			if(this.deptSelQ.getSelectedValue() == null) {
				countNullValue++;
			} else {
				deptNo = this.deptSelQ.getSelectedValue();
			}
			String branchNo = new String();
			if(this.branchSelQ.getSelectedValue() == null) {
				countNullValue++;
			} else {
				branchNo = this.branchSelQ.getSelectedValue();
			}
			String factNo = new String();
			if(this.factBboxQ.getSelectedValue() == null) {
				countNullValue++;
			} else {
				MapBean factBean = this.factBboxQ.getSelectedValue();
				factNo = (String) factBean.get("FACT_NO");
			}
			
			// The system select is not among the six filters, so picking a system alone is not
			// enough to search.
			if(countNullValue < 6) {
				MLMapBean sysBean = sysSelQ.getSelectedValue();
				// With no system there is no identity to resolve, so the search is vetoed.
				if(sysBean==null) {
					Messagebox.warn(Labels.getLabel("eip.setting.msg.noSystemCanSelect"));
					event.setContinuable(false);
					return;
				}
				this.sysId = (String) sysBean.get("SYS_ID");
				this.sysNm = (String) sysBean.get("NAME*");
				// Exactly one of the three flags ends up true. Any identity other than SysAdm or
				// CFMgr falls into the third branch.
				String identity = PermissionUtils.getSystemsIdentityForCFMgr(dao, this.sysId, (String)userMB.get("USER_ID"));
				if("SysAdm".equalsIgnoreCase(identity)) {
					this.setIdentity(true, false, false);
				} else if("CFMgr".equalsIgnoreCase(identity)) {
					this.setIdentity(false, true, false);
				} else {
					this.setIdentity(false, false, true);
				}
				// Clears cached manager data, including the all-user, all-company and all-factory
				// flags, so nothing from an earlier CFMgr search reaches the detail handlers.
				if (!this.isCFMgr) {
					this.setAllCtrlDatasInit();
				}
				// One map serves both user queries; the broad query later adds
				// IS_CFMGR_HAVE_ALL_USER to it.
				Map args = MapUtils.newHashMap(
						"NAME",nm ,
						"EMAIL",email , 
						"LOGIN_ID",loginId , 
						"FACT_NO",factNo ,
						"DEPT_NO",deptNo , 
						"BRANCH_NO",branchNo , 
						"SYS_ID",this.sysId);
				List<MapBean> queryDatas = new ArrayList();
								
				// The cache is checked against the SYS_ID of its first bean. A manager with no
				// groups therefore rebuilds it on every search.
				if (this.isCFMgr) {
					//系統變更時才重新取得授權管理者的群組範圍
					if(userCfMgrBeans.size()==0 || !userCfMgrBeans.get(0).get("SYS_ID").equals(this.sysId)) {
						// The builders only ever append, so they are emptied before the rebuild.
						this.setAllCtrlDatasInit();
						userCfMgrBeans = PermissionUtils.getAllCFMgrIdentiies(dao,sysId,(String)userMB.get("USER_ID"));
						String unitScope;
						for (MapBean bean : userCfMgrBeans) {
							// Each group id is quoted and followed by a comma: groups G1 and G2
							// give 'G1','G2', and the trailing comma is removed where the list is
							// used.
							userScopeGroupIds.append("'")
								.append(bean.get("CF_GROUP_ID"))
								.append("',");				
							// Each group contributes one unit scope. A blank scope is skipped. A
							// scope starting with "A" sets the all-user flag and drops the unit
							// ids collected so far, and the else-if stops later groups from adding
							// more. Every group's CF_GROUP_ID is still appended above.
							unitScope = PermissionUtils.getExistCfgUserScopeReallyGroupId(dao, (String)bean.get("TREE_PATH"),true);
							if(StringUtils.isBlank(unitScope)) {
								continue;
							}else if(unitScope.startsWith("A")) {
								isCfMgrHaveAllUser = true;
								unitScopeGroupIds.delete(0, unitScopeGroupIds.length());
								continue;
							}else if(!isCfMgrHaveAllUser) {
								unitScopeGroupIds.append("'")
									.append(unitScope)
									.append("',");
							}
						}
						// Removes the trailing comma; with nothing collected, a quoted empty
						// literal keeps the IN ( ) list from being empty.
						if (unitScopeGroupIds.length() > 0 ) {
							unitScopeGroupIds.deleteCharAt(unitScopeGroupIds.length() - 1);
						} else {
							unitScopeGroupIds.append("''");
						}
					}
					
					// The restricted search for a manager with limited scope. A user qualifies
					// when they are listed directly in a user scope of the manager's groups, or
					// when they match a unit scope by factory and, where set, by department and
					// branch. They must also hold an enabled role in the system. The group ids are
					// placed into the SQL text, and all other values are bound.
					if(!isCfMgrHaveAllUser) {
						// Drops the trailing comma, so 'G1','G2', becomes 'G1','G2'.
						String userGroupIds = userScopeGroupIds.substring(0, userScopeGroupIds.length() - 1);
						String unitGroupIds = unitScopeGroupIds.toString();
						queryDatas = this.dao.query(new StringBuilder(
								 "SELECT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, "
								+"	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, "
								+"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||']' ||F.FACT_NAME "
								+"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| U.FACT_NO ||']' ||F.FACT_ENG_NAME "
								+"		ELSE '' END AS DISPLAY_FACT, "
								+"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM ||' ['||U.LO_DEPT_NO||']' "
								+"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM ||' ['||U.LO_DEPT_NO||']' "
								+"		ELSE '' END AS DISPLAY_DEPT, "
								+"	U.LO_BRANCH_NO AS BRANCH_NO, "
								+"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['||U.LO_BRANCH_NO||']' "
								+"		ELSE '' END AS DISPLAY_BRANCH "
								+"FROM FWCORE.EIP_USER U "
								+"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO= F.FACT_NO "
								+"WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' "
								+"	AND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) "
								+"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) "
								+"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) "
								+"	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' "
								+"		OR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') "
								+"	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' "
								+"	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' "
								+"	AND EXISTS(SELECT GCS.* "
								+"		FROM FWCORE.EIP_CFG_USER_SCOPE GCS "
								+"		WHERE (GCS.CF_GROUP_ID IN ( ").append(userGroupIds).append(" ) ")
								.append("			AND GCS.USER_ID = U.USER_ID) ")
								.append("		OR (GCS.CF_GROUP_ID IN ( ").append(unitGroupIds).append(" ) ")
								.append("			AND GCS.FACT_NO = U.FACT_NO ")
								.append("			AND (GCS.DEPT_NO IS NULL OR GCS.DEPT_NO = U.LO_DEPT_NO ) ")
								.append("			AND (GCS.BRANCH_NO IS NULL OR GCS.BRANCH_NO = U.LO_BRANCH_NO ) ) ) ")
								.append("	AND EXISTS ")
								.append("		( SELECT R1.* FROM FWCORE.EIP_ROLE R1 ")
								.append("			INNER JOIN FWCORE.EIP_ROLE_USER RU1 ON R1.ROLE_ID = RU1.ROLE_ID ")
								.append("		WHERE R1.SYS_ID=:SYS_ID AND R1.IS_DISABLED = 'N' ")
								.append("			AND ( RU1.USER_ID=U.USER_ID ")
								.append("			) ) ")
								.append("ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO, ")
								.append("	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString()
								,args);
					}					
				}
				// The broad search for SysAdm, other identities, and a CFMgr with all-user scope;
				// in that last case it replaces the empty list left from above. A user qualifies
				// by holding any role of the system. The second branch, for users whose role row
				// points at a manager role of the system, applies only when the flag compares
				// equal to 'N', which a manager with all-user scope turns off.
				if(isSysAdm || isSuperUsr || isCfMgrHaveAllUser) {
					args.put("IS_CFMGR_HAVE_ALL_USER", isCfMgrHaveAllUser);
					queryDatas = this.dao.query("SELECT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, "
							+"	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, "
							+"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||']' ||F.FACT_NAME "
							+"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| U.FACT_NO ||']' ||F.FACT_ENG_NAME "
							+"		ELSE '' END AS DISPLAY_FACT, "
							+"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM ||' ['||U.LO_DEPT_NO||']' "
							+"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM ||' ['||U.LO_DEPT_NO||']' "
							+"		ELSE '' END AS DISPLAY_DEPT, "
							+"	U.LO_BRANCH_NO AS BRANCH_NO, "
							+"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['||U.LO_BRANCH_NO||']' "
							+"		ELSE '' END AS DISPLAY_BRANCH "
							+"FROM FWCORE.EIP_USER U "
							+"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO "
							+"WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' "
							+"	AND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) "
							+"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) "
							+"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) "
							+"	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' "
							+"		OR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') "
							+"	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' "
							+"	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' "
							+"	AND "
							+"		( EXISTS "
							+"			( SELECT R1.* FROM FWCORE.EIP_ROLE R1 "
							+"				INNER JOIN FWCORE.EIP_ROLE_USER RU1 ON R1.ROLE_ID = RU1.ROLE_ID "
							+"			WHERE R1.SYS_ID=:SYS_ID "
							+"				AND ( RU1.USER_ID=U.USER_ID "
							+"				) ) "
							+"		OR ( :IS_CFMGR_HAVE_ALL_USER='N' AND EXISTS "
							+"			(SELECT R2.* FROM FWCORE.EIP_ROLE R2 "
							+"				INNER JOIN FWCORE.EIP_ROLE_USER RU2 ON R2.ROLE_ID = RU2.MGR_ROLE_ID "
							+"			WHERE R2.SYS_ID=:SYS_ID AND RU2.USER_ID=U.USER_ID ) ) )"
							+ "ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO, "
							+"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M' ) "
							,args);
				}
				
				// With no results, the title is reset so it no longer shows the previously
				// selected user's name.
				masterEbox.setModel(new ListModelList(queryDatas));
				if(queryDatas.size() == 0) {
					this.detailarea.setTitle(this.detailOrgTitle);
				}
				// Only operators in the third identity branch lose the company and factory button
				// set; SysAdm and CFMgr get the "AD" set.
				if(this.isSuperUsr) {
					factEbox.setBtns(null);
					compEbox.setBtns(null);					
				}else {
					factEbox.setBtns("AD");
					compEbox.setBtns("AD");
				}
			}else {
				// The system select does not count as a condition, so the localized word "system"
				// is passed into the warning in lower case.
				Messagebox.warn(Labels.getLabel(
						"eip.setting.msg.setAtLeastOneConditionExceptSystem"
						,new Object[] {Labels.getLabel("eip.setting.label.system").toLowerCase()}));
				event.setContinuable(false);
			}
		}catch(Exception e) {
			// Wrapped so that ZK reports the failure as a UI error.
			throw new UiException(e);
		}
	}
	
	/** 設定使用者身分
	 * 
	 * @param isSysAdm 是否為管理者
	 * @param isCFMgr 是否為授權管理者
	 * @param isSuperUsr 是否為一般使用者
	 */
	public void setIdentity(boolean isSysAdm, boolean isCFMgr, boolean isSuperUsr) {
		// Only onQuery calls this, with exactly one argument true.
		this.isSysAdm = isSysAdm;
		this.isCFMgr = isCFMgr;
		this.isSuperUsr = isSuperUsr;
	}

	/**
	 * Throws if no item is selected, because item is dereferenced at once.
	 */
	public void onSelect$masterEbox() throws SQLException {
		Elistitem item = (Elistitem) masterEbox.getSelectedItem();
		MapBean  bean = item.getValue();
		// Stored for the pickers, the saves and clearUserOpCF; the title becomes the user's name
		// followed by the original title.
		this.userId = (String) bean.get("USER_ID");
		this.detailarea.setTitle(bean.get("NAME")+" " + this.detailOrgTitle);
		//先取得公司可控範圍
		//user有CFMgr身分時再進行下列動作
		if(this.isCFMgr && !this.isCfMgrHaveAllComp && this.compScopeGroupIds.length() == 0) {
			// Built only on the first selection after a scope reset: the guard needs an empty
			// builder and no all-company flag. The loop stops at the first group whose scope
			// starts with "A", and every other group appends its quoted id with a trailing comma.
			for(MapBean userCfMgrBean : this.userCfMgrBeans) {
				String compScopeCfGroupId = PermissionUtils.getExistCfgCompScopeReallyGroupId(this.dao, (String)userCfMgrBean.get("TREE_PATH"),true);
				if(compScopeCfGroupId != null && compScopeCfGroupId.startsWith("A")) {
					this.isCfMgrHaveAllComp = true;
					//具有全部範圍時，清除已收集的群組
					this.compScopeGroupIds.delete(0, this.compScopeGroupIds.length());
					break;
				} else {
					this.compScopeGroupIds.append("'")
					  .append(compScopeCfGroupId)
					  .append("',");
				}
			}
		}
		boolean isAllComp = (this.isSysAdm || this.isSuperUsr || this.isCfMgrHaveAllComp);
		// Null means all companies are in scope; otherwise the trailing comma is removed. A null
		// id list is written into the SQL as the text null, giving IN (null), which matches
		// nothing, while :IS_ALL_COMP already makes every row deletable.
		String reallyCompScopeGroupId = isAllComp ? null : this.compScopeGroupIds.subSequence(0, this.compScopeGroupIds.length()-1).toString();
		//再取得廠區可控範圍
		//user有CFMgr身分時再進行下列動作
		if(this.isCFMgr && !this.isCfMgrHaveAllFact && this.factScopeGroupIds.length() == 0) {
			for(MapBean userCfMgrBean : this.userCfMgrBeans) {
				String factScopeCfGroupId = PermissionUtils.getExistCfgFactScopeReallyGroupId(this.dao, (String)userCfMgrBean.get("TREE_PATH"),true);
				if(factScopeCfGroupId != null && factScopeCfGroupId.startsWith("A")) {
					this.isCfMgrHaveAllFact = true;
					//具有全部範圍時，清除已收集的群組
					this.factScopeGroupIds.delete(0, this.factScopeGroupIds.length());
					break;
				} else {
					this.factScopeGroupIds.append("'")
					  .append(factScopeCfGroupId)
					  .append("',");
				}
			}
		}
		boolean isAllFact = (this.isSysAdm || this.isSuperUsr || this.isCfMgrHaveAllFact);
		String reallyFactScopeGroupId = isAllFact ? null : this.factScopeGroupIds.subSequence(0, this.factScopeGroupIds.length()-1).toString();
		// One map is shared by the company, factory and CFMgr detail queries.
		Map args = MapUtils.newHashMap(
				"USER_ID",bean.get("USER_ID"),
				"SYS_ID", this.sysId,
				"IS_ALL_COMP", isAllComp,
				"IS_ALL_FACT", isAllFact);
		// IS_DELETABLE is 'Y' when the operator has all-company scope, or when the row's company
		// appears in a company scope of the manager's groups. The LEFT JOIN keeps rows whose
		// company is missing from FA_COMP. The INNER JOIN on the updater drops rows whose updater
		// is not in EIP_USER.
		String sql = new StringBuilder("SELECT GU.CF_USER_ID, GU.COMP_NO ,"
				+"	UP.NAME AS UPDATE_NM , GU.UPDATE_DATE ,"
				+"	C.AREA_NM, C.AREA_NO, "
				+"	CASE WHEN C.AREA_NM IS NOT NULL "
				+"		THEN C.AREA_NM||' ['||C.AREA_NO||']' "
				+"		ELSE '' END AS DISPLAY_AREA, "
				+"	C.COMP_NM AS COMP_ZH_TW, "
				+"	C.COMP_ENG_NM AS COMP_EN, "
				+"	CASE WHEN :IS_ALL_COMP='Y' THEN 'Y' "
				+"		WHEN EXISTS("
				+"			SELECT GCS.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS "
				+"			WHERE GCS.CF_GROUP_ID IN (").append(reallyCompScopeGroupId).append(") ")
				.append("				AND GU.COMP_NO=GCS.COMP_NO ) ")
				.append("			THEN 'Y' ELSE 'N' END AS IS_DELETABLE ")
				.append("FROM FWCORE.EIP_CF_USER GU ")
				.append("	LEFT JOIN FWCORE.FA_COMP C ON GU.COMP_NO = C.COMP_NO ")
				.append("	INNER JOIN FWCORE.EIP_USER UP ON GU.UPDATE_USER_ID = UP.USER_ID ")
				.append("WHERE GU.SYS_ID = :SYS_ID ")
				.append("	AND GU.COMP_NO IS NOT NULL ")
				.append("	AND GU.USER_ID = :USER_ID ")
				.append("ORDER BY C.AREA_NM,GU.COMP_NO ").toString();
		// Rows are read as MLMapBean so that localized name columns such as COMP_ZH_TW and COMP_EN
		// can be resolved.
		List<MLMapBean> operableCompDatas = this.dao.query(sql, args, -1, -1, true, null, MLMapBean.class);
		this.compEbox.setModel(new ListModelList(operableCompDatas));
		
		
		// The factory version of the company query: rows with FACT_NO set, deletable by
		// all-factory scope or by a matching factory scope row.
		sql = new StringBuilder("SELECT GU.CF_USER_ID, GU.FACT_NO , UP.NAME AS UPDATE_NM , "
				+"	GU.UPDATE_DATE , F.AREA_NM,F.AREA_NO, "
				+"	CASE WHEN F.AREA_NM IS NOT NULL "
				+"		THEN F.AREA_NM||' ['||F.AREA_NO||']' "
				+"		ELSE '' END AS DISPLAY_AREA, "
				+"	F.FACT_NAME AS FACT_ZH_TW ,F.FACT_ENG_NAME AS FACT_EN, "
				+"	CASE WHEN :IS_ALL_FACT='Y' THEN 'Y' "
				+"		WHEN EXISTS("
				+"			SELECT GCS.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS "
				+"			WHERE GCS.CF_GROUP_ID IN (").append(reallyFactScopeGroupId).append(") ")
				.append("				AND GU.FACT_NO=GCS.FACT_NO ) ")
				.append("			THEN 'Y' ELSE 'N' END AS IS_DELETABLE ")
				.append("FROM FWCORE.EIP_CF_USER GU ")
				.append("	LEFT JOIN FWCORE.FA_FACT F ON GU.FACT_NO = F.FACT_NO ")
				.append("	INNER JOIN FWCORE.EIP_USER UP ON GU.UPDATE_USER_ID = UP.USER_ID ")
				.append("WHERE GU.SYS_ID = :SYS_ID ")
				.append("	AND GU.FACT_NO IS NOT NULL ")
				.append("	AND GU.USER_ID = :USER_ID ")
				.append("ORDER BY F.AREA_NM,GU.FACT_NO ").toString();
		List<MLMapBean> operableFactDatas = this.dao.query(sql, args, -1, -1, true, null, MLMapBean.class);
		this.factEbox.setModel(new ListModelList(operableFactDatas));
		
		// The groups in which the selected user holds the CFMgr role in this system, linked
		// through MGR_CFG_ID; TREE_PATH is kept so that render and the path-name lookup can use
		// it.
		sql = "SELECT G.NAME_ZH_TW,G.NAME_ZH_CN,G.NAME_EN, "
				+"	RU.UPDATE_DATE, UP.NAME AS UPDATE_NM, "
				+"	G.NAME_VI_VN,G.NAME_IN_ID,G.NAME_JA_JP,G.NAME_KO_KR , "
				+"	G.CF_GROUP_ID ,G.TREE_PATH ,RU.ROLE_USER_ID "
				+"FROM FWCORE.EIP_ROLE_USER RU "
				+"	INNER JOIN FWCORE.EIP_CF_GROUP G ON RU.MGR_CFG_ID = G.CF_GROUP_ID "
				+"	INNER JOIN FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "
				+"WHERE RU.USER_ID = :USER_ID AND RU.ROLE_ID = 'CFMgr' "
				+"	AND G.SYS_ID =:SYS_ID ";
		List<MLMapBean> cfMgrDatas = this.dao.query(sql, args, -1, -1, true, null, MLMapBean.class);
		String treePath;
		// Each row gets a readable path name built from its TREE_PATH, stored with putAsInitial as
		// the save handlers also do for UPDATE_NM.
		for (MLMapBean cfMgrBean : cfMgrDatas) {
			treePath = (String) cfMgrBean.get("TREE_PATH");
			cfMgrBean.putAsInitial("TREE_PATH_NM", getGroupTreePathName(treePath));
		}
		// Sorted after the path names are added, by MultiLangNameComparator.
		Collections.sort(cfMgrDatas,new MultiLangNameComparator());
		this.cfMgrEbox.setModel(new ListModelList(cfMgrDatas));
		
		// Only SysAdm and CFMgr operators get the "D" button set on the manager list.
		if(isSysAdm||isCFMgr) {
			this.cfMgrEbox.setBtns("D");
		}else {
			this.cfMgrEbox.setBtns(null);
		}
	}

	/**
	 * 取得單位或角色於群組樹的路徑資訊
	 */
	public String getGroupTreePathName(String treePath) throws SQLException {
		// Splits the path on "/". Element 0 is skipped, element 1 is looked up as a system, and
		// the middle elements are looked up as groups; the last element, the node itself, is left
		// out.
		String[] groupFamilyIds = treePath.split("/");		
		StringBuilder groupTreePathNm = new StringBuilder();
		// Holds the two lookup statements, keyed "SYS" and "CFG", with the id bound as :ID.
		Map<String,String> sql = new HashMap();
		sql.put("CFG", "SELECT NAME_EN , NAME_IN_ID , NAME_JA_JP , NAME_KO_KR, "
				+"	NAME_VI_VN , NAME_ZH_CN , NAME_ZH_TW FROM FWCORE.EIP_CF_GROUP WHERE CF_GROUP_ID =:ID ");
		sql.put("SYS", "SELECT NAME_EN , NAME_IN_ID , NAME_JA_JP , NAME_KO_KR, "
				+"	NAME_VI_VN , NAME_ZH_CN , NAME_ZH_TW FROM FWCORE.EIP_SYSTEM WHERE SYS_ID=:ID ");
		MLMapBean groupNmBean;

		// For "/S1/G1/G2/G3" the split gives five elements, so i runs 1 to 3 and the result is the
		// name of S1, then " >" and the name of G1, then " >" and the name of G2. Each name costs
		// one query.
		for(int i=1; i<(groupFamilyIds.length-1); i++) {//最後一個是自己，不顯示
			if(i>1) {
				groupTreePathNm.append(" >");
				groupNmBean = (MLMapBean) this.dao.queryUnique(sql.get("CFG")
						, MapUtils.newHashMap("ID",groupFamilyIds[i]),true,null,MLMapBean.class);
				groupTreePathNm.append(groupNmBean.get("NAME*"));
			}else {//若是系統
				MLMapBean sysNmBean = (MLMapBean) this.dao.queryUnique(sql.get("SYS")
						, MapUtils.newHashMap("ID",groupFamilyIds[i]), true, null, MLMapBean.class);
				groupTreePathNm.append(sysNmBean.get("NAME*"));
			}
		}		
		return groupTreePathNm.toString();
	}
	
	//Start_Company_Event------------------------------------------------------------------------------
	public void onBeforeAddEntity$compEbox(ForwardEvent forwardEvent) throws SQLException {
		// A CFMgr may add companies only if one of their groups has at least one company-only
		// scope row (COMP_NO set, FACT_NO null); otherwise a warning is shown and the add is
		// vetoed. For other identities the picker opens with no such check.
		BeforeAddEntityEvent event = (BeforeAddEntityEvent) forwardEvent.getOrigin();
		//當user具有授權管理者身分時才判斷可控範圍，並限制使用者在可控範圍所設的內容
		if(this.isCFMgr) {
			// Uses the group list built in onQuery, without its trailing comma.
			String cfGroupIds = this.userScopeGroupIds.substring(0, this.userScopeGroupIds.length() - 1 );
			int count = ((Integer) this.dao.queryUnique(
					"SELECT COUNT(CF_SCOPE_ID) AS C FROM FWCORE.EIP_CFG_CF_SCOPE "
					+"WHERE FACT_NO IS NULL AND COMP_NO IS NOT NULL "
					+"	AND CF_GROUP_ID IN ("+cfGroupIds+" ) "
					, null, true, MapUtils.newHashMap("C",Integer.class))).intValue();
			if(count < 1) {
				Messagebox.warn(Labels.getLabel("eip.setting.msg.notHaveSoNotAdd"
						, new Object[] {Labels.getLabel("eip.setting.label.authorizeCompRange").toLowerCase()}));
				event.setContinuable(false);
				return;
			}
		}
		//將既有的Entities的公司編號排除，以免在新增時重複
		List<MapBean> operableCompBeans = ((ListModelList)this.compEbox.getModel()).getInnerList();
		// Company numbers already in the list, including rows added but not yet saved, are
		// collected here and later split into separate bind values by bindIdList.
		String excludeCompNos = MapBeanUtils.getExcludeIds(operableCompBeans,"COMP_NO","CF_USER_ID");
		
		// The picker is created from a classpath zul with no parent and shown modally below.
		AddCompanyWindow addCompWin = (AddCompanyWindow) Executions.createComponent(
				"cp:com/ixvito/eip/zk/zul/setting/addCompany.zul"
				, null, null);
		try {
			addCompWin.setMainComp(this);//此用途在於設定回傳值時取得mainComp，並將回傳值設到mainComp
			addCompWin.setReturnMethodNm("setAddEntitiesToCompEbox");//設定使用那一個Method接收回傳資料
			//設定注意欄位
			if(this.isCFMgr) {
				addCompWin.setCompSourceLbValue(Labels.getLabel("eip.setting.infoicon.bySysByCanAuthorizeComp", new Object[] {this.sysNm}));
			}else {
				addCompWin.setCompSourceLbValue(Labels.getLabel("eip.setting.infoicon.allComp"));	
			}
			
			// Recomputes the scope from the builders that onSelect$masterEbox filled, so a CFMgr
			// operator relies on a user having been selected first.
			boolean isAllComp = (this.isSysAdm || this.isSuperUsr || this.isCfMgrHaveAllComp);
			String reallyScopeGroupId = isAllComp ? null : this.compScopeGroupIds.subSequence(0, this.compScopeGroupIds.length()-1).toString();
			// The listener captures the scope, the exclusion list, the user and the system as they
			// are now; later changes to this window do not reach an open picker.
			addCompWin.addEventListener("onAddCompanyWindowQuery",
					new OnAddCompanyWindowQueryListener(this.dao,isAllComp,reallyScopeGroupId,excludeCompNos,this.userId,this.sysId)
					);
			
			addCompWin.doModal();
			
			// The grid's own add is always vetoed, because chosen rows arrive later through
			// setAddEntitiesToCompEbox.
			event.setContinuable(false);
		} catch (Exception e) {
			throw new UiException(e);
		}		
	}
	/**
	 * Runs each search made inside the company picker, using only the values captured when the
	 * picker was opened.
	 */
	private class OnAddCompanyWindowQueryListener implements EventListener{
		
		private DAO dao;
		private boolean isAllCompScope;
		private String reallyScopeGroupIds;
		private String excludeCompNos;
		private String userId;
		private String sysId;
		
		public OnAddCompanyWindowQueryListener(DAO dao
				,boolean isAllCompScope ,String reallyScopeGroupId
				,String excludeCompNos, String userId, String sysId) {
			this.dao = dao;
			this.isAllCompScope = isAllCompScope;
			this.reallyScopeGroupIds = reallyScopeGroupId;
			this.excludeCompNos = excludeCompNos; 
			this.userId = userId;		
			this.sysId = sysId;
		}
		@Override
		public void onEvent(Event baseEvent) throws Exception {
			// The criteria are upper-cased for the same case-insensitive substring matching used
			// in the factory search.
			AddCompanyWindowQueryEvent event = (AddCompanyWindowQueryEvent) baseEvent;
			List<MLMapBean> datas = new ArrayList<>();
			Map args = new HashMap();
			args.put("AREA_NM",event.getAreaNm().toUpperCase());
			args.put("AREA_NO",event.getAreaNo().toUpperCase());
			args.put("COMP_NO",event.getCompNo().toUpperCase());
			args.put("COMP_NM",event.getCompNm().toUpperCase());
			args.put("USER_ID", userId);
			args.put("SYS_ID", sysId);
			String sql = null;
			// With all-company scope, any enabled company is a candidate; otherwise only companies
			// listed in a company scope of the manager's groups are. Both branches leave out
			// companies the user already holds in this system.
			if(this.isAllCompScope) {
				sql = "SELECT C.COMP_NO ,C.AREA_NO , C.AREA_NM,C.AREA_ENG_NM AS AREA_ENM, "
						+"	CASE WHEN C.AREA_NM IS NOT NULL "
						+"		THEN C.AREA_NM||' ['||C.AREA_NO||']' "
						+"		ELSE '' END AS DISPLAY_AREA, "
						+"	C.COMP_NM AS COMP_ZH_TW,C.COMP_ENG_NM AS COMP_EN "
						+"FROM FWCORE.FA_COMP C "
						+"WHERE C.IS_DISABLED = 'N' "
						+"	AND UPPER(C.AREA_NM || C.AREA_ENG_NM ) LIKE '%'|| :AREA_NM ||'%' "
						+"	AND UPPER(C.AREA_NO) LIKE '%'|| :AREA_NO ||'%' "
						+"	AND UPPER(C.COMP_NO) LIKE '%'|| :COMP_NO ||'%' "
						+"	AND ( UPPER(C.COMP_NM) LIKE '%'|| :COMP_NM ||'%' "
						+"		OR UPPER(C.COMP_ENG_NM) LIKE '%'|| :COMP_NM ||'%' ) "
						+"	AND NOT EXISTS ( "
						+"		SELECT GU.* FROM FWCORE.EIP_CF_USER GU "
						+"		WHERE GU.SYS_ID = :SYS_ID "
						+"			AND GU.USER_ID = :USER_ID"
						+"			AND GU.COMP_NO = C.COMP_NO ) " ;
			}else {
				sql = new StringBuilder("SELECT C.COMP_NO ,C.AREA_NO , C.AREA_NM,C.AREA_ENG_NM AS AREA_ENM, "
						+"	CASE WHEN C.AREA_NM IS NOT NULL "
						+"		THEN C.AREA_NM||' ['||C.AREA_NO||']' "
						+"		ELSE '' END AS DISPLAY_AREA, "
						+"	C.COMP_NM AS COMP_ZH_TW,C.COMP_ENG_NM AS COMP_EN "
						+"FROM FWCORE.FA_COMP C "
						+"WHERE C.IS_DISABLED = 'N' "
						+"	AND UPPER(C.AREA_NM || C.AREA_ENG_NM ) LIKE '%'|| :AREA_NM ||'%' "
						+"	AND UPPER(C.AREA_NO) LIKE '%'|| :AREA_NO ||'%' "
						+"	AND UPPER(C.COMP_NO) LIKE '%'|| :COMP_NO ||'%' "
						+"	AND ( UPPER(C.COMP_NM) LIKE '%'|| :COMP_NM ||'%' "
						+"		OR UPPER(C.COMP_ENG_NM) LIKE '%'|| :COMP_NM ||'%' ) "
						+"	AND EXISTS ("
						+"		SELECT GCS.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS "
						+"		WHERE GCS.CF_GROUP_ID IN ( ").append(this.reallyScopeGroupIds).append(" )")
						.append("			AND GCS.COMP_NO = C.COMP_NO )")
						.append("	AND NOT EXISTS ( ")
						.append("		SELECT GU.* FROM FWCORE.EIP_CF_USER GU ")
						.append("		WHERE GU.SYS_ID = :SYS_ID ")
						.append("			AND GU.USER_ID = :USER_ID")
						.append("			AND GU.COMP_NO = C.COMP_NO ) ").toString();
			}
			//排除既有Entities及已選取的公司編號
			String sqlExpress = "";
			// Companies the operator has already moved to the picker's right-hand list.
			String tempSelectedCompNos = event.getRightLboxCompNos();
			// Both lists are merged into one NOT IN, with different prefixes so bind names cannot
			// clash. For example, selected C1 and existing C2,C3 give NOT IN
			// (:SEL_COMP_NO_0,:EXC_COMP_NO_0,:EXC_COMP_NO_1).
			if(! StringUtils.isBlank(tempSelectedCompNos) && ! StringUtils.isBlank(excludeCompNos)) {
				sqlExpress = new StringBuilder(" AND C.COMP_NO NOT IN (").append(bindIdList(tempSelectedCompNos, "SEL_COMP_NO_", args))
				.append(",").append(bindIdList(excludeCompNos, "EXC_COMP_NO_", args)).append(") ").toString();
				
			}else if(! StringUtils.isBlank(excludeCompNos)) {
				sqlExpress = new StringBuilder(" AND C.COMP_NO NOT IN (").append(bindIdList(excludeCompNos, "EXC_COMP_NO_", args)).append(") ").toString();
			}else if(! StringUtils.isBlank(tempSelectedCompNos)) {
				sqlExpress = new StringBuilder(" AND C.COMP_NO NOT IN (").append(bindIdList(tempSelectedCompNos, "SEL_COMP_NO_", args)).append(") ").toString();
			}
			// The filter built above is appended before ORDER BY, so it joins the WHERE clause.
			datas = this.dao.query(new StringBuilder(sql).append(sqlExpress)
					.append(" ORDER BY C.AREA_NO,C.AREA_NM ,C.COMP_NO ").toString()
					, args, -1, -1, true, null, MLMapBean.class);
			
			event.setResultEntities(datas);
			
		}
	}
	/**將新增視窗回傳的資料加入compEbox*/
	public void setAddEntitiesToCompEbox(Event event) {
		// Called by the picker through the return method name; the event data is the list of rows
		// the operator chose.
		List<MapBean> beans =  (List<MapBean>) event.getData();
		List<MapBean> newBeans = new ArrayList<>();
		for(MapBean bean : beans) {
			MapBean newBean = new MapBean();
			// The cloned bean replaces the empty one made on the line above, so later edits to
			// grid rows do not touch the picker's beans.
			newBean = bean.clone(bean.getColNames());
			//重新設置鍵值在第一個
			Object compNo = newBean.get("COMP_NO");
			// The value is read first so it survives the null put and can be put back.
			newBean.put("COMP_NO", null);
			newBean.put("COMP_NO", compNo);
			newBeans.add(newBean);
		}
		// The rows enter the grid as new entities and are written only when
		// onSaveAllEntity$compEbox runs.
		this.compEbox.addEntities(newBeans);
	}
	
	public void onSaveAllEntity$compEbox(ForwardEvent forwardEvent) {
		try {
			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date nowDate = new Date();
			// A new entry gets a sequence id, the selected user, the queried system and audit
			// fields before insert. Every other dirty entry is passed by CF_USER_ID to the stored
			// procedure together with the operator's id.
			for(DirtyEntry entry: entries) {
				MapBean bean = (MapBean) entry.getEntity();				
				if(entry.isNewEntity()) {
					long id = this.dao.getNextSequence("FWCORE.EIP_CF_USER$ID");
					bean.put("CF_USER_ID", id);					
					bean.put("USER_ID", this.userId);	
					bean.put("SYS_ID", this.sysId);	
					bean.put("UPDATE_USER_ID", this.userMB.get("USER_ID"));
					bean.put("UPDATE_DATE", nowDate);
					// UPDATE_NM is not written to the table; it is filled so that the row can show
					// its updater at once.
					bean.putAsInitial("UPDATE_NM", this.userMB.get("NAME"));
					this.dao.create("FWCORE.EIP_CF_USER", bean);
				}else {
					this.dao.execute("{CALL FWCORE.DPRO_EIP_CF_USER(:UPDATE_USER_ID,:CF_USER_ID) }"
							, MapUtils.newHashMap(
									"UPDATE_USER_ID",this.userMB.get("USER_ID")
									,"CF_USER_ID",bean.get("CF_USER_ID")));
				}
			}
			// One commit covers the whole batch, and any failure before it rolls everything back.
			// Sessions are cleared only after the data is committed.
			this.dao.commit();			
			clearUserOpCF();
		}catch(Exception e) {
			this.dao.rollback();
			throw new UiException(e);
		}
	}	
	/**
	 * Rows without IS_DELETABLE, such as rows just added from the picker, stay deletable; queried
	 * rows follow their own flag.
	 */
	public void onBeforeRenderEntity$compEbox(ForwardEvent forwardEvent) {
		BeforeRenderEntityEvent event = (BeforeRenderEntityEvent) forwardEvent.getOrigin();
		Elistitem item = (Elistitem) event.getContainer();
		MapBean bean = (MapBean) event.getEntity();

		boolean isDeletabled = bean.containsKey("IS_DELETABLE") ? (boolean)bean.get("IS_DELETABLE") : true;
		if(!isDeletabled) {
			item.setDeletable(false);
		}
	}	
	//End_Company_Event-----------------------------
	
	//Start_Factory_Event------------------------------------------------------------------------------
	public void onBeforeAddEntity$factEbox(ForwardEvent forwardEvent) throws SQLException {
		// The factory counterpart of the company add. A CFMgr needs at least one factory-only
		// scope row (FACT_NO set, COMP_NO null), and the grid's own add is always vetoed once the
		// picker has been opened.
		BeforeAddEntityEvent event = (BeforeAddEntityEvent) forwardEvent.getOrigin();
		//當user具有授權管理者身分時才判斷可控範圍，並限制使用者在可控範圍所設的內容
		if(this.isCFMgr) {
			String cfGroupIds = this.userScopeGroupIds.substring(0, this.userScopeGroupIds.length() - 1);
			int count = ((Integer) this.dao.queryUnique(
					"SELECT COUNT(CF_SCOPE_ID) AS C FROM FWCORE.EIP_CFG_CF_SCOPE "
					+"WHERE COMP_NO IS NULL AND FACT_NO IS NOT NULL "
					+"	AND CF_GROUP_ID IN ("+cfGroupIds+" ) "
					, null, true, MapUtils.newHashMap("C",Integer.class))).intValue();
			if(count < 1) {
				Messagebox.warn(Labels.getLabel("eip.setting.msg.notHaveSoNotAdd"
						, new Object[] {Labels.getLabel("eip.setting.label.authorizeFactRange").toLowerCase()}));
				event.setContinuable(false);
				return;
			}
		}
		//將既有的Entities的廠區編號排除，以免在新增時重複
		List<MapBean> operableFactBeans = ((ListModelList)this.factEbox.getModel()).getInnerList();
		// Factory numbers already in the list are excluded from the picker, just as companies are.
		String excludeFactNos = MapBeanUtils.getExcludeIds(operableFactBeans,"FACT_NO","CF_USER_ID");

		AddFactoryWindow addFactWin = (AddFactoryWindow) Executions.createComponent(
				"cp:com/ixvito/eip/zk/zul/setting/addFactory.zul"
				, null, null);
		addFactWin.setMainComp(this);//此用途在於設定回傳值時取得mainComp，並將回傳值設到mainComp
		addFactWin.setReturnMethodNm("setAddEntitiesToFactEbox");//設定使用那一個Method接收回傳資料
		//設定注意欄位
		if(this.isCFMgr) {
			addFactWin.setFactSourceLbValue(Labels.getLabel("eip.setting.infoicon.bySysByCanAuthorizeFact", new Object[] {this.sysNm}));
		}else {
			addFactWin.setFactSourceLbValue(Labels.getLabel("eip.setting.infoicon.allFact"));	
		}
		
		// Depends on the factory builder that onSelect$masterEbox filled; null means every factory
		// is in scope.
		boolean isAllFact = (this.isSysAdm || this.isSuperUsr || this.isCfMgrHaveAllFact);
		String reallyScopeGroupId = isAllFact ? null : this.factScopeGroupIds.subSequence(0, this.factScopeGroupIds.length()-1).toString();
		addFactWin.addEventListener("onAddFactoryWindowQuery",
				new OnAddFactoryWindowQueryListener(this.dao,isAllFact,reallyScopeGroupId,excludeFactNos,this.userId,this.sysId)
				);
		
		addFactWin.doModal();
		
		event.setContinuable(false);
	}
	/**
	 * Runs each search made inside the factory picker, using the scope and exclusions captured
	 * when it was opened.
	 */
	private class OnAddFactoryWindowQueryListener implements EventListener{
		
		private DAO dao;
		private boolean isAllFact;
		private String reallyScopeGroupIds;
		private String excludeFactNos;
		private String userId;
		private String sysId;
		
		public OnAddFactoryWindowQueryListener(DAO dao
				,boolean isAllFactScope ,String reallyScopeGroupId
				,String excludeFactNos, String userId, String sysId) {
			this.dao = dao;
			this.isAllFact = isAllFactScope;
			this.reallyScopeGroupIds = reallyScopeGroupId;
			this.excludeFactNos = excludeFactNos; 
			this.userId = userId;		
			this.sysId = sysId;
		}
		@Override
		public void onEvent(Event baseEvent) throws Exception {
			AddFactoryWindowQueryEvent event = (AddFactoryWindowQueryEvent) baseEvent;
			List<MLMapBean> datas = new ArrayList<>();
			Map args = new HashMap();
			args.put("AREA_NM",event.getAreaNm().toUpperCase());
			args.put("AREA_NO",event.getAreaNo().toUpperCase());
			args.put("FACT_NO",event.getFactNo().toUpperCase());
			args.put("FACT_NM",event.getFactNm().toUpperCase());
			args.put("SYS_ID", this.sysId);
			args.put("USER_ID", this.userId);
			String sql = new String();
			// With all-factory scope, any enabled factory is a candidate; otherwise only factories
			// in a factory scope of the manager's groups are. Factories the user already holds in
			// this system are always left out.
			if(this.isAllFact) {
				sql = "SELECT F.FACT_NO ,F.AREA_NO , F.AREA_NM ,F.AREA_ENG_NM AS AREA_ENM, "
						+"	CASE WHEN F.AREA_NM IS NOT NULL "
						+"		THEN F.AREA_NM||' ['||F.AREA_NO||']' "
						+"		ELSE '' END AS DISPLAY_AREA, "
						+"	F.FACT_NAME AS FACT_ZH_TW, F.FACT_ENG_NAME AS FACT_EN "
						+"FROM FWCORE.FA_FACT F "
						+"WHERE F.IS_DISABLED = 'N' "
						+"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM ) LIKE '%'|| :AREA_NM ||'%' "
						+"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' "
						+"	AND UPPER(F.FACT_NO) LIKE '%'|| :FACT_NO ||'%' "
						+"	AND ( UPPER(F.FACT_NAME) LIKE '%'|| :FACT_NM ||'%' " 
						+"		OR UPPER(F.FACT_ENG_NAME) LIKE '%'|| :FACT_NM ||'%' ) "
						+"	AND NOT EXISTS ( "
						+"		SELECT GU.* FROM FWCORE.EIP_CF_USER GU "
						+"		WHERE GU.SYS_ID = :SYS_ID "
						+"			AND GU.USER_ID = :USER_ID"
						+"			AND GU.FACT_NO = F.FACT_NO ) " ;
			}else {
				sql = new StringBuilder("SELECT F.FACT_NO ,F.AREA_NO , F.AREA_NM, F.AREA_ENG_NM AS AREA_ENM, "
						+"	CASE WHEN F.AREA_NM IS NOT NULL "
						+"		THEN F.AREA_NM||' ['||F.AREA_NO||']' "
						+"		ELSE '' END AS DISPLAY_AREA, "
						+"	F.FACT_NAME AS FACT_ZH_TW, F.FACT_ENG_NAME AS FACT_EN "
						+"FROM FWCORE.FA_FACT F "
						+"WHERE F.IS_DISABLED = 'N' "
						+"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM ) LIKE '%'|| :AREA_NM ||'%' "
						+"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' "
						+"	AND UPPER(F.FACT_NO) LIKE '%'|| :FACT_NO ||'%' "
						+"	AND ( UPPER(F.FACT_NAME) LIKE '%'|| :FACT_NM ||'%' " 
						+"		OR UPPER(F.FACT_ENG_NAME) LIKE '%'|| :FACT_NM ||'%' ) "
						+"	AND EXISTS ("
						+"		SELECT GCS.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS "
						+"		WHERE GCS.CF_GROUP_ID IN (").append(this.reallyScopeGroupIds).append(" ) ")
						.append("			AND GCS.FACT_NO = F.FACT_NO )")
						.append("	AND NOT EXISTS ( ")
						.append("		SELECT GU.* FROM FWCORE.EIP_CF_USER GU ")
						.append("		WHERE GU.SYS_ID = :SYS_ID ")
						.append("			AND GU.USER_ID = :USER_ID")
						.append("			AND GU.FACT_NO = F.FACT_NO ) ").toString();
			}
			//排除既有Entities及已選取的廠區編號
			String sqlExpress = "";
			String tempSelectedFactNos = event.getRightLboxFactNos();
			// Builds the same kind of merged NOT IN as the company picker, with the prefixes
			// SEL_FACT_NO_ and EXC_FACT_NO_.
			if(! StringUtils.isBlank(tempSelectedFactNos) && ! StringUtils.isBlank(this.excludeFactNos)) {
				sqlExpress = new StringBuilder(" AND F.FACT_NO NOT IN (").append(bindIdList(tempSelectedFactNos, "SEL_FACT_NO_", args))
				.append(",").append(bindIdList(excludeFactNos, "EXC_FACT_NO_", args)).append(") ").toString();
				
			}else if(! StringUtils.isBlank(excludeFactNos)) {
				sqlExpress = new StringBuilder(" AND F.FACT_NO NOT IN (")
						.append(bindIdList(excludeFactNos, "EXC_FACT_NO_", args)).append(") ").toString();
			}else if(! StringUtils.isBlank(tempSelectedFactNos)) {
				sqlExpress = new StringBuilder(" AND F.FACT_NO NOT IN (")
						.append(bindIdList(tempSelectedFactNos, "SEL_FACT_NO_", args)).append(") ").toString();
			}
			datas = this.dao.query(new StringBuilder(sql).append(sqlExpress)
					.append(" ORDER BY F.AREA_NO,F.AREA_NM , F.FACT_NO ").toString()
					, args, -1, -1, true, null, MLMapBean.class);
			
			event.setResultEntities(datas);
			
		}
	}
	
	/**將新增視窗回傳的資料加入factEbox*/
	public void setAddEntitiesToFactEbox(Event event) {
		// Receives the chosen factory rows from the picker and adds copies of them to the grid as
		// new entities.
		List<MapBean> beans =  (List<MapBean>) event.getData();
		List<MapBean> newBeans = new ArrayList<>();
		for(MapBean bean : beans) {
			MapBean newBean = new MapBean();
			newBean = bean.clone(bean.getColNames());
			//重新設置鍵值在第一個
			Object factNo = newBean.get("FACT_NO");
			newBean.put("FACT_NO", null);
			newBean.put("FACT_NO", factNo);
			newBeans.add(newBean);
		}
		this.factEbox.addEntities(newBeans);
	}
	
	public void onBeforeSaveAllEntity$factEbox(ForwardEvent forwardEvent) throws SQLException {
		BeforeSaveAllEntityEvent event = (BeforeSaveAllEntityEvent) forwardEvent.getOrigin();
	}
	
	public void onSaveAllEntity$factEbox(ForwardEvent forwardEvent) {
		try {
			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date nowDate = new Date();
			// Follows the same per-entry rule as the company save: insert with sequence id and
			// audit fields for new rows, the stored procedure for all other rows, then one commit.
			for(DirtyEntry entry: entries) {
				MapBean bean = (MapBean) entry.getEntity();				
				if(entry.isNewEntity()) {
					long id = this.dao.getNextSequence("FWCORE.EIP_CF_USER$ID");
					bean.put("CF_USER_ID", id);					
					bean.put("USER_ID", this.userId);	
					bean.put("SYS_ID", this.sysId);	
					bean.put("UPDATE_USER_ID", this.userMB.get("USER_ID"));
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", this.userMB.get("NAME"));
					this.dao.create("FWCORE.EIP_CF_USER", bean);
				}else {
					this.dao.execute("{CALL FWCORE.DPRO_EIP_CF_USER(:UPDATE_USER_ID,:CF_USER_ID) }"
							, MapUtils.newHashMap(
									"UPDATE_USER_ID",this.userMB.get("USER_ID")
									,"CF_USER_ID",bean.get("CF_USER_ID")));
				}
			}
			this.dao.commit();
			clearUserOpCF();
		}catch(Exception e) {
			this.dao.rollback();
			throw new UiException(e);
		}
	}	
	public void onBeforeRenderEntity$factEbox(ForwardEvent forwardEvent) {
		BeforeRenderEntityEvent event = (BeforeRenderEntityEvent) forwardEvent.getOrigin();
		Elistitem item = (Elistitem) event.getContainer();
		MapBean bean = (MapBean) event.getEntity();
		// Newly added rows carry no IS_DELETABLE, so they stay deletable until they are saved and
		// reloaded.
		boolean isDeletabled = bean.containsKey("IS_DELETABLE") ? (boolean)bean.get("IS_DELETABLE") : true;
		if(!isDeletabled) {
			item.setDeletable(false);
		}
	}	
	//End_Factory_Event-----------------------------------------------
	
	//Start_CFMGR_Event------------------------------------------------------------------------------
	public void onBeforeAddEntity$cfMgrEbox(ForwardEvent forwardEvent) throws Exception {
		BeforeAddEntityEvent event = (BeforeAddEntityEvent) forwardEvent.getOrigin();
	}
	
	public void onCancelEntity$cfMgrEbox(ForwardEvent forwardEvent) {
	}
	
	public void onBeforeSaveAllEntity$cfMgrEbox(ForwardEvent forwardEvent) throws SQLException {	
		BeforeSaveAllEntityEvent event = (BeforeSaveAllEntityEvent) forwardEvent.getOrigin();
	}

	public void onSaveAllEntity$cfMgrEbox(ForwardEvent forwardEvent) {
		try {
			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date nowDate = new Date();
			// Only entries marked deleted are acted on, each by its ROLE_USER_ID through the
			// stored procedure; other dirty entries are ignored. Only SQLException is caught and
			// rolled back.
			for(DirtyEntry entry: entries) {
				MapBean bean = (MapBean) entry.getEntity();
				if(entry.isDeleteEntity()) {
					this.dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:UPDATE_USER_ID,:ROLE_USER_ID) }"
							,MapUtils.newHashMap(
									"UPDATE_USER_ID",this.userMB.get("USER_ID")
									,"ROLE_USER_ID",bean.get("ROLE_USER_ID")));
				}
			}
			this.dao.commit();
		}catch(SQLException e) {
			this.dao.rollback();
			throw new UiException(e);
		}
	}
	public void onBeforeRenderEntity$cfMgrEbox(ForwardEvent forwardEvent) {
		BeforeRenderEntityEvent event = (BeforeRenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		Elistitem item = (Elistitem) event.getContainer();
		String seletedUserTreePath = (String) bean.get("TREE_PATH");
		//若該範圍位於使用者所管理的群組之下，則允許刪除，否則不允許
		String cfGroupId;
		// The first of the operator's managed groups that covers the row makes it deletable and
		// ends the loop. With no managed groups, the loop never runs and the item keeps its
		// default. For example, a manager group at /S1/G1 and a row at /S1/G1/G5 gives
		// "/S1/G1/G5/", which contains "/G1/", and length 9 is greater than 6, so the row is
		// deletable.
		for(MapBean userGroupBean : this.userCfMgrBeans) {
			cfGroupId = (String) userGroupBean.get("CF_GROUP_ID");
			// The group id must appear as a whole "/"-delimited segment of the path;
			// the length check then requires the row's path to be strictly longer, so a group
			// equal to the manager's own node stays non-deletable.
			if((seletedUserTreePath + "/").contains(new StringBuilder("/")
					.append(cfGroupId).append("/").toString())
					&& seletedUserTreePath.length() > userGroupBean.get("TREE_PATH").toString().length()) {
				item.setDeletable(true);
				break;
			}else {
				item.setDeletable(false);
			}
		}
	}
	public void onRenderEntity$cfMgrEbox(ForwardEvent forwardEvent) {
	}		
	//End_CFMGR_Event-----------------------------
	
	/**將逗號分隔的編號清單轉為具名參數，並放入args*/
	private static String bindIdList(String ids, String prefix, Map args) {
		// For "'C1', 'C2'" with prefix EXC_COMP_NO_, this returns ":EXC_COMP_NO_0,:EXC_COMP_NO_1"
		// and puts C1 and C2 under those keys in args.
		StringBuilder sb = new StringBuilder();
		String[] items = ids.split(",");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			// Strips one pair of surrounding single quotes and undoes doubled quotes, e.g. "'C01'"
			// becomes C01, so the value binds without quotes.
			if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) {
				item = item.substring(1, item.length() - 1).replace("''", "'");
			}
			// Keys come from the item's position, so the callers' two prefixes keep the selected
			// list and the excluded list apart.
			String key = prefix + i;
			args.put(key, item);
			if (i > 0) {
				sb.append(",");
			}
			sb.append(":").append(key);
		}
		return sb.toString();
	}

	/**清除各系統REST API的Session*/
	private void clearUserOpCF() throws IOException {
		// Nothing to clear until a user has been selected in the master list.
		if(StringUtils.isBlank(this.userId)) {
			return;
		}
		
		// Element 0 is used as the domain for finding the available systems, and element 1 as the
		// base URL for each call.
		String[] arr = RESTUtils.getRequestURLInfo();
		String domain = arr[0];
		String baseUrl = arr[1];
		
		List<MapBean> systems = RESTUtils.getAvailableSystemsByDomain(this.dao, domain);
		// For each system the URL is the base URL, then its CONTEXT_PATH, then /clearUserOpCF. An
		// IOException stops the loop and propagates to the save handler that called it.
		for (MapBean system : systems) {
			StringBuilder fullUrlSB = new StringBuilder(baseUrl);
			fullUrlSB.append((String) system.get("CONTEXT_PATH")).append("/clearUserOpCF");
			RESTUtils.clearAPSession(fullUrlSB.toString(), this.userId);
		}
	}
}
