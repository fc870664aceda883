/*
 * A ZK settings window for looking up the users of one chosen system and maintaining what each one
 * belongs to or manages there. onInit loads the systems the acting user can see. The factory
 * bandbox fills the department and branch pickers. onQuery checks that at least one filter is set
 * and works out the acting user's identities in the system. It caches the role and config-group
 * ids they manage and lists matching users. Selecting a user fills the belong-role, menu,
 * role-manager and config-group-manager lists and sets their buttons. The save and render handlers
 * then use sysId, sysNm, userIdentities and the two manager caches that onQuery left behind, so a
 * query must run before any user can be selected.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeRenderEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.QueryEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Button;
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
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.util.TreePathUtils;
import com.ixvito.eip.zk.ui.event.FactBandboxQueryEvent;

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
import org.zkoss.zk.ui.event.ForwardEvent;

/**
 * Reads userMB from the superclass as the acting user's bean. Its USER_ID drives every permission
 * lookup, and it is also written as UPDATE_USER_ID on saves.
 */
public class UserPermissionWindow extends GridMasterAndTabDetailWindow {
	private final static Logger log = LoggerFactory.getLogger(UserPermissionWindow.class);
	/**
	 * Built in onInit and shared by every query. The save handlers call commit and rollback on
	 * this same DAO.
	 */
	private DAO dao;
	/**
	 * Handler names pair an event with one of these components after the $ sign, for example
	 * onSelect$masterEbox.
	 */
	private Elistbox masterEbox,belongRoleEbox,menuEbox,roleMgrEbox,cfMgrEbox;
	private Select sysSelQ,deptSelQ,branchSelQ;
	private FactBandbox factBboxQ;
	private Textbox nmTboxQ,logidTboxQ,emailTboxQ;
	private Label userSourceLb;
	private Formrow userSourceRow;
	private Detailarea detailarea;
	/**
	 * The acting user's identity names (SysAdm, RoleMgr, CFMgr, SysCtc, SuperUsr) in the system
	 * used by the last onQuery. It is null until a query has run.
	 */
	private List<String> userIdentities;
	/**
	 * Set only by onQuery, so the detail queries use the system of the last search, even if
	 * sysSelQ has been changed since.
	 */
	private String sysId,sysNm;
	/**
	 * Role-manager rows of the acting user for one system. They are reloaded in onQuery only when
	 * this list is empty or its first row belongs to another system. It is cleared for SysAdm.
	 */
	private List<MapBean> userRoleMgrBeans = new ArrayList<MapBean>();
	/**
	 * Quoted, comma-joined ROLE_IDs of userRoleMgrBeans with a trailing comma, for example
	 * 'R1','R2', which onQuery trims before putting it into SQL.
	 */
	private StringBuilder userRoleIds = new StringBuilder();
	/**
	 * Detail title captured at init. A selected user's name is put in front of it, and it is
	 * restored when a query finds nobody.
	 */
	private String detailOrgTitle;
	private String localeName;
	
	/**
	 * Config-group counterpart of userRoleMgrBeans, kept by the same reload rule but keyed by
	 * CF_GROUP_ID.
	 */
	private List<MapBean> userCFMgrBeans = new ArrayList<MapBean>();
	/**
	 * Quoted, comma-joined CF_GROUP_IDs with a trailing comma, built in the same way as
	 * userRoleIds.
	 */
	private StringBuilder userCfCroupIds = new StringBuilder();
	

	@SuppressWarnings("unchecked")
	public void onInit() throws SQLException{
		dao = new DAO(SysConf.getDsName());
		List<MLMapBean> datas = (List<MLMapBean>)PermissionUtils.getSystemsForAllDefaultRole(dao,(String)userMB.get("USER_ID"), false);
		sysSelQ.setModel(new ListModelList(datas)); 
		// The source hint describes the first system in the list. With no systems, the whole hint
		// row is hidden instead.
		if(datas.size()>0){
			MLMapBean sysBean = datas.get(0);
			setUserSourceLabelValue(sysBean);
		}else{
			userSourceRow.setVisible(false);
		}
		// Captured once so that later title changes can always be undone.
		detailOrgTitle = detailarea.getTitle();
		localeName = LocaleUtils.getCurrentClosestLocale().toString();
	}
	
	public void onSelect$sysSelQ() throws SQLException{
		MLMapBean sysBean = (MLMapBean) sysSelQ.getSelectedValue();
		setUserSourceLabelValue(sysBean);
		
	}
	
