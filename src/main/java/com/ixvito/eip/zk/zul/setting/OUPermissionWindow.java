/*
 * Lets a user pick a system and then a factory, department and branch, and lists the matching role
 * assignments that have no user (EIP_ROLE_USER rows with a null USER_ID) for that system. onInit
 * fills the system select, and choosing a factory in the bandbox reloads the department and branch
 * selects. onQuery fills the master list and records the current user's identity for the system.
 * Selecting a master row fills the role list and the menu list. Deleting rows in the role list
 * calls a stored procedure and commits. sysId, sysNm, the identity flags and userRoleMgrBeans are
 * set by onQuery and read by the later handlers, so a query must run before rows are selected or
 * rendered.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.event.BeforeRenderEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.QueryEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.GridMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Select;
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
import org.zkoss.zk.ui.event.ForwardEvent;

/**
 * 組織角色匹配
 */
public class OUPermissionWindow extends GridMasterAndTabDetailWindow {
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(OUPermissionWindow.class);

	
	/**
	 * Created in onInit on the configured data source and shared by every handler; the save
	 * handler commits or rolls back on this same instance.
	 */
	private DAO dao;
	private Elistbox masterEbox;
	private Elistbox belongRoleEbox;
	private Elistbox menuEbox;
	private Select sysSelQ;
	private Select deptSelQ;
	private Select branchSelQ;
	private FactBandbox factBboxQ;
	/**
	 * Set together through setIdentity on each query, so exactly one of the three flags is true
	 * after onQuery runs.
	 */
	private boolean isSysAdm = false;
	private boolean isRoleMgr = false;
	private boolean isSuperUsr = false;
	/**
	 * System id and name from the last successful query; row selection and tree-path labels use
	 * them until the next query replaces them.
	 */
	private String sysId;
	private String sysNm;
	/**
	 * Role-manager records of the current user for sysId; onQuery compares the first entry's
	 * SYS_ID with sysId to decide whether to reload the list.
	 */
	private List<MapBean> userRoleMgrBeans = new ArrayList<MapBean>();

	@Override
	public void onInit() throws SQLException {
		dao = new DAO(SysConf.getDsName());

		// Only systems whose roles the current user may manage are offered, so a query can only
		// target one of these.
		List<MLMapBean> datas = (List<MLMapBean>) PermissionUtils.getSystemsForRoleMgr(dao,
				(String) userMB.get("USER_ID"),false);
		sysSelQ.setModel(new ListModelList(datas));
	}

	@SuppressWarnings("unchecked")
	public void onFactBandboxQuery$factBboxQ(ForwardEvent forwardEvent) throws SQLException {

		// The forwarded event's origin carries the search fields typed into the bandbox and
		// receives the results.
		FactBandboxQueryEvent event = (FactBandboxQueryEvent) forwardEvent.getOrigin();

		Map args = new HashMap();
		// Search terms are uppercased because the query compares them against UPPER(...) columns,
		// so matching ignores case.
		args.put("FACT_NO", event.getFactNo().toUpperCase());
		args.put("FACT_NM", event.getFactNm().toUpperCase());
		args.put("AREA_NM", event.getAreaNm().toUpperCase());
		args.put("SHOW_DISABLED", event.isShowDisabled());

		// Label columns are built as "[no] name", using the local name first and the English name
		// second; disabled factories are left out unless the caller asks to show them.
		String sql = "SELECT F.FACT_NO, " + "\tF.FACT_NAME AS FACT_NM, " + "F.FACT_ENG_NAME AS FACT_ENM, " + "\tF.AREA_NO ,"
				+ " F.AREA_NM,"
				+ "F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, " + "\tNVL(F.AREA_NM,F.AREA_ENG_NM) || ' ['|| F.AREA_NO ||']' AS DISPLAY_AREA, "
				+ "\tCASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME "
				+ "\t\tWHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME "
				+ "\t\tELSE '' END AS DISPLAY_FACT" + " FROM FWCORE.FA_FACT F" + " WHERE ( F.IS_DISABLED = 'N' OR :SHOW_DISABLED = 'Y' ) "
				+ "\tAND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " + "\tAND ( UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' "
				+ "\t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%') "
				+ "\tAND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' ORDER BY F.AREA_NO,DISPLAY_AREA,F.FACT_NO ,DISPLAY_FACT ";

		List<MapBean> datas = dao.query(sql, args);

		// Results go back through the event, and the bandbox shows them from there.
		event.setResultEntities(datas);

	}

