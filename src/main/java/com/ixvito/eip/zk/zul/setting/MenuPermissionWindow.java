/*
 * Shows menu permissions as a lazily loaded tree, with systems at the top and menus under them.
 * onInit must run first, because it creates the DAO, the tree model and the locale name that the
 * other handlers use. Selecting a node switches the active form. For a menu that is neither a
 * folder nor public, selecting it also fills the role and user listboxes. The permission button in
 * a user row opens a modal window with that user's rights on the selected menu.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.LoadChildrenEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.DeferredTreeModel;
import com.ixvito.base.zk.zul.Detailarea;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.Formrow;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.base.zk.zul.Treecell;
import com.ixvito.base.zk.zul.Treerow;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.comparator.MultiLangNameComparator;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.util.TreePathUtils;
import com.ixvito.eip.zk.util.MenuUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zkoss.zk.ui.event.ForwardEvent;

/**
 * 功能：<h1>選單角色使用者權限設定</h1>
 */
@SuppressWarnings({"unchecked"})
public class MenuPermissionWindow extends FormMasterAndTabDetailWindow {
	/**Logger.*/
	private static final Logger log = LoggerFactory.getLogger(MenuPermissionWindow.class);
	// Built in onInit on the system data source and shared by every query and lookup.
	private DAO dao;

	private Detailarea detailarea;

	private Form sysForm, menuForm;

	private Formrow publicDisableFormrow;

	private Tree tree;

	private Listbox totalRolesLbox, totalUsersLbox;

	private Checkbox showAllCheckbox;

	// The current closest locale as a string, passed to role and user lookups and to the
	// permission view window.
	private String localeName;

	public void onInit() throws SQLException{
		dao = new DAO(SysConf.getDsName());
		// An empty DeferredTreeModel, whose children arrive through onLoadChildren$tree as nodes
		// expand.
		tree.setModel(new DeferredTreeModel());
		localeName = LocaleUtils.getCurrentClosestLocale().toString();
	}

	/*
	 * ------------------------------------------------------------ Event methods
	 * ------------------------------------------------------------
	 */

	public void onQuery(){
		// Swapping in a new model drops every loaded node, so the tree reloads using the current
		// show-all checkbox state.
		tree.setModel(new DeferredTreeModel());
	}

	public void onLoadChildren$tree(ForwardEvent forwardEvent){
		LoadChildrenEvent event = (LoadChildrenEvent) forwardEvent.getOrigin();
		Object parentEntity = event.getParentEntity();
		Object root = tree.getModel().getRoot();
		try {
			List<MLMapBean> datas = new ArrayList<>();
			// 如果是當前節點的父節點，就表示目前要賦予的資訊是系統的資訊
			if (parentEntity == root){
				datas = (List<MLMapBean>) PermissionUtils.getSystemsForMenuAuthorizationStatus(
					dao, (String)userMB.get("USER_ID"), showAllCheckbox.isChecked());
				if (datas == null || datas.size() == 0) {
					detailarea.setVisible(false);
				}
			} else {
				MLMapBean parentBean = (MLMapBean) parentEntity;
				// A node without IS_FOLDER is expanded like a folder. A menu whose IS_FOLDER is
				// false keeps the empty list and gets no children.
				if(!parentBean.containsKey("IS_FOLDER") || (Boolean)parentBean.get("IS_FOLDER")){//若不是檔案則是檔案夾/選單項目 顯示子項目
					// A node with no PARENT_ID key gives a null parent, so the query returns the
					// system's top-level menus. Otherwise its SYS_MENU_ID is the parent, so node
					// M1 returns menus whose PARENT_ID is M1. A menu counts as a folder when its
					// URL is empty, and disabled menus appear only when the show-all flag matches.
					String parentId = parentBean.containsKey("PARENT_ID") ? (String)parentBean.get("SYS_MENU_ID") : null;
					// 查詢該系統下指定父選單的子選單
					datas =  dao.query("SELECT M.* ,"
						+"\tCASE WHEN (M.URL IS NULL OR LENGTH(M.URL)= 0) THEN 'Y' ELSE 'N' END AS IS_FOLDER "
						+"FROM FWCORE.EIP_SYS_MENU M "
						+" INNER JOIN FWCORE.EIP_SYSTEM S ON S.SYS_ID=M.SYS_ID "
						+" WHERE M.SYS_ID=:SYS_ID "
						+"\tAND (M.IS_DISABLED='N' OR :IS_DISABLED='Y' ) "
						+"\tAND ((:PARENT_ID IS NULL AND M.PARENT_ID IS NULL) "
						+"\t\tOR M.PARENT_ID = :PARENT_ID ) "
						+" ORDER BY M.SEQ ", MapUtils.newHashMap(
							   "SYS_ID", parentBean.get("SYS_ID")
							 , "PARENT_ID", parentId
							 , "IS_DISABLED", showAllCheckbox.isChecked())
						,-1, -1, true, null, MLMapBean.class);
				}
			}
			event.setChildren(datas);
		} catch (SQLException e) {
			// On a query error the message is logged and shown, and the event's children are left
			// unset.
			Messagebox.error(log, e);
		}
	}