	/**
	 * Chooses between two label texts, both filled with the system's NAME* value. Having RoleMgr
	 * or CFMgr in that system picks the manager wording.
	 */
	public void setUserSourceLabelValue(MLMapBean sysBean) throws SQLException{
		List<String> identities = PermissionUtils.getSystemsIdentityForAllDefaultRole(dao,(String) sysBean.get("SYS_ID"), (String) userMB.get("USER_ID"));
		if(identities.contains("RoleMgr") || identities.contains("CFMgr")){
			userSourceLb.setValue(Labels.getLabel("eip.setting.infoicon.mgrableRoleMgrAndMemberAndCFMgr",new Object[]{sysBean.get("NAME*")}));
		}else{
			userSourceLb.setValue(Labels.getLabel("eip.setting.infoicon.sysUseUserOfRoleMgrAndMembers",new Object[]{sysBean.get("NAME*")}));
		}	
	}
	
	/**
	 * Each bandbox field is upper-cased to match the UPPER() columns in the SQL. Each getter is
	 * dereferenced, so none of them may return null.
	 */
	public void onFactBandboxQuery$factBboxQ(ForwardEvent forwardEvent) throws SQLException{
		FactBandboxQueryEvent event = (FactBandboxQueryEvent)forwardEvent.getOrigin();
		Map args = new HashMap();
		args.put("FACT_NO", event.getFactNo().toUpperCase());
		args.put("FACT_NM", event.getFactNm().toUpperCase());
		args.put("AREA_NM", event.getAreaNm().toUpperCase());
		args.put("AREA_NO", event.getAreaNo().toUpperCase());
		args.put("SHOW_DISABLED", event.isShowDisabled());
		List<MapBean> datas = dao.query("SELECT F.FACT_NO, " +
										"	F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +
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
										"ORDER BY F.AREA_NO, F.AREA_NM,F.FACT_NO,DISPLAY_FACT ", args);
		// The results go back through the event object rather than straight to the bandbox.
		event.setResultEntities(datas);
		
	}
	
	public void onSelectedData$factBboxQ() throws SQLException{
		// Takes the FACT_NO of the chosen factory row. A blank number empties both pickers instead
		// of querying.
		MapBean factBboxData = (MapBean) factBboxQ.getSelectedValue();
		String factNo = (String) factBboxData.get("FACT_NO");
		if(StringUtils.isBlank(factNo)){
			deptSelQ.setModel(new ListModelList());
			branchSelQ.setModel(new ListModelList());
		}else{
			List<MapBean> deptDate = dao.query("SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
										"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' " +
										"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' " +
										"		ELSE '' END AS DISPLAY_DEPT " +
										"FROM FWCORE.HRDC_DEPT D " +
										"WHERE D.FACT_NO=:FACT_NO " +
										"ORDER BY DISPLAY_DEPT ", MapUtils.newHashMap(new Object[]{"FACT_NO", factNo}));
			List<MapBean> branchDate = dao.query("SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO, " +
										"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL " +
										"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
										"		ELSE '' END AS DISPLAY_BRANCH " +
										"FROM FWCORE.HRDC_BRANCH B " +
										"WHERE B.FACT_NO=:FACT_NO " +
										"ORDER BY DISPLAY_BRANCH ", MapUtils.newHashMap(new Object[]{"FACT_NO", factNo}));
			// A blank first entry with a null number lets the user drop the department filter.
			// onQuery then counts it as empty, and the user query's ":DEPT_NO IS NULL" branch
			// accepts any department.
			MapBean deptBlankBean = new MapBean();
			deptBlankBean.put("FACT_NO", null);
			deptBlankBean.put("DEPT_NO", null);
			deptBlankBean.put("DISPLAY_DEPT", "");
			deptDate.add(0, deptBlankBean);
			
			// Same blank first entry for branches, so no branch can be chosen.
			MapBean brankBlankBean = new MapBean();
			brankBlankBean.put("FACT_NO", null);
			brankBlankBean.put("BRANCH_NO", null);
			brankBlankBean.put("DISPLAY_BRANCH", "");
			branchDate.add(0, brankBlankBean);
			
			deptSelQ.setModel(new ListModelList(deptDate));
			branchSelQ.setModel(new ListModelList(branchDate));
		}
	}
	
