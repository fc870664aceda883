/*
 * Shows a system's home window with two menu trees that load their children on demand: a flat list
 * of frequently used menus and the full menu hierarchy. The window also lets the user pick a
 * company or factory scope. setEntity must run first: it sets sysId, installs fresh tree models
 * and restores the saved company/factory choice from user settings keyed per system and per
 * desktop. It drops that saved choice when it is no longer among the permitted entries. Picking a
 * new scope saves it, calls each domain system's clearUserOpCF address, reloads the page and
 * notifies the main window. Menu clicks open pages through loadMenuPage, which closes the west
 * panel at once or defers that until the window is next maximized or restored.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.ObjectUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.event.LoadChildrenEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.util.BaseLabels;
import com.ixvito.base.zk.zul.Bandbox;
import com.ixvito.base.zk.zul.DeferredTreeModel;
import com.ixvito.base.zk.zul.EipExt;
import com.ixvito.base.zk.zul.Hlayout;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Tabbox;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.base.zk.zul.Treecell;
import com.ixvito.base.zk.zul.Treeitem;
import com.ixvito.base.zk.zul.Treerow;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.util.RESTUtils;
import com.ixvito.eip.zk.util.MenuUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.MaximizeEvent;
import org.zkoss.zk.ui.event.MinimizeEvent;
import org.zkoss.zk.ui.util.Clients;

public class SysTree1Window extends SysWindow {

	private static final Logger log = LoggerFactory.getLogger(SysTree1Window.class);

	/**
	 * West region that menu clicks close, either directly or through the deferred path.
	 */
	private EipExt.West	west;
	private Tabbox 	tabbox;
	private Tree 	tree;
	private Tree 	usualTree;

	/**
	 * Id of the shown system, taken from the entity in setEntity; it keys the saved settings and
	 * every menu query.
	 */
	private String sysId;

	/**
	 * Picker containers, made visible only when the user has at least one permitted entry of that
	 * kind.
	 */
	private Hlayout compSelSpan;
	private Hlayout factSelSpan;
	/**
	 * Bandboxes show the current choice; the listboxes below them hold the permitted entries.
	 */
	private Bandbox compBbox;
	private Bandbox factBbox;
	private Listbox compLbox;
	private Listbox factLbox;


	@Override
	public void setEntity(MLMapBean entity) {
		super.setEntity(entity);

		sysId = super.getEntityId();

		// New models for each entity, so both trees ask the onLoadChildren handlers again for the
		// new system.
		usualTree.setModel(new DeferredTreeModel());
		tree.setModel(new DeferredTreeModel());

		getCaption().setLabel((String) entity.get("name*"));

		try {
			// For sysId "S1" the keys are "CF_S1" and "CF_S1_" plus the desktop id; the desktop
			// key is read first.
			String varName1 = new StringBuilder("CF_").append(sysId).toString();
			String varName2 = new StringBuilder(varName1).append("_").append(getDesktop().getId()).toString();

			String opCFData = DaoUtils.getUserSetting(dao, userId, varName2);
			// No desktop value yet: fall back to the per-system value and copy it under the
			// desktop key, committing at once.
			if (opCFData == null) {
				opCFData = DaoUtils.getUserSetting(dao, userId, varName1);

				if (opCFData != null) {
					try {
						DaoUtils.updateUserSetting(dao, userId, varName2, opCFData.toString());
						dao.commit();
					} catch(SQLException e) {
						dao.rollback();
						throw e;
					}
				}
			}

			String userOpComp = null;
			String userOpFact = null;
			// Becomes true once stored JSON parses and goes back to false if either stored number
			// matches a permitted row, so the delete below runs only when neither matches (also
			// when there are no permissions at all).
			boolean clearOldOpCFDbData = false;
			if (opCFData != null) {
				try {
					JSONObject json = new JSONObject(opCFData);
					userOpComp = json.optString("comp", null);
					userOpFact = json.optString("fact", null);
					clearOldOpCFDbData = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			List<MapBean> cfPermissions = PermissionUtils.getCFPermission(dao, sysId, userId);

			List<MapBean> comps = new ArrayList<>();
			List<MapBean> facts = new ArrayList<>();
			MapBean userOpCompOfSys = null;
			MapBean userOpFactOfSys = null;
			if (cfPermissions.size() > 0) {
				for (MapBean cf : cfPermissions) {
					// Rows with a comp_no are companies matched on comp_no; every other row is
					// treated as a factory and matched on fact_no.
					if (cf.get("comp_no") != null) {
						comps.add(cf);
						if (userOpComp != null && userOpComp.equals(cf.get("comp_no"))) {
							userOpCompOfSys = cf;
							clearOldOpCFDbData = false;
						}

					} else {
						facts.add(cf);
						if (userOpFact != null && userOpFact.equals(cf.get("fact_no"))) {
							userOpFactOfSys = cf;
							clearOldOpCFDbData = false;
						}
					}
				}
			}

			if (comps.size() > 0) {
				compSelSpan.setVisible(true);
				ListModelList model = new ListModelList(comps);
				compLbox.setModel(model);

				// Selection is set in both the bandbox and the list model so the two agree.
				if (userOpCompOfSys != null) {
					compBbox.setSelectedValue(userOpCompOfSys);
					model.addToSelection(userOpCompOfSys);
				}
			}
			if (facts.size() > 0) {
				factSelSpan.setVisible(true);
				ListModelList model = new ListModelList(facts);
				factLbox.setModel(model);

				if (userOpFactOfSys != null) {
					factBbox.setSelectedValue(userOpFactOfSys);
					model.addToSelection(userOpFactOfSys);
				}
			}

			// stored company/factory is no longer permitted: drop the saved settings
			if (clearOldOpCFDbData) {
				// A failed delete is rolled back and only logged, so the window still finishes
				// loading.
				try {
					dao.execute("delete fwcore.eip_user_setting where user_id=:userId \t" +
							"and ( var_name like :var_name1 \t\t" +
							"or  var_name like :var_name2 ) ",
							MapUtils.newHashMap("userId", userId,
												"var_name1", varName1,
												"var_name2", varName2));
					dao.commit();
				} catch(SQLException e) {
					dao.rollback();
					log.error(e);
				}
			}

		} catch (SQLException e) {
			// Any SQL error from the reads or the desktop-key copy ends loading here with an error
			// box.
			Messagebox.error(log, e);
		}

	}

	public void onClick$compOkBtn() throws Exception {
		onSelectCF(compBbox, compLbox);
	}
	public void onClick$factOkBtn() throws Exception {
		onSelectCF(factBbox, factLbox);
	}
	/**
	 * Shared by both OK buttons. A changed choice is saved, remote sessions are cleared, the page
	 * is reloaded and the main window is told, in that order. Reselecting the current choice only
	 * closes the dropdown, and with nothing selected a warning is shown and the dropdown stays
	 * open.
	 */
	private void onSelectCF(Bandbox bbox, Listbox lbox) throws Exception {
		Listitem item = lbox.getSelectedItem();
		if (item != null) {
			MapBean bean = (MapBean) item.getValue();

			if (!ObjectUtils.equals(bean, bbox.getSelectedValue())) {
				bbox.setSelectedValue(bean);

				updateUserSetting(bean);

				clearUserOpCF();

				loadPage();

				getMainWin().onChangeCF(sysId, bean, this);
			}

			bbox.close();
		} else {
			Messagebox.warn(BaseLabels.getMsgOfMustSelectOne());
		}
	}

	/**
	 * arr[0] is the domain used to list systems and arr[1] the base URL; base "B" and a
	 * CONTEXT_PATH of "/app" give "B/app/clearUserOpCF", called with the user id.
	 */
	private void clearUserOpCF() throws IOException {
		String[] arr = RESTUtils.getRequestURLInfo();
		String domain = arr[0];
		String baseUrl = arr[1];

		List<MapBean> systems = RESTUtils.getAvailableSystemsByDomain(dao, domain);
		for (MapBean system : systems) {
			StringBuilder fullUrlSB = new StringBuilder(baseUrl);
			fullUrlSB.append((String) system.get("CONTEXT_PATH")).append("/clearUserOpCF");
			RESTUtils.clearAPSession(fullUrlSB.toString(), userId);
		}
	}

	/**
	 * Merges the choice into the stored JSON without losing the other key, e.g. {"comp":"C1"} plus
	 * factory F2 gives {"comp":"C1","fact":"F2"}.
	 */
	private JSONObject getUserSettingJson(String varName, MapBean cf) throws Exception {
		String oldData = DaoUtils.getUserSetting(dao, userId, varName);
		JSONObject json;
		if (oldData != null) {
			json = new JSONObject(oldData);
		} else {
			json = new JSONObject();
		}
		if (cf.get("comp_no") != null) {
			json.put("comp", cf.get("comp_no"));
		} else {
			json.put("fact", cf.get("fact_no"));
		}
		return json;
	}

	private void updateUserSetting(MapBean cf) throws Exception {
		String varName1 = new StringBuilder("CF_").append(sysId).toString();
		String varName2 = new StringBuilder(varName1).append("_").append(getDesktop().getId()).toString();

		// Both keys are built before writing, and both writes share one commit; any failure rolls
		// both back and is rethrown.
		JSONObject json1 = getUserSettingJson(varName1, cf);
		JSONObject json2 = getUserSettingJson(varName2, cf);
		try {
			DaoUtils.updateUserSetting(dao, userId, varName1, json1.toString());
			DaoUtils.updateUserSetting(dao, userId, varName2, json2.toString());

			dao.commit();
		} catch(Exception e) {
			dao.rollback();
			throw e;
		}
	}

	/**
	 * Selects the list row whose number matches cf and shows it in the bandbox, or sets the
	 * bandbox to null when none matches; the last match wins since the loop does not stop. Unlike
	 * onSelectCF it saves nothing and tells no one, and the page reloads even when cf is null.
	 */
	void setCF(MapBean cf) {
		if (cf != null) {
			Bandbox bbox;
			Listbox lbox;
			String colName;
			if (cf.get("comp_no") != null) {
				bbox = compBbox;
				lbox = compLbox;
				colName = "comp_no";
			} else {
				bbox = factBbox;
				lbox = factLbox;
				colName = "fact_no";
			}

			ListModelList model = (ListModelList) lbox.getModel();

			MapBean selBean = null;
			for (int i=0; i<model.size(); i++) {
				MapBean bean = (MapBean) model.get(i);

				String no = (String) bean.get(colName);
				if (no != null && no.equals(cf.get(colName))) {
					selBean = bean;
					lbox.setSelectedIndex(i);
				}
			}
			bbox.setSelectedValue(selBean);
		}

		loadPage();
	}

	// ***********************************************
	// usualTree start
	// ***********************************************

	@SuppressWarnings("unchecked")
	public void onLoadChildren$usualTree(ForwardEvent forwardEvent) throws SQLException {
		// Only the root gets children, the user's frequent menus for this system, so every entry
		// is a leaf.
		LoadChildrenEvent event = (LoadChildrenEvent) forwardEvent.getOrigin();

		Object parentEntity = event.getParentEntity();
		Object root = usualTree.getModel().getRoot();
		if (parentEntity == root) {
			List<MLMapBean> datas = (List<MLMapBean>) PermissionUtils.getUsualSysMenus(dao, sysId, userId);
			event.setChildren(datas);
		} else {
			event.setChildren(new ArrayList<MLMapBean>());
		}
	}

	/**
	 * Opens the page without deferring, clears the other tree's selection and closes the west
	 * panel regardless of the auto-close setting.
	 */
	public void onClick$usualTreeitem(ForwardEvent forwardEvent) throws SQLException {
		Treeitem item = (Treeitem) forwardEvent.getOrigin().getTarget();
		MLMapBean bean = (MLMapBean) item.getValue();
		loadMenuPage(bean, null, false);

		tree.clearSelection();

		west.setOpen(false);
	}

	public void onRenderEntity$usualTree(ForwardEvent forwardEvent) {
		// Sets each row's icon on its first cell from the menu bean.
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		Treerow row = (Treerow) event.getContainer();

		Treecell cell = (Treecell) row.getFirstChild();
		cell.setImage(MenuUtils.getMenuIconPath(bean));
	}

	// ***********************************************
	// usualTree end
	// ***********************************************


	// ***********************************************
	// tree start
	// ***********************************************

	@SuppressWarnings("unchecked")
	public void onLoadChildren$tree(ForwardEvent forwardEvent) throws SQLException {
		// The root maps to a null parent id and so yields the top-level menus; other folders list
		// children by their sys_menu_id.
		LoadChildrenEvent event = (LoadChildrenEvent) forwardEvent.getOrigin();

		Object parentEntity = event.getParentEntity();
		MLMapBean parent = null;
		if (parentEntity != tree.getModel().getRoot()) {
			parent = (MLMapBean) parentEntity;
		}

		// url不為空的node就是程式結點
		if (parent != null && !StringUtils.isBlank((String) parent.get("url")) ) {
			event.setChildren(new ArrayList<MLMapBean>());

		} else {
			String parentId = (String) (parent != null ? parent.get("sys_menu_id") : null);
			List<MLMapBean> datas = (List<MLMapBean>) PermissionUtils.getSysMenusForUser(dao, sysId, parentId, userId);

			event.setChildren(datas);
		}
	}

	/**
	 * A node with a url opens its page; a folder toggles open when it has children and has its
	 * selection cleared so folders do not stay selected. The frequent-menu tree's selection is
	 * always cleared.
	 */
	public void onClick$treeitem(ForwardEvent forwardEvent) throws SQLException {
		Treeitem item = (Treeitem) forwardEvent.getOrigin().getTarget();

		Object entity = item.getValue();
		MLMapBean bean = (MLMapBean) entity;
		if (bean != null && !StringUtils.isBlank((String) bean.get("url"))) {
			loadMenuPage(bean, null, false);
		} else {
			if (item.getTreechildren() != null) {
				item.setOpen(! item.isOpen());
			}

			tree.clearSelection();
		}

		usualTree.clearSelection();
	}

	/**
	 * Reads the auto-close choice from the session attribute.
	 */
	private boolean isAutoCloseMenu() {
		Boolean isAutoCloseMenu = (Boolean) session.getAttribute("com.ixvito.eip.HomePageV2.autoCloseMenu");
		return isAutoCloseMenu;
	}
	/**
	 * Set by deferred loadMenuPage calls (restorePage passes true); doDeferCloseWest reads it and
	 * resets it.
	 */
	boolean deferCloseWest=false;
	@Override
	void loadMenuPage(MLMapBean menu, String qString, boolean deferCloseWest) throws SQLException {
		super.loadMenuPage(menu, qString);

		if (isAutoCloseMenu()) {
			if (deferCloseWest) {
				this.deferCloseWest= deferCloseWest;
			} else {
				if (west.isOpen()) {
					west.setOpen(false);
				} else {
					Clients.evalJavaScript("fn_hideMenu()");
				}
			}
		}
	}
	/**
	 * Target of the echo event sent by doDeferCloseWest.
	 */
	public void onTriggerHideMenu() {
		west.setOpen(false);
	}

	@Override
	public void onMaximize(MaximizeEvent event) {
		super.onMaximize(event);
		if (event.isMaximized()) {
			doDeferCloseWest();
		}
	}
	@Override
	public void onMinimize(MinimizeEvent event) {
		// Restoring from minimized runs any deferred close.
		super.onMinimize(event);
		if (!event.isMinimized()) {
			doDeferCloseWest();
		}
	}
	/**
	 * Runs only when the flag is set and the window is visible, and clears the flag even if west
	 * is already closed. The close goes through a ZK echo event, so it happens in a following
	 * request handled by onTriggerHideMenu.
	 */
	private void doDeferCloseWest() {
		if (deferCloseWest && this.isVisible()) {
			deferCloseWest=false;
			if (west.isOpen()) {
				Events.echoEvent("onTriggerHideMenu", this, null);
			}
		}
	}

	public void onRenderEntity$tree(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		Treerow row = (Treerow) event.getContainer();

		// Level-0 rows get the leaderTree style class.
		int level = row.getTreeitem().getLevel();
		if (level == 0) {
			row.setSclass("leaderTree");
		}
		Treecell cell = (Treecell) row.getFirstChild();
		cell.setImage(MenuUtils.getMenuIconPath(bean));
	}

}