	@SuppressWarnings("unchecked")
	public void onSelectedData$factBboxQ() throws SQLException {

		MapBean factBboxData = (MapBean) factBboxQ.getSelectedValue();

		String factNo = (String) factBboxData.get("FACT_NO");

		// With no factory chosen, both selects are emptied so that departments or branches of an
		// earlier factory cannot be picked.
		if (StringUtils.isBlank(factNo)) {
			deptSelQ.setModel(new ListModelList());
			branchSelQ.setModel(new ListModelList());
		} else {
			// Department labels read "name [no]", using the local name first and the English name
			// second.
			String deptSql = "SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " + 
			"\tCASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' " + 
			"\t\tWHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' " + 
			"\t\tELSE '' END AS DISPLAY_DEPT " + 
			"FROM FWCORE.HRDC_DEPT D WHERE D.FACT_NO=:FACT_NO ORDER BY DISPLAY_DEPT ";

			String branchSql = "SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO, " + "\tCASE WHEN B.LO_BRANCH_NM IS NOT NULL "
					+ "\t\tTHEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " + "\t\tELSE '' END AS DISPLAY_BRANCH "
					+ "FROM FWCORE.HRDC_BRANCH B WHERE B.FACT_NO=:FACT_NO ORDER BY DISPLAY_BRANCH ";

			List<MapBean> deptDate = dao.query(deptSql, MapUtils.newHashMap("FACT_NO", factNo));
			List<MapBean> branchDate = dao.query(branchSql, MapUtils.newHashMap("FACT_NO", factNo));

			// A blank entry is placed at index 0 so the user can leave the department unset; its
			// null DEPT_NO reaches onQuery, where a null department matches every department.
			MapBean deptBlankBean = new MapBean();
			deptBlankBean.put("FACT_NO", null);
			deptBlankBean.put("DEPT_NO", null);
			deptBlankBean.put("DISPLAY_DEPT", "");

			deptDate.add(0, deptBlankBean);

			// Same blank first entry for branches, so leaving the branch unset means any branch.
			MapBean brankBlankBean = new MapBean();
			brankBlankBean.put("FACT_NO", null);
			brankBlankBean.put("BRANCH_NO", null);
			brankBlankBean.put("DISPLAY_BRANCH", "");
			branchDate.add(0, brankBlankBean);

			deptSelQ.setModel(new ListModelList(deptDate));
			branchSelQ.setModel(new ListModelList(branchDate));
		}
	}

	public void onQuery(QueryEvent event) throws SQLException {

		try {

			String deptNo = (String) deptSelQ.getSelectedValue();
			String branchNo = (String) branchSelQ.getSelectedValue();
			String factNo = new String();
			if (factBboxQ.getSelectedValue() != null) {
				MapBean factBean = (MapBean) factBboxQ.getSelectedValue();
				factNo = (String) factBean.get("FACT_NO");
			}

			MLMapBean sysBean = (MLMapBean) sysSelQ.getSelectedValue();

			// Without a system the query cannot be scoped, so the user is warned and
			// setContinuable(false) halts the query flow.
			if (sysBean == null) {
				Messagebox.warn(Labels.getLabel("eip.setting.msg.noSystemCanSelect"));
				event.setContinuable(false);
				return;
			}
			sysId = (String) sysBean.get("SYS_ID");
			sysNm = (String) sysBean.get("NAME*");

			Map args = MapUtils.newHashMap("FACT_NO", factNo, "DEPT_NO", deptNo, "BRANCH_NO", branchNo, "SYS_ID", sysId);

			// Returns distinct factory/department/branch combinations that have a userless role
			// assignment in sysId. Rows with no department or branch always pass those filters.
			// For example, choosing department D1 lists rows for D1 and factory-level rows, but
			// not rows for D2.
			String sql = "SELECT DISTINCT F.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " + "\tCASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME "
					+ "\t\tWHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME "
					+ "\t\tELSE '' END AS DISPLAY_FACT, "
					+ "\tCASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' "
					+ "\t\tWHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' " + "\t\tELSE '' END AS DISPLAY_DEPT, "
					+ "\tB.LO_BRANCH_NO AS BRANCH_NO, " + "\tCASE WHEN B.LO_BRANCH_NM IS NOT NULL "
					+ "\t\tTHEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " + "\t\tELSE '' END AS DISPLAY_BRANCH "
					+ "FROM FWCORE.EIP_ROLE R " + "\tINNER JOIN FWCORE.EIP_ROLE_USER RU ON RU.ROLE_ID = R.ROLE_ID "
					+ "\tINNER JOIN FWCORE.FA_FACT F ON RU.FACT_NO = F.FACT_NO " + "\tLEFT JOIN FWCORE.HRDC_DEPT D ON RU.FACT_NO = D.FACT_NO AND RU.DEPT_NO = D.LO_DEPT_NO "
					+ "\tLEFT JOIN FWCORE.HRDC_BRANCH B ON RU.FACT_NO = B.FACT_NO AND RU.BRANCH_NO = B.LO_BRANCH_NO "
					+ "WHERE R.SYS_ID = :SYS_ID AND RU.USER_ID IS NULL " + "\tAND (RU.FACT_NO =:FACT_NO OR :FACT_NO IS NULL ) "
					+ "\tAND (RU.DEPT_NO IS NULL OR RU.DEPT_NO = :DEPT_NO OR :DEPT_NO IS NULL ) "
					+ "\tAND (RU.BRANCH_NO IS NULL OR RU.BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL ) "
					+ "ORDER BY F.FACT_NO,D.LO_DEPT_NO,B.LO_BRANCH_NO ";

			List<MapBean> queryDatas = dao.query(sql, args);

			masterEbox.setModel(new ListModelList(queryDatas));

			// Any identity other than SysAdm or RoleMgr sets the third flag.
			String identity = PermissionUtils.getSystemsIdentityForRoleMgr(dao, sysId, (String) userMB.get("USER_ID"));

			if ("SysAdm".equalsIgnoreCase(identity))
				setIdentity(true, false, false);
			else if ("RoleMgr".equalsIgnoreCase(identity))
				setIdentity(false, true, false);
			else
				setIdentity(false, false, true);

			// The manager list is reloaded only when it is empty or belongs to another system, so
			// querying the same system again reuses it. Users who are not role managers get an
			// empty list.
			if (isRoleMgr && (userRoleMgrBeans.size() == 0 || !userRoleMgrBeans.get(0).get("SYS_ID").equals(sysId)))
				userRoleMgrBeans = PermissionUtils.getAllRoleMgrIdentiies(dao, sysId, (String) userMB.get("USER_ID"));
			else if (!isRoleMgr)
				userRoleMgrBeans = new ArrayList<MapBean>();

		} catch (Exception e) {
			// Every failure, including a checked SQLException, is rethrown as a UiException.
			throw new UiException(e);
		}
	}