	public void onQuery(QueryEvent event) throws SQLException{
		try{
			// Counts how many of the six filters (name, email, login id, department, branch,
			// factory) are blank. The system select is not counted.
			int countNullValue = 0;
			String nm = nmTboxQ.getValue();
			String email = emailTboxQ.getValue();
			String loginId = logidTboxQ.getValue();
			if(StringUtils.isBlank(nm))countNullValue++;
			if(StringUtils.isBlank(email))countNullValue++;
			if(StringUtils.isBlank(loginId))countNullValue++;
			
			String deptNo = (String) deptSelQ.getSelectedValue();
			if(StringUtils.isBlank(deptNo))countNullValue++;
			String branchNo = (String) branchSelQ.getSelectedValue();
			if(StringUtils.isBlank(branchNo))countNullValue++;
			String factNo = new String();
			if(factBboxQ.getSelectedValue()==null)countNullValue++;
			else{
				MapBean factBean = (MapBean) factBboxQ.getSelectedValue();
				factNo = (String) factBean.get("FACT_NO");
			}
			
			
			// The search runs only when at least one filter is set. For example, only an email
			// filled in gives 5 blanks and passes, while all six blank shows a warning and stops
			// the query event.
			if(countNullValue<6){
				MLMapBean sysBean = (MLMapBean) sysSelQ.getSelectedValue();
				// With no system to choose, an info message is shown and the query event is not
				// continued.
				if(sysBean==null){
					Messagebox.info(Labels.getLabel("eip.setting.msg.noSystemCanSelect"));
					event.setContinuable(false); return;
				}
				sysId = (String) sysBean.get("SYS_ID");
				sysNm = (String) sysBean.get("NAME*");
				// Identities are read again on every query, because they depend on the chosen
				// system.
				userIdentities = PermissionUtils.getSystemsIdentityForAllDefaultRole(dao,(String) sysBean.get("SYS_ID"), (String) userMB.get("USER_ID"));
				// A SysAdm searches through IS_ALL, so both manager caches are emptied. This makes
				// both id lists null below.
				if(userIdentities.contains("SysAdm")){
					userRoleIds.delete(0, userRoleIds.length());
					userRoleMgrBeans.clear();
					userCfCroupIds.delete(0, userCfCroupIds.length());
					userCFMgrBeans.clear();
				}else{
					// Reloads the role-manager cache only if the user is a RoleMgr and the cache
					// is empty or holds rows of another system. Otherwise the cached ids are
					// reused.
					if(userIdentities.contains("RoleMgr") && (userRoleMgrBeans.size()==0 || !userRoleMgrBeans.get(0).get("SYS_ID").equals(sysId))){
						userRoleIds.delete(0, userRoleIds.length());
						userRoleMgrBeans.clear();
						userRoleMgrBeans =  PermissionUtils.getAllRoleMgrIdentiies( dao, sysId, (String) userMB.get("USER_ID"));
						for(MapBean bean : userRoleMgrBeans){
							userRoleIds.append("'"+bean.get("ROLE_ID")+"',");
						}
					}
					if(userIdentities.contains("CFMgr") && (userCFMgrBeans.size()==0 || !userCFMgrBeans.get(0).get("SYS_ID").equals(sysId))){
						userCfCroupIds.delete(0, userCfCroupIds.length());
						userCFMgrBeans.clear();
						userCFMgrBeans=  PermissionUtils.getAllCFMgrIdentiies( dao, sysId, (String) userMB.get("USER_ID"));
						for(MapBean bean : userCFMgrBeans){
							userCfCroupIds.append("'"+bean.get("CF_GROUP_ID")+"',");
						}
					}					
				}
				// Removes the trailing comma, so 'R1','R2', becomes 'R1','R2'. An empty builder
				// gives null.
				String allRoleIds = userRoleIds.length()>1 ? userRoleIds.substring(0, userRoleIds.length()-1) : null; 
				String allCfGroudIds = userCfCroupIds.length()>1 ? userCfCroupIds.substring(0, userCfCroupIds.length()-1) : null;
				// SysCtc, SuperUsr and SysAdm may see every user of the system who holds a ROLE-
				// role.
				boolean isQueryAllSysUser = userIdentities.contains("SysCtc")||
											userIdentities.contains("SuperUsr")||
											userIdentities.contains("SysAdm");
				
				// The boolean flags and filter values bound into the user query. Blank select
				// values stand for "no filter" there.
				Map args = MapUtils.newHashMap(new Object[]{
						  "IS_ALL",isQueryAllSysUser
						, "IS_ROLE_MGR", userIdentities.contains("RoleMgr")
						,"IS_CF_MGR",userIdentities.contains("CFMgr")
						, "SYS_ID",sysId
						, "NAME",nm
						, "EMAIL",email
						, "LOGIN_ID",loginId
						, "FACT_NO",factNo
						, "DEPT_NO",deptNo
						, "BRANCH_NO",branchNo
				});
				
				// Returns enabled, paid users with their factory, department and branch display
				// text, filtered by the given values. The EXISTS keeps only users with a role-user
				// row that either is a ROLE- role of this system (for anyone when IS_ALL, or for a
				// RoleMgr when its tree path contains a managed role id) or links to a config
				// group of this system whose tree path contains a managed group id.
				List<MapBean> queryDatas = dao.query("SELECT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, " +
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
									"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO " +
									"WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' " +
									"	AND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) " +
									"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) " +
									"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) " +
									"	AND UPPER(U.NAME||U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%' " +
									"	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' " +
									"	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' " +
									"	AND EXISTS( " +
									"		SELECT RU.* " +
									"		FROM FWCORE.EIP_ROLE_USER RU " +
									"			LEFT JOIN FWCORE.EIP_ROLE R " +
									"				ON RU.ROLE_ID=R.ROLE_ID OR (RU.MGR_ROLE_ID=R.ROLE_ID AND RU.ROLE_ID='RoleMgr' ) " +
									"			LEFT JOIN FWCORE.EIP_CF_GROUP G ON RU.MGR_CFG_ID = G.CF_GROUP_ID " +
									"		WHERE ( RU.USER_ID=U.USER_ID " +
									"			) " +
									"			AND ( " +
									"				( R.SYS_ID=:SYS_ID AND R.ROLE_ID LIKE 'ROLE-%' " +
									"				AND ( :IS_ALL='Y' " +
									"					OR ( :IS_ROLE_MGR='Y' AND EXISTS( " +
									"						SELECT R3.* FROM FWCORE.EIP_ROLE R3 " +
									"						WHERE R3.ROLE_ID IN ( "+allRoleIds+" ) " +
									"						AND R.TREE_PATH LIKE '%'||R3.ROLE_ID||'%' " +
									"						) ) " +
									"					) " +
									"				) " +
									"				OR (:IS_CF_MGR='Y' AND G.SYS_ID=:SYS_ID AND EXISTS( " +
									"					SELECT G3.* FROM FWCORE.EIP_CF_GROUP G3 " +
									"					WHERE G3.CF_GROUP_ID IN ( "+allCfGroudIds+" ) " +
									"						AND G.TREE_PATH LIKE '%'||G3.CF_GROUP_ID||'%' " +
									"					) " +
									"				) " +
									"			) " +
									"	) " +
									"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
									"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ", args);
				
				
				masterEbox.setModel(new ListModelList(queryDatas));
				
				// An empty result leaves no user selected, so the title is put back without a
				// name.
				if(queryDatas.size()==0)detailarea.setTitle(detailOrgTitle);
			}else{
				Messagebox.warn(Labels.getLabel("eip.setting.msg.setAtLeastOneConditionExceptSystem",new Object[]{Labels.getLabel("eip.setting.label.system").toLowerCase()} ));
				event.setContinuable(false); return;
			}
		}catch(Exception e){
			// Every failure, SQL or otherwise, reaches ZK as a UiException.
			throw new UiException(e);
		}
	}
	
