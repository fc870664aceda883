/*
 * Lets a signed-in user pick a system and search companies, then view and edit which users are
 * allowed for each company in that system. onInit fills the system list, onQuery works out the
 * user's identity (SysAdm, CFMgr or general) and loads the companies that identity may see, and
 * onSelect$masterEbox loads the allowed users of the selected company. Adding users opens a modal
 * AddMemberWindow whose queries are answered by the inner listeners, and its picks come back
 * through setAddEntitiesToUserEbox. Saving inserts or deletes EIP_CF_USER rows in one commit, then
 * asks every system in the domain to clear the changed users' sessions. The identity flags and the
 * cached group id lists are shared state, rebuilt whenever the selected system changes.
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

/**
 * Handlers named onEvent$id follow the ZK convention of binding to the child component with that
 * id; sysSelQ drives the company query, masterEbox holds companies and userEbox holds the allowed
 * users of the selected company.
 */
public class UserCFByCompWindow extends GridMasterAndGridDetailWindow {
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(UserCFByCompWindow.class);

	/**
	 * Created in onInit and handed to every listener, so onInit must run before any query, add or
	 * save.
	 */
	private DAO dao;
	private Elistbox masterEbox;
	private Elistbox userEbox;
	private Select sysSelQ;
	private Textbox compNoTboxQ;
	private Textbox compNmTboxQ;
	private Textbox areaNoTboxQ;
	private Radiogroup srcRG;
	private Label compSourceLb;// Comp Source Label
	private Formrow compSourceRow;
	private Detailarea detailarea;
	private AreaBandbox areaBboxQ;

	// Three logInUser's role
	private boolean isSysAdm = false;
	/**
	 * setIdentity sets exactly one of these three on each onQuery that passes its checks.
	 */
	private boolean isCFMgr = false;
	private boolean isSuperUsr = false;
	// The two may become true when isCFMgr = true
	private boolean isCfMgrHaveAllUser = false;
	private boolean isCfMgrHaveAllComp = false;

	/**
	 * sysId and sysNm come from the system chosen in the last onQuery, compNo from the last
	 * selected company; the add and save steps write rows under these values.
	 */
	private String sysId;
	private String compNo;
	private String sysNm;
	/**
	 * Base detail title; the selected company's name is put in front of it.
	 */
	private String detailOrgTitle;
	/**
	 * Cached CF manager identities for sysId; the SYS_ID of the first bean is compared with the
	 * current system to decide whether the cache is stale.
	 */
	private List<MapBean> userCfMgrBeans = new ArrayList<MapBean>();
	// Quoted CF group ids used as IN (...) lists in later SQL
	private StringBuilder userScopeGroupIds = new StringBuilder();
	/**
	 * Built once per cache in onSelect$masterEbox with its trailing comma already removed, or set
	 * to '' when empty, unlike the other two builders, which keep their trailing comma for callers
	 * to strip.
	 */
	private StringBuilder unitScopeGroupIds = new StringBuilder();
	/**
	 * Holds one quoted id per manager identity while no all-company scope has been found; onQuery
	 * strips the final comma before using it in SQL.
	 */
	private StringBuilder compScopeGroupIds = new StringBuilder();

	public UserCFByCompWindow() {
		// Read once here, so later title changes always rebuild from this base text.
		detailOrgTitle = Labels.getLabel("eip.setting.label.allowedUsers");
	}

	/**
	 * Loads the systems this user may manage, and sets the company source label from the first
	 * one.
	 */
	public void onInit() throws SQLException {
		dao = new DAO(SysConf.getDsName());
		List<MLMapBean> datas = (List<MLMapBean>) PermissionUtils.getSystemsForCFMgr(dao,
				(String) userMB.get("USER_ID"), false);

		ListModelList listMd = new ListModelList(datas);
		sysSelQ.setModel(listMd);
		if (datas.size() > 0) {
			MLMapBean sysBean = datas.get(0);
			setUserSourceLabelValue(sysBean);
		} else {
			// With no system to choose, the source row is hidden; onQuery then warns because no
			// system is selected.
			compSourceRow.setVisible(false);
		}

	}

	/**
	 * Only a CFMgr identity gets the per-system text, which puts the system's NAME* value into the
	 * message; any other result, null included, falls through to the all-companies text because
	 * equalsIgnoreCase is called on the literal.
	 */
	public void setUserSourceLabelValue(MLMapBean sysBean) throws SQLException {
		String identity = PermissionUtils.getSystemsIdentityForCFMgr(dao, (String) sysBean.get("SYS_ID"),
				(String) userMB.get("USER_ID"));
		if ("CFMgr".equalsIgnoreCase(identity)) {
			compSourceLb.setValue(Labels.getLabel("eip.setting.infoicon.bySysByCanAuthorizeComp",
					new Object[] { sysBean.get("NAME*") }));
		} else {
			compSourceLb.setValue(Labels.getLabel("eip.setting.infoicon.allComp"));
		}
	}

	/**
	 * Keeps the source label in step with the newly selected system.
	 */
	public void onSelect$sysSelQ() throws SQLException {
		MLMapBean sysBean = (MLMapBean) sysSelQ.getSelectedValue();
		setUserSourceLabelValue(sysBean);
	}

