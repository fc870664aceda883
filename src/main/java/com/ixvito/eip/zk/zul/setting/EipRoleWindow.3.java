package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeRenderEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.MapBeanUtils;
import com.ixvito.eip.util.PermissionUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.ForwardEvent;

public class EipRoleWindow extends FormMasterAndTabDetailWindow {

	private DAO dao;
	private Tree tree;
	private Form roleForm;
	private Elistbox managerEbox;
	private Elistbox userMemberEbox;
	private Elistbox memberScopeEbox;

	//是否為系統管理者
	private boolean isSysAdm = false;
	//目前登入者是否有角色管理權限
	private boolean isRoleMgr = false;
	//目前選取的群組是否為登入者所在的群組
	private boolean isInSelfLayer = false;
	//目前選取的群組是否為角色群組最上層
	private boolean isRootRoleLayer = false;

	/**
	 * Receives the users picked in the add-member window and adds them as non-main managers. Each
	 * bean is cloned, so the picked list itself is not changed.
	 */
	public void setAddEntitiesToManagerEbox(Event event) {
		List<MapBean> addManagerEboxBeans = (List<MapBean>) event.getData();
		List<MapBean> newBeans = new ArrayList<MapBean>();
		for(MapBean bean : addManagerEboxBeans) {
			MapBean newBean = bean.clone(bean.getColNames());
			newBean.put("MAIN_MGR", false);
			Object userId = newBean.get("USER_ID");
			// USER_ID is cleared and then set back through put, so its final value is the one that
			// was picked.
			newBean.put("USER_ID", null);
			newBean.put("USER_ID", userId);
			newBeans.add(newBean);
		}
		managerEbox.addEntities(newBeans);
	}

	/**
	 * Runs before the manager list is saved. It finds managers being newly added here who already
	 * manage a role below this one, and queues those lower assignments for removal.
	 */
	public void onBeforeSaveAllEntity$managerEbox(ForwardEvent event) throws SQLException {
		// The list is rebuilt on every save attempt, so IDs from an attempt that was cancelled are
		// not carried into the next save.
		deleteRoleUserIds.clear();
		BeforeSaveAllEntityEvent event0 = ((BeforeSaveAllEntityEvent)event.getOrigin());
		MLMapBean role = (MLMapBean) roleForm.getCurrentEntity();
		String treePath = (String) role.get("TREE_PATH");
		List<DirtyEntry> dirtyDatas = event0.getEntries();
		StringBuilder repeatRoleMgrList = new StringBuilder();
		// Numbers the conflict lines shown to the user, starting at 1.
		int seqExistStatus = 1;
		for (int d=0; d < dirtyDatas.size(); d++) {
			DirtyEntry dirty = dirtyDatas.get(d);
			if(dirty.isNewEntity()) {
				MapBean dirtyBean = (MapBean) dirty.getEntity();
				// LIKE with the path prefix and <> with the path itself together select only
				// descendant roles, never the current role.
				String sql = "SELECT R.NAME_ZH_TW ,"+
						" R.NAME_ZH_CN , R.NAME_EN , R.NAME_VI_VN,"+
						" \tR.NAME_IN_ID , R.NAME_JA_JP , R.NAME_KO_KR "+
						",RU.ROLE_USER_ID "+
						"FROM FWCORE.EIP_ROLE R " +
						"\tINNER JOIN FWCORE.EIP_ROLE_USER RU ON RU.MGR_ROLE_ID = R.ROLE_ID " +
						"WHERE R.TREE_PATH LIKE :TREE_PATH||'%' "+
						"\tAND R.TREE_PATH <> :TREE_PATH "+
						"\tAND RU.USER_ID = :USER_ID ";
				List<MLMapBean> existsStatus = dao.query(
						sql,
						MapUtils.newHashMap(new Object[]{"USER_ID",dirtyBean.get("USER_ID"),
								"TREE_PATH",treePath}),
								-1,-1,true,null,MLMapBean.class);
				// A user can manage several descendant roles. Each match adds its own ROLE_USER_ID
				// and its own message line.
				for(MLMapBean bean : existsStatus) {
					deleteRoleUserIds.add(bean.get("ROLE_USER_ID"));
					if(repeatRoleMgrList.length() > 0) {
						repeatRoleMgrList.append("\n");
					}
					repeatRoleMgrList.append(Labels.getLabel(
							"eip.setting.msg.wasChildRoleMgr",
							new Object[]{seqExistStatus,dirtyBean.get("NAME"),bean.get("NAME*")}
							));
					++seqExistStatus;
				}
			}
		}
		// A confirmation is asked for only when conflicts were found. Otherwise the save goes
		// ahead without a prompt.
		if(repeatRoleMgrList.length() > 0) {
			event0.setConfirmListener(Labels.getLabel(
					"eip.setting.msg.autoDeleteChildRoleMgrStatus"
					,new Object[]{role.get("NAME*"),repeatRoleMgrList})
					,new org.zkoss.zul.Messagebox.Button[]{org.zkoss.zul.Messagebox.Button.OK,
							org.zkoss.zul.Messagebox.Button.CANCEL}
			,new String[]{Labels.getLabel("base.btn.add")}
			,org.zkoss.zul.Messagebox.Button.CANCEL,BeforeActionListener.INSTANCE);
		}
	}

