package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.AddChildEntityEvent;
import com.ixvito.base.zk.ui.event.AddEntityEvent;
import com.ixvito.base.zk.ui.event.AfterSaveEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.DeleteEntityEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.base.zk.zul.Treeitem;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.MapBeanUtils;
import com.ixvito.eip.util.TreePathUtils;
import com.ixvito.eip.zk.zul.EipMultiLangTextbox;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.ForwardEvent;

/**
 * 功能角色
 */
public class EipRoleWindow extends FormMasterAndTabDetailWindow {
	private DAO dao;
	private Tree tree;
	private Form roleForm;
	private Elistbox managerEbox;
	private Elistbox userMemberEbox;
	private Elistbox memberScopeEbox;
	private Elistbox availableMenuEbox;
	private Checkbox roleDisableChkbox;
	// 多语
	private EipMultiLangTextbox roleNmEipMultiLangTextbox;
	private EipMultiLangTextbox roleDescEipMultiLangTextbox;
	private boolean isRootRoleLayer;
	// 角色ID -> 子角色个数
	private Map<Object, Integer> roleChildNum = new HashMap<>();
	private boolean isToDisabledChildrenRoles;
	private boolean isNeedClearUserPermission;

	public void onAddChildEntity$tree(ForwardEvent forwardEvent) {
		AddChildEntityEvent event = (AddChildEntityEvent) forwardEvent.getOrigin();
		MLMapBean parentBean = (MLMapBean) event.getParentEntity();
		MLMapBean childBean = new MLMapBean();
		childBean.put("SYS_ID", parentBean.get("SYS_ID"));//系统类型
		childBean.put("IS_DISABLED", false);//是否停用
		childBean.put("PARENT_ROLE_ID", parentBean.get("ROLE_ID") == null ? parentBean.get("SYS_ID") : parentBean.get("ROLE_ID"));//父角色ID
		event.setNewEntity(childBean);
	}
	
	public void onAddEntity$roleForm(ForwardEvent forwardEvent) {
		AddEntityEvent event = (AddEntityEvent) forwardEvent.getOrigin();
		MLMapBean parentBean = (MLMapBean) tree.getSelectedItem().getParentItem().getValue();
		MLMapBean bean = new MLMapBean();
		bean.put("SYS_ID", parentBean.get("SYS_ID"));//系统类型
		bean.put("IS_DISABLED", false);//是否停用
		bean.put("PARENT_ROLE_ID", parentBean.get("ROLE_ID") == null ? parentBean.get("SYS_ID") : parentBean.get("ROLE_ID"));//父角色ID
		event.setNewEntity(bean);
	}
	