	/**
	 * Drops the cached manager scopes so the next query rebuilds them; the three identity flags
	 * are left as they are, because onQuery resets them itself.
	 */
	public void setAllCtrlDatasInit() {
		isCfMgrHaveAllComp = false;
		isCfMgrHaveAllUser = false;
		userCfMgrBeans.clear();
		userScopeGroupIds.delete(0, userScopeGroupIds.length());
		unitScopeGroupIds.delete(0, unitScopeGroupIds.length());
		compScopeGroupIds.delete(0, compScopeGroupIds.length());
	}

	/**
	 * Validates the filters, works out the identity, then replaces the company list; any
	 * exception, SQLException included, is rethrown as a UiException.
	 */
	public void onQuery(QueryEvent event) throws SQLException {
		try {
			String areaNo = areaNoTboxQ.getValue();
			String areaNm = areaBboxQ.getText();
			String compNm = compNmTboxQ.getValue();
			String compNo = compNoTboxQ.getValue();
			String dataSrc = srcRG.getSelectedValue();
			// Counts blank filters; 4 means every text filter is empty.
			int countNullValue = 0;// Count the number of null values
			if (StringUtils.isBlank(areaNo)) {
				++countNullValue;
			}
			if (StringUtils.isBlank(areaNm)) {
				++countNullValue;
			}
			if (StringUtils.isBlank(compNm)) {
				++countNullValue;
			}
			if (StringUtils.isBlank(compNo)) {
				++countNullValue;
			}
			// The search runs when the source is Authorized or at least one filter is filled; for
			// example, all four blank with source All goes to the warning branch instead.
			if ("Authorized".equals(dataSrc) || countNullValue < 4) {

				MLMapBean sysBean = (MLMapBean) sysSelQ.getSelectedValue();
				if (sysBean == null) {
					Messagebox.warn(Labels.getLabel("eip.setting.msg.noSystemCanSelect"));
					// Marks the query event as not continuable so no result is applied.
					event.setContinuable(false);
					return;
				}
				sysId = (String) sysBean.get("SYS_ID");
				sysNm = (String) sysBean.get("NAME*");
				// The filters are upper-cased because the SQL compares them to UPPER(...) columns,
				// which makes the LIKE match case-insensitive.
				Map args = MapUtils.newHashMap(new Object[] { "AREA_NM", areaNm.toUpperCase(), "AREA_NO",
						areaNo.toUpperCase(), "COMP_NM", compNm.toUpperCase(), "COMP_NO", compNo.toUpperCase(),
						"SYS_ID", sysId });
				// set the logIn user's identity(SysAdm or CFMgr or general user)
				String identity = PermissionUtils.getSystemsIdentityForCFMgr(dao, sysId, (String) userMB.get("USER_ID"));
				// Re-evaluated on every query, since the identity depends on the selected system.
				if ("SysAdm".equalsIgnoreCase(identity)) {// if logInUser is SysAdm
					setIdentity(true, false, false);
				} else if ("CFMgr".equalsIgnoreCase(identity)) {
					setIdentity(false, true, false);
				} else {// set logInUser is a general user
					setIdentity(false, false, true);
				}

				List<MLMapBean> queryDatas = new ArrayList<>();
				// Only the value All leaves out the filter; any other source adds the condition
				// that the company already has an EIP_CF_USER row for this system.
				String queryAuthorizedSql = "All".equals(dataSrc) ? ""
						: " AND EXISTS ( SELECT GU.* FROM FWCORE.EIP_CF_USER GU " + "\tWHERE GU.SYS_ID=:SYS_ID "
								+ "AND GU.COMP_NO = C.COMP_NO) ";
				/** First , query and process comps by cfMgr' scope **/
				if (isCFMgr) {
					/**
					 * Reload the CF manager's scopes when none are cached or the selected system
					 * has changed.
					 **/
					if ((userCfMgrBeans.size() == 0 || !userCfMgrBeans.get(0).get("SYS_ID").equals(sysId))) {
						// Clears every builder first so ids from an earlier system are never mixed
						// with the new ones.
						this.setAllCtrlDatasInit();
						userCfMgrBeans = PermissionUtils.getAllCFMgrIdentiies(dao, sysId,
								(String) userMB.get("USER_ID"));
						// Each group id is appended as 'id', so groups G1 and G2 give 'G1','G2',
						// with a trailing comma.
						for (MapBean bean : userCfMgrBeans) {
							userScopeGroupIds
									.append(new StringBuilder("'").append(bean.get("CF_GROUP_ID")).append("',")
											.toString());
							// Looks up the company scope group id for this identity's TREE_PATH.
							String compScopeCfGroupId = PermissionUtils.getExistCfgCompScopeReallyGroupId(dao,
									(String) bean.get("TREE_PATH"), true);
							// A company scope group id starting with "A" means the manager covers
							// all companies. The company list is then discarded and no longer
							// built, while userScopeGroupIds still collects every group.
							if (compScopeCfGroupId != null && compScopeCfGroupId.startsWith("A")) {
								// Once set, later identities skip the else-if branch, so the list
								// stays empty for the rest of the loop.
								isCfMgrHaveAllComp = true;
								this.compScopeGroupIds.delete(0, this.compScopeGroupIds.length());
								continue;
							} else if (!isCfMgrHaveAllComp) {
								compScopeGroupIds.append(
										new StringBuilder("'").append(compScopeCfGroupId).append("',").toString());
							}
						}
					}
					// if not, then process by CFGroupId..
					if (!isCfMgrHaveAllComp) {
						// Removes the trailing comma, turning 'C1','C2', into 'C1','C2'.
						String compScopeGroupIds = this.compScopeGroupIds.substring(0,
								this.compScopeGroupIds.length() - 1);
						// Restricts companies to those listed in EIP_CFG_CF_SCOPE under the
						// manager's company scope groups, on top of the text filters and the
						// source condition.
						queryDatas = dao.query(new StringBuilder(
								"SELECT C.COMP_NO , \tC.AREA_NM, C.AREA_NO, \tC.COMP_ENG_NM AS COMP_EN ," + "C.COMP_NM AS "
										+ "COMP_ZH_TW FROM FWCORE.FA_COMP C WHERE C.IS_DISABLED = 'N' \tAND UPPER(C.AREA_NM || C.AREA_ENG_NM) "
										+ "LIKE '%'|| :AREA_NM ||'%' \tAND UPPER(C.AREA_NO) LIKE '%'|| :AREA_NO ||'%' \tAND "
										+ "UPPER(C.COMP_NO) LIKE '%'|| :COMP_NO ||'%' \tAND ( UPPER(C.COMP_NM) LIKE '%'|| :COMP_NM ||'%' \t\tOR "
										+ "UPPER(C.COMP_ENG_NM) LIKE '%'|| :COMP_NM ||'%' ) \tAND EXISTS (" + " \t\tSELECT GCS.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS "
										+ "\t\tWHERE GCS.CF_GROUP_ID IN ( ").append(compScopeGroupIds)
												.append(" ) ").append("\t\t\tAND GCS.COMP_NO = C.COMP_NO )")
												.append(queryAuthorizedSql).append("ORDER BY AREA_NO,AREA_NM,COMP_NO ")
												.toString(),
										args, -1, -1, true, null, MLMapBean.class);
					}
				}

				// 2.If isSysAdm || isSuperUsr || isCfMgrHaveAllComp .
				if (isSysAdm || isSuperUsr || isCfMgrHaveAllComp) {
					// Same filters as the scoped query, but with no EIP_CFG_CF_SCOPE condition.
					queryDatas = dao
							.query(new StringBuilder("SELECT C.COMP_NO , \tC.AREA_NM, C.AREA_NO, \tC.COMP_ENG_NM AS COMP_EN "
									+ "," + "C.COMP_NM AS COMP_ZH_TW FROM FWCORE.FA_COMP C WHERE C.IS_DISABLED = "
									+ "'N' \tAND UPPER(C.AREA_NM || C.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' \tAND "
									+ "UPPER(C.AREA_NO) LIKE '%'|| :AREA_NO ||'%' \tAND UPPER(C.COMP_NO) LIKE '%'|| "
									+ ":COMP_NO ||'%' \tAND (" + " UPPER(C.COMP_NM) LIKE '%'|| :COMP_NM ||'%' "
									+ "\t\tOR UPPER(C.COMP_ENG_NM) LIKE '%'|| :COMP_NM ||'%' ) ")
											.append(queryAuthorizedSql).append("ORDER BY AREA_NO,AREA_NM,COMP_NO ")
											.toString(), args, -1, -1, true, null, MLMapBean.class);
				}

				masterEbox.setModel(new ListModelList(queryDatas));
				// With no companies, the detail title is reset to its base text so no old company
				// name stays shown.
				if (queryDatas.size() == 0) {
					detailarea.setTitle(detailOrgTitle);
				}

				// General users get no buttons; every other identity gets the "AD" button set.
				if (isSuperUsr) {// if logInUser is a general User can not CURD
					userEbox.setBtns(null);
				} else {
					userEbox.setBtns("AD");
				}

			} else {
				// The message names the system and company source as the fields that do not count
				// as conditions.
				Messagebox.warn(Labels.getLabel("eip.setting.msg.setAtLeastOneConditionExceptSystem",
						new Object[] { new StringBuilder("[ ").append(Labels.getLabel("eip.setting.label.system"))
								.append(",").append(Labels.getLabel("eip.setting.label.compSource")).append(" ]")
								.toString() }));
				event.setContinuable(false);
			}
		} catch (Exception e) {
			throw new UiException(e);
		}
	}