	public void setIdentity(boolean isSysAdm, boolean isRoleMgr, boolean isSuperUsr) {
		this.isSysAdm = isSysAdm;
		this.isRoleMgr = isRoleMgr;
		this.isSuperUsr = isSuperUsr;
	}

	@SuppressWarnings({ "unchecked", "serial" })
	public void onSelect$masterEbox() throws SQLException {

		Elistitem item = masterEbox.getSelectedItem();
		// The selected master row supplies the factory, department and branch that scope both
		// detail queries.
		MapBean bean = (MapBean) item.getValue();

		// 上層選擇可配置的所屬角色
		Map args = MapUtils.newHashMap("FACT_NO", bean.get("FACT_NO"), "DEPT_NO", bean.get("DEPT_NO"), "BRANCH_NO", bean.get("BRANCH_NO"),
				"SYS_ID", sysId);

		// Department and branch must match exactly, and null matches only null, unlike onQuery's
		// filter. A factory-level row therefore shows only roles assigned at factory level.
		String sql = "SELECT RU.ROLE_USER_ID , R.TREE_PATH , R.ROLE_ID, "
				+ "\tR.NAME_EN , R.NAME_ZH_TW , R.NAME_IN_ID , R.NAME_JA_JP , "
				+ "\tR.NAME_KO_KR , R.NAME_VI_VN , R.NAME_ZH_CN , "
				+ "\tUP.NAME AS UPDATE_NM , RU.UPDATE_DATE"
				+ " FROM FWCORE.EIP_ROLE R "
				+ "\tINNER JOIN FWCORE.EIP_ROLE_USER RU ON R.ROLE_ID = RU.ROLE_ID AND RU.USER_ID IS NULL "
				+ "\tINNER JOIN FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID= UP.USER_ID "
				+ "WHERE R.SYS_ID = :SYS_ID AND RU.USER_ID IS NULL "
				+ "\tAND RU.FACT_NO = :FACT_NO "
				+ "\tAND (RU.DEPT_NO =:DEPT_NO OR (RU.DEPT_NO IS NULL AND :DEPT_NO IS NULL ) ) "
				+ "\tAND (RU.BRANCH_NO = :BRANCH_NO OR (RU.BRANCH_NO IS NULL AND :BRANCH_NO IS NULL ) ) ";

		// Rows are loaded as MLMapBean so that MultiLangNameComparator can sort them by their
		// multi-language names.
		List<MLMapBean> belongRoleDatas = (List<MLMapBean>) dao.query(sql, args, -1, -1, true, null, MLMapBean.class);

		for (MLMapBean belongRoleBean : belongRoleDatas) {
			String treePath = (String) belongRoleBean.get("TREE_PATH");
			// Adds display values to each row: the tree path is turned into a name path with one
			// lookup per row, and the system name comes from the last query.
			belongRoleBean.putAsInitial("TREE_PATH_NM", TreePathUtils.getTreePathName(dao, treePath, sysNm, "ROLE"));
			belongRoleBean.putAsInitial("SYS_NM", sysNm);
		}

		// 排序
		Collections.sort(belongRoleDatas, new MultiLangNameComparator());

		belongRoleEbox.setModel(new ListModelList(belongRoleDatas));

		// 下層選擇可存取的功能
		sql = "SELECT DISTINCT SM.TREE_PATH , "
				+ "\tSM.NAME_EN , SM.NAME_ZH_TW ,SM.NAME_IN_ID , SM.NAME_JA_JP , "
				+ "\tSM.NAME_KO_KR , SM.NAME_VI_VN , SM.NAME_ZH_CN "
				+ "FROM FWCORE.EIP_ROLE_USER RU "
				+ "\tINNER JOIN FWCORE.EIP_ROLE_MENU RM ON RM.ROLE_ID = RU.ROLE_ID "
				+ "\tINNER JOIN FWCORE.EIP_SYS_MENU SM "
				+ "\t\tON SM.SYS_MENU_ID = RM.SYS_MENU_ID AND RM.LIMIT_ITEM_ID=0 " + "WHERE SM.SYS_ID = :SYS_ID AND SM.IS_DISABLED='N' AND SM.IS_PUBLIC='N' "
				+ "\tAND RU.FACT_NO = :FACT_NO "
				+ "\tAND (RU.DEPT_NO =:DEPT_NO OR (RU.DEPT_NO IS NULL AND :DEPT_NO IS NULL ) ) "
				+ "\tAND (RU.BRANCH_NO = :BRANCH_NO OR (RU.BRANCH_NO IS NULL AND :BRANCH_NO IS NULL ) ) ORDER BY SM.TREE_PATH ";

		// Lists the enabled, non-public menus of this system granted with LIMIT_ITEM_ID 0 to roles
		// assigned to the same unit, with each tree path appearing once.
		List<MLMapBean> menuDatas = (List<MLMapBean>) dao.query(sql, args, -1, -1, true, null, MLMapBean.class);

		for (MLMapBean menuBean : menuDatas) {
			String treePath = (String) menuBean.get("TREE_PATH");
			menuBean.putAsInitial("TREE_PATH_NM", TreePathUtils.getTreePathName(dao, treePath, sysNm, "MENU"));
			menuBean.putAsInitial("SYS_NM", sysNm);
		}

		// 排序
		Collections.sort(menuDatas, new MultiLangNameComparator());
		menuEbox.setModel(new ListModelList(menuDatas));

		// Only system admins and role managers get the "D" button for deleting roles; other users
		// see the role list without buttons.
		if (!isSysAdm && !isRoleMgr)
			belongRoleEbox.setBtns(null);
		else
			belongRoleEbox.setBtns("D");

	}