	List deleteRoleUserIds = new ArrayList();
	/**
	 * Saves the manager list in one transaction. Any SQLException rolls back every step, including
	 * the queued removals.
	 */
	public void onSaveAllEntity$managerEbox(ForwardEvent event) {
		try {
			SaveAllEntityEvent event0 = ((SaveAllEntityEvent)event.getOrigin());
			List<DirtyEntry> entries = event0.getEntries();
			Date nowDate = new Date();
			Object userId = userMB.get("USER_ID");
			// The descendant assignments found before saving are removed before the new manager
			// rows are created.
			for(Object roleUserId: deleteRoleUserIds) {
				dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}",
						MapUtils.newHashMap(new Object[]{
								"USER_ID",userId
								,"ROLE_USER_ID",roleUserId}));
			}
			for (DirtyEntry entry : entries) {
				MapBean bean = (MapBean) entry.getEntity();
				if (entry.isNewEntity()) {
					long id = dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID");
					bean.put("ROLE_USER_ID", id);
					// Manager rows are stored with the fixed ROLE_ID "RoleMgr". The managed role
					// goes in MGR_ROLE_ID.
					bean.put("ROLE_ID","RoleMgr");
					String roleId = (String) ((MLMapBean) roleForm
							.getCurrentEntity()).get("ROLE_ID");
					bean.put("MGR_ROLE_ID", roleId);
					bean.put("UPDATE_USER_ID", userId);
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
					dao.create("FWCORE.EIP_ROLE_USER", bean);

				} else if (entry.isModifyEntity()) {
					bean.put("UPDATE_USER_ID", userId);
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
					dao.update("FWCORE.EIP_ROLE_USER", bean, new String[]{"ROLE_USER_ID"});
				} else {
					dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}",
							MapUtils.newHashMap(new Object[]{
									"USER_ID",userId
									,"ROLE_USER_ID",bean.get("ROLE_USER_ID")}));
				}
			}
			dao.commit();
		} catch (SQLException e) {
			dao.rollback();
			throw new UiException(e);
		}

	}

	//onBeforeRenderEntity$managerEbox
	public void onBeforeRenderEntity$managerEbox(ForwardEvent event) {
		BeforeRenderEntityEvent event0 = ((BeforeRenderEntityEvent)event.getOrigin());
		Elistitem item = (Elistitem) event0.getContainer();
		MapBean bean = (MapBean) event0.getEntity();
		if(//若在選取的群組為本身所在的群組 && 該筆為主要權限管理者
				isInSelfLayer && (Boolean) bean.get("MAIN_MGR")
				||
				//non-sysadm and data is login user
				!isSysAdm && 
				bean.get("USER_ID").equals(userMB.get("USER_ID"))) {
			item.setDeletable(false);
		}
	}
	
	public void onRenderEntity$managerEbox(ForwardEvent event) {
		RenderEntityEvent event0 = ((RenderEntityEvent)event.getOrigin());
		try {
			MapBean bean = (MapBean) event0.getEntity();
			Elistitem item = (Elistitem) event0.getContainer();
			// A row without ROLE_USER_ID has not been saved yet. For a role manager working in
			// their own layer, such a row cannot be marked as main manager.
			if (event0.isEditableMode() &&
					!bean.containsKey("ROLE_USER_ID")
					&&//若登入者為角色管理權限
					isRoleMgr
					&&//若在選取的群組為本身所在的群組
					isInSelfLayer) {
				Checkbox mainRoleMgrTbox = (Checkbox) item
						.getComponent("mainRoleMgrChkbox");
				mainRoleMgrTbox.setDisabled(true);
			}
		} catch (Exception e) {
			throw new UiException(e);
		}
	}

	//onBeforeAddEntity$userMemberEbox
	public void onBeforeAddEntity$userMemberEbox(ForwardEvent event)
			throws Exception {
		BeforeAddEntityEvent event0 = ((BeforeAddEntityEvent) event.getOrigin());
		List<MapBean> datas = ((ListModelList)memberScopeEbox.getModel()).getInnerList();
		if(datas.size() > 0) {
			MLMapBean roleBean = ((MLMapBean) roleForm
					.getCurrentEntity());
			String roleId = (String) roleBean.get("ROLE_ID");
			String roleTreePath = (String) roleBean
					.get("TREE_PATH");
			List<MapBean> beans = ((ListModelList) userMemberEbox
					.getModel()).getInnerList();
			// Users already listed are excluded from the candidate query.
			String excludeUserIds = MapBeanUtils.getExcludeIds(
					beans, "USER_ID", "ROLE_USER_ID");

			AddMemberWindow addRoleMemberWin = (AddMemberWindow) Executions
					.createComponent(
							"cp:com/ixvito/eip/zk/zul/setting/addMember.zul",
							null, null);
			addRoleMemberWin.setMainComp(this);
			addRoleMemberWin
			.setReturnDataMethodNm("setAddEntitiesToUserMemberEbox");
			String reallyScopeRoleId = PermissionUtils
					.getExistUserScopeReallyRoleId(dao, roleTreePath,
							true, true);
			addRoleMemberWin.setTitle(Labels
					.getLabel("eip.setting.title.addMember"));
			addRoleMemberWin
			.addEventListener(
					"onAddMemberWinFactBboxQueryEvent",
					new OnAddMemberWinFactBboxQueryListener(dao,
							reallyScopeRoleId, roleId));
			addRoleMemberWin.addEventListener(
					"onAddMemberWinSeletedFactBboxQEvent",
					new OnAddMemberWinSeletedFactBboxQListener(dao,
							reallyScopeRoleId, roleId));
			addRoleMemberWin.addEventListener("onAddMemberWindowQuery",
					new OnAddMemberWindowQueryListener(dao, roleId, null,
							reallyScopeRoleId, excludeUserIds));
			addRoleMemberWin
			.setUserSourceLbValue(Labels
					.getLabel("eip.setting.infoicon.byMemberScopeSetting"));
			addRoleMemberWin.doModal();
			event0.setContinuable(false);
		}
		else {
			Messagebox.warn(Labels
					.getLabel("eip.setting.msg.noSetRoleMemberScope"));
			event0.setContinuable(false);
		}
	}

	public void setAddEntitiesToUserMemberEbox(Event event) {
		List<MapBean> beans = (List<MapBean>) event.getData();
		List<MapBean> newBeans = new ArrayList<MapBean>();
		for (MapBean oldBean : beans) {
			MapBean newBean = oldBean.clone(oldBean.getColNames());
			Object userId = newBean.get("USER_ID");
			newBean.put("USER_ID", null);
			newBean.put("USER_ID", userId);
			newBeans.add(newBean);
		}
		userMemberEbox.addEntities(newBeans);
	}

	/**
	 * New member rows are never main managers. Deletions go through the stored procedure, which is
	 * given the acting user.
	 */
	public void onSaveAllEntity$userMemberEbox(final ForwardEvent event)
			throws IOException {
		try {
			SaveAllEntityEvent event0 = ((SaveAllEntityEvent) event
					.getOrigin());
			List<DirtyEntry> entries = event0.getEntries();
			Date nowDate = new Date();
			for (DirtyEntry entry : entries) {
				MapBean bean = (MapBean) entry.getEntity();
				if (entry.isNewEntity()) {
					long id = dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID");
					bean.put("ROLE_USER_ID", id);
					bean.put("MAIN_MGR", false);
					String roleId = (String) ((MLMapBean) roleForm
							.getCurrentEntity()).get("ROLE_ID");
					bean.put("ROLE_ID", roleId);
					bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
					dao.create("FWCORE.EIP_ROLE_USER", bean);

				} else if (entry.isDeleteEntity()) {
					dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}",
							MapUtils.newHashMap(new Object[]{
									"USER_ID",userMB.get("USER_ID")
									,"ROLE_USER_ID",bean.get("ROLE_USER_ID")}));
				}
			}
			dao.commit();
			// Permissions are cleared only after the commit, and only when the role is enabled.
			// IS_DISABLED must be a non-null Boolean.
			MLMapBean role = (MLMapBean) roleForm.getCurrentEntity();
			if(!(Boolean)role.get("IS_DISABLED")) {
				String roleId = (String) role.get("ROLE_ID");
				String menuIds = getMenuIdsByRole(roleId);
				clearUserPermission(menuIds);
			}
		} catch (SQLException e) {
			dao.rollback();
			throw new UiException(e);
		}
	}

	/**
	 * Below the root layer, the parent chain must already have a member scope. Otherwise nothing
	 * can be inherited, so the add is stopped with a warning.
	 */
	public void onBeforeAddEntity$memberScopeEbox(ForwardEvent event)
			throws SQLException {
		BeforeAddEntityEvent event0 = ((BeforeAddEntityEvent) event
				.getOrigin());
		MLMapBean roleBean = (MLMapBean) tree.getSelectedItem().getValue();
		String roleTreePath = (String) roleBean.get("TREE_PATH");
		if (!isRootRoleLayer) {
			String reallyParentScope = PermissionUtils
					.getExistUserScopeReallyRoleId(dao,
							roleTreePath, false, false);
			if (reallyParentScope == null) {
				Messagebox
				.warn(Labels
						.getLabel(
								"eip.setting.msg.parentGroupNoSetUnitScope",
								new Object[] { Labels
										.getLabel("eip.setting.label.memberScope") }));
				event0.setContinuable(false);
				return;
			}
		}
		boolean isStopAdd = false;
		List<MapBean> orgDatas = ((ListModelList) memberScopeEbox
				.getModel()).getInnerList();
		// A row with no FACT_NO but with a DISPLAY_FACT is the "all" or "same as parent" row.
		// Because it already covers every unit, no further scope rows may be added once it exists.
		for (MapBean bean : orgDatas) {
			if ((bean.get("FACT_NO") == null)
					&& (bean.get("DISPLAY_FACT") != null)) {
				isStopAdd = true;
				break;
			}
		}
		if (isStopAdd) {
			Messagebox
			.warn(Labels
					.getLabel(
							"eip.setting.msg.existSameParentScope",
							new Object[] { Labels
									.getLabel(isRootRoleLayer ? "eip.setting.label.all"
											: "eip.setting.label.sameParentScope") }));
			event0.setContinuable(false);
		} else {
			List<MapBean> memberScopeBeans = ((ListModelList) memberScopeEbox
					.getModel()).getInnerList();
			AddUnitWindow addUnitWin = (AddUnitWindow) Executions
					.createComponent(
							"cp:com/ixvito/eip/zk/zul/setting/addUnit.zul",
							null, null);
			addUnitWin.setMainComp(this);
			addUnitWin.setReturnMethodNm("setAddEntitiesToMemberScopeEbox");
			// At the root layer the fixed ID "A" is used. Other layers use the nearest ancestor
			// role that has a scope.
			String reallyScopeRoleId = isRootRoleLayer ? "A"
					: PermissionUtils.getExistUserScopeReallyRoleId(
							dao, roleTreePath, false, true);
			addUnitWin.addEventListener("onAddUnitWindowQuery",
					new OnAddUnitWindowQueryListener(dao,
							isRootRoleLayer, true, memberScopeBeans,
							reallyScopeRoleId));
			addUnitWin.addEventListener("onBeforeMoveItemToAddListArea",
					new BeforeMoveItemToAddListAreaListener());
			// The "all" / "same as parent" choice is offered as the first entry. Its unit columns
			// are all null, which is what the check above looks for.
			List<MapBean> iniBeans = new ArrayList<MapBean>();
			MapBean blankBean = new MapBean();
			blankBean.put("FACT_NO", null);
			blankBean
			.put("DISPLAY_FACT",
					isRootRoleLayer ? Labels
							.getLabel("eip.setting.label.all")
							: Labels.getLabel("eip.setting.label.sameParentScope"));
			blankBean.put("DEPT_NO", null);
			blankBean.put("BRANCH_NO", null);
			iniBeans.add(0, blankBean);
			addUnitWin.setOnCreateShowBeans(iniBeans);
			addUnitWin
			.setUnitSourceLbValue(isRootRoleLayer ? Labels
					.getLabel("eip.setting.infoicon.allUnit")
					: Labels.getLabel("eip.setting.infoicon.parentMemberScope"));
			addUnitWin.doModal();
			// The add always happens through the modal window, so the default add is cancelled
			// here.
			event0.setContinuable(false);
		}
	}

	/**
	 * Clones each picked unit. FACT_NO, DEPT_NO and BRANCH_NO are cleared and then set back
	 * through put, so each keeps its picked value.
	 */
	public void setAddEntitiesToMemberScopeEbox(Event event) {
		List<MapBean> beans = (List<MapBean>) event.getData();
		List<MapBean> newBeans = new ArrayList<MapBean>();
		for (MapBean bean : beans) {
			MapBean newBean = new MapBean();
			newBean = bean.clone(bean.getColNames());
			Object factNo = newBean.get("FACT_NO");
			Object deptNo = newBean.get("DEPT_NO");
			Object branchNo = newBean.get("BRANCH_NO");
			newBean.put("FACT_NO", null);
			newBean.put("DEPT_NO", null);
			newBean.put("BRANCH_NO", null);
			newBean.put("FACT_NO", factNo);
			newBean.put("DEPT_NO", deptNo);
			newBean.put("BRANCH_NO", branchNo);
			newBeans.add(newBean);
		}
		memberScopeEbox.addEntities(newBeans);
	}

	private StringBuilder togetherDeleteRoleUserScopeIds = new StringBuilder();
	private StringBuilder excludeDeleteRoleUserScopeIds = new StringBuilder();
	private boolean isToRunSaveAllScopeReplaceOrgScope = false;

}