	// Sets the login user's identity for the selected system
	public void setIdentity(boolean isSysAdm, boolean isCFMgr, boolean isSuperUsr) {
		this.isSysAdm = isSysAdm;
		this.isCFMgr = isCFMgr;
		this.isSuperUsr = isSuperUsr;
	}

	/**
	 * Loads the allowed users of the selected company and flags which of them the current user may
	 * delete.
	 */
	public void onSelect$masterEbox() throws SQLException {
		Elistitem item = masterEbox.getSelectedItem();
		MLMapBean bean = (MLMapBean) item.getValue();
		compNo = (String) bean.get("COMP_NO");
		detailarea.setTitle(bean.get("COMP*") + " " + detailOrgTitle);

		// Runs only for a CF manager without all users and only while the unit list is empty;
		// after one pass the builder holds ids or '', so it is not rebuilt until
		// setAllCtrlDatasInit clears it.
		if (isCFMgr && !isCfMgrHaveAllUser && unitScopeGroupIds.length() == 0) {
			for (MapBean userCfMgrbean : userCfMgrBeans) {
				String unitScope = PermissionUtils.getExistCfgUserScopeReallyGroupId(dao,
						(String) userCfMgrbean.get("TREE_PATH"), true);
				// Identities without a user scope group add nothing.
				if (StringUtils.isBlank(unitScope)) {
					continue;
				}
				// Any id starting with A sets all-user, empties the builder and ends the loop, so
				// ids gathered before it are dropped.
				if (unitScope.startsWith("A")) {
					isCfMgrHaveAllUser = true;
					unitScopeGroupIds.delete(0, unitScopeGroupIds.length());
					break;
				}
				this.unitScopeGroupIds.append(new StringBuilder("'").append(unitScope).append("',").toString());
			}

			// Strips the trailing comma, e.g. 'U1','U2', becomes 'U1','U2'.
			if (unitScopeGroupIds.length() > 0) {
				this.unitScopeGroupIds.deleteCharAt(unitScopeGroupIds.length() - 1);
			} else {
				this.unitScopeGroupIds.append("''");// SQL is error if IN ()
			}
		}

		// IS_ALL_USER is true for anyone who is not a CF manager, and for a CF manager with all
		// users; in the SQL it makes every row deletable.
		Map args = MapUtils.newHashMap(new Object[] { "COMP_NO", compNo, "SYS_ID", sysId, "IS_ALL_USER",
				!isCFMgr || isCfMgrHaveAllUser });
		// A null here is appended by StringBuilder as the text null, so that IN ( null ) branch
		// matches no scope row.
		String reallyUnitScopeGroupIds = isCFMgr && !isCfMgrHaveAllUser ? unitScopeGroupIds.toString() : null;
		// Strips the trailing comma; with no group ids this is null and is appended the same way
		// as null.
		String usersGroupIds = userScopeGroupIds.length() > 1
				? userScopeGroupIds.substring(0, userScopeGroupIds.length() - 1) : null;
		// Joins allowed users to their user, updater and fact rows; IS_DELETABLE is Y when the
		// user is all-user or the user falls in a manager scope, either directly by USER_ID or by
		// fact with an optional dept and branch; rows are sorted by fact, dept, branch, then name
		// in stroke order.
		List<MapBean> operableUserDatas = dao.query(new StringBuilder("SELECT U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, "
				+ "\tU.LO_BRANCH_NO AS BRANCH_NO, \tCASE WHEN F.FACT_NAME IS NOT NULL " + "THEN '['|| "
				+ "U.FACT_NO ||']' ||F.FACT_NAME \t\tWHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| U.FACT_NO "
				+ "||']' ||F.FACT_ENG_NAME \t\tELSE '' END AS DISPLAY_FACT, \tCASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM ||' ['||U.LO_DEPT_NO||']' "
				+ "\t\tWHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM ||' ['||U.LO_DEPT_NO||']' \t\tELSE '' END AS DISPLAY_DEPT, "
				+ "\tCASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['||U.LO_BRANCH_NO||']' \t\tELSE '' END "
				+ "AS DISPLAY_BRANCH, \tU.LOGIN_ID, U.EMAIL, U.NAME, \tUP.NAME AS UPDATE_NM, GU.UPDATE_DATE, "
				+ "\tGU.CF_USER_ID ,U.USER_ID , \tCASE WHEN :IS_ALL_USER = 'Y' THEN 'Y' \t\tWHEN EXISTS ("
				+ "\t\t\tSELECT GCS.* \t\t\tFROM FWCORE.EIP_CFG_USER_SCOPE GCS "
				+ "\t\t\tWHERE (GCS.CF_GROUP_ID IN ( ").append(usersGroupIds).append(" ) ")
						.append("\t\t\t\tAND GCS.USER_ID = U.USER_ID) ")
						.append("\t\t\tOR (GCS.CF_GROUP_ID IN ( ").append(reallyUnitScopeGroupIds).append(" ) ")
						.append("\t\t\t\tAND GCS.FACT_NO = U.FACT_NO ")
						.append("\t\t\t\tAND (GCS.DEPT_NO IS NULL OR GCS.DEPT_NO = U.LO_DEPT_NO ) ")
						.append("\t\t\t\tAND (GCS.BRANCH_NO IS NULL OR GCS.BRANCH_NO = U.LO_BRANCH_NO ) ) ) ")
						.append("\t\tTHEN 'Y' ELSE 'N' END AS IS_DELETABLE ").append("FROM FWCORE.EIP_CF_USER GU ")
						.append("\tINNER JOIN FWCORE.EIP_USER U ON GU.USER_ID = U.USER_ID ")
						.append("\tINNER JOIN FWCORE.EIP_USER UP ON GU.UPDATE_USER_ID = UP.USER_ID ")
						.append("\tINNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO ")
						.append("WHERE GU.SYS_ID = :SYS_ID ").append("\tAND GU.COMP_NO = :COMP_NO ")
						.append("ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,").append("\tNLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ")
						.toString(),
				args);
		userEbox.setModel(new ListModelList(operableUserDatas));

	}

