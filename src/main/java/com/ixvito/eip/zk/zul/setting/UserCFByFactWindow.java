/*
 * A ZK master/detail window where the current user picks a system and search filters, lists
 * matching factories, and for a selected factory lists, adds and removes the users registered in
 * FWCORE.EIP_CF_USER for that system and factory. onQuery resolves the user's identity for the
 * chosen system, caches the CFMgr group scopes in shared StringBuilders and restricts the factory
 * query to them. onSelect$masterEbox reuses that cache and the stored sysId to list users with an
 * IS_DELETABLE flag. Adding opens an AddMemberWindow whose factory, department/branch and user
 * searches are answered by three inner listeners. Saving applies inserts and deletes in one
 * commit, then asks each available system's REST endpoint to clear cached data for the touched
 * users.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.QueryEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Detailarea;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.Formrow;
import com.ixvito.base.zk.zul.GridMasterAndGridDetailWindow;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Radiogroup;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.MapBeanUtils;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.util.RESTUtils;
import com.ixvito.eip.zk.ui.event.AddMemberWinSeletedFactBboxQEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWindowFactBandboxQueryEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.FactBandboxQueryEvent;
import com.ixvito.eip.zk.zul.AreaBandbox;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;

public class UserCFByFactWindow extends GridMasterAndGridDetailWindow {
	private static final Logger log = LoggerFactory.getLogger(UserCFByFactWindow.class);
	/**
	 * Created in onInit and shared by every query, the save transaction and the three add-member
	 * listeners.
	 */
	private DAO dao;
	private Elistbox masterEbox;
	private Elistbox userEbox;
	private Select sysSelQ;
	private Textbox areaNmTboxQ;
	private Textbox factNoTboxQ;
	private Textbox factNmTboxQ;
	private Label factSourceLb;
	private Radiogroup srcRG;
	private Formrow factSourceRow;
	private Detailarea detailarea;
	private AreaBandbox areaBboxQ;
	private Textbox areaNoTboxQ;
	
	
	/**
	 * setIdentity sets exactly one of these flags to true on each query that passes validation.
	 * All three stay false until the first such query.
	 */
	private boolean isSysAdm	= false;
	private boolean isCFMgr		= false;
	private boolean isSuperUsr	= false;
	
	/**
	 * Cached per system together with the scope buffers below. Only setAllCtrlDatasInit resets
	 * them to false.
	 */
	private boolean isCfMgrHaveAllUser = false;
	private boolean isCfMgrHaveAllFact = false;
	
	/**
	 * sysId and sysNm are set by onQuery and factNo by selecting a factory. Later detail queries,
	 * the add dialog and the save handler all read them, so a query and then a factory selection
	 * must come first.
	 */
	private String sysId;
	private String factNo;
	private String sysNm;
	
	/**
	 * Identity rows for the last queried system. onQuery compares the SYS_ID of the first row with
	 * the chosen system to decide whether the scope buffers must be rebuilt.
	 */
	private List<MapBean> userCfMgrBeans = new ArrayList<>();
	
	/**
	 * 人員範圍群組ID
	 */
	private StringBuilder userScopeGroupIds = new StringBuilder();
	
	/**
	 * 單位範圍群組ID
	 */
	private StringBuilder unitScopeGroupIds = new StringBuilder();
	
	/**
	 * 法人範圍群組ID
	 */
	private StringBuilder factScopeGroupIds = new StringBuilder();
	
	/**
	 * Base title of the detail area. Selecting a factory prefixes the factory display name, and an
	 * empty query result restores this text alone.
	 */
	private String detailOrgTitle = Labels.getLabel("eip.setting.label.allowedUsers");
	
	@Override
	public void onInit() throws SQLException
	{
		// The DAO must exist before the system list is loaded, because setUserSourceLabelValue
		// queries through it.
		dao = new DAO(SysConf.getDsName());
		
		// The systems the logged-in user may manage become the selector model. The first entry
		// drives the initial source label.
		List<MLMapBean> datas =	(List<MLMapBean>) PermissionUtils.getSystemsForCFMgr(dao, (String)userMB.get("USER_ID"), false);
		ListModelList list = new ListModelList(datas);
		sysSelQ.setModel(list);
		if(datas.size()>0)
		{
			MLMapBean sysBean = datas.get(0);
			setUserSourceLabelValue(sysBean);
		}
		else
		{// 沒有任何可操作群組管理的系統
			// With no systems the source row is hidden, and any later query stops with a warning
			// because no system is selected.
			factSourceRow.setVisible(false);
		}
		
	}
	
	/**
	 * 設定 法人來源 Label value
	 * @param sysBean
	 * @throws SQLException
	 */
	public void setUserSourceLabelValue(MLMapBean sysBean) throws SQLException{
		// Only an identity equal to "CFMgr" (case ignored) gets the label naming the system. Any
		// other value, including null, shows the all-factory text.
		String identity = PermissionUtils.getSystemsIdentityForCFMgr(dao, (String)sysBean.get("SYS_ID"), (String)userMB.get("USER_ID"));
		
		if("CFMgr".equalsIgnoreCase(identity))
		{
			factSourceLb.setValue(Labels.getLabel("eip.setting.infoicon.bySysByCanAuthorizeFact",new Object[]{sysBean.get("NAME*")}));	
		}
		else
		{
			factSourceLb.setValue(Labels.getLabel("eip.setting.infoicon.allFact"));	
		}
	}
	
	public void onSelect$sysSelQ() throws SQLException
	{
		// Only refreshes the source label. Results and cached scopes stay as they are until the
		// next query.
		MLMapBean sysBean = (MLMapBean) sysSelQ.getSelectedValue();
		setUserSourceLabelValue(sysBean);
	}
	
	public void setAllCtrlDatasInit()
	{
		// Must run before the buffers are refilled for another system; otherwise group ids from
		// the previous system would stay appended.
		this.isCfMgrHaveAllFact = false;
		this.isCfMgrHaveAllUser = false;
		
		userCfMgrBeans.clear();

		this.userScopeGroupIds.delete(0, this.userScopeGroupIds.length());
		this.unitScopeGroupIds.delete(0, this.unitScopeGroupIds.length());
		this.factScopeGroupIds.delete(0, this.factScopeGroupIds.length());
	}
	
	/**
	 * 查詢法人
	 * @param event
	 * @throws SQLException
	 */
	public void onQuery(QueryEvent event) throws SQLException
	{
		try 
		{
			// Counts the blank filters among the four text conditions. The system selector and the
			// source radio group are not counted.
			int countNullValue = 0;
			
			String areaNo = areaNoTboxQ.getValue();
			String areaNm = areaBboxQ.getText();
			String factNm = factNmTboxQ.getValue();
			String factNo = factNoTboxQ.getValue();
			String dataSrc = srcRG.getSelectedValue();
			
			if(StringUtils.isBlank(areaNo))
			{
				countNullValue+=1;
			}
			if(StringUtils.isBlank(areaNm))
			{
				countNullValue+=1;
			}
			if(StringUtils.isBlank(factNm))
			{
				countNullValue+=1;
			}
			if(StringUtils.isBlank(factNo))
			{
				countNullValue+=1;
			}
			
			// The query runs when the source is "Authorized" or at least one filter is filled. For
			// example, source "All" with only a factory number gives a count of 3 and the query
			// runs; source "All" with nothing filled gives 4 and the warning below is shown.
			if("Authorized".equals(dataSrc)
					|| !(countNullValue==4))
			{
				MLMapBean sysBean = (MLMapBean) sysSelQ.getSelectedValue();
				
				if(sysBean == null)
				{// 沒有任何可操作群組管理的系統，無法執行查詢
					Messagebox.warn(Labels.getLabel("eip.setting.msg.noSystemCanSelect"));
					// Marks the query event as not continuable, so the window does not go on
					// treating it as a completed query.
					event.setContinuable(false);
					return;
				}

				sysId = (String)sysBean.get("SYS_ID");
				sysNm = (String)sysBean.get("NAME*");

				// Filter values are upper-cased because every SQL comparison uses UPPER on the
				// column side. SYS_ID also feeds the optional EXISTS clause built below.
				Map args = MapUtils.newHashMap(new Object[]
						{"AREA_NM",areaNm.toUpperCase(),
						"AREA_NO",areaNo.toUpperCase(),
						"FACT_NM",factNm.toUpperCase(),
						"FACT_NO",factNo.toUpperCase(),
						"SYS_ID",sysId});
				
				// The identity is resolved again on each query because the selected system may
				// have changed since the last one.
				String identity = PermissionUtils.getSystemsIdentityForCFMgr(dao, sysId, (String)userMB.get("USER_ID"));
				
				if("SysAdm".equalsIgnoreCase(identity))
				{// 系統管理員
					setIdentity(true, false, false);
				}
				else if("CFMgr".equalsIgnoreCase(identity))
				{// CF 管理員
					setIdentity(false, true, false);
				}
				else
				{// 一般使用者
					setIdentity(false, false, true);
				}
				
				List<MLMapBean> queryDatas = new ArrayList<>();
				
				// The "All" source adds no filter. Any other value keeps only factories that
				// already have at least one EIP_CF_USER row for this system.
				String queryAuthorizedSql = "All".equals(dataSrc)?"":
						" AND EXISTS ( SELECT GU.* FROM FWCORE.EIP_CF_USER GU "
						+" 	WHERE GU.SYS_ID=:SYS_ID AND GU.FACT_NO = F.FACT_NO) ";
				
				if(isCFMgr)
				{// 是 CF 管理員
					// Rebuilds the scope cache only when it is empty or was built for another
					// system. Re-querying the same system reuses the buffers built earlier.
					if(userCfMgrBeans.size()==0
							|| !userCfMgrBeans.get(0).get("SYS_ID").equals(sysId))
					{
						// 初始化數值
						setAllCtrlDatasInit();
						
						// 取得所有 CF 管理員身份
						userCfMgrBeans = PermissionUtils.getAllCFMgrIdentiies(dao, sysId, (String)userMB.get("USER_ID"));
	
						// Each identity row adds its CF_GROUP_ID as a quoted, comma-terminated
						// item. For example, rows G1 and G2 give "'G1','G2',".
						for (MapBean bean : userCfMgrBeans)
						{
							// 人員範圍群組ID
							userScopeGroupIds.append("'")
												.append((Object)bean.get("CF_GROUP_ID"))
												.append("',");
							
							// 法人範圍群組ID
							String factScopeCfGroupId = PermissionUtils.getExistCfgFactScopeReallyGroupId(
																				dao, (String)bean.get("TREE_PATH"),true);
							
							// A fact-scope group id starting with "A" grants every fact. The
							// collected fact ids are then discarded, and later beans only add
							// their user-scope ids.
							if(isCfMgrHaveAllFact || (factScopeCfGroupId!=null
									&& factScopeCfGroupId.startsWith("A")))
							{// 若法人範圍權限群組 為可管理所有法人
								isCfMgrHaveAllFact = true;
								this.factScopeGroupIds.delete(0, this.factScopeGroupIds.length());
								continue;
							}
							
							factScopeGroupIds.append("'")
												.append(factScopeCfGroupId)
												.append("',");
						}
					}
					
					// When no collected group grants every factory, the result is limited to the
					// factories named in the fact-scope groups.
					if(!isCfMgrHaveAllFact)
					{
						// Drops the trailing comma to form the IN list, e.g. "'F1','F2'," becomes
						// "'F1','F2'". This relies on at least one group id having been appended.
						String factScopeGroupIds = this.factScopeGroupIds.substring(0, this.factScopeGroupIds.length()-1);
						
						// Same filters as the unrestricted query below, plus an EXISTS on
						// EIP_CFG_CF_SCOPE that keeps only factories listed in the collected
						// groups. Rows are mapped to MLMapBean.
						queryDatas = dao.query(
									"SELECT F.FACT_NO, F.AREA_NM,F.AREA_NO,F.AREA_ENG_NM AS AREA_ENM, "
									+" 	F.FACT_NAME AS FACT_ZH_TW ,F.FACT_ENG_NAME AS FACT_EN "
									+ "FROM FWCORE.FA_FACT F "
									+ "WHERE F.IS_DISABLED = 'N' "
									+" 	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' "
									+" 	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' "
									+" 	AND UPPER(F.FACT_NO) LIKE '%'|| :FACT_NO ||'%' "
									+" 	AND ( UPPER(F.FACT_NAME) LIKE '%'|| :FACT_NM ||'%' "
									+" 		OR UPPER(F.FACT_ENG_NAME) LIKE '%'|| :FACT_NM ||'%' ) "
									+" 	AND EXISTS ( "
									+" 		SELECT GCS.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS "
									+" 		WHERE GCS.CF_GROUP_ID IN ( "+factScopeGroupIds+" ) "
									+" 			AND GCS.FACT_NO = F.FACT_NO )"									
									+ queryAuthorizedSql
									+ "ORDER BY AREA_NO,AREA_NM,FACT_NO "
									, args, -1, -1, true, null, MLMapBean.class);  // 轉換成 MLMapBean
						
					}
					
					
				}
				
				// Runs for the SysAdm and default identities. It also runs for a CFMgr whose scope
				// covers every factory, and in that case it replaces the restricted branch's
				// result.
				if(isSysAdm || isSuperUsr || isCfMgrHaveAllFact)
				{// 如果是系統管理員or超級使用者or可管理所有法人時 
					queryDatas = dao.query(
							"SELECT F.FACT_NO, F.AREA_NM,F.AREA_NO,F.AREA_ENG_NM AS AREA_ENM, "
							+" 	F.FACT_NAME AS FACT_ZH_TW ,F.FACT_ENG_NAME AS FACT_EN "
							+ "FROM FWCORE.FA_FACT F "
							+ "WHERE F.IS_DISABLED = 'N' "
							+" 	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' "
							+" 	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' "
							+" 	AND UPPER(F.FACT_NO) LIKE '%'|| :FACT_NO ||'%' "
							+" 	AND ( UPPER(F.FACT_NAME) LIKE '%'|| :FACT_NM ||'%' "
							+" 		OR UPPER(F.FACT_ENG_NAME) LIKE '%'|| :FACT_NM ||'%' ) "
							+ queryAuthorizedSql
							+ "ORDER BY AREA_NO,AREA_NM,FACT_NO "
							, args, -1, -1, true, null, MLMapBean.class);  // 轉換成 MLMapBean
				}
				
				masterEbox.setModel(new ListModelList(queryDatas));
				// On an empty result only the detail title is reset; the detail list keeps its
				// current model.
				if(queryDatas.size()==0)
				{
					detailarea.setTitle(detailOrgTitle);
				}
				
				// The default identity (neither SysAdm nor CFMgr) gets no buttons on the user
				// list. The other two identities get the "AD" button set.
				if(isSuperUsr)
				{
					userEbox.setBtns(null);
				}
				else
				{
					userEbox.setBtns("AD");
				}
			}
			else
			{
				// The warning lists the system and the source as the two fields that do not count
				// as a search condition.
				Messagebox.warn(Labels.getLabel("eip.setting.msg.setAtLeastOneConditionExceptSystem",
									new Object[]{
										new StringBuilder("[ ")
									.append(Labels.getLabel("eip.setting.label.system"))
									.append(",")
									.append(Labels.getLabel("eip.setting.label.compSource"))
									.append(" ]").toString()
									}
							)
								);
				
				event.setContinuable(false);
				return;
			}
		} 
		catch (Exception e) 
		{
			// Any failure, including an SQLException, is rethrown to ZK wrapped in a UiException.
			throw new UiException(e);
		}
	}
	
	/**
	 * 設定身份
	 * @param isSysAdm
	 * @param isCFMgr
	 * @param isSuperUsr
	 */
	public void setIdentity(boolean isSysAdm,boolean isCFMgr,boolean isSuperUsr)
	{
		// Called once per successful query with exactly one true argument. The flags decide which
		// factory query runs and the rules used later for the user list and the add dialog.
		this.isSysAdm = isSysAdm;
		this.isCFMgr = isCFMgr;
		this.isSuperUsr = isSuperUsr;
	}
	
	/**
	 * 選取法人時將法人下所有使用者查詢出
	 * @throws SQLException
	 */
	public void onSelect$masterEbox() throws SQLException
	{
		Elistitem item = masterEbox.getSelectedItem();
		MLMapBean bean = (MLMapBean) item.getValue();
		
		// Stored for the add dialog and for new rows written by the save handler.
		factNo = (String) bean.get("FACT_NO");
		detailarea.setTitle(bean.get("FACT*") + " "+ detailOrgTitle );
		
		// Unit-scope ids are loaded lazily, on the first factory selection after a cache reset,
		// and only for a CFMgr without all-user access.
		if(this.isCFMgr && !this.isCfMgrHaveAllUser)
		{
			// A length of 0 means the buffer has not been built yet. After a build it is never
			// empty, because the "''" placeholder is added when nothing was collected, so the loop
			// runs once per cache.
			if(this.unitScopeGroupIds.length() == 0)
			{
				for(MapBean userCfMgrBean:this.userCfMgrBeans)
				{
					String unitScope = PermissionUtils.getExistCfgUserScopeReallyGroupId(dao
							, (String)userCfMgrBean.get("TREE_PATH"), true);
					
					// Identities without a user-scope group add nothing.
					if(StringUtils.isBlank(unitScope))
					{
						continue;
					}
					
					// The first group id starting with "A" gives all-user access. The buffer is
					// cleared and the loop stops, and the flag then keeps this whole block skipped
					// until the cache is reset.
					if(unitScope.startsWith("A"))
					{
						isCfMgrHaveAllUser = true;
						this.unitScopeGroupIds.delete(0, this.unitScopeGroupIds.length()); 
						break;
					}
					else
					{
						this.unitScopeGroupIds.append("'")
											.append(unitScope)
											.append("',");
					}
				}
				
				// For example, scopes "U1", blank and "U2" yield "'U1','U2'" after the trailing
				// comma is removed. If nothing was collected, "''" keeps the IN list in the SQL
				// non-empty.
				if(this.unitScopeGroupIds.length()>0)
				{
					this.unitScopeGroupIds.deleteCharAt(this.unitScopeGroupIds.length()-1);
				}
				else
				{
					this.unitScopeGroupIds.append("''");
				}
			}
		}
		
		// IS_ALL_USER is true for SysAdm and the default identity, and for a CFMgr with all-user
		// access. It drives the first branch of the IS_DELETABLE CASE.
		Map args = MapUtils.newHashMap(new Object[]
				{"FACT_NO",factNo,
				"SYS_ID",sysId,
				"IS_ALL_USER",!isCFMgr||isCfMgrHaveAllUser});
		
		// When null, string concatenation puts the word null into the IN list, and IN (null)
		// matches no row. Then only the user-scope branch or IS_ALL_USER can yield 'Y'.
		String reallyUnitScopeGroupIds = this.isCFMgr && !isCfMgrHaveAllUser?this.unitScopeGroupIds.toString():null;
		// Requires more than one character, so a stripped list holds at least one quoted id.
		// Otherwise null is used.
		String usersGroupIds = this.userScopeGroupIds.length()>1?this.userScopeGroupIds.substring(0, this.userScopeGroupIds.length()-1):null;
		
		// Lists users registered for this system and factory, joined with the name of the last
		// updater. IS_DELETABLE is 'Y' when all users are allowed, when the user is directly in
		// one of the manager's user-scope groups, or when a unit-scope row matches the user's
		// factory; a null DEPT_NO or BRANCH_NO in that row covers the whole level. Rows are sorted
		// by factory, department and branch, then by name in Traditional Chinese stroke order.
		List<MapBean> operableUserDatas = dao.query(
				"SELECT U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, "
				+"	U.LO_BRANCH_NO AS BRANCH_NO, "
				
				+" 	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||']' ||F.FACT_NAME "
				+" 		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| U.FACT_NO ||']' ||F.FACT_ENG_NAME "
				+" 		ELSE '' END AS DISPLAY_FACT, "
				
				+" 	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM ||' ['||U.LO_DEPT_NO||']' "
				+" 		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM ||' ['||U.LO_DEPT_NO||']' "
				+" 		ELSE '' END AS DISPLAY_DEPT, "
				
				+" 	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['||U.LO_BRANCH_NO||']' "
				+" 		ELSE '' END AS DISPLAY_BRANCH, "
				
				+"	U.LOGIN_ID, U.EMAIL, U.NAME, " 
				+"	UP.NAME AS UPDATE_NM, GU.UPDATE_DATE,"
				+"	GU.CF_USER_ID ,U.USER_ID, "
				
				+" 	CASE WHEN :IS_ALL_USER = 'Y' THEN 'Y' "
				+" 		WHEN EXISTS ( "
				+" 			SELECT GCS.* "
				+" 			FROM FWCORE.EIP_CFG_USER_SCOPE GCS "
				+" 			WHERE (GCS.CF_GROUP_ID IN ( "+usersGroupIds+" ) "
				+" 				AND GCS.USER_ID = U.USER_ID) "
				+" 			OR (GCS.CF_GROUP_ID IN ( "+reallyUnitScopeGroupIds+" ) "
				+" 				AND GCS.FACT_NO = U.FACT_NO "
				+" 				AND (GCS.DEPT_NO IS NULL OR GCS.DEPT_NO = U.LO_DEPT_NO ) "
				+" 				AND (GCS.BRANCH_NO IS NULL OR GCS.BRANCH_NO = U.LO_BRANCH_NO ) ) ) "
				+" 		THEN 'Y' ELSE 'N' END AS IS_DELETABLE "
				
				+"FROM FWCORE.EIP_CF_USER GU "
				+"	INNER JOIN FWCORE.EIP_USER U ON GU.USER_ID = U.USER_ID "
				+"	INNER JOIN FWCORE.EIP_USER UP ON GU.UPDATE_USER_ID = UP.USER_ID "
				+"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "
				+"WHERE GU.SYS_ID = :SYS_ID "
				+"	AND GU.FACT_NO = :FACT_NO "
				+"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO, "
				+"	 NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
				, args);
		
		userEbox.setModel(new ListModelList(operableUserDatas));
	}
	
	/**
	 * 新增 可操作進行群組管理的使用者
	 * @param forwardEvent
	 * @throws Exception
	 */
	public void onBeforeAddEntity$userEbox(ForwardEvent forwardEvent) throws Exception
	{
		// The list forwards its add request. The original event is unwrapped so it can be
		// cancelled below.
		BeforeAddEntityEvent event = (BeforeAddEntityEvent)forwardEvent.getOrigin();
		
		// A CFMgr may only add users when its user-scope groups hold at least one
		// EIP_CFG_USER_SCOPE row; otherwise a warning is shown and the add is cancelled.
		if(this.isCFMgr)
		{
			// Relies on userScopeGroupIds having been filled by onQuery for the current system.
			String cfGroupIds = this.userScopeGroupIds.substring(0, this.userScopeGroupIds.length()-1);
			
			int count = (Integer)dao.queryUnique(
					"SELECT COUNT(CF_USER_SCOPE_ID) AS C "
					+"FROM FWCORE.EIP_CFG_USER_SCOPE "
					+"WHERE CF_GROUP_ID IN ("+cfGroupIds+" ) "
					, null, true, MapUtils.newHashMap(new Object[]{"C",Integer.class}));
			
			if(count<1)
			{
				Messagebox.warn(Labels.getLabel("eip.setting.msg.notHaveSoNotAdd",new Object[]{Labels.getLabel("eip.setting.label.MgrablePersonScope").toLowerCase()}));
				event.setContinuable(false);
				return ;
			}
		}
		
		// The ids of the rows now in the user list are passed to the query listener. It parses
		// them as comma-separated, optionally single-quoted ids and excludes them from the search
		// results.
		List<MapBean> operableUserBeans = (List<MapBean>) ((ListModelList)userEbox.getModel()).getInnerList();
		
		String excludeUserIds = MapBeanUtils.getExcludeIds(operableUserBeans,"USER_ID","CF_USER_ID");

		
		// setReturnDataMethodNm names setAddEntitiesToUserEbox as the method that receives the
		// chosen users.
		AddMemberWindow win = (AddMemberWindow)Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/addMember.zul",null,null);
		win.setMainComp(this);
		win.setReturnDataMethodNm("setAddEntitiesToUserEbox");
		win.setTitle(Labels.getLabel("eip.setting.label.addAllowedUsers"));
		// The label depends on the identity and names the selected system.
		win.setUserSourceLbValue(Labels.getLabel(this.isCFMgr?"eip.setting.infoicon.mgrableUserScope":"eip.setting.infoicon.sysUseUserOfRoleMgrAndMembers",new Object[]{sysNm}));
		
		// Only SysAdm, or a CFMgr with all-user access, searches without scope restriction.
		boolean isAllUser = this.isSysAdm || this.isCfMgrHaveAllUser;
		String reallyScopeGroupId = isAllUser?null:this.unitScopeGroupIds.toString();
		// These strings are fixed when the listener is built, so the dialog's searches keep these
		// scopes even if the fields change while it is open.
		String userScopeGroupIds = isAllUser?null:this.userScopeGroupIds.substring(0, this.userScopeGroupIds.length()-1);
		
		// 查詢法人Bbox 事件
		win.addEventListener("onAddMemberWinFactBboxQueryEvent",new OnAddMemberWinFactBboxQueryListener(dao));
		// 查詢部門和單位 事件
		win.addEventListener("onAddMemberWinSeletedFactBboxQEvent", new OnAddMemberWinSeletedFactBboxQListener(dao));
		// 查詢使用者資料
		win.addEventListener("onAddMemberWindowQuery", new OnAddMemberWindowQueryListener(dao,isAllUser,reallyScopeGroupId,userScopeGroupIds,excludeUserIds,sysId,factNo));
		
		
		
		win.doModal();
		
		// Cancels the list's own add action. New rows come only through setAddEntitiesToUserEbox.
		event.setContinuable(false);
		
	}
	
		/**
	 * addMemberWindos回傳資料方法名稱
	 * @param event
	 */
	public void setAddEntitiesToUserEbox(Event event)
	{
		// The event data is the list of beans chosen in the dialog.
		List<MapBean> beans = (List<MapBean>) event.getData();
		
		List<MapBean> newBeans = new ArrayList<>();
		
		for(MapBean oldBean:beans)
		{
			// Each chosen bean is cloned with all its columns, so the dialog's own beans are not
			// put into the list.
			MapBean newBean = oldBean.clone(oldBean.getColNames());
			Object userId = newBean.get("USER_ID");
			// Clears and then restores USER_ID, which leaves the value unchanged. This mirrors the
			// FACT_NO re-put in onSaveAllEntity$userEbox.
			newBean.put("USER_ID", null);
			newBean.put("USER_ID", userId);
			newBeans.add(newBean);
		}
		
		userEbox.addEntities(newBeans);
	}
	
	/**
	 * 儲存 可操作進行群組管理的使用者
	 * @param forwardEvent
	 * @throws IOException 
	 */
	public void onSaveAllEntity$userEbox(ForwardEvent forwardEvent) throws IOException
	{
		try 
		{
			SaveAllEntityEvent event = (SaveAllEntityEvent)forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date nowDate = new Date();
			// Collects every touched USER_ID, joined by commas (e.g. "U1,U2"), for the cache
			// clearing after commit.
			StringBuilder sb = new StringBuilder();
			long id;
			
			for(DirtyEntry entry:entries)
			{	
				MapBean bean = (MapBean)entry.getEntity();
				
				if(sb.length()>0)
				{
					sb.append(",");
				}
				sb.append((Object)bean.get("USER_ID"));
				
				// A new row gets a sequence id, the current system and factory, the updater id and
				// a shared timestamp. UPDATE_NM is set only as the initial display value.
				if(entry.isNewEntity())
				{
					id = dao.getNextSequence("FWCORE.EIP_CF_USER$ID");
					
					bean.put("CF_USER_ID",id);
					bean.put("SYS_ID",sysId);
					// The picked user's own FACT_NO may equal the factory; re-putting marks it changed.
					bean.put("FACT_NO", null);
					bean.put("FACT_NO", factNo);
					bean.put("UPDATE_USER_ID",userMB.get("USER_ID"));
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
					
					dao.create("FWCORE.EIP_CF_USER", bean);
				}
				else if(entry.isDeleteEntity())
				{
					// Deletes go through a stored procedure that receives the updater id and the
					// CF_USER_ID of the row.
					dao.execute("{CALL FWCORE.DPRO_EIP_CF_USER(:UPDATE_USER_ID,:CF_USER_ID) }"
							, MapUtils.newHashMap(new Object[]{"UPDATE_USER_ID",userMB.get("USER_ID"),"CF_USER_ID",bean.get("CF_USER_ID")}));
					

				}
				
			}
			
			// A single commit after the loop, so an SQLException on any entry rolls back the whole
			// batch.
			dao.commit();
			
			// Runs only after the commit. An IOException from it reaches the caller after the data
			// is already saved.
			clearUserOpCF(sb.toString());
		}
		catch (SQLException e) 
		{
			dao.rollback();
			throw new UiException(e);
		}
		
	}
	
	/**
	 * 呼叫各應用系統的 RESTAPI 強制清除快取群組
	 * @param userIds
	 * @throws IOException 
	 */
	private void clearUserOpCF(String userIds) throws IOException
	{
		// When no entries were touched, no REST call is made.
		if(StringUtils.isBlank(userIds))
		{
			return ;
		}
		
		// The first element is the domain used to look up systems; the second is the base URL the
		// calls are built on.
		String[] arr = RESTUtils.getRequestURLInfo();
		String domain = arr[0];
		String baseUrl = arr[1];
		
		List<MapBean> systems = RESTUtils.getAvailableSystemsByDomain(dao, domain);
		for(MapBean system:systems)
		{
			// Each system's call goes to the base URL plus its CONTEXT_PATH plus "/clearUserOpCF",
			// e.g. context "/app" yields a path ending in "/app/clearUserOpCF".
			StringBuilder fullUrlSB = new StringBuilder(baseUrl);
			fullUrlSB.append((String)system.get("CONTEXT_PATH"))
						.append("/clearUserOpCF");
			
			RESTUtils.clearAPSession(fullUrlSB.toString(), userIds);
		}
	}
	
	
	/**
	 * 查詢法人Bbox 事件 
	 *
	 */
	private class OnAddMemberWinFactBboxQueryListener implements EventListener
	{
		private DAO dao;
		
		public OnAddMemberWinFactBboxQueryListener(DAO dao)
		{
			this.dao = dao;
		}

		@Override
		public void onEvent(Event evt) throws Exception
		{
			AddMemberWindowFactBandboxQueryEvent winEvent = (AddMemberWindowFactBandboxQueryEvent)evt;
			// The dialog's event wraps the factory bandbox query that holds the filters.
			FactBandboxQueryEvent event = winEvent.getFactBboxQueryEventEvent();
			
			Map args = new HashMap<>();
			// Filters are upper-cased to match the UPPER column comparisons in the query.
			args.put("FACT_NO", event.getFactNo().toUpperCase());
			args.put("FACT_NM", event.getFactNm().toUpperCase());
			args.put("AREA_NM", event.getAreaNm().toUpperCase());
			args.put("AREA_NO", event.getAreaNo().toUpperCase());
			
			// Returns only enabled factories. DISPLAY_FACT is "[number]" plus the Chinese name,
			// falling back to the English name.
			List<MapBean> datas = dao.query(
					"SELECT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, "
					+" 	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, "
					+" 	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO ||']' ||F.FACT_NAME "
					+" 		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO ||']' ||F.FACT_ENG_NAME "
					+" 		ELSE '' END AS DISPLAY_FACT "
					+"FROM FWCORE.FA_FACT F "
					+"WHERE F.IS_DISABLED='N' "
					+" 	AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' "
					+" 	AND ( UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' "
					+" 		OR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%' ) "
					+" 	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' "
					+" 	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' "
					+"ORDER BY F.AREA_NO,F.AREA_NM,F.FACT_NO,DISPLAY_FACT "
					, args);
				
			// The result is placed on the event for the dialog to read.
			winEvent.setResultEntities(datas);
			
		}
		
	}
	
	/**
	 * 查詢部門和單位Bbox 事件
	 *
	 */
	private class OnAddMemberWinSeletedFactBboxQListener implements EventListener
	{
		private final Logger log = LoggerFactory.getLogger(OnAddMemberWinSeletedFactBboxQListener.class);
		
		private DAO dao;
		
		public OnAddMemberWinSeletedFactBboxQListener(DAO dao)
		{
			this.dao = dao;
		}

		@Override
		public void onEvent(Event evt) throws Exception
		{
			AddMemberWinSeletedFactBboxQEvent selectedFactEvent = (AddMemberWinSeletedFactBboxQEvent)evt;
			String factNo = selectedFactEvent.getFactNo();
			
			Map args = MapUtils.newHashMap(new Object[]{"FACT_NO",factNo});
			
			// Departments of the chosen factory, displayed as name plus "[number]", with the
			// English name used when the local one is null.
			List<MapBean> deptBeans = dao.query(
										"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, "
										+" 	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM ||' ['||D.LO_DEPT_NO||']' "
										+" 		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM ||' ['||D.LO_DEPT_NO||']' "
										+" 		ELSE '' END AS DISPLAY_DEPT "
										+"FROM FWCORE.HRDC_DEPT D "
										+"WHERE D.FACT_NO=:FACT_NO "
										+"ORDER BY DISPLAY_DEPT "
										, args);
			
			List<MapBean> branchBeans = dao.query(
										"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO ,"
										+" 	CASE WHEN B.LO_BRANCH_NM IS NOT NULL THEN B.LO_BRANCH_NM ||' ['||B.LO_BRANCH_NO||']' "
										+" 		ELSE '' END AS DISPLAY_BRANCH "
										+"FROM FWCORE.HRDC_BRANCH B "
										+"WHERE B.FACT_NO=:FACT_NO "
										+"ORDER BY DISPLAY_BRANCH "
										, args);
			
			// A blank first entry with null numbers lets the dialog send a null DEPT_NO. The user
			// query treats a null DEPT_NO as no department filter.
			MapBean blankDeptBean = new MapBean();
			blankDeptBean.put("FACT_NO", null);
			blankDeptBean.put("DEPT_NO", null);
			blankDeptBean.put("DISPLAY_DEPT","");
			deptBeans.add(0, blankDeptBean);
			
			// Same blank first entry for branches, matching the null BRANCH_NO test in the user
			// query.
			MapBean blankBranchBean = new MapBean();
			blankBranchBean.put("FACT_NO", null);
			blankBranchBean.put("BRANCH_NO", null);
			blankBranchBean.put("DISPLAY_BRANCH","");
			branchBeans.add(0, blankBranchBean);
			
			selectedFactEvent.setResultDeptSelectEntities(deptBeans);
			selectedFactEvent.setResultBranchSelectEntities(branchBeans);
		}
		
	}
	
	 
	/**
	 * 查詢使用者資料 事件
	 *
	 */
	private class OnAddMemberWindowQueryListener implements EventListener
	{
		private DAO dao;
		private boolean isAllUser;
		private String reallyScopeGroupIds;
		private String userScopeGroupIds;
		private String excludeUserIds;
		private String sysId;
		private String factNo;
		
		public OnAddMemberWindowQueryListener(DAO dao,boolean isAllUser,String reallyScopeGroupIds
				,String userScopeGroupIds,String excludeUserIds,String sysId,String factNo)
		{
			this.dao = dao;
			this.isAllUser = isAllUser;
			this.reallyScopeGroupIds = reallyScopeGroupIds;
			this.userScopeGroupIds = userScopeGroupIds;
			this.excludeUserIds = excludeUserIds;
			this.sysId = sysId;
			this.factNo = factNo;
		}

		@Override
		public void onEvent(Event evt) throws Exception
		{
			AddMemberWindowQueryEvent event = (AddMemberWindowQueryEvent)evt;
			
			List<MapBean> datas = new ArrayList<>();
			
			Map args = new HashMap<>();
			// FACT_NO is the dialog's factory filter. FACT_NO_EXCLUDE is the window's selected
			// factory, and users already registered for it are dropped from the results.
			args.put("FACT_NO", event.getFactNo());
			args.put("DEPT_NO", event.getDeptNo());
			args.put("BRANCH_NO", event.getBranchNo());
			args.put("NAME", event.getMemberName());
			args.put("EMAIL", event.getEmail());
			args.put("LOGIN_ID", event.getLoginId());
			args.put("SYS_ID",sysId);
			args.put("FACT_NO_EXCLUDE", factNo);
			
			String sqlExpress ="";
			
			// Ids of the users already moved to the dialog's right list box, so they are not
			// offered twice.
			String tempSelectedUserIds = event.getRightLboxUserIds();
			
			List<String> excludeParamNames = new ArrayList<>();
			// Both id sources become numbered bind parameters, so ids are never placed directly
			// into the SQL.
			addUserIdParams(tempSelectedUserIds, args, excludeParamNames);
			addUserIdParams(excludeUserIds, args, excludeParamNames);
			
			if(!excludeParamNames.isEmpty())
			{
				// For example, two ids give " AND U.USER_ID NOT IN
				// (:EXCL_USER_ID_0,:EXCL_USER_ID_1) ".
				sqlExpress = new StringBuilder(" AND U.USER_ID NOT IN (")
											.append(StringUtils.join(excludeParamNames, ","))
											.append(") ")
									.toString();
			}
			
			if(isAllUser)
			{
				// Unrestricted search over active, not stop-pay users holding any role in the
				// system who are not yet registered for this system and factory. Null filters are
				// ignored through the IS NULL tests.
				datas = dao.query(
							"SELECT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, "
							+" 	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, "
							+" 	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||']' ||F.FACT_NAME "
							+" 		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| U.FACT_NO ||']' ||F.FACT_ENG_NAME "
							+" 		ELSE '' END AS DISPLAY_FACT, "
							+" 	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM ||' ['||U.LO_DEPT_NO||']' "
							+" 		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM ||' ['||U.LO_DEPT_NO||']' "
							+" 		ELSE '' END AS DISPLAY_DEPT, "
							+" 	U.LO_BRANCH_NO AS BRANCH_NO,"
							+"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['||U.LO_BRANCH_NO||']' "
							+" 		ELSE '' END AS DISPLAY_BRANCH "
							+"FROM FWCORE.EIP_USER U "
							+" 	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO "
							+"WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' "
							+" 	AND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) "
							+" 	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) "
							+" 	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) "
							+" 	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' "
							+" 		OR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') "
							+" 	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' "
							+" 	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' "
							+" 	AND EXISTS "
							+" 		( SELECT R1.* FROM FWCORE.EIP_ROLE R1 "
							+" 			INNER JOIN FWCORE.EIP_ROLE_USER RU1 ON R1.ROLE_ID = RU1.ROLE_ID "
							+" 		WHERE R1.SYS_ID=:SYS_ID "
							+" 			AND ( RU1.USER_ID=U.USER_ID "
							+" 			)  ) "
							+" 	AND NOT EXISTS ( "
							+" 		SELECT GU2.* FROM FWCORE.EIP_CF_USER GU2 "
							+" 		WHERE GU2.SYS_ID=:SYS_ID "
							+" 			AND GU2.FACT_NO=:FACT_NO_EXCLUDE "
							+" 			AND GU2.USER_ID=U.USER_ID ) "
							+sqlExpress
							+"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO, "
							+"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
							, args);
			}
			else
			{// 查詢法人管理單位申請人員
				
				// Same filters, plus an EXISTS limiting results to users in the manager's
				// user-scope groups or matched by unit scope on factory and optional department
				// and branch. Only enabled roles count here. DISTINCT removes duplicate rows.
				datas= dao.query(
						"SELECT DISTINCT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, "
						+" 	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, "
						+" 	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||']' ||F.FACT_NAME "
						+" 		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| U.FACT_NO ||']' ||F.FACT_ENG_NAME "
						+" 		ELSE '' END AS DISPLAY_FACT, "
						+" 	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM ||' ['||U.LO_DEPT_NO||']' "
						+" 		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM ||' ['||U.LO_DEPT_NO||']' "
						+" 		ELSE '' END AS DISPLAY_DEPT, "
						+" 	U.LO_BRANCH_NO AS BRANCH_NO,"
						+"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['||U.LO_BRANCH_NO||']' "
						+" 		ELSE '' END AS DISPLAY_BRANCH "
						+"FROM FWCORE.EIP_USER U "
						+" 	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO "
						+"WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' "
						+" 	AND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) "
						+" 	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) "
						+" 	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) "
						+" 	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' "
						+" 		OR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') "
						+" 	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' "
						+" 	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' "
						+" 	AND EXISTS( "
						+" 		SELECT GUS1.* FROM FWCORE.EIP_CFG_USER_SCOPE GUS1 "
						+" 		WHERE ( GUS1.CF_GROUP_ID IN ( "+userScopeGroupIds+" ) "
						+" 				AND GUS1.USER_ID=U.USER_ID ) "
						+" 			OR ( GUS1.CF_GROUP_ID IN ( "+reallyScopeGroupIds+" ) "
						+" 				AND (GUS1.FACT_NO=U.FACT_NO "
						+" 				AND (GUS1.DEPT_NO IS NULL OR GUS1.DEPT_NO=U.LO_DEPT_NO ) "
						+" 				AND (GUS1.BRANCH_NO IS NULL OR GUS1.BRANCH_NO=U.LO_BRANCH_NO ) ) ) ) "
						+" 	AND EXISTS "
						+" 		( SELECT R1.* FROM FWCORE.EIP_ROLE R1 "
						+" 			INNER JOIN FWCORE.EIP_ROLE_USER RU1 ON R1.ROLE_ID = RU1.ROLE_ID "
						+" 		WHERE R1.SYS_ID=:SYS_ID AND R1.IS_DISABLED = 'N' "
						+" 			AND ( RU1.USER_ID=U.USER_ID "
						+" 		) ) "
						+" 	AND NOT EXISTS ( "
						+" 		SELECT GU2.* FROM FWCORE.EIP_CF_USER GU2 "
						+" 		WHERE GU2.SYS_ID=:SYS_ID "
						+" 			AND GU2.FACT_NO=:FACT_NO_EXCLUDE "
						+" 			AND GU2.USER_ID=U.USER_ID ) "
						+sqlExpress
						+"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO, "
						+"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
						, args);
			}
			
			// The result is handed back to the dialog on the event.
			event.setResultEntities(datas);
		}
		
		private void addUserIdParams(String ids, Map args, List<String> paramNames)
		{
			if(StringUtils.isBlank(ids))
			{
				return;
			}
			// For example, "'A''B', X" yields the values A'B and X: outer quotes are stripped,
			// doubled quotes collapse, and empty items are skipped.
			for(String id : ids.split(","))
			{
				String value = id.trim();
				if(value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
				{
					value = value.substring(1, value.length()-1).replace("''", "'");
				}
				if(value.isEmpty())
				{
					continue;
				}
				// Names are numbered from the list size, so numbering continues across both calls
				// without collisions.
				String paramName = "EXCL_USER_ID_" + paramNames.size();
				args.put(paramName, value);
				paramNames.add(":" + paramName);
			}
		}
		
	}
	
	
}
