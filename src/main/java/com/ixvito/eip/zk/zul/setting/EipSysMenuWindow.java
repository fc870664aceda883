/*
 * Backs an admin screen that maintains systems, their menu tree and each menu's limit details,
 * using one shared DAO whose writes each handler ends with a commit or, on SQLException, a
 * rollback. The tree loads lazily: root children come from PermissionUtils for the current user
 * and the show-all checkbox, and deeper levels are menu rows queried by system and parent.
 * Selecting a node picks the system form or the menu form, sets button rights and fills the
 * limit-detail list. Drag, drop and reorder events rewrite PARENT_ID, SEQ and TREE_PATH, while the
 * menu form checks names, URL, program code and help path before saving. onCreate must run first
 * because it fills admSysIds, and eipSysId is only known once the root level has been loaded.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.conf.BaseConf;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.BeanUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.event.AddChildEntityEvent;
import com.ixvito.base.zk.ui.event.AddEntityEvent;
import com.ixvito.base.zk.ui.event.AfterDragDropTreeitemEvent;
import com.ixvito.base.zk.ui.event.AfterMoveTreeitemEvent;
import com.ixvito.base.zk.ui.event.BeforeDragDropTreeitemEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.ConfirmEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.LoadChildrenEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.util.BaseLabels;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.DeferredTreeModel;
import com.ixvito.base.zk.zul.Detailarea;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.Formrow;
import com.ixvito.base.zk.zul.Image;
import com.ixvito.base.zk.zul.Infoicon;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.Link;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Tab;
import com.ixvito.base.zk.zul.Tabbox;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.base.zk.zul.Treecell;
import com.ixvito.base.zk.zul.Treeitem;
import com.ixvito.base.zk.zul.Treerow;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.MenuUrlEncoder;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.zk.util.MenuUtils;
import com.ixvito.eip.zk.zul.EipMultiLangTextbox;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.image.AImage;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.Messagebox.Button;

/**
 * Form-master window whose ZK handlers, named event$component, are bound to the tree, both forms
 * and the limit-detail list; handlers share state through the fields below.
 */
public class EipSysMenuWindow extends FormMasterAndTabDetailWindow {

	private final static Logger log = LoggerFactory.getLogger(EipSysMenuWindow.class);

	/**
	 * Created in onCreate and used by every handler, so one handler's writes form a single
	 * transaction until its commit or rollback.
	 */
	private DAO dao;

	private Detailarea detailarea;

	private Form sysForm;
	private Form menuForm;

	private Tree tree;

	private Tabbox tabbox;
	private Tab limitDetailTab;
	private Elistbox limitDetailEbox;

	private Textbox iconTextbox, sys_iconTextbox;
	private Image iconImage, iconImage_view, sys_iconImage, sys_iconImage_view;

	private EipMultiLangTextbox sysMenuEipMultiLangTextbox;

	private Checkbox showAllCheckbox;

	private Textbox menu_urlTextbox;
	private Textbox menu_progCodeTextbox;
	private Textbox menu_helpPathTextbox;
	private Infoicon menuUrlInfoicon;
	private Link directUrlLink;
	private Checkbox disabledCheckbox;
	private Checkbox publicChkbox;

	private Infoicon publicInfoicon;

	private Formrow publicDisableFormrow;
	private Formrow helpPathFormrow;

	/**
	 * System ids the user administers; filled only when isSuperManager is true, and read by the
	 * selection and drag checks to deny rights on other systems.
	 */
	private List admSysIds = new ArrayList();

	/**
	 * EIP 系統 SysId
	 */
	private String eipSysId = null;

	/**
	 * Replaces the tree model with an empty DeferredTreeModel, so nothing loads until the tree
	 * asks for the root's children.
	 */
	public void onCreate() throws SQLException {
		dao = new DAO(SysConf.getDsName());
		tree.setModel(new DeferredTreeModel());

		// Collects ADM_SYS_ID from every EIP_ROLE_USER row that gives this user the 'SysAdm' role;
		// for other users the list stays empty.
		if (isSuperManager) {
			List<MapBean> admSysBeans = dao
					.query("SELECT ADM_SYS_ID FROM FWCORE.EIP_ROLE_USER WHERE ROLE_ID='SysAdm' AND USER_ID=:USER_ID ",
							MapUtils.newHashMap("USER_ID", userMB.get("USER_ID")));
			for (MapBean admSysBean : admSysBeans) {
				admSysIds.add(admSysBean.get("ADM_SYS_ID"));
			}
		}

		log.debug("login user isSuperAdm={},isSysAdm ={},AdmSysIds={}", new Object[] { super.isSuperManager,
				(admSysIds.size() > 0), admSysIds.toArray() });

	}

	@Override
	public void onQuery() {
		// A fresh model drops every loaded node, so the whole tree reloads lazily through
		// onLoadChildren$tree.
		tree.setModel(new DeferredTreeModel());
	}

	/**
	 * Supplies children for lazy tree expansion: the root gets the system list, a system or folder
	 * gets its menu rows ordered by SEQ, and a leaf menu gets an empty list.
	 */
	public void onLoadChildren$tree(ForwardEvent forwardEvent) {
		LoadChildrenEvent event = (LoadChildrenEvent) forwardEvent.getOrigin();
		Object parentEntity = event.getParentEntity();
		Object root = tree.getModel().getRoot();
		try {
			List<MLMapBean> datas = new ArrayList<MLMapBean>();
			// Identity check against the model root: only the root's children are systems, and
			// every deeper level is a menu bean.
			if (parentEntity == root) {
				datas = (List<MLMapBean>) PermissionUtils.getSystemsInMaintainSysMenus(dao, (String) userMB.get("USER_ID"), showAllCheckbox.isChecked());

				// With no systems there is nothing to edit, so the detail area is hidden and all
				// tree buttons are cleared.
				if (datas == null || datas.size() == 0) {
					detailarea.setVisible(false);
					tree.setBtns("");
				}

				// Remembers which system's CONTEXT_PATH equals the EIP context path; selection and
				// drag handlers then treat that system as read-only.
				for (MLMapBean bean : datas) {
					if (BaseConf.getEipContextPath().equals(bean.get("CONTEXT_PATH"))) {
						eipSysId = (String) bean.get("SYS_ID");
					}
				}

			} else {
				MLMapBean parentBean = (MLMapBean) parentEntity;
				// Leaf menus skip the query, so datas stays the empty list and the node shows no
				// children.
				if (!isSysMenu(parentBean)) {

					// A parent bean holding a PARENT_ID key is treated as a menu, and its
					// SYS_MENU_ID filters the children; otherwise the filter is null, which the
					// query matches only against top-level rows (PARENT_ID IS NULL) of that
					// system.
					String parentId = parentBean.containsKey("PARENT_ID") ? (String) parentBean.get("SYS_MENU_ID")
							: null;
					// IS_FOLDER is derived from an empty URL and HAS_HELP_PATH from a non-empty
					// HELP_PATH; disabled rows are included only when the show-all checkbox value
					// is passed as IS_DISABLED.
					datas = dao.query(
											"SELECT M.* ," +
											"\tCASE WHEN (M.URL IS NULL OR LENGTH(M.URL)= 0) THEN 'Y' ELSE 'N' END AS IS_FOLDER," +
											"\tCASE WHEN (M.HELP_PATH IS NULL OR LENGTH(M.HELP_PATH)=0 ) " +
											"\t\tTHEN 'N' ELSE 'Y' END AS HAS_HELP_PATH, " +
											"\tS.CONTEXT_PATH " +
											"FROM FWCORE.EIP_SYS_MENU M " +
											"INNER JOIN FWCORE.EIP_SYSTEM S ON S.SYS_ID=M.SYS_ID " +
											"WHERE M.SYS_ID=:SYS_ID " +
											"\tAND (M.IS_DISABLED='N' OR :IS_DISABLED='Y' ) " +
											"\tAND ((:PARENT_ID IS NULL AND M.PARENT_ID IS NULL) " +
											"\t\tOR M.PARENT_ID = :PARENT_ID ) ORDER BY M.SEQ ",
							MapUtils.newHashMap("SYS_ID", parentBean.get("SYS_ID"), "PARENT_ID", parentId, "IS_DISABLED",
									showAllCheckbox.isChecked()), -1, -1, true, null, MLMapBean.class);

				}
			}
			// Reached for every branch, so a failed query is the only case where the tree receives
			// no children list.
			event.setChildren(datas);
		} catch (SQLException e) {
			Messagebox.error(log, e);
		}
	}