	/**
	 * Replaces the default add with a modal picker, so the event is always stopped at the end.
	 */
	public void onBeforeAddEntity$userEbox(ForwardEvent forwardEvent) throws Exception {
		BeforeAddEntityEvent event = (BeforeAddEntityEvent) forwardEvent.getOrigin();
		// A CF manager needs at least one manageable user scope before adding users
		if (isCFMgr) {
			// Removes the trailing comma from the cached user scope ids before using them in the
			// COUNT query.
			String cfGroupIds = userScopeGroupIds.substring(0, userScopeGroupIds.length() - 1);
			int count = (Integer) dao.queryUnique(new StringBuilder(
					"SELECT COUNT(CF_USER_SCOPE_ID) AS C FROM " + "FWCORE.EIP_CFG_USER_SCOPE WHERE " + "CF_GROUP_ID IN (")
							.append(cfGroupIds).append(" ) ").toString(),
					null, true, MapUtils.newHashMap(new Object[] { "C", Integer.class }));
			// A CF manager with no rows in EIP_CFG_USER_SCOPE for its groups is warned and cannot
			// add users.
			if (count < 1) {
				Messagebox.warn(Labels.getLabel("eip.setting.msg.notHaveSoNotAdd", new Object[] {
						Labels.getLabel("eip.setting.label.MgrablePersonScope").toLowerCase() }));
				event.setContinuable(false);
				return;
			}
		}

		// Users already in the list are passed on so the picker's query leaves them out.
		List<MapBean> operableUserBeans = ((ListModelList) userEbox.getModel()).getInnerList();
		String excludeUserIds = MapBeanUtils.getExcludeIds(operableUserBeans, "USER_ID", "CF_USER_ID");

		// The window calls back the method named by setReturnDataMethodNm on this component with
		// the chosen users.
		AddMemberWindow win = (AddMemberWindow) Executions
				.createComponent("cp:com/ixvito/eip/zk/zul/setting/addMember.zul", null, null);
		win.setMainComp(this);
		win.setReturnDataMethodNm("setAddEntitiesToUserEbox");
		win.setTitle(Labels.getLabel("eip.setting.label.addAllowedUsers"));
		win.setUserSourceLbValue(Labels.getLabel(
				isCFMgr ? "eip.setting.infoicon.mgrableUserScope" : "eip.setting.infoicon.sysUseUserOfRoleMgrAndMembers",
				new Object[] { sysNm }));

		// SysAdm or a CF manager with all users searches by role only; otherwise the search is
		// limited to the manager's scope ids.
		boolean isAllUser = isSysAdm || isCfMgrHaveAllUser;
		String reallyScopeGroupIds = isAllUser ? null : unitScopeGroupIds.toString();
		String userScopeGroupIds = isAllUser ? null
				: this.userScopeGroupIds.substring(0, this.userScopeGroupIds.length() - 1);
		// Each listener receives these values when the window opens, so it keeps them even if this
		// window's fields change later.
		win.addEventListener("onAddMemberWinFactBboxQueryEvent", new OnAddMemberWinFactBboxQueryListener(dao));
		win.addEventListener("onAddMemberWinSeletedFactBboxQEvent", new OnAddMemberWinSeletedFactBboxQListener(dao));
		win.addEventListener("onAddMemberWindowQuery", new OnAddMemberWindowQueryListener(dao, isAllUser,
				reallyScopeGroupIds, userScopeGroupIds, excludeUserIds, sysId, compNo));
		// Opens the window modally.
		win.doModal();
		event.setContinuable(false);
	}