	@SuppressWarnings("unchecked")
	public void onBeforeDeleteEntity$roleForm(ForwardEvent forwardEvent) {
		BeforeDeleteEntityEvent event = (BeforeDeleteEntityEvent) forwardEvent.getOrigin();
		try {
			MLMapBean bean = (MLMapBean) event.getEntity();
			// The tree-path prefix match also counts the role itself, so a count of 1 means no
			// descendants; only a count above 1 adds the child-role note below.
			int countRole = (Integer) dao.queryUnique("SELECT COUNT(R.ROLE_ID) AS C FROM FWCORE.EIP_ROLE R WHERE R.TREE_PATH LIKE :TREE_PATH|| '%' ", 
					MapUtils.newHashMap("TREE_PATH",bean.get("TREE_PATH")),true,
					MapUtils.newHashMap("C", Integer.class));
			int countScope = memberScopeEbox.getModel().getSize();
			int countMgr = managerEbox.getModel().getSize();
			int countUser = userMemberEbox.getModel().getSize();
			int countMenu = availableMenuEbox.getModel().getSize();
			
			String existMgr = "eip.setting.label.roleManager";
			String existUser = "eip.setting.label.roleMemberOfUser";
			String existScope = "eip.setting.label.memberScope";
			String existMenu = "eip.setting.label.availableMenu";
			String existChild = "eip.setting.label.childRole";
			
			List<String> showInfo = new ArrayList<String>();
			boolean showConfirm = false;
			
			if(countMgr > 0){
				showConfirm = true;
				showInfo.add(Labels.getLabel(existMgr));
			}
			if(countUser > 0) {
				showConfirm = true;
				showInfo.add(Labels.getLabel(existUser));
			}
			if(countScope > 0) {
				showConfirm = true;
				showInfo.add(Labels.getLabel(existScope));
			}
			if(countMenu > 0) {
				showConfirm = true;
				showInfo.add(Labels.getLabel(existMenu));
			}
			// Greater than 1 rather than 0 because the LIKE prefix query above includes the role
			// being deleted.
			if(countRole > 1){
				showConfirm = true;
				showInfo.add(Labels.getLabel(existChild));
					
			}
			if(showConfirm){
				event.setConfirmListener(Labels.getLabel("eip.setting.msg.autoDeleteRelativeDatas",
										new Object[]{showInfo.toString()}),  new org.zkoss.zul.Messagebox.Button[]{org.zkoss.zul.Messagebox.Button.OK, org.zkoss.zul.Messagebox.Button.CANCEL},
										new String[]{Labels.getLabel("eip.setting.label.okDeleteRelativeDataTogather")},org.zkoss.zul.Messagebox.Button.CANCEL, BeforeActionListener.INSTANCE);
			}
		} catch(Exception e) {
			throw new UiException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onDeleteEntity$roleForm(ForwardEvent forwardEvent) {
		DeleteEntityEvent event = (DeleteEntityEvent) forwardEvent.getOrigin();
		String menuIds = null;
		try {
			MLMapBean deleteBean = (MLMapBean) event.getEntity();
			// Menu ids are read before the rows are deleted, because after the commit the role's
			// menu links no longer exist to look them up; they are read only for a disabled role.
			if((Boolean)deleteBean.get("IS_DISABLED")){
				String roleId = (String)deleteBean.get("ROLE_ID");
				menuIds = getMenuIdsByRole(roleId);
			}
			Object upUserId = userMB.get("USER_ID");
			Map args = MapUtils.newHashMap(
					"TREE_PATH",deleteBean.get("TREE_PATH"));
			// Every delete below matches by TREE_PATH prefix, so the whole subtree of the role is
			// removed, not just the selected row.
			dao.execute("DELETE FROM FWCORE.EIP_ROLE_USER_SCOPE RS WHERE EXISTS " +
					"	( SELECT R.* FROM FWCORE.EIP_ROLE R " +
					"	WHERE R.TREE_PATH LIKE :TREE_PATH || '%' " +
					"		AND R.ROLE_ID = RS.ROLE_ID )",
					args);
			// Menu links are collected first and removed one by one through the procedure, with
			// the current user id passed along for each call.
			List<MapBean> menuBeans = dao.query("SELECT RM.ROLE_ID , RM.SYS_MENU_ID ,RM.LIMIT_ITEM_ID FROM FWCORE.EIP_ROLE_MENU RM WHERE EXISTS " +
					"	(SELECT R.* FROM FWCORE.EIP_ROLE R " +
					"	WHERE R.TREE_PATH LIKE :TREE_PATH || '%' " +
					"		AND R.ROLE_ID = RM.ROLE_ID )",
					args);
			for( MapBean menuBean : menuBeans){
				dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_MENU(:USER_ID,:ROLE_ID,:SYS_MENU_ID,:LIMIT_ITEM_ID)}",
						MapUtils.newHashMap(
								"USER_ID",upUserId,
								"ROLE_ID",menuBean.get("ROLE_ID"),
								"SYS_MENU_ID",menuBean.get("SYS_MENU_ID"),
								"LIMIT_ITEM_ID",menuBean.get("LIMIT_ITEM_ID")));
			}
			// Besides ordinary members, this picks up manager rows, which are stored with ROLE_ID
			// 'RoleMgr' and the managed role in MGR_ROLE_ID.
			List<MapBean> roleUserBeans = dao.query("SELECT RU.ROLE_USER_ID FROM FWCORE.EIP_ROLE_USER RU WHERE EXISTS " +
					"	(SELECT R.* FROM FWCORE.EIP_ROLE R " +
					"	WHERE R.TREE_PATH LIKE :TREE_PATH || '%' " +
					"		AND ( ( RU.MGR_ROLE_ID = R.ROLE_ID AND RU.ROLE_ID = 'RoleMgr') " +
					"			OR RU.ROLE_ID= R.ROLE_ID ) ) ",
					args);
			for( MapBean roleUserBean : roleUserBeans){
				dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}",MapUtils.newHashMap("USER_ID",upUserId,"ROLE_USER_ID",roleUserBean.get("ROLE_USER_ID")));
			}
			// Roles themselves go last, after the scope, menu and user rows that point at them
			// have been removed.
			List<MapBean> roleBeans = dao.query("SELECT R.ROLE_ID FROM FWCORE.EIP_ROLE R " +
					"	WHERE R.TREE_PATH LIKE :TREE_PATH || '%' ",
					args);
			for( MapBean roleBean : roleBeans){
				dao.execute("{CALL FWCORE.DPRO_EIP_ROLE(:USER_ID,:ROLE_ID)}",
						MapUtils.newHashMap(
								"USER_ID",upUserId,
								"ROLE_ID",roleBean.get("ROLE_ID")));
			}
			// One commit covers all deletions; any failure rolls the whole subtree delete back.
			dao.commit();
			// Runs only after the commit, so permissions are cleared only when the delete has
			// succeeded.
			clearUserPermission(menuIds);
		} catch(Exception e) {
			dao.rollback();
			throw new UiException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onBeforeSaveEntity$roleForm(ForwardEvent forwardEvent) {
		BeforeSaveEntityEvent event = (BeforeSaveEntityEvent) forwardEvent.getOrigin();
		try {
			MLMapBean realBean = (MLMapBean) event.getEntity();
			// The temp entity holds the edited values; realBean still holds the stored ones, which
			// the disable checks below compare against.
			MLMapBean tempBean = (MLMapBean) event.getTempEntityForValidate();
			String roleNameEn = (String) roleNmEipMultiLangTextbox.getTempDatas().get("NAME_EN");
			if(StringUtils.isEmpty(roleNmEipMultiLangTextbox.getValue())
					&& StringUtils.isEmpty(roleNameEn)){
				Messagebox.warn(Labels.getLabel("base.msg.required",new Object[]{Labels.getLabel("eip.setting.label.roleName")}));
				event.setContinuable(false);
				return;
			}
			Map args = MapUtils.newHashMap(
					"SYS_ID",realBean.get("SYS_ID"),
					"ROLE_ID",realBean.get("ROLE_ID"));
			for(int i =0;i < EipMultiLangTextbox.getLocalesIndex().length; i++){
				int index = EipMultiLangTextbox.getLocalesIndex()[i];
				String propertyName = EipMultiLangTextbox.getPropertyNames("NAME")[index];
				String roleName = (String) roleNmEipMultiLangTextbox.getTempDatas().get(propertyName);
				// A blank name in one locale is replaced by a marker string so that it is compared
				// as a value rather than matching other roles' empty names.
				args.put("ROLE_NAME",StringUtils.isBlank(roleName) ? "!@-1@!": roleName.toUpperCase());
				// A name in any locale clashes with the same name in any of the seven locale
				// columns of another role in the same system, case-insensitively; ROLE_ID is null
				// for a new role, so then no role is excluded.
				int countRepeatRoleName = (Integer) dao.queryUnique("SELECT COUNT(R.ROLE_ID) AS C FROM FWCORE.EIP_ROLE R WHERE R.SYS_ID = :SYS_ID " +
						"	AND (:ROLE_ID IS NULL OR R.ROLE_ID <> :ROLE_ID ) " +
						"	AND ( UPPER(R.NAME_ZH_TW)=:ROLE_NAME  " +
						"		OR UPPER(R.NAME_ZH_CN)=:ROLE_NAME " +
						"		OR UPPER(R.NAME_EN )=:ROLE_NAME " +
						"		OR UPPER(R.NAME_VI_VN )=:ROLE_NAME " +
						"		OR UPPER(R.NAME_IN_ID)=:ROLE_NAME " +
						"		OR UPPER(R.NAME_JA_JP )=:ROLE_NAME " +
						"		OR UPPER(R.NAME_KO_KR)=:ROLE_NAME  ) ",
						args,true,MapUtils.newHashMap("C", Integer.class));
				if(countRepeatRoleName > 0){
					String label = Labels.getLabel("eip.setting.label.roleName")
							+ "[" + roleName + "]";
					Messagebox.warn( Labels.getLabel("base.msg.dataExisted",
						new Object[]{label}));
					event.setContinuable(false);
					return;
				}
			}
			// 验证停用
			int children = tree.getModel().getChildCount(realBean);
			// The confirm asks for the cascade only when a role with children goes from enabled
			// (saved bean) to disabled (edited copy).
			if(children > 0 && !(boolean) realBean.get("IS_DISABLED") && (boolean) tempBean.get("IS_DISABLED")){
				isToDisabledChildrenRoles = true;
				event.setConfirmListener(Labels.getLabel("eip.setting.msg.willAutoDisabledSubRole"),  new org.zkoss.zul.Messagebox.Button[]{org.zkoss.zul.Messagebox.Button.OK, org.zkoss.zul.Messagebox.Button.CANCEL},
		    			new String[]{Labels.getLabel("eip.setting.label.disableRole")},org.zkoss.zul.Messagebox.Button.CANCEL, BeforeActionListener.INSTANCE);
			}else{
				isToDisabledChildrenRoles = false;
			}
			// 判断是否需要初始化用户权限
			isNeedClearUserPermission = !((Boolean)realBean.get("IS_DISABLED")).equals(tempBean.get("IS_DISABLED"));
		} catch(Exception e) {
			throw new UiException(e);
		}
	}
	
	public void onSaveEntity$roleForm(ForwardEvent forwardEvent) {
		SaveEntityEvent event = (SaveEntityEvent) forwardEvent.getOrigin();
		try {
			MLMapBean bean = (MLMapBean) event.getEntity();
			bean.put("UPDATE_USER_ID",userMB.get("USER_ID"));
			bean.put("UPDATE_DATE", new Date());
			roleNmEipMultiLangTextbox.resetTextboxValueToBean(bean);
			roleDescEipMultiLangTextbox.resetTextboxValueToBean(bean);
			if(event.isNewEntity()){
				// The id must be set before setRoleTreePath, since the tree path is built from the
				// bean's own ROLE_ID.
				bean.put("ROLE_ID", DaoUtils.generateId("EIP_ROLE", "ROLE_ID",SysConf.getIdEncodeVer()));
				setRoleTreePath(bean);
				dao.create("FWCORE.EIP_ROLE", bean);//存储树路径时需要取bean的ROLE_ID值而修改了bean
			}else{
				dao.update("FWCORE.EIP_ROLE", bean, new String[]{"ROLE_ID"});
				if(this.isToDisabledChildrenRoles){
					// The second condition keeps the edited role itself out of the cascade; it has
					// already been saved by the update above.
					dao.execute("UPDATE FWCORE.EIP_ROLE SET IS_DISABLED = 'Y',UPDATE_USER_ID=:USER_ID,UPDATE_DATE = SYSDATE WHERE TREE_PATH LIKE :TREE_PATH|| '%' "
							+ " AND TREE_PATH <> :TREE_PATH ",
							MapUtils.newHashMap("TREE_PATH",bean.get("TREE_PATH"), "USER_ID",userMB.get("USER_ID")));
				}
			}
			// Permissions are cleared only after the commit, so they follow the saved state.
			dao.commit();
			// 更改停用状态，需要初始化用户权限
			if(this.isNeedClearUserPermission){
				String menuIds = getMenuIdsByRole((String) bean.get("ROLE_ID"));
				clearUserPermission(menuIds);
			}
		} catch(Exception e) {
			dao.rollback();
			throw new UiException(e);
		}
	}
	
	public void onAfterSaveEntity$roleForm(ForwardEvent forwardEvent) throws SQLException {
		AfterSaveEntityEvent event = (AfterSaveEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		// 设置子节点个数
		if(event.isNewEntity()){
			// 设置父节点数据
			int num = (int) roleChildNum.get(bean.get("PARENT_ROLE_ID"));
			roleChildNum.put(bean.get("PARENT_ROLE_ID"), num + 1);
			// 设上本节点数据
			roleChildNum.put(bean.get("ROLE_ID"), 0);
		}
		// 下级节点已自动停用，重新加载
		if(this.isToDisabledChildrenRoles){
			Treeitem item = tree.getSelectedItem();
			tree.reloadChildren(item);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onRenderEntity$roleForm(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		try {
			if(event.isEditableMode()){
				MLMapBean bean = (MLMapBean) event.getEntity();
				boolean isDisabled = (boolean) bean.get("IS_DISABLED");
				// A disabled role under a disabled parent cannot be re-enabled here, so the
				// checkbox is locked; in every other case it stays editable.
				if(isDisabled) {
					Treeitem parentItem = tree.getSelectedItem().getParentItem();
					MLMapBean parentBean = (MLMapBean)parentItem.getValue();
					if((Boolean)parentBean.get("IS_DISABLED")){
						roleDisableChkbox.setDisabled(true);
					}else{
						roleDisableChkbox.setDisabled(false);
					}
				} else {
					roleDisableChkbox.setDisabled(false);
				}
				roleNmEipMultiLangTextbox.setValues(bean, "ROLE_ID");
				roleDescEipMultiLangTextbox.setValues(bean, "ROLE_ID");
			}
		} catch(Exception e) {
			throw new UiException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onBeforeAddEntity$managerEbox(ForwardEvent forwardEvent) throws Exception {
		BeforeAddEntityEvent event = (BeforeAddEntityEvent) forwardEvent.getOrigin();
		List<MapBean> beans = ((ListModelList<MapBean>) managerEbox.getModel()).getInnerList();
		String excludeUserIds = MapBeanUtils.getExcludeIds(beans, "USER_ID", "ROLE_USER_ID");
		AddMemberWindow addManagerWin = (AddMemberWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/addMember.zul",null , null);
		addManagerWin.setMainComp(this);
		addManagerWin.setReturnDataMethodNm("setAddEntitiesToManagerEbox");
		addManagerWin.setTitle(Labels.getLabel("eip.setting.title.addManagerMember"));
		addManagerWin.addEventListener("onAddMemberWinFactBboxQueryEvent", new OnAddMemberWinFactBboxQueryListener(dao,"A",null));
		addManagerWin.addEventListener("onAddMemberWinSeletedFactBboxQEvent", new OnAddMemberWinSeletedFactBboxQListener(dao,"A",null));
		String familyIds;
		// At root level only the role's own id is quoted into the filter; below that, all ids from
		// its tree path are used.
		if(isRootRoleLayer){
			familyIds = new StringBuilder("'")
					.append((String) ((MLMapBean)roleForm.getCurrentEntity()).get("ROLE_ID")).append("'").toString();
		}else{
			String treePath = (String) ((MLMapBean)roleForm.getCurrentEntity()).get("TREE_PATH");
			familyIds = TreePathUtils.getIdsFromTreePath(treePath);
		}
		addManagerWin.addEventListener("onAddMemberWindowQuery", new OnAddMemberWindowQueryListener(dao,null,familyIds,null,excludeUserIds));
		addManagerWin.setUserSourceLbValue(Labels.getLabel("eip.setting.infoicon.allUser"));
		addManagerWin.doModal();
		// The default add is stopped; members come back through setAddEntitiesToManagerEbox from
		// the modal window.
		event.setContinuable(false);
	}
}