	/**
	 * Loads the four detail lists for the selected user in the last-queried system. It then sets
	 * the list buttons from the acting user's identities.
	 */
	public void onSelect$masterEbox() throws SQLException{
		Elistitem item = masterEbox.getSelectedItem();
		MapBean bean = (MapBean) item.getValue();
		detailarea.setTitle(bean.get("NAME")+ " "+detailOrgTitle);
		// The same USER_ID and SYS_ID arguments are reused for all four detail queries.
		Map args = MapUtils.newHashMap(new Object[]{"USER_ID",bean.get("USER_ID"),"SYS_ID",sysId});
		
		// instant belong role easy box data
		List<MLMapBean> belongRoleDatas = dao.query("SELECT RU.ROLE_USER_ID , R.TREE_PATH , R.ROLE_ID, " +
									"	R.NAME_EN , R.NAME_ZH_TW , R.NAME_IN_ID , R.NAME_JA_JP , " +
									"	R.NAME_KO_KR , R.NAME_VI_VN , R.NAME_ZH_CN , " + 
									"	UP.NAME AS UPDATE_NM , RU.UPDATE_DATE ," +
									"	R.IS_DISABLED FROM FWCORE.EIP_ROLE R " +
									"	INNER JOIN FWCORE.EIP_ROLE_USER RU ON R.ROLE_ID = RU.ROLE_ID " +
									"	INNER JOIN FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID= UP.USER_ID " +
									"WHERE R.SYS_ID = :SYS_ID AND RU.USER_ID = :USER_ID ", args,-1,-1,true,null,MLMapBean.class);
		
		// Adds a readable tree-path name and the system name to each row through putAsInitial.
		for(MLMapBean belongRoleBean : belongRoleDatas){
			String treePath = (String) belongRoleBean.get("TREE_PATH");
			belongRoleBean.putAsInitial("TREE_PATH_NM",TreePathUtils.getTreePathName(dao, treePath, sysNm, "ROLE"));
			belongRoleBean.putAsInitial("SYS_NM", sysNm);
		}
		Collections.sort(belongRoleDatas, new MultiLangNameComparator());
		belongRoleEbox.setModel(new ListModelList(belongRoleDatas));
		
		// instant secondly easy box data
		List<MLMapBean> menuDatas = getMenuDatas(args);
		menuEbox.setModel(new ListModelList(menuDatas));
		
		// instant thirdly easy box data
		List<MLMapBean> roleMgrDatas = dao.query("SELECT RU.ROLE_USER_ID , R.TREE_PATH , RU.MAIN_MGR ," +
									"	R.NAME_EN , R.NAME_ZH_TW , R.NAME_IN_ID , R.NAME_JA_JP , " +
									"	R.NAME_KO_KR , R.NAME_VI_VN , R.NAME_ZH_CN , " +
									"	R.IS_DISABLED, " + 
									"	UP.NAME AS UPDATE_NM , RU.UPDATE_DATE " +
									"FROM FWCORE.EIP_ROLE R " +
									"	INNER JOIN FWCORE.EIP_ROLE_USER RU ON R.ROLE_ID = RU.MGR_ROLE_ID " +
									"	INNER JOIN FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID= UP.USER_ID " +
									"WHERE R.SYS_ID = :SYS_ID AND RU.USER_ID = :USER_ID " +
									"	AND RU.ROLE_ID = 'RoleMgr' ", args,-1,-1,true,null,MLMapBean.class);
		
		for(MLMapBean roleMgrBean : roleMgrDatas){
			String treePath = (String) roleMgrBean.get("TREE_PATH");
			roleMgrBean.putAsInitial("TREE_PATH_NM",TreePathUtils.getTreePathName(dao, treePath, sysNm, "ROLE"));
			roleMgrBean.putAsInitial("SYS_NM", sysNm);
		}		
		Collections.sort(roleMgrDatas, new MultiLangNameComparator());
		roleMgrEbox.setModel(new ListModelList(roleMgrDatas));
		
		// instant 4th easy box data
		List<MLMapBean> cfMgrDatas = dao.query("SELECT RU.ROLE_USER_ID , G.TREE_PATH , RU.MAIN_MGR ," +
									"	G.NAME_EN , G.NAME_ZH_TW , G.NAME_IN_ID , G.NAME_JA_JP , " +
									"	G.NAME_KO_KR , G.NAME_VI_VN , G.NAME_ZH_CN , " +
									"	UP.NAME AS UPDATE_NM , RU.UPDATE_DATE " +
									"FROM FWCORE.EIP_CF_GROUP G " +
									"	INNER JOIN FWCORE.EIP_ROLE_USER RU ON G.CF_GROUP_ID = RU.MGR_CFG_ID " +
									"	INNER JOIN FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID= UP.USER_ID " +
									"WHERE G.SYS_ID = :SYS_ID AND RU.USER_ID = :USER_ID " +
									"	AND RU.ROLE_ID = 'CFMgr' ", args,-1,-1,true,null,MLMapBean.class);
		
		for(MLMapBean cfMgrBean : cfMgrDatas){
			String treePath = (String) cfMgrBean.get("TREE_PATH");
			cfMgrBean.putAsInitial("TREE_PATH_NM",TreePathUtils.getTreePathName(dao, treePath, sysNm, "GROUP"));
			cfMgrBean.putAsInitial("SYS_NM", sysNm);
		}
		
		Collections.sort(cfMgrDatas, new MultiLangNameComparator());
		cfMgrEbox.setModel(new ListModelList(cfMgrDatas));
		
		// SysAdm gets "AD" on belong roles and "D" on both manager lists. Everyone else starts
		// with no buttons and gains some only through RoleMgr or CFMgr.
		if(userIdentities.contains("SysAdm")){
			setTabBtns("AD", "D", "D");
		}else{
			setTabBtns(null, null, null);
			if(userIdentities.contains("RoleMgr")){
				roleMgrEbox.setBtns("D");
				belongRoleEbox.setBtns("AD");
			}
			if(userIdentities.contains("CFMgr")){
				cfMgrEbox.setBtns("D");
			}
		}
		
	}
	