	/**
	 * Fills the dept and branch selections of the selected fact for
	 * onAddMemberWinSeletedFactBboxQEvent
	 */
	private class OnAddMemberWinSeletedFactBboxQListener implements EventListener {
		/**
		 * Logs through this inner class's own logger, separate from the outer one.
		 */
		private final Logger log = LoggerFactory.getLogger(OnAddMemberWinSeletedFactBboxQListener.class);
		private DAO dao;

		public OnAddMemberWinSeletedFactBboxQListener(DAO dao) {
			this.dao = dao;
		}

		/**
		 * Looks up the departments and branches of the chosen fact, sorted by display text, and
		 * sets them on the event as the window's select options.
		 */
		@Override
		public void onEvent(Event event) throws Exception {
			AddMemberWinSeletedFactBboxQEvent selectedFactEvent = (AddMemberWinSeletedFactBboxQEvent) event;
			String factNo = selectedFactEvent.getFactNo();
			Map args = MapUtils.newHashMap(new Object[] { "FACT_NO", factNo });
			List<MapBean> deptBeans = dao.query(
					"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, \tCASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM ||' ['||D.LO_DEPT_NO||']' "
							+ "\t\tWHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM ||' ['||D.LO_DEPT_NO||']' \t\tELSE '' END AS DISPLAY_DEPT "
							+ "FROM FWCORE.HRDC_DEPT D " + "WHERE D.FACT_NO=:FACT_NO ORDER BY DISPLAY_DEPT ",
					args);
			List<MapBean> branchBeans = dao.query(
					"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO ,\tCASE WHEN B.LO_BRANCH_NM IS NOT NULL THEN B.LO_BRANCH_NM ||' ['||B.LO_BRANCH_NO||']' "
							+ "\t\tELSE '' END AS DISPLAY_BRANCH FROM FWCORE.HRDC_BRANCH B WHERE B.FACT_NO=:FACT_NO "
							+ "ORDER BY DISPLAY_BRANCH ",
					args);

			// An entry at index 0 with null numbers and empty display text lets the user leave the
			// dept or branch unchosen.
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
			selectedFactEvent.setResultDeptSelectEntities(deptBeans);
			selectedFactEvent.setResultBranchSelectEntities(branchBeans);
		}

	}