	/**
	 * Sets button strings on the tree, system form, menu form and limit-detail list in one call;
	 * passing "" to all four leaves the user with no actions.
	 */
	public void setAllBtns(String tree, String sysForm, String menuForm, String limitdetailEbox) {
		this.tree.setBtns(tree);
		this.sysForm.setBtns(sysForm);
		this.menuForm.setBtns(menuForm);
		limitDetailEbox.setBtns(limitdetailEbox);
	}

	/**
	 * Runs on each tree selection and applies rights, the active form and the detail list for the
	 * chosen node; onAfterSaveEntity$menuForm also calls it again after a menu save.
	 */
	public void onSelect$tree() throws SQLException {
		MLMapBean bean = (MLMapBean) tree.getSelectedItem().getValue();
		String sysId = (String) bean.get("SYS_ID");
		// Only system beans are expected to carry MAX_WINDOW, so its presence is the test for
		// choosing the system form.
		boolean isSysForm = bean.containsKey("MAX_WINDOW");

		// Example: a super manager whose admSysIds is [S1] selects a node of system S2, so all
		// buttons are cleared; selecting any node of the EIP system clears them as well.
		if (sysId.equals(eipSysId) || (isSuperManager && !admSysIds.contains(sysId))) {
			setAllBtns("", "", "", "");
			log.debug("user select :{},and no Permission", new Object[] { bean.get("NAME*") });
		} else {
			setAllBtns("AV", "M", "AM", "AMD");
			log.debug("user select :{},and exists Permission", new Object[] { bean.get("NAME*") });
			// Adding children is allowed only under systems and folders; a leaf menu has a URL and
			// cannot hold children.
			if (isSysForm || (Boolean) bean.get("IS_FOLDER")) {
				tree.setDisabledOfAddChildButton(false);
			} else {
				tree.setDisabledOfAddChildButton(true);
			}

		}

		if (isSysForm) {
			setActiveForm(sysForm);
			detailarea.setVisible(false);
		} else {
			setActiveForm(menuForm);

			// Folders and public menus hide the limit-detail area, so limit details are only
			// edited for non-public leaf menus.
			if ((Boolean) bean.get("IS_FOLDER") || (Boolean) bean.get("IS_PUBLIC")) {
				detailarea.setVisible(false);
			} else {
				detailarea.setVisible(true);

				List<MapBean> limitDetailDatas = new ArrayList<MapBean>();
				// A menu without a SYS_MENU_ID has no stored details, so it shows an empty list
				// instead of running the query.
				if (bean.containsKey("SYS_MENU_ID")) {
					limitDetailDatas = dao
							.query("SELECT D.* FROM FWCORE.EIP_SYS_MENU_LIMIT_DETAIL D WHERE D.SYS_MENU_ID = :SYS_MENU_ID ORDER BY D.LIMIT_NO ",
									MapUtils.newHashMap("SYS_MENU_ID", bean.get("SYS_MENU_ID")), -1, -1, true,
									MapUtils.newHashMap("ITEM_ID", Integer.class));
				}
				// The type map asks for ITEM_ID as Integer, matching the Integer values that
				// onSaveAllEntity$limitDetailEbox writes.
				limitDetailEbox.setModel(new ListModelList(limitDetailDatas));
			}
		}
	}

	/**
	 * Draws one tree row: sets the first cell's icon through MenuUtils and greys the name label
	 * when IS_DISABLED is true.
	 */
	public void onRenderEntity$tree(ForwardEvent forwardEvent) throws SQLException {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		Treerow row = (Treerow) event.getContainer();

		Label nameLbl = (Label) row.getComponent("nameLbl");
		Label noLimitLbl = (Label) row.getComponent("noLimitLbl");
		Label urlLbl = (Label) row.getComponent("urlLbl");
		Treecell cell = (Treecell) row.getFirstChild();
		cell.setImage(MenuUtils.getMenuIconPath(dao, bean));

		StringBuilder style = new StringBuilder();
		// IS_DISABLED is cast to Boolean, so each rendered bean must hold a Boolean under that
		// key.
		if ((Boolean) bean.get("IS_DISABLED")) {
			style.append("color:#aaa;");
		}
		nameLbl.setStyle(style.toString());
	}

	/**
	 * Returns true only for a bean that has IS_FOLDER set to false, that is a leaf menu with a
	 * URL; folders and beans without the key return false.
	 */
	boolean isSysMenu(MapBean bean) {
		boolean isMenu = false;
		if (bean.containsKey("IS_FOLDER") && !(Boolean) bean.get("IS_FOLDER")) {
			isMenu = true;
		}
		return isMenu;
	}