	@SuppressWarnings({ "unchecked", "serial" })
	public void onSaveAllEntity$belongRoleEbox(ForwardEvent forwardEvent) {

		try {

			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date now = new Date();

			// Only delete entries are acted on; other kinds of dirty entries pass through without
			// any database call.
			for (DirtyEntry entry : entries) {

				MapBean bean = (MapBean) entry.getEntity();

				if (entry.isDeleteEntity()) {

					// The stored procedure gets the id of the user performing the deletion along
					// with the ROLE_USER_ID being removed.
					dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:UPDATE_USER_ID,:ROLE_USER_ID) }",
							MapUtils.newHashMap("UPDATE_USER_ID", userMB.get("USER_ID"), "ROLE_USER_ID", bean.get("ROLE_USER_ID")));
				}

			} // end for

			// A single commit after the loop makes the batch all-or-nothing; any failure rolls
			// back every deletion made so far.
			dao.commit();

		} catch (Exception e) {
			dao.rollback();
			throw new UiException(e);
		}
	}

	@SuppressWarnings("serial")
	public void onBeforeRenderEntity$belongRoleEbox(ForwardEvent forwardEvent) {

		// Runs for each role row before it is drawn and decides whether that row may be deleted,
		// using the role-manager list loaded by onQuery.
		BeforeRenderEntityEvent event= (BeforeRenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		Elistitem item = (Elistitem) event.getContainer();
		String seletedUserTreePath = (String) bean.get("TREE_PATH");
		
		for (MapBean userRoleMgrBean : userRoleMgrBeans) {

			String roleId = (String) userRoleMgrBean.get("ROLE_ID");

			// A role counts as managed when its ROLE_ID is a whole segment of the selected role's
			// TREE_PATH, so a manager of an ancestor role may delete roles beneath it.
			if (seletedUserTreePath.contains("/" + roleId + "/")) {
				item.setDeletable(true);
				break;
			}
			// Each non-matching role clears the flag, and a match breaks out of the loop, so the
			// row ends deletable only if some managed role lies on its path. For example, with a
			// path such as /R1/R5/R9/ and a managed role R5, the row is deletable. With an empty
			// list the loop body never runs and the item's flag is left unchanged.
			item.setDeletable(false);
		}
	}
}