	/**
	 * Queries the facts for onAddMemberWinFactBboxQueryEvent
	 */
	private class OnAddMemberWinFactBboxQueryListener implements EventListener {
		private DAO dao;

		public OnAddMemberWinFactBboxQueryListener(DAO dao) {
			this.dao = dao;
		}

		/**
		 * Upper-cases the four bandbox filters to match the UPPER(...) columns in the LIKE
		 * conditions, then returns enabled facts sorted by area and fact.
		 */
		@Override
		public void onEvent(Event event) throws Exception {
			AddMemberWindowFactBandboxQueryEvent addEvent = (AddMemberWindowFactBandboxQueryEvent) event;
			FactBandboxQueryEvent factBboxEvent = addEvent.getFactBboxQueryEventEvent();
			Map args = new HashMap<>();
			args.put("FACT_NO", factBboxEvent.getFactNo().toUpperCase());
			args.put("FACT_NM", factBboxEvent.getFactNm().toUpperCase());
			args.put("AREA_NM", factBboxEvent.getAreaNm().toUpperCase());
			args.put("AREA_NO", factBboxEvent.getAreaNo().toUpperCase());
			List<MapBean> datas = dao.query(
					"SELECT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, "
							+ "\tF.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, \tCASE WHEN F.FACT_NAME IS "
							+ "NOT NULL THEN '['|| F.FACT_NO ||']' ||F.FACT_NAME \t\tWHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO ||']' "
							+ "||F.FACT_ENG_NAME \t\tELSE '' END AS DISPLAY_FACT FROM FWCORE.FA_FACT F WHERE F.IS_DISABLED='N' \tAND UPPER(F.FACT_NO) "
							+ "LIKE '%'||:FACT_NO||'%' \tAND ( UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' "
							+ "\t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%' ) \tAND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' \t"
							+ "AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' ORDER BY F.AREA_NO, F.AREA_NM,F.FACT_NO,DISPLAY_FACT ",
					args);
			addEvent.setResultEntities(datas);

		}

	}

	/**
	 * Queries the users that can be added for onAddMemberWindowQuery
	 */
	private class OnAddMemberWindowQueryListener implements EventListener {
		private DAO dao;
		/**
		 * Scope values captured when the window opened; reallyScopeGroupIds and userScopeGroupIds
		 * are null when isAllUser is true.
		 */
		private boolean isAllUser;
		private String reallyScopeGroupIds;
		private String userScopeGroupIds;
		private String excludeUserIds;
		private String sysId;
		private String compNo;

		public OnAddMemberWindowQueryListener(DAO dao, boolean isAllUser, String reallyScopeGroupIds,
				String userScopeGroupIds, String excludeUserIds, String sysId, String compNo) {
			this.dao = dao;
			this.isAllUser = isAllUser;
			this.reallyScopeGroupIds = reallyScopeGroupIds;
			this.userScopeGroupIds = userScopeGroupIds;
			this.excludeUserIds = excludeUserIds;
			this.sysId = sysId;
			this.compNo = compNo;
		}