	/**
	 * Vetoes a drag-drop unless the target is a non-leaf node of the same system, the user may
	 * administer that system, the system is not the EIP one, the dragged node is a menu, and none
	 * of its names clashes with the target's children.
	 */
	public void onBeforeDragDropTreeitem$tree(ForwardEvent forwardEvent) throws SQLException {
		BeforeDragDropTreeitemEvent event = (BeforeDragDropTreeitemEvent) forwardEvent.getOrigin();
		boolean isAccept = false;
		// A drop target that is not a Treeitem skips every check and falls through with isAccept
		// false, so the drop is refused.
		if (event.getGoalComponent() instanceof Treeitem) {

			// 目標節點
			MLMapBean goal = (MLMapBean) ((Treeitem) event.getGoalComponent()).getValue();

			// 移動的節點
			MLMapBean moved = (MLMapBean) event.getMovedItem().getValue();

			// Dropping onto a leaf is refused because a menu with a URL cannot hold children.
			if (!isSysMenu(goal)) {

				String goalSystemId = (String) goal.get("SYS_ID");
				String parentId = goal.containsKey("SYS_MENU_ID") ? (String) goal.get("SYS_MENU_ID") : null;
				String moveSystemId = (String) moved.get("SYS_ID");

				// 不允許跨系統移動
				if (goalSystemId.equals(moveSystemId)) {

					//不是移動的那個系統的管理者，不可移動
					if (isSuperManager && !admSysIds.contains(moveSystemId)) {
						// Queried only to put the system's localized name into the warning before
						// the drop is vetoed.
						MLMapBean sysBean = (MLMapBean) dao.queryUnique(
								"SELECT S.NAME_ZH_TW, S.NAME_EN, S.NAME_ZH_CN, S.NAME_VI_VN, " +
								"\tS.NAME_IN_ID , S.NAME_JA_JP , S.NAME_KO_KR " +
								"FROM FWCORE.EIP_SYSTEM S WHERE S.SYS_ID = :SYS_ID ", MapUtils
										.newHashMap("SYS_ID", moveSystemId), true, null, MLMapBean.class);
						Messagebox.warn(Labels.getLabel("eip.setting.msg.eipMenuCanNotMove",new Object[]{sysBean.get("NAME*")}));
						event.setContinuable(false);
						return;
					}

					//EIP 系統移動到 EIP 系統不可移動
					if (!StringUtils.isBlank(eipSysId) && eipSysId.equals(goalSystemId)
							&& eipSysId.equals(moveSystemId)) {
						Messagebox.warn(Labels.getLabel("eip.setting.msg.eipMenuCanNotMove",new Object[]{Labels.getLabel("eip.home.title.eip")}));
						event.setContinuable(false);
						return;
					}

					String moveSysMenuId = null;
					// 能將系統，或由系統移動到同系統下
					if (isSysMenu(moved) || moved.containsKey("SYS_MENU_ID")) {
						// isAccept turns true only for leaves or beans carrying SYS_MENU_ID, so a
						// dragged system node stays rejected even when no name clash is found.
						isAccept = true;
						moveSysMenuId = (String) moved.get("SYS_MENU_ID");
					}

					// 名稱不可與同階層的兄弟節點不可同名（系統也不可）
					for (int i = 0; i < EipMultiLangTextbox.getLocalesIndex().length; i++) {
						// Walks each configured locale index and maps it to that language's NAME
						// property, so every language name of the dragged node is checked against
						// the new siblings.
						int index = EipMultiLangTextbox.getLocalesIndex()[i];
						String propertyName = EipMultiLangTextbox.getPropertyNames("NAME")[index];
						// 得到移動節點名稱
						String sysMenuName = (String) BeanUtils.getProperty(moved, propertyName);

						// A blank name is replaced by a fixed placeholder because
						// isSysMenuNameExistedOfTheSameParent calls toUpperCase on it; passing the
						// dragged node's own id keeps it from matching itself.
						boolean isStop = isSysMenuNameExistedOfTheSameParent(StringUtils.isBlank(sysMenuName) ? "!@-1@!"
								: sysMenuName, parentId, moveSystemId, moveSysMenuId);
						if (isStop) {

							String label = new StringBuilder(String.valueOf(Labels.getLabel("eip.setting.label.menuName"))).append("[")
									.append(sysMenuName).append("]").toString();
							Messagebox.warn(Labels.getLabel("base.msg.dataExisted", new Object[] { label }));
							isAccept = false;
							break;
						}
					}// end of for

				} else {
					Messagebox.warn(Labels.getLabel("eip.setting.msg.cannotMoveToAnotherSystem"));
				}

			} else {// 無法移入葉子節點(有URL 的節點)
				Messagebox.warn(Labels.getLabel("eip.setting.msg.cannotMoveToLeaf"));

			}
		}
		// False here covers non-Treeitem goals, leaf goals, cross-system drops, system nodes and
		// name clashes; the earlier returns veto directly.
		event.setContinuable(isAccept);
	}

	public void onAfterDragDropTreeitem$tree(ForwardEvent forwardEvent) {
		AfterDragDropTreeitemEvent event = (AfterDragDropTreeitemEvent) forwardEvent.getOrigin();

		try {
			MLMapBean goal = (MLMapBean) ((Treeitem) event.getGoalComponent()).getValue();
			MLMapBean moved = (MLMapBean) event.getMovedItem().getValue();
			// The old TREE_PATH is saved before setSysMenuTreePath overwrites it, since the
			// descendant update below needs it as the search prefix.
			String orgTreePath = (String) moved.get("TREE_PATH");

			// Dropping onto a system gives PARENT_ID null, making the menu top-level; dropping
			// onto a folder uses that folder's SYS_MENU_ID.
			if (goal.containsKey("SYS_MENU_ID")) {
				moved.put("PARENT_ID", goal.get("SYS_MENU_ID"));
			} else {
				moved.put("PARENT_ID", null);
			}

			// SEQ becomes the target's current child count in the tree model;
			// onAfterMoveTreeitem$tree renumbers siblings when items are reordered.
			moved.put("SEQ", tree.getModel().getChildCount(goal));

			// 修改 TreePath
			MenuUtils.setSysMenuTreePath(dao, moved);

			// 更新主檔的TREE_PATH , PARENT_ID , SEQ
			dao.update("FWCORE.EIP_SYS_MENU", moved, new String[] { "SYS_MENU_ID" });

			// Only folders can have descendants, so the path rewrite is skipped for leaf menus.
			if (!isSysMenu(moved)) {

				// The UPDATE rewrites every row whose TREE_PATH starts with the old path: with old
				// path P and new path Q, a descendant path P plus a suffix becomes Q plus that
				// suffix.
				String newTreePath = (String) moved.get("TREE_PATH");

				// 更新此點的所有子節點的TREE_PATH
				dao
						.execute(
								"UPDATE FWCORE.EIP_SYS_MENU SET TREE_PATH=REPLACE(TREE_PATH,:ORG_TREE_PATH,:NEW_TREE_PATH) WHERE TREE_PATH LIKE :ORG_TREE_PATH||'%' ",
								MapUtils.newHashMap("ORG_TREE_PATH", orgTreePath, "NEW_TREE_PATH", newTreePath));
			}
			// One commit covers the moved row and its descendants, and the rollback below undoes
			// both together.
			dao.commit();
		} catch (SQLException e) {
			dao.rollback();
			Messagebox.error(log, e);
		}
	}

	/**
	 * After a reorder, renumbers SEQ for every sibling under the moved item's parent and stores
	 * each row, in EIP_SYSTEM when the moved item is a system and in EIP_SYS_MENU otherwise.
	 */
	public void onAfterMoveTreeitem$tree(ForwardEvent forwardEvent) {
		AfterMoveTreeitemEvent event = (AfterMoveTreeitemEvent) forwardEvent.getOrigin();

		MLMapBean movedEntity = (MLMapBean) event.getItem().getValue();

		boolean isParentItemNotNull = event.getItem().getParentItem() != null;
		// A top-level item has no parent item, so its siblings are the model root's children.
		Object parentEntity = isParentItemNotNull ? event.getItem().getParentItem().getValue() : tree.getModel()
				.getRoot();

		try {
			MLMapBean bean;
			// SEQ follows model order from 0; for example three siblings get 0, 1 and 2 whatever
			// their old values were.
			for (int idx = 0; idx < tree.getModel().getChildCount(parentEntity); idx++) {
				bean = (MLMapBean) tree.getModel().getChild(parentEntity, idx);
				bean.put("SEQ", idx);

				// 移動的節點為系統
				if (movedEntity.containsKey("MAX_WINDOW")) {
					dao.update("FWCORE.EIP_SYSTEM", bean, new String[] { "SYS_ID" });
				} else {
					Object parentId = null;
					// Under the root, parentId stays null; under a bean it is that bean's
					// SYS_MENU_ID, and it is written to every sibling, not only to the moved one.
					if (parentEntity instanceof MLMapBean) {
						MLMapBean parentEntityBean = (MLMapBean) parentEntity;
						parentId = parentEntityBean.get("SYS_MENU_ID");
					}
					bean.put("PARENT_ID", parentId);

					dao.update("FWCORE.EIP_SYS_MENU", bean, new String[] { "SYS_MENU_ID" });
				}
			}
			// All sibling updates commit together, so a failure on any row rolls the whole
			// renumbering back.
			dao.commit();
		} catch (SQLException e) {
			dao.rollback();
			Messagebox.error(log, e);
		}

	}