	public void onSelect$tree() throws SQLException{
		MLMapBean bean = (MLMapBean) tree.getSelectedItem().getValue();
		final String sysId = (String) bean.get("SYS_ID");
		// Only system rows carry MAX_WINDOW, which is how they are told apart from menu rows.
		boolean isSysForm = bean.containsKey("MAX_WINDOW");
		if(isSysForm){
			setActiveForm(sysForm);
			detailarea.setVisible(false);
		}else{
			setActiveForm(menuForm);
			// The row is shown again on every selection because an earlier folder selection may
			// have hidden it.
			publicDisableFormrow.setVisible(true);
			final boolean isFolder = (Boolean) bean.get("IS_FOLDER");
			// 如果系統作業是公用選單，則不需要做任何動作
			if (isFolder || (Boolean) bean.get("IS_PUBLIC")) {
				detailarea.setVisible(false);
				if(isFolder) publicDisableFormrow.setVisible(false);
			} else {
				detailarea.setVisible(true);
				List<MLMapBean> totalRoles = new ArrayList<>();
				List<MapBean> totalUsers = new ArrayList<>();
				// Without SYS_MENU_ID both lists stay empty, which clears the two listboxes.
				if(bean.containsKey("SYS_MENU_ID")) {
					totalRoles = (List<MLMapBean>) PermissionUtils.getRolesBySysMenu(
						 dao, localeName, sysId, (String) bean.get("SYS_MENU_ID"));
					// Roles are sorted by multi-language name; users keep the order they were
					// returned in.
					Collections.sort(totalRoles, new MultiLangNameComparator());
					totalUsers = (List<MapBean>) PermissionUtils.getUsersBySysMenu(
							 dao, localeName, sysId, (String) bean.get("SYS_MENU_ID"));
				}
				totalRolesLbox.setModel(new ListModelList(totalRoles));
				totalUsersLbox.setModel(new ListModelList(totalUsers));
			}
		}
	}

	// 以下兩個rend比較複雜
	public void onRenderEntity$tree(ForwardEvent forwardEvent) throws SQLException{
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		Treerow row = (Treerow)event.getContainer();
		Label nameLbl = ((Label)row.getComponent("nameLbl"));
		Treecell cell = (Treecell)row.getFirstChild();
		cell.setImage(MenuUtils.getMenuIconPath(dao, bean));
		StringBuilder style = new StringBuilder();
		// A disabled entry is greyed. Otherwise the style is set to an empty string, which removes
		// grey left on the label.
		if( (Boolean)bean.get("IS_DISABLED") )
			style.append("color:#aaa;");
		nameLbl.setStyle(style.toString());
	}

	// 此部分要額外多處理一次TREE_PATH的值
	public void onRenderEntity$totalRolesLbox(ForwardEvent forwardEvent) throws SQLException{
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		final String treePath = (String)bean.get("TREE_PATH");
		final String sysNm = (String)bean.get("SYS_NAME");
		// The path name is worked out at render time and stored with putAsInitial instead of a
		// plain put.
		bean.putAsInitial("TREE_PATH_NM", TreePathUtils.getTreePathName(dao, treePath, sysNm, "ROLE"));
	}

	public void onClick$permissionBtn(ForwardEvent forwardEvent){
		MLMapBean bean = (MLMapBean) tree.getSelectedItem().getValue();
		Button permissionButton = (Button) forwardEvent.getOrigin().getTarget();
		// Finds the user row that holds the clicked button and selects it, so the list marks which
		// user is being viewed.
		final Listitem item = totalUsersLbox.getItemByChild(permissionButton);
		final MapBean permissionUser = (MapBean) item.getValue();
		final String sysMenuId = (String) bean.get("SYS_MENU_ID");
		final String userId = (String) permissionUser.get("USER_ID");
		totalUsersLbox.setSelectedItem(item);
		final ViewMenuPermissionWindow win = (ViewMenuPermissionWindow)Executions.createComponent(
				"cp:com/ixvito/eip/zk/zul/setting/viewMenuPermission.zul", null, null);
		// Menu, user and locale are set before doModal so the window opens with them.
		win.setMenuUserInfo(sysMenuId, userId, localeName);
		win.doModal();
	}
}