		/**
		 * Finds users who can be added to the company: enabled, not stopped, matching the filters,
		 * holding a role in the system and not already allowed for this system and company.
		 */
		@Override
		public void onEvent(Event baseEvent) throws Exception {
			AddMemberWindowQueryEvent event = (AddMemberWindowQueryEvent) baseEvent;
			List<MapBean> datas = new ArrayList<>();
			Map args = new HashMap<>();
			// A null fact, dept or branch disables that filter through the ":X IS NULL" test in
			// the SQL.
			args.put("FACT_NO", event.getFactNo());
			args.put("DEPT_NO", event.getDeptNo());
			args.put("BRANCH_NO", event.getBranchNo());
			args.put("NAME", event.getMemberName());
			args.put("EMAIL", event.getEmail());
			args.put("LOGIN_ID", event.getLoginId());
			args.put("SYS_ID", sysId);
			args.put("COMP_NO", compNo);

			// Exclude users already picked in the window or already allowed
			String sqlExpress = "";
			// Users already picked in the window and users already in the list are both bound as
			// named parameters under distinct prefixes.
			String tempSelectedUserIds = event.getRightLboxUserIds();
			StringBuilder notInParams = new StringBuilder();
			appendBoundIds(tempSelectedUserIds, "SEL_USER_ID_", notInParams, args);
			appendBoundIds(excludeUserIds, "EXCL_USER_ID_", notInParams, args);
			if (notInParams.length() > 0) {
				sqlExpress = new StringBuilder(" AND U.USER_ID NOT IN (").append(notInParams).append(") ")
						.toString();
			}

			// All-user mode accepts a role link either by USER_ID or by fact with an optional dept
			// and branch, and does not check the role's IS_DISABLED flag.
			if (isAllUser) {
				datas = dao.query(new StringBuilder("SELECT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, \tU.FACT_NO, "
						+ "U.LO_DEPT_NO AS DEPT_NO, \tCASE WHEN F.FACT_NAME IS NOT NULL "
						+ "THEN '['|| U.FACT_NO ||']' ||F.FACT_NAME \t\tWHEN F.FACT_ENG_NAME IS NOT NULL "
						+ "THEN '['|| U.FACT_NO ||']' ||F.FACT_ENG_NAME \t\tELSE '' END AS DISPLAY_FACT, "
						+ "\tCASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM ||' ['||U.LO_DEPT_NO||']' "
						+ "\t\tWHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM ||' ['||U.LO_DEPT_NO||']' "
						+ "\t\tELSE '' END AS DISPLAY_DEPT, \tU.LO_BRANCH_NO AS BRANCH_NO,\t"
						+ "CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['||U.LO_BRANCH_NO||']' "
						+ "\t\tELSE '' END AS DISPLAY_BRANCH FROM FWCORE.EIP_USER U \t"
						+ "INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' "
						+ "\tAND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) "
						+ "\tAND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) "
						+ "\tAND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) "
						+ "\tAND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' "
						+ "\t\tOR UPPER(U.NAME_EN)LIKE '%'||UPPER(:NAME)||'%') "
						+ "\tAND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' "
						+ "\tAND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' "
						+ "\tAND EXISTS "
						+ "\t\t( SELECT R1.* FROM FWCORE.EIP_ROLE R1 "
						+ "\t\t\tINNER JOIN FWCORE.EIP_ROLE_USER RU1 ON R1.ROLE_ID = RU1.ROLE_ID "
						+ "\t\tWHERE R1.SYS_ID=:SYS_ID "
						+ "\t\t\tAND ( RU1.USER_ID=U.USER_ID OR (RU1.FACT_NO =U.FACT_NO "
						+ "\t\t\tAND ( RU1.DEPT_NO IS NULL OR RU1.DEPT_NO=U.LO_DEPT_NO ) "
						+ "\t\t\tAND ( RU1.BRANCH_NO IS NULL OR RU1.BRANCH_NO=U.LO_BRANCH_NO ) ) ) ) "
						+ "\tAND NOT EXISTS ( "
						+ "\t\tSELECT GU2.* FROM FWCORE.EIP_CF_USER GU2 "
						+ "\t\tWHERE GU2.SYS_ID=:SYS_ID "
						+ "\t\t\tAND GU2.COMP_NO=:COMP_NO "
						+ "\t\t\tAND GU2.USER_ID=U.USER_ID ) ").append(sqlExpress)
						.append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO, ")
						.append("\tNLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString(), args);
			} else {
				// Scoped mode needs a user scope match in the manager's groups (by USER_ID, or by
				// fact with an optional dept and branch), plus a direct role link on an enabled
				// role; DISTINCT keeps one row per user.
				datas = dao.query(new StringBuilder("SELECT DISTINCT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, "
						+ "\tU.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, \tCASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||']' ||F.FACT_NAME "
						+ "\t\tWHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| U.FACT_NO ||']' ||F.FACT_ENG_NAME "
						+ "\t\tELSE '' END AS DISPLAY_FACT, \tCASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM ||' ['||U.LO_DEPT_NO||']' "
						+ "\t\tWHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM ||' ['||U.LO_DEPT_NO||']' "
						+ "\t\tELSE '' END AS DISPLAY_DEPT, \tU.LO_BRANCH_NO AS BRANCH_NO,"
						+ "\tCASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['||U.LO_BRANCH_NO||']' "
						+ "\t\tELSE '' END AS DISPLAY_BRANCH FROM FWCORE.EIP_USER U \tINNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO "
						+ "WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' \tAND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) "
						+ "\tAND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) "
						+ "\tAND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) "
						+ "\tAND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' "
						+ "\t\tOR UPPER(U.NAME_EN)LIKE '%'||UPPER(:NAME)||'%') "
						+ "\tAND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' "
						+ "\tAND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' "
						+ "\tAND EXISTS( "
						+ "\t\tSELECT GUS1.* FROM FWCORE.EIP_CFG_USER_SCOPE GUS1 "
						+ "\t\tWHERE ( GUS1.CF_GROUP_ID IN ( ").append(userScopeGroupIds).append(" ) ")
						.append("\t\t\t\tAND GUS1.USER_ID=U.USER_ID ) ").append("\t\t\tOR ( GUS1.CF_GROUP_ID IN ( ")
						.append(reallyScopeGroupIds).append(" ) ").append("\t\t\t\tAND (GUS1.FACT_NO=U.FACT_NO ")
						.append("\t\t\t\tAND (GUS1.DEPT_NO IS NULL OR GUS1.DEPT_NO=U.LO_DEPT_NO ) ")
						.append("\t\t\t\tAND (GUS1.BRANCH_NO IS NULL OR GUS1.BRANCH_NO=U.LO_BRANCH_NO ) ) ) ) ")
						.append("\tAND EXISTS ")
						.append("\t\t( SELECT R1.* FROM FWCORE.EIP_ROLE R1 ")
						.append("\t\t\tINNER JOIN FWCORE.EIP_ROLE_USER RU1 ON R1.ROLE_ID = RU1.ROLE_ID ")
						.append("\t\tWHERE R1.SYS_ID=:SYS_ID AND R1.IS_DISABLED = 'N' ")
						.append("\t\t\tAND ( RU1.USER_ID=U.USER_ID ")
						.append("\t\t\t) ) ")
						.append("\tAND NOT EXISTS ( ")
						.append("\t\tSELECT GU2.* FROM FWCORE.EIP_CF_USER GU2 ")
						.append("\t\tWHERE GU2.SYS_ID=:SYS_ID ")
						.append("\t\t\tAND GU2.COMP_NO=:COMP_NO ")
						.append("\t\t\tAND GU2.USER_ID=U.USER_ID ) ").append(sqlExpress)
						.append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,")
						.append("\tNLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString(), args);
			}
			// Hands the rows back to the window through the event.
			event.setResultEntities(datas);
		}

		/**
		 * Splits a comma list, removes the quotes and undoes doubled quotes; for example "'U1',
		 * 'O''B'" with prefix P_ adds :P_0,:P_1 and binds U1 and O'B. Empty tokens are skipped
		 * without using up an index.
		 */
		private void appendBoundIds(String ids, String prefix, StringBuilder params, Map args) {
			if (StringUtils.isBlank(ids)) {
				return;
			}
			int i = 0;
			for (String token : ids.split(",")) {
				String value = token.trim();
				if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
					value = value.substring(1, value.length() - 1).replace("''", "'");
				}
				if (value.isEmpty()) {
					continue;
				}
				String name = prefix + i++;
				if (params.length() > 0) {
					params.append(",");
				}
				params.append(":").append(name);
				args.put(name, value);
			}
		}

	}

	/**
	 * Called by AddMemberWindow with the chosen user beans as event data; each is cloned with its
	 * column names before it is added.
	 */
	public void setAddEntitiesToUserEbox(Event event) {
		List<MapBean> beans = (List<MapBean>) event.getData();

		List<MapBean> newBeans = new ArrayList<>();
		// Clone each picked bean and put USER_ID again on the clone
		for (MapBean oldBean : beans) {
			MapBean newBean = oldBean.clone(oldBean.getColNames());
			Object userId = newBean.get("USER_ID");
			newBean.put("USER_ID", null);
			newBean.put("USER_ID", userId);
			newBeans.add(newBean);
		}
		// The clones are added as new entities, so saving inserts them.
		userEbox.addEntities(newBeans);
	}

	/**
	 * Every dirty entry's USER_ID is collected for the session clearing; new entries are inserted
	 * and deleted ones go to the stored procedure; entries that are neither only add to that id
	 * list.
	 */
	public void onSaveAllEntity$userEbox(ForwardEvent forwardEvent) throws IOException {
		try {
			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date nowDate = new Date();
			StringBuilder sb = new StringBuilder();
			for (DirtyEntry entry : entries) {
				MapBean bean = (MapBean) entry.getEntity();
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(bean.get("USER_ID"));
				if (entry.isNewEntity()) {
					// The new key comes from the FWCORE.EIP_CF_USER$ID sequence.
					long id = dao.getNextSequence("FWCORE.EIP_CF_USER$ID");
					bean.put("CF_USER_ID", id);// CF_USER_ID
					bean.put("SYS_ID", sysId);
					bean.put("COMP_NO", compNo);
					bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
					bean.put("UPDATE_DATE", nowDate);
					// UPDATE_NM goes in through putAsInitial, unlike the fields put above.
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
					dao.create("FWCORE.EIP_CF_USER", bean);
				} else if (entry.isDeleteEntity()) {
					dao.execute("{CALL FWCORE.DPRO_EIP_CF_USER(:UPDATE_USER_ID,:CF_USER_ID) }",
							MapUtils.newHashMap(new Object[] { "UPDATE_USER_ID", userMB.get("USER_ID"), "CF_USER_ID",
									bean.get("CF_USER_ID") }));
				}
			}
			// One commit covers every insert and delete; an SQLException before it rolls all of
			// them back.
			dao.commit();
			// Ask the other systems to clear these users' sessions
			clearUserOpCF(sb.toString());
		} catch (SQLException e) {
			dao.rollback();
			throw new UiException(e);
		}

	}

	// Rows flagged as not deletable cannot be deleted
	public void onBeforeRenderEntity$userEbox(ForwardEvent forwardEvent) {
		// A row is locked only when it carries IS_DELETABLE and that value is false; rows without
		// the key, such as newly added ones, stay deletable.
		BeforeRenderEntityEvent event = (BeforeRenderEntityEvent) forwardEvent.getOrigin();
		Elistitem item = (Elistitem) event.getContainer();
		MapBean bean = (MapBean) event.getEntity();
		boolean isDeletabled = bean.containsKey("IS_DELETABLE") ? (boolean) bean.get("IS_DELETABLE") : true;
		if (!isDeletabled) {
			item.setDeletable(false);
		}

	}

	/**
	 * Does nothing for a blank list; otherwise sends the comma-separated user ids to each system
	 * of the current domain at its context path plus /clearUserOpCF, e.g. base B and path /x give
	 * B/x/clearUserOpCF.
	 */
	private void clearUserOpCF(String userIds) throws IOException {
		if (StringUtils.isBlank(userIds)) {
			return;
		}
		// Index 0 holds the domain used to find the systems, index 1 the base URL the paths are
		// added to.
		String[] arr = RESTUtils.getRequestURLInfo();
		String domain = arr[0];
		String baseUrl = arr[1];

		List<MapBean> systems = RESTUtils.getAvailableSystemsByDomain(dao, domain);
		for (MapBean system : systems) {
			StringBuilder fullUrlSB = new StringBuilder(baseUrl);
			fullUrlSB.append(system.get("CONTEXT_PATH")).append("/clearUserOpCF");
			RESTUtils.clearAPSession(fullUrlSB.toString(), userIds);
		}
	}

}