	/**
	 * Prepares a new child menu under the given parent, inheriting its system and context path,
	 * with disabled, public and folder all false.
	 */
	public void onAddChildEntity$tree(ForwardEvent forwardEvent) {
		AddChildEntityEvent event = (AddChildEntityEvent) forwardEvent.getOrigin();

		MLMapBean parentBean = (MLMapBean) event.getParentEntity();
		MLMapBean bean = new MLMapBean();
		bean.put("PARENT_ID", parentBean.containsKey("SYS_MENU_ID") ? parentBean.get("SYS_MENU_ID") : null);
		// CONTEXT_PATH and IS_FOLDER go in through putAsInitial, unlike the other keys; the icon
		// handlers later clone the entity while keeping context_path.
		bean.putAsInitial("CONTEXT_PATH", parentBean.get("CONTEXT_PATH"));
		bean.put("SYS_ID", parentBean.get("SYS_ID"));
		bean.put("IS_DISABLED", false);
		bean.put("IS_PUBLIC", false);
		bean.putAsInitial("IS_FOLDER", false);

		event.setNewEntity(bean);
	}

	/**
	 * Edit mode shows the icon preview; view mode shows the icon, or hides it and shows the
	 * component right after it when there is no image.
	 */
	public void onRenderEntity$sysForm(ForwardEvent forwardEvent) throws IOException {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();

		if (event.isEditableMode()) {
			sys_iconImage.setContent(MenuUtils.getMenuIconAImage(bean, false));
		} else {
			AImage img = MenuUtils.getMenuIconAImage(bean, true);
			sys_iconImage_view.setContent(img);
			// The image and its next sibling are toggled in opposite ways, so exactly one of them
			// is visible.
			sys_iconImage_view.setVisible(img != null);
			sys_iconImage_view.getNextSibling().setVisible(img == null);
		}
	}

	/**
	 * Re-renders the system icon preview as the user types a path, without touching the form's
	 * entity.
	 */
	public void onChange$sys_iconTextbox(ForwardEvent event) throws IOException {
		MapBean bean = (MapBean) sysForm.getCurrentEntity();
		// The clone keeps only context_path, and pic_path is set on the copy, so the preview never
		// changes the bean that will be saved.
		MapBean tmpBean = bean.clone(new String[] { "context_path" });
		tmpBean.putAsInitial("pic_path",sys_iconTextbox.getValue());
		sys_iconImage.setContent(MenuUtils.getMenuIconAImage(tmpBean, false));
	}