	/**
	 * The parameters share the field names, so the fields are reached through this.
	 */
	public void setTabBtns(String belongRoleEbox, String roleMgrEbox, String cfMgrEbox){
		this.belongRoleEbox.setBtns(belongRoleEbox);
		this.roleMgrEbox.setBtns(roleMgrEbox);
		this.cfMgrEbox.setBtns(cfMgrEbox);
	}
	
	
	/**
	 * Lists the distinct enabled, non-public menus of the system that the user reaches through
	 * role links without a FACT_NO. Only whole-menu grants (LIMIT_ITEM_ID=0) count. DISTINCT
	 * merges a menu granted by several roles into one row.
	 */
	public List<MLMapBean> getMenuDatas(Map args) throws SQLException{
		List<MLMapBean> menuDatas = dao.query("SELECT DISTINCT SM.TREE_PATH , SM.SYS_MENU_ID, " +
								"	SM.NAME_EN , SM.NAME_ZH_TW ,SM.NAME_IN_ID , SM.NAME_JA_JP , " +
								"	SM.NAME_KO_KR , SM.NAME_VI_VN , SM.NAME_ZH_CN " +
								"FROM FWCORE.EIP_ROLE_USER RU " +
								"	INNER JOIN FWCORE.EIP_ROLE_MENU RM ON RM.ROLE_ID = RU.ROLE_ID " +
								"	INNER JOIN FWCORE.EIP_SYS_MENU SM " +
								"		ON SM.SYS_MENU_ID = RM.SYS_MENU_ID AND RM.LIMIT_ITEM_ID=0 " +
								"	INNER JOIN FWCORE.EIP_USER UP ON RM.UPDATE_USER_ID= UP.USER_ID," +
								"	FWCORE.EIP_USER U " +
								"WHERE SM.SYS_ID = :SYS_ID AND SM.IS_DISABLED='N' AND SM.IS_PUBLIC='N' " +
								"	AND U.USER_ID = :USER_ID " +
								"	AND (RU.FACT_NO IS NULL AND RU.USER_ID = U.USER_ID " +
								"		) ", args,-1,-1,true,null,MLMapBean.class);
		
		for(MLMapBean menuBean : menuDatas){
			String treePath = (String) menuBean.get("TREE_PATH");
			menuBean.putAsInitial("TREE_PATH_NM", TreePathUtils.getTreePathName(dao, treePath, sysNm, "MENU"));
			menuBean.putAsInitial("SYS_NM", sysNm);
		}		
		Collections.sort(menuDatas, new MultiLangNameComparator());
		return menuDatas;
	}
	
	
	/**
	 * Opens the add-role dialog instead of adding a row in place. The selected roles come back
	 * through setAddEntitiesToBelongRoleEbox, and stopping the event keeps the list from adding a
	 * blank row itself.
	 */
	public void onBeforeAddEntity$belongRoleEbox(ForwardEvent forwardEvent) throws SQLException{
		BeforeAddEntityEvent event = (BeforeAddEntityEvent)forwardEvent.getOrigin();
		try{
			AddRoleWindow addRoleWin = (AddRoleWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/addRole.zul", null, null);
			List<MLMapBean> belongRoleEboxDatas = ((ListModelList) belongRoleEbox.getModel()).getInnerList();
			StringBuilder excluedRoleId = new StringBuilder();
			// Joins the ROLE_IDs already listed, each followed by a comma, so the dialog can leave
			// them out.
			for(MLMapBean bean : belongRoleEboxDatas)excluedRoleId.append(bean.get("ROLE_ID")+",");
			addRoleWin.setExcluedAddedRoleId(excluedRoleId.toString());
			MapBean selectedUserBean = (MapBean) masterEbox.getSelectedItem().getValue();
			addRoleWin.setUserUnit((String) selectedUserBean.get("FACT_NO"),(String) selectedUserBean.get("DEPT_NO"),(String) selectedUserBean.get("BRANCH_NO"));
			// Passes SysAdm status and the cached role-manager rows, so the dialog can limit what
			// a RoleMgr may pick.
			addRoleWin.setLoginUserIdentities(userIdentities.contains("SysAdm"),userRoleMgrBeans);
			addRoleWin.setSysId(sysId);
			addRoleWin.setMainComp(this);
			addRoleWin.setReturnEntitiesMethodNm("setAddEntitiesToBelongRoleEbox");
			addRoleWin.doModal();
			event.setContinuable(false);
		}catch(Exception e){
			throw new UiException(e);
		}		
	}
	
	/**
	 * Dialog callback. It copies the returned columns into new beans, adds the tree-path and
	 * system display values, and appends them to the belong-role list, where saving inserts them.
	 */
	public void setAddEntitiesToBelongRoleEbox(Event event) throws SQLException{
		List<MLMapBean> beans = (List<MLMapBean>) event.getData();
		List<MLMapBean> newBeans = new ArrayList<MLMapBean>();
		for(MLMapBean bean : beans){
			MLMapBean newBean = new MLMapBean();
			newBean = (MLMapBean) bean.clone(bean.getColNames());
			Object roleId = newBean.get("ROLE_ID");
			// ROLE_ID is written through put twice, first as null and then as its own value,
			// instead of being left as cloned.
			newBean.put("ROLE_ID", null);newBean.put("ROLE_ID",roleId);
			newBean.putAsInitial("IS_DISABLED", false);
			String treePath = (String) newBean.get("TREE_PATH");
			newBean.putAsInitial("TREE_PATH_NM", TreePathUtils.getTreePathName(dao, treePath, sysNm, "ROLE"));
			newBean.putAsInitial("SYS_NM", sysNm);
			newBeans.add(newBean);
		}
		belongRoleEbox.addEntities(newBeans);
		
	}
	
	/**
	 * Inserts each new entry as a role-user row with a fresh sequence id, the selected user,
	 * MAIN_MGR false and update audit values. Every other dirty entry goes to the
	 * DPRO_EIP_ROLE_USER procedure with its ROLE_USER_ID. One commit covers all of them, and any
	 * failure rolls back and is rethrown.
	 */
	public void onSaveAllEntity$belongRoleEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date nowDate = new Date();
			for(DirtyEntry entry : entries){
				MapBean bean = (MapBean) entry.getEntity();
				if(entry.isNewEntity()){
					long id = dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID");
					bean.put("ROLE_USER_ID",id);
					String userId = (String) ((MapBean) masterEbox.getSelectedItem().getValue()).get("USER_ID");
					bean.put("USER_ID",userId);
					bean.put("MAIN_MGR",false);
					bean.put("UPDATE_USER_ID",userMB.get("USER_ID"));
					bean.put("UPDATE_DATE",nowDate);
					// The updater's name is shown at once without being part of the insert values.
					bean.putAsInitial("UPDATE_NM",userMB.get("NAME"));
					dao.create("FWCORE.EIP_ROLE_USER", bean);
				}else{
					dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:UPDATE_USER_ID,:ROLE_USER_ID) }", MapUtils.newHashMap(new Object[]{"UPDATE_USER_ID",userMB.get("USER_ID"),"ROLE_USER_ID",bean.get("ROLE_USER_ID")}));
				}
			}
			dao.commit();
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}
	
	/**
	 * Menus come from role links, so the menu list is rebuilt after every belong-role save.
	 */
	public void onAfterSaveAllEntity$belongRoleEbox(ForwardEvent forwardEvent) throws SQLException{
		Map args = MapUtils.newHashMap(new Object[]{"SYS_ID",sysId,"USER_ID",((MapBean) masterEbox.getSelectedItem().getValue()).get("USER_ID")});
		menuEbox.setModel(new ListModelList(getMenuDatas(args)));
	}
	
	/**
	 * A row becomes deletable at the first managed role whose id appears as /id/ in its tree path.
	 * For example, path /R1/R4/ with managed R1 is deletable. With no cached manager rows, the
	 * loop does nothing and the item keeps its default.
	 */
	public void onBeforeRenderEntity$belongRoleEbox(ForwardEvent forwardEvent){
		BeforeRenderEntityEvent event = (BeforeRenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		Elistitem item = (Elistitem) event.getContainer();
		String seletedUserTreePath = (String)bean.get("TREE_PATH");
		for(MapBean userRoleMgrBean :  userRoleMgrBeans){
			String roleId = (String) userRoleMgrBean.get("ROLE_ID");
			if(seletedUserTreePath.contains("/"+roleId+"/")){
				item.setDeletable(true);
				break;
			}else{
				item.setDeletable(false);
			}
		}
	}
	
	
	
	/**
	 * The button sits two levels below its list item. That item is selected first, and then the
	 * menu-permission dialog opens for the menu, the user and the current locale.
	 */
	public void onClick$permissionBtn(ForwardEvent forwardEvent){
		Button permissionBtn = (Button) forwardEvent.getOrigin().getTarget();
		Elistitem menuItem = (Elistitem) permissionBtn.getParent().getParent();
		MapBean menuBean = (MapBean) menuItem.getValue();
		MapBean userBean = (MapBean) masterEbox.getSelectedItem().getValue();
		String sysMenuId = (String) menuBean.get("SYS_MENU_ID");
		String userId = (String) userBean.get("USER_ID");
		menuEbox.setSelectedItem(menuItem);
		ViewMenuPermissionWindow win = (ViewMenuPermissionWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/viewMenuPermission.zul", null, null);
		win.setMenuUserInfo(sysMenuId,userId,localeName);
		win.doModal();
	}
	
	
	/**
	 * Only deleted entries are handled, each through the DPRO_EIP_ROLE_USER procedure. SQL errors
	 * roll back and are rethrown.
	 */
	public void onSaveAllEntity$roleMgrEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date nowDate = new Date();
			for(DirtyEntry entry : entries){
				MapBean bean = (MapBean) entry.getEntity();
				if(entry.isDeleteEntity()){
					dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:UPDATE_USER_ID,:ROLE_USER_ID) }", MapUtils.newHashMap(new Object[]{"UPDATE_USER_ID",userMB.get("USER_ID"),"ROLE_USER_ID",bean.get("ROLE_USER_ID")}));
				}
			}
			dao.commit();
		}catch(SQLException e){
			dao.rollback();
			throw new UiException(e);
		}
	}
	
	/**
	 * The first managed role on the row's tree path decides. A deeper path than the managed role's
	 * is deletable, and the same depth is deletable unless MAIN_MGR is set. For example, managed
	 * /R1/ against row /R1/R5/ is deletable, while a row for /R1/ itself with MAIN_MGR true is
	 * not.
	 */
	public void onBeforeRenderEntity$roleMgrEbox(ForwardEvent forwardEvent){
		BeforeRenderEntityEvent event = (BeforeRenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		Elistitem item = (Elistitem) event.getContainer();
		String seletedUserTreePath = (String)bean.get("TREE_PATH");
		String mainEboxSeletedUserId = (String) ((MapBean) masterEbox.getSelectedItem().getValue()).get("USER_ID");
		for(MapBean userRoleMgrBean :  userRoleMgrBeans){
			String roleId = (String) userRoleMgrBean.get("ROLE_ID");
			if(!seletedUserTreePath.contains("/"+roleId+"/")){
				item.setDeletable(false);
			}else{
				if(seletedUserTreePath.length()>userRoleMgrBean.get("TREE_PATH").toString().length()){
					item.setDeletable(true);
				}else{
					if((Boolean) bean.get("MAIN_MGR")){
						item.setDeletable(false);
					}else{
						item.setDeletable(true);
					}
				}
				break;
			}
		}
		// A non-SysAdm can never remove manager rows from their own user entry.
		if(!userIdentities.contains("SysAdm")){
			if(userMB.get("USER_ID").equals(mainEboxSeletedUserId)){
				item.setDeletable(false);
			}
		}
		
	}
	
	/**
	 * Same delete-only save as the role-manager list, applied to config-group manager links.
	 */
	public void onSaveAllEntity$cfMgrEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date nowDate = new Date();
			for(DirtyEntry entry : entries){
				MapBean bean = (MapBean) entry.getEntity();
				if(entry.isDeleteEntity()){
					dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:UPDATE_USER_ID,:ROLE_USER_ID) }", MapUtils.newHashMap(new Object[]{"UPDATE_USER_ID",userMB.get("USER_ID"),"ROLE_USER_ID",bean.get("ROLE_USER_ID")}));
				}
			}
			dao.commit();
		}catch(SQLException e){
			dao.rollback();
			throw new UiException(e);
		}
	}
	
	/**
	 * Same deletability rule as the role-manager list, but it matches /CF_GROUP_ID/ against the
	 * cached config-group manager paths.
	 */
	public void onBeforeRenderEntity$cfMgrEbox(ForwardEvent forwardEvent){
		BeforeRenderEntityEvent event = (BeforeRenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		Elistitem item = (Elistitem) event.getContainer();
		String seletedUserTreePath = (String)bean.get("TREE_PATH");
		String mainEboxSeletedUserId = (String) ((MapBean) masterEbox.getSelectedItem().getValue()).get("USER_ID");
		
		for(MapBean userCFMgrBean :  userCFMgrBeans){
			String cfGroupId = (String) userCFMgrBean.get("CF_GROUP_ID");
			if(!seletedUserTreePath.contains("/"+cfGroupId+"/")){
				item.setDeletable(false);
			}else{
				if(seletedUserTreePath.length()>userCFMgrBean.get("TREE_PATH").toString().length()){
					item.setDeletable(true);
				}else{
					if((Boolean) bean.get("MAIN_MGR")){
						item.setDeletable(false);
					}else{
						item.setDeletable(true);
					}
				}
				break;
			}
		}
		
		
		// As with roles, only a SysAdm may delete their own config-group manager rows.
		if(!userIdentities.contains("SysAdm")){
			if(userMB.get("USER_ID").equals(mainEboxSeletedUserId)){
				item.setDeletable(false);
			}
		}
	}

}