	/**
	 * Stamps update date and user on the system bean, updates EIP_SYSTEM by SYS_ID and commits.
	 */
	public void onSaveEntity$sysForm(ForwardEvent forwardEvent) {
		SaveEntityEvent event = (SaveEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		try {
			bean.put("UPDATE_DATE", new Date());
			bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));

			dao.update("FWCORE.EIP_SYSTEM", bean, new String[] { "SYS_ID" });

			dao.commit();
		} catch (SQLException e) {
			dao.rollback();
			log.error(e);
			// After the rollback the error is rethrown as UiException, so the failure reaches the
			// caller instead of ending here.
			throw new UiException(e);
		}
	}

	/**
	 * Same preview logic as onChange$sys_iconTextbox, but for the menu form's icon.
	 */
	public void onChange$iconTextbox(ForwardEvent event) throws IOException {
		MapBean bean = (MapBean) menuForm.getCurrentEntity();
		MapBean tmpBean = bean.clone(new String[] { "context_path" });
		tmpBean.putAsInitial("pic_path",iconTextbox.getValue());
		iconImage.setContent(MenuUtils.getMenuIconAImage(tmpBean, false));
	}

	/**
	 * Switches the form between folder and leaf layout as the URL field changes.
	 */
	public void onChange$menu_urlTextbox(ForwardEvent event) {
		// A blank URL makes the entry a folder: program code and help path are cleared and hidden,
		// public and disabled are unchecked and hidden, and the direct link is removed.
		if (StringUtils.isBlank(menu_urlTextbox.getValue())) {
			menu_progCodeTextbox.setValue(null);
			menu_helpPathTextbox.setValue(null);
			setVisibleHelpPathAndProgCodeFormrow(false);

			publicDisableFormrow.setVisible(false);
			publicChkbox.setChecked(false);
			disabledCheckbox.setChecked(false);

			directUrlLink.setLabel(null);
			directUrlLink.setHref(null);
		} else {
			// A non-blank URL makes the entry a leaf, so the help-path and program-code rows
			// become editable and visible and both checkboxes are enabled.
			setReadonlyHelpPathAndProgCodeFormrow(false);
			setVisibleHelpPathAndProgCodeFormrow(true);

			publicDisableFormrow.setVisible(true);
			disabledCheckbox.setDisabled(false);
			publicChkbox.setDisabled(false);
		}
	}

	/**
	 * Sets up the menu form for the entity being shown: in edit mode it decides which fields may
	 * change from the menu's state and stored data; in view mode it only shows or hides rows; in
	 * both modes it builds the direct link.
	 */
	public void onRenderEntity$menuForm(ForwardEvent forwardEvent) throws SQLException, IOException {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean menu = (MLMapBean) event.getEntity();

		if (event.isEditableMode()) {
			sysMenuEipMultiLangTextbox.setValues(menu, "SYS_MENU_ID");

			// A new menu has no SYS_MENU_ID, so all fields are open except public, and the
			// disabled checkbox is locked until it is saved.
			if (menu.get("SYS_MENU_ID") == null) {
				setMenuFormColumeCtrl(false, "", Labels.getLabel("eip.setting.msg.menuUrlDesc"), true, true, true, false,
						false);
				disabledCheckbox.setDisabled(true);
			} else {
				// Leaf menu: limit details or base role grants (LIMIT_ITEM_ID 0) decide whether
				// the URL may be emptied, which would turn the menu into a folder.
				if (!StringUtils.isBlank((String) menu.get("URL"))) {
					Map args = MapUtils.newHashMap("SYS_MENU_ID", menu.get("SYS_MENU_ID"));

					int limitDetailCount = (Integer) dao
							.queryUnique(
									"SELECT COUNT(ITEM_ID) AS C FROM FWCORE.EIP_SYS_MENU_LIMIT_DETAIL WHERE SYS_MENU_ID =:SYS_MENU_ID ",
									args, true, MapUtils.newHashMap("C", Integer.class));

					int roleHasMenuPermissCount = (Integer) dao
							.queryUnique(
									"SELECT COUNT(ROLE_ID) AS C FROM FWCORE.EIP_ROLE_MENU  WHERE SYS_MENU_ID =:SYS_MENU_ID AND LIMIT_ITEM_ID=0 ",
									args, true, MapUtils.newHashMap("C", Integer.class));
					// Example: one stored limit-detail row gives limitDetailCount 1, so the URL
					// gets the "no empty" constraint, public is locked and the public info icon is
					// shown.
					if (limitDetailCount > 0 || roleHasMenuPermissCount > 0) {
						setMenuFormColumeCtrl(false, "no empty", Labels
								.getLabel("eip.setting.msg.cannotChangeToFolderWhenDetailHasData"), true, false, true,
								false, true);
					} else {
						setMenuFormColumeCtrl(false, "", Labels.getLabel("eip.setting.msg.menuUrlDesc"), true, false,
								true, true, false);
					}
				} else {

					// A folder with children must keep an empty URL, so the URL is read-only and
					// the leaf-only rows are hidden.
					int childCount = tree.getModel().getChildCount(menu);
					if (childCount > 0) {
						setMenuFormColumeCtrl(true, "", Labels.getLabel("eip.setting.msg.mustBeNullWhenHasChild",
								new Object[] { "URL" }), false, false, false, false, false);

					} else {
						setMenuFormColumeCtrl(false, "", Labels.getLabel("eip.setting.msg.menuUrlDesc"), false, false,
								false, true, false);
					}

				}
			}
			iconImage.setContent(MenuUtils.getMenuIconAImage(menu, false));
		} else {
			AImage img = MenuUtils.getMenuIconAImage(menu, true);
			iconImage_view.setContent(img);
			iconImage_view.setVisible(img != null);
			iconImage_view.getNextSibling().setVisible(img == null);

			// In view mode the public/disable and help-path rows appear only for menus with a URL.
			if (menu != null && StringUtils.isBlank((String) menu.get("URL"))) {
				publicDisableFormrow.setVisible(false);
				setVisibleHelpPathAndProgCodeFormrow(false);
			} else {
				publicDisableFormrow.setVisible(true);
				setVisibleHelpPathAndProgCodeFormrow(true);
			}
		}

		// Leaf menus get a direct link made of "/?m=" and the encoded SYS_MENU_ID; folders get no
		// link.
		if (menu != null && !StringUtils.isBlank((String) menu.get("URL"))) {
			String encoded = new StringBuilder("/?m=").append(MenuUrlEncoder.encode((String) menu.get("SYS_MENU_ID")))
					.toString();
			directUrlLink.setLabel(encoded);
			directUrlLink.setHref(encoded);
		} else {
			directUrlLink.setLabel(null);
			directUrlLink.setHref(null);
		}
	}

	/**
	 * Applies one field layout to the menu form: URL read-only flag, constraint and info text,
	 * visibility and read-only state of the help-path and program-code rows, visibility of the
	 * public/disable row, whether public can be ticked, and whether the public info icon shows.
	 */
	public void setMenuFormColumeCtrl(boolean isUrlReadonly, String urlConstraint, String urlInfo,
			boolean isVisibleHelpPathAndProgCode, boolean isReadonlyHelpPathAndProgCode,
			boolean isVisiblePublicAndDisable, boolean isCanPublic, boolean isViewPublicInfo) {
		menu_urlTextbox.setReadonly(isUrlReadonly);
		// Callers pass either "" or "no empty"; the latter is used only when existing details or
		// role grants forbid emptying the URL.
		menu_urlTextbox.setConstraint(urlConstraint);

		menuUrlInfoicon.setInfo(urlInfo);

		setVisibleHelpPathAndProgCodeFormrow(isVisibleHelpPathAndProgCode);
		setReadonlyHelpPathAndProgCodeFormrow(isReadonlyHelpPathAndProgCode);

		publicDisableFormrow.setVisible(isVisiblePublicAndDisable);
		publicChkbox.setDisabled(!isCanPublic);
		publicInfoicon.setVisible(isViewPublicInfo);
	}
	
	/**
	 * Toggles helpPathFormrow and the rows directly before and after it, so the page must keep
	 * those three Formrows adjacent or the casts fail.
	 */
	public void setVisibleHelpPathAndProgCodeFormrow(boolean isVisible){
		((Formrow) helpPathFormrow.getPreviousSibling()).setVisible(isVisible);
		helpPathFormrow.setVisible(isVisible);
		((Formrow) helpPathFormrow.getNextSibling()).setVisible(isVisible);
	}
	
	/**
	 * Locks or unlocks both the help-path and program-code textboxes together.
	 */
	public void setReadonlyHelpPathAndProgCodeFormrow(boolean isReadonly){
		menu_helpPathTextbox.setReadonly(isReadonly);
		menu_progCodeTextbox.setReadonly(isReadonly);
	}

	/**
	 * Adds a menu as a sibling of the selected node, taking system, context path and PARENT_ID
	 * from the selected item's parent item, which must exist.
	 */
	public void onAddEntity$menuForm(ForwardEvent forwardEvent) {
		AddEntityEvent event = (AddEntityEvent) forwardEvent.getOrigin();

		// The parent is the selected item's parent, not the selected item, so this adds at the
		// same level as the selection.
		MLMapBean parentBean = (MLMapBean) tree.getSelectedItem().getParentItem().getValue();

		MLMapBean sysMenuBean = new MLMapBean();
		sysMenuBean.putAsInitial("IS_FOLDER", false);
		sysMenuBean.put("IS_PUBLIC", false);
		sysMenuBean.put("IS_DISABLED", false);
		sysMenuBean.put("SYS_ID", parentBean.get("SYS_ID"));
		sysMenuBean.putAsInitial("CONTEXT_PATH", parentBean.get("CONTEXT_PATH"));

		sysMenuBean.put("PARENT_ID", parentBean.containsKey("SYS_MENU_ID") ? parentBean.get("SYS_MENU_ID") : null);

		event.setNewEntity(sysMenuBean);
	}

	public void onBeforeSaveEntity$menuForm(ForwardEvent forwardEvent) throws SQLException {
		BeforeSaveEntityEvent event = (BeforeSaveEntityEvent) forwardEvent.getOrigin();

		try {
			MLMapBean menuBean = (MLMapBean) event.getEntity();
			MLMapBean tempMenuBean = (MLMapBean) event.getTempEntityForValidate();
			MLMapBean parent = (MLMapBean) this.tree.getSelectedItem().getParentItem().getValue();

			// NAME_EN is read from the textbox's pending values, so an English-only name still
			// satisfies the required check.
			String nameEn = (String) sysMenuEipMultiLangTextbox.getTempDatas().get("NAME_EN");

			// Example: the current-language name and NAME_EN both empty means the menu has no
			// usable name, so the save stops.
			if (StringUtils.isEmpty(sysMenuEipMultiLangTextbox.getValue()) && StringUtils.isEmpty(nameEn)) {
				Messagebox
						.warn(Labels.getLabel("base.msg.required", new Object[] { Labels
								.getLabel("eip.setting.label.menuName") }));
				event.setContinuable(false);
				return;
			}

			// 檢查與同階層的兄弟節點是否同名
			{
				// The parent's SYS_MENU_ID scopes the clash check; a parent without one, a system,
				// makes parentId null, checking only top-level menus.
				String parentId = parent.containsKey("SYS_MENU_ID") ? parent.get("SYS_MENU_ID").toString() : null;
				String sysId = (String) menuBean.get("SYS_ID");
				String sysMenuId = (String) menuBean.get("SYS_MENU_ID");

				for (int i = 0; i < EipMultiLangTextbox.getLocalesIndex().length; i++) {
					int index = EipMultiLangTextbox.getLocalesIndex()[i];
					String propertyName = EipMultiLangTextbox.getPropertyNames("NAME")[index];

					String sysMenuName = (String) sysMenuEipMultiLangTextbox.getTempDatas().get(propertyName);

					// A new menu has no SYS_MENU_ID, so nothing is excluded; an existing one
					// excludes itself so saving without a rename never clashes.
					if (isSysMenuNameExistedOfTheSameParent(StringUtils.isBlank(sysMenuName) ? "!@-1@!" : sysMenuName,
							parentId, sysId, sysMenuId)) {
						String label = new StringBuilder(String.valueOf(Labels.getLabel("eip.setting.label.menuName"))).append("[")
								.append(sysMenuName).append("]").toString();
						Messagebox.warn(Labels.getLabel("base.msg.dataExisted", new Object[] { label }));
						event.setContinuable(false);
						return;
					}
				}
			}
			// end of 檢查與同階層的兄弟節點是否同名

			// 檢查 URL 和 ProgrameCode
			{
				String url = menu_urlTextbox.getValue();

				// Example: "app/list.zul" is rejected while "/app/list.zul" passes; an empty URL
				// skips this check and the folder case applies.
				if (!StringUtils.isEmpty(url) && !url.startsWith("/")) {
					Messagebox.warn(Labels.getLabel("eip.setting.msg.urlMustStartsWith"));
					event.setContinuable(false);
					return;
				}

				if (!StringUtils.isBlank(url)) {

					// Only enabled menus of the same system count, and the menu's own id is
					// excluded when it has one.
					int countRepeatUrl = (Integer) dao
							.queryUnique(
									"SELECT COUNT(M.SYS_MENU_ID) AS C FROM FWCORE.EIP_SYS_MENU M WHERE M.IS_DISABLED='N' " +
									"\tAND (:SYS_MENU_ID IS NULL OR M.SYS_MENU_ID<>:SYS_MENU_ID) " +
									"\tAND M.SYS_ID=:SYS_ID " +
									"\tAND M.URL=:URL",
									MapUtils.newHashMap("SYS_MENU_ID", sysMenuId, "SYS_ID", sysId, "URL", url), true,
									MapUtils.newHashMap("C", Integer.class));

					if (countRepeatUrl > 0) {
						Messagebox.warn(new StringBuilder("URL ").append(BaseLabels.getMsgOfDataExisted(url)).toString());
						event.setContinuable(false);
						return;
					} else {
						// Program code is checked only after the URL is known to be unique, and is
						// required whenever a URL is present.
						String progCode = menu_progCodeTextbox.getValue();
						if (StringUtils.isBlank(progCode)) {
							Messagebox.warn(Labels.getLabel("eip.setting.msg.requiredWhenSomethingNotEmpty",
									new Object[] { "URL", Labels.getLabel("eip.setting.label.progCode") }));
							event.setContinuable(false);
							return;
						}

						int countRepeatProgCode = (Integer) dao
								.queryUnique(
										"SELECT COUNT(M.SYS_MENU_ID) AS C FROM FWCORE.EIP_SYS_MENU M WHERE M.IS_DISABLED='N' " +
										"\tAND (:SYS_MENU_ID IS NULL OR M.SYS_MENU_ID<>:SYS_MENU_ID) " +
										"\tAND M.SYS_ID=:SYS_ID " +
										"\tAND M.PROG_CODE=:PROG_CODE",
										MapUtils.newHashMap("SYS_MENU_ID", sysMenuId, "SYS_ID", sysId, "PROG_CODE",
												progCode), true, MapUtils.newHashMap("C", Integer.class));

						if (countRepeatProgCode > 0) {
							String label = new StringBuilder(String.valueOf(Labels.getLabel("eip.setting.label.progCode"))).append("[")
									.append(progCode).append("]").toString();
							Messagebox.warn(Labels.getLabel("base.msg.dataExisted", new Object[] { label }));
							event.setContinuable(false);
							return;
						}

					}
				}

				// The help path is checked even for folders, but onChange$menu_urlTextbox clears
				// it when the URL is emptied.
				String helpPath = menu_helpPathTextbox.getValue();
				if (!StringUtils.isEmpty(helpPath)) {
					if (!helpPath.startsWith("/") && !helpPath.startsWith("http://")) {
						Messagebox.warn(new StringBuilder("Help URL：").append(
								Labels.getLabel("eip.setting.msg.ccontextPathChecked")).toString());
						event.setContinuable(false);
						return;
					}
				}
			}
			// end of檢查 URL

			// 新增時提示新增後無法刪除
			if (event.isNewEntity()) {
				// New menus require a confirmation first; the shared listener cancels the save on
				// any button but OK.
				event
						.setConfirmListener(Labels.getLabel("eip.setting.msg.afterAddMenuCanNotDelete"), new Button[] {
								Button.OK, Button.CANCEL }, new String[] { Labels.getLabel("base.btn.add") },
								Button.OK, BeforeActionListener.INSTANCE);
			}

		} catch (Exception e) {
			// Any exception from the checks, including a failed query, is shown and vetoes the
			// save instead of letting it run unchecked.
			Messagebox.error(log, e);
			event.setContinuable(false);
		}
	}

	/**
	 * Writes the menu row, inserting with a new id, SEQ and TREE_PATH or updating by SYS_MENU_ID,
	 * then refreshes derived flags and the detail area to match the saved URL.
	 */
	public void onSaveEntity$menuForm(ForwardEvent forwardEvent) {
		SaveEntityEvent event = (SaveEntityEvent) forwardEvent.getOrigin();
		MLMapBean menuBean = (MLMapBean) event.getEntity();
		MLMapBean parentBean = (MLMapBean) this.tree.getSelectedItem().getParentItem().getValue();
		try {
			// The multi-language textbox values are copied into the bean first, so the written row
			// carries the names the user typed.
			sysMenuEipMultiLangTextbox.resetTextboxValueToBean(menuBean);
			menuBean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
			menuBean.put("UPDATE_DATE", new Date());
			String url = (String) menuBean.get("URL");

			if (event.isNewEntity()) {
				// The id is generated before SEQ and TREE_PATH, so setSysMenuTreePath and the
				// insert both see it.
				menuBean.put("SYS_MENU_ID", DaoUtils.generateId("EIP_SYS_MENU", "SYS_MENU_ID", SysConf
						.getIdEncodeVer()));

				int children = tree.getModel().getChildCount(parentBean);
				// Example: if the parent reports 4 children, SEQ is 3, the last zero-based
				// position.
				menuBean.put("SEQ", children - 1);

				MenuUtils.setSysMenuTreePath(dao, menuBean);

				dao.create("FWCORE.EIP_SYS_MENU", menuBean);
			} else {
				dao.update("FWCORE.EIP_SYS_MENU", menuBean, new String[] { "SYS_MENU_ID" });
			}

			// IS_FOLDER is recomputed from the saved URL, as the SQL CASE does, so later selection
			// and drag checks see the current type.
			if (StringUtils.isBlank(url)) {
				detailarea.setVisible(false);
				menuBean.putAsInitial("IS_FOLDER", true);
			} else {
				detailarea.setVisible(true);
				menuBean.putAsInitial("IS_FOLDER", false);

			}

			String helpUrl = (String) menuBean.get("HELP_PATH");
			// HAS_HELP_PATH mirrors the query's CASE on HELP_PATH, keeping the bean consistent
			// with freshly loaded rows.
			menuBean.putAsInitial("HAS_HELP_PATH", !StringUtils.isBlank(helpUrl));

			dao.commit();
		} catch (SQLException e) {
			dao.rollback();
			log.error(e);
			// Rethrown after rollback so the failed save propagates instead of being treated as
			// done.
			throw new UiException(e);
		}
	}

	public void onAfterSaveEntity$menuForm(ForwardEvent forwardEvent) {
		// Re-runs onSelect$tree so buttons, the active form and the detail area match the saved
		// menu, for example after a folder becomes a leaf.
		Events.sendEvent("onSelect$tree", this, null);
	}

	/**
	 * New limit-detail rows belong to the menu currently shown in the menu form.
	 */
	public void onAddEntity$limitDetailEbox(ForwardEvent forwardEvent) {
		AddEntityEvent event = (AddEntityEvent) forwardEvent.getOrigin();
		MapBean bean = new MapBean();
		MLMapBean menuBean = (MLMapBean) menuForm.getCurrentEntity();

		bean.put("SYS_MENU_ID", menuBean.get("SYS_MENU_ID"));
		event.setNewEntity(bean);
	}

	/**
	 * Before a batch save of limit details, rejects any LIMIT_NO already stored for the menu or
	 * repeated among the pending rows, and asks for confirmation when a new row is added to a menu
	 * that roles already use.
	 */
	public void onBeforeSaveAllEntity$limitDetailEbox(ForwardEvent forwardEvent) throws SQLException {
		BeforeSaveAllEntityEvent event = (BeforeSaveAllEntityEvent) forwardEvent.getOrigin();
		List<DirtyEntry> dirtyDatas = event.getEntries();
		boolean showAddCofirm = false;

		// 檢查 Limit Number 是否有重複
		for (int i = 0; i < dirtyDatas.size(); i++) {
			DirtyEntry dirtyEntry = dirtyDatas.get(i);
			MapBean bean = (MapBean) dirtyEntry.getEntity();
			Elistitem item = (Elistitem) dirtyEntry.getContainer();
			// Rows being deleted are not checked for duplicates themselves.
			if (!dirtyEntry.isDeleteEntity()) {
				String sysMenuId = (String) bean.get("SYS_MENU_ID");
				String limitNo = ((Textbox) item.getComponent("limitNoTextbox")).getValue();

				// A new row has no ITEM_ID, so :ITEM_ID IS NULL holds and all stored rows are
				// counted; an edited row excludes its own stored record.
				Map args = new HashMap();
				args.put("SYS_MENU_ID", sysMenuId);
				args.put("LIMIT_NO", limitNo);
				args.put("ITEM_ID", bean.get("ITEM_ID"));

				// 從資料庫裡面查詢，是否有限制編號存在
				// 如果是更新的狀況，查詢需要排除更新當筆資料
				int countLimitNoExistedOfTheSameEipSysMenu = (Integer) dao
						.queryUnique(
								"SELECT COUNT(ITEM_ID) AS C FROM FWCORE.EIP_SYS_MENU_LIMIT_DETAIL WHERE SYS_MENU_ID = :SYS_MENU_ID " +
								"\tAND (:ITEM_ID IS NULL OR ITEM_ID<>:ITEM_ID) " +
								"\tAND LIMIT_NO=:LIMIT_NO ",
								args, true, MapUtils.newHashMap("C", Integer.class));

				// 由於前端有異動的資料，還沒有寫入資料庫，
				// 所以必須同時比較前端的資料
				// 如果沒有重複，就不用累加計數器
				int countTempDatasOfTheSameEipSysMenu = 0;
				// Compares against the textbox values of every other pending row, ignoring case,
				// and stops at the first match, so this count is 0 or 1.
				for (int k = 0; k < dirtyDatas.size(); k++) {
					if (i != k) {
						DirtyEntry dirtyEntry2 = dirtyDatas.get(k);
						Elistitem item2 = (Elistitem) dirtyEntry2.getContainer();

						String limitNo2 = ((Textbox) item2.getComponent("limitNoTextbox")).getValue();

						if (limitNo2.equalsIgnoreCase(limitNo)) {
							countTempDatasOfTheSameEipSysMenu++;
							break;
						}

					}
				}

				// Example: LIMIT_NO "A1" already stored, or typed on another pending row, gives a
				// sum of at least 1 and stops the whole batch.
				if (countLimitNoExistedOfTheSameEipSysMenu + countTempDatasOfTheSameEipSysMenu > 0) {
					String msg = Labels.getLabel("eip.setting.msg.dataExisted", new Object[] { new StringBuilder(
							"Limit No [").append(limitNo).append("]").toString() });
					Messagebox.warn(msg);
					event.setContinuable(false);
					return;
				} else if (dirtyEntry.isNewEntity() && !showAddCofirm) {// 沒有重複狀況,且準備新增，而且尚未決定過要不要顯示提示
					// 檢查 Role 與 系統選單上的模組有沒有關聯
					// 如果 Role 與 系統選單上的模組已經關聯，那show 提示訊息
					int countBeRoleUsedMainMenu = (Integer) dao
							.queryUnique(
									"SELECT COUNT(RM.ROLE_ID) AS C FROM FWCORE.EIP_ROLE_MENU RM WHERE RM.SYS_MENU_ID = :SYS_MENU_ID AND LIMIT_ITEM_ID = 0 ",
									MapUtils.newHashMap("SYS_MENU_ID", sysMenuId), true,
									MapUtils.newHashMap("C", Integer.class));
					// Once one new row triggers the confirmation, the role query is not run again
					// for the rest of the batch.
					showAddCofirm = countBeRoleUsedMainMenu > 0;
				}

			}
		}// end of 檢查 Limit Number 是否有重複

		// A single confirmation covers the whole batch; the shared listener cancels it on any
		// button but OK.
		if (showAddCofirm) {
			event.setConfirmListener(Labels.getLabel("eip.setting.msg.addLimitNoOfDetail"), new Button[] { Button.OK,
					Button.CANCEL }, new String[] { Labels.getLabel("base.btn.add") }, Button.OK,
					BeforeActionListener.INSTANCE);
		}
	}

	/**
	 * Applies pending limit-detail changes in one transaction: inserts new rows and copies base
	 * role grants to them, updates changed rows, and removes deleted rows after running the stored
	 * procedure for each role using them.
	 */
	public void onSaveAllEntity$limitDetailEbox(ForwardEvent forwardEvent) throws SQLException {
		SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
		List<DirtyEntry> dirtyDatas = event.getEntries();
		try {
			Object updateUserId = userMB.get("USER_ID");

			for (DirtyEntry dirtyData : dirtyDatas) {
				MapBean bean = (MapBean) dirtyData.getEntity();

				if (dirtyData.isNewEntity()) {
					Map args = MapUtils.newHashMap("SYS_MENU_ID", bean.get("SYS_MENU_ID"));
					int newItemId;

					// MAX is queried again for each new row inside the same uncommitted
					// transaction, so rows saved together get consecutive ids.
					Integer maxItemId = (Integer) dao
							.queryUnique(
									"SELECT MAX(ITEM_ID) AS X FROM FWCORE.EIP_SYS_MENU_LIMIT_DETAIL WHERE SYS_MENU_ID=:SYS_MENU_ID ",
									args, true, MapUtils.newHashMap("X", Integer.class));

					// Example: a stored maximum of 3 gives 4 to the first new row; a menu with no
					// details yields null and starts at 1.
					newItemId = maxItemId == null ? 1 : maxItemId + 1;

					bean.put("ITEM_ID", newItemId);
					bean.put("SEQ", 1);

					dao.create("FWCORE.EIP_SYS_MENU_LIMIT_DETAIL", bean);

					// 新增Role 和權限的預設值
					List<MapBean> roleDatas = dao.query(
							"SELECT * FROM FWCORE.EIP_ROLE_MENU WHERE SYS_MENU_ID = :SYS_MENU_ID AND LIMIT_ITEM_ID = 0 ",
							args);
					// Each role granted the whole menu (LIMIT_ITEM_ID 0) gets a matching row for
					// the new item with the same CAN_ flags.
					for (MapBean roleBean : roleDatas) {
						MapBean newRoleBean = roleBean.cloneAsDirty("ROLE_ID", "SYS_MENU_ID", "CAN_ADD", "CAN_MODIFY",
								"CAN_DELETE", "CAN_TOPDF", "CAN_TOODS");

						newRoleBean.put("LIMIT_ITEM_ID", newItemId);
						newRoleBean.put("UPDATE_DATE", new Date());
						newRoleBean.put("UPDATE_USER_ID", updateUserId);
						dao.create("FWCORE.EIP_ROLE_MENU", newRoleBean);
					}
				} else if (dirtyData.isModifyEntity()) {
					// Edited rows are matched on the composite key SYS_MENU_ID plus ITEM_ID.
					dao.update("FWCORE.EIP_SYS_MENU_LIMIT_DETAIL", bean, new String[] { "SYS_MENU_ID", "ITEM_ID" });
				} else {

					// step1 取出所有刪除項目的角色
					List<MapBean> deleteRoleMenuDatas = dao
							.query("SELECT RM.ROLE_ID,RM.SYS_MENU_ID,RM.LIMIT_ITEM_ID FROM FWCORE.EIP_ROLE_MENU RM WHERE RM.SYS_MENU_ID = :SYS_MENU_ID " +
									"\tAND RM.LIMIT_ITEM_ID = :LIMIT_ITEM_ID ",
									MapUtils.newHashMap("SYS_MENU_ID", bean.get("SYS_MENU_ID"), "LIMIT_ITEM_ID", bean
											.get("ITEM_ID")));
					// step2 對每個角色呼叫預存程序 FWCORE.DPRO_EIP_ROLE_MENU
					for (MapBean deleteRoleMenuBean : deleteRoleMenuDatas) {
						// The stored procedure runs for each role row of the item before the
						// detail row itself is deleted.
						dao
								.execute(
										"{CALL FWCORE.DPRO_EIP_ROLE_MENU(:USER_ID,:ROLE_ID,:SYS_MENU_ID,:LIMIT_ITEM_ID)}",
										MapUtils
												.newHashMap(
														"USER_ID",
														updateUserId,
														"ROLE_ID",
														deleteRoleMenuBean.get("ROLE_ID"),
														"SYS_MENU_ID",
														deleteRoleMenuBean.get("SYS_MENU_ID"),
														"LIMIT_ITEM_ID",
														deleteRoleMenuBean.get("LIMIT_ITEM_ID")));
					}
					// 刪除此記錄
					dao.delete("FWCORE.EIP_SYS_MENU_LIMIT_DETAIL", bean, new String[] { "SYS_MENU_ID", "ITEM_ID" });
				}
			}

			// One commit for the whole batch; any SQLException rolls back every insert, update and
			// delete made above.
			dao.commit();

		} catch (SQLException e) {
			dao.rollback();
			log.error(e);
			// Rethrown so the batch save fails visibly after the rollback.
			throw new UiException(e);
		}
	}

	/**
	 * Returns true when an enabled menu of the same system and parent, other than sysMenuId, has
	 * menuName in any of its seven language columns, compared in upper case.
	 */
	public boolean isSysMenuNameExistedOfTheSameParent(final String menuName, String parentId, String systemId,
			String sysMenuId) throws SQLException {

		Map args = new HashMap();
		// menuName must not be null because it is upper-cased here; callers pass a placeholder for
		// blank names.
		args.put("SYS_MENU_NM", menuName.toUpperCase());
		args.put("PARENT_ID", parentId);
		args.put("SYS_ID", systemId);
		args.put("SYS_MENU_ID", sysMenuId);

		// A null PARENT_ID matches only top-level rows and a null SYS_MENU_ID excludes nothing;
		// example: "Reports" clashes with a sibling whose NAME_EN is "REPORTS".
		int count = (Integer) dao
				.queryUnique(
						"SELECT COUNT(M.SYS_MENU_ID) AS C FROM FWCORE.EIP_SYS_MENU M WHERE M.IS_DISABLED='N' " +
						"\tAND M.SYS_ID = :SYS_ID " +
						"\tAND (:SYS_MENU_ID IS NULL OR  M.SYS_MENU_ID<>:SYS_MENU_ID ) " +
						"\tAND (M.PARENT_ID = :PARENT_ID OR(M.PARENT_ID IS NULL AND :PARENT_ID IS NULL )) " +
						"\tAND ( UPPER(M.NAME_ZH_TW)=:SYS_MENU_NM  " +
						"\t\tOR UPPER(M.NAME_ZH_CN)=:SYS_MENU_NM " +
						"\t\tOR UPPER(M.NAME_EN )=:SYS_MENU_NM " +
						"\t\tOR UPPER(M.NAME_VI_VN )=:SYS_MENU_NM " +
						"\t\tOR UPPER(M.NAME_IN_ID)=:SYS_MENU_NM " +
						"\t\tOR UPPER(M.NAME_JA_JP )=:SYS_MENU_NM " +
						"\t\tOR UPPER(M.NAME_KO_KR)=:SYS_MENU_NM  ) ",
						args, true, MapUtils.newHashMap("C", Integer.class));

		// Any count above zero is a clash, whether one sibling or several match.
		return count > 0;
	}

	/**
	 * Confirmation callback shared by both before-save handlers; it holds no state, so one static
	 * instance serves every dialog.
	 */
	private static class BeforeActionListener implements EventListener {

		public static BeforeActionListener INSTANCE = new BeforeActionListener();

		public void onEvent(Event rawEvent) throws Exception {
			ConfirmEvent event = (ConfirmEvent) rawEvent;
			Button rtn = event.getResultButton();
			Event fromEvent = event.getFromEvent();

			// OK leaves the originating event as it is; any other button marks it non-continuable
			// so the pending save is cancelled.
			if (rtn != Button.OK) {
				if (fromEvent instanceof BeforeSaveAllEntityEvent) {
					((BeforeSaveAllEntityEvent) fromEvent).setContinuable(false);
				} else if (fromEvent instanceof BeforeSaveEntityEvent) {
					((BeforeSaveEntityEvent) fromEvent).setContinuable(false);
				}
				return;
			}
		}
	}

}
