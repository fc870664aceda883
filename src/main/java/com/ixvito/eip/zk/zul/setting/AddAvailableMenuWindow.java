/*
 * Shows a modal dialog with a menu tree that loads one level at a time, lets the user tick menu
 * entries to add to a role, and posts the ticked entries back to a caller. onCreate gives the tree
 * a DeferredTreeModel, and each expansion fires onLoadChildren$menuTree, which queries the
 * children of that node and returns them through the event. onRenderEntity$menuTree then styles
 * each row, onCheck$chooseChkbox keeps chooseBean in step with the checkboxes, and onClick$okBtn
 * sorts the picks and posts them to mainComp. sysId, roleId, parentRoleId, mainComp and
 * returnEntitiesMethodNm must be set through the setters before the first expansion and before OK,
 * because the queries and the returned event read them.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.event.LoadChildrenEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.DeferredTreeModel;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.base.zk.zul.Treeitem;
import com.ixvito.base.zk.zul.Treerow;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.comparator.MenuSeqComparator;
import com.ixvito.eip.conf.SysConf;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

public class AddAvailableMenuWindow extends ModalWindow {

	private static final Logger log = LoggerFactory.getLogger(AddAvailableMenuWindow.class);
	private Tree menuTree;
	private DAO dao;
	private Component mainComp;
	private String roleId;
	private String parentRoleId;
	private String sysId;
	/**
	 * Only the keys are read, by the containsKey check at render time; a menu whose SYS_MENU_ID is
	 * a key is shown disabled. setExcluedAdd replaces this map with the caller's instance.
	 */
	private Map<String, Integer> excluedAddedMenu = new HashMap<String, Integer>();
	private String returnEntitiesMethodNm;
	/**
	 * 使用者勾選的結果集
	 */
	private MapBean chooseBean = new MapBean();

	@Override
	public void onCreate() throws SQLException {
		dao = new DAO(SysConf.getDsName());
		menuTree.setModel(new DeferredTreeModel());
	}

	/**
	 * Answers a tree expansion with the child rows of the expanded node. A leaf, or a parent that
	 * is not an MLMapBean, gets an empty list, so no child nodes are created.
	 */
	public void onLoadChildren$menuTree(final ForwardEvent forwardEvent)
			throws SQLException {
		LoadChildrenEvent event = (LoadChildrenEvent) forwardEvent.getOrigin();
		Object parent = event.getParentEntity();
		// root = menuTree之模型資料內容物的根節點值
		Object root = menuTree.getModel().getRoot();
		List<MLMapBean> datas = new ArrayList<MLMapBean>();
		// 查出目前使用者權限可用之功能ID清單
		if (parent == root) {
			// At the root the menu parent id passed to the query is null, and the SQL then matches
			// rows whose PARENT_ID IS NULL. When parentRoleId equals sysId (ignoring case), every
			// enabled menu of the system is offered. Otherwise only menus granted to the parent
			// role are offered. parentRoleId must not be null here.
			if (parentRoleId.equalsIgnoreCase(sysId)) {
				datas = this.getRootRoleUseMenuQueryResult(null);
			} else {
				datas = this.getParentRoleAvailableMenuQueryResult(null);
			}
		} else {
			if (parent != null && (parent instanceof MLMapBean)) {
				MLMapBean parentBean = (MLMapBean) parent;
				String menuParentId = (String) parentBean.get("SYS_MENU_ID");
				//如果為menu樹中parent資料夾的節點,則其下面還有子節點值,若為功能連結的末端節點則不會有子節點值
				if ((Boolean) parentBean.get("IS_FOLDER")) {
					String parentSeq = (String) parentBean.get("NEW_SEQ");
					String parentTreePathNm = (String) parentBean.get("TREE_PATH_NM");
					String parentNm = (String) parentBean.get("NAME*");

					if (parentRoleId.equalsIgnoreCase(sysId)) {
						datas = this.getRootRoleUseMenuQueryResult(menuParentId);
					} else {
						datas = this.getParentRoleAvailableMenuQueryResult(menuParentId);
					}

					for (MLMapBean childBean : datas) {
						String childSeq = (String) childBean.get("NEW_SEQ");
						// Each level prefixes the parent's composite sequence. For example, a
						// child with SEQ 12 under a parent whose NEW_SEQ is "3" gets "312", and
						// its own children then start with "312".
						childBean.putAsInitial("NEW_SEQ",parentSeq + childSeq);

						String childTreePathNm;
						if (parentTreePathNm != null) {
							// Builds the breadcrumb from the parent's path and name. For a parent
							// with path "A" and name "B", the children get "A >B". Children of a
							// top-level node, which has no path, get just "B".
							childTreePathNm = parentTreePathNm+ " >" + parentNm;
						} else {
							childTreePathNm = parentNm;
						}
						childBean.putAsInitial("TREE_PATH_NM", childTreePathNm);
					}
				}
			}
		}
		//將datas放置到event中回傳至Treeitem中等待產生節點的動作
		event.setChildren(datas);
	}

	/**
	 * Returns the enabled menus of sysId under the given parent, ordered by SEQ. It includes
	 * folders (empty URL) and non-public entries that have a URL. IS_ROLE_SELETED is 'Y' when
	 * roleId already has a row for that menu in EIP_ROLE_MENU.
	 */
	private List<MLMapBean> getRootRoleUseMenuQueryResult(String menuParentId)
			throws SQLException {
		List<MLMapBean> beans = dao.query(
				new StringBuilder(
						"SELECT SM.SYS_MENU_ID,SM.SEQ,SM.PARENT_ID,TO_CHAR(SM.SEQ) AS NEW_SEQ,")
						.append("	CASE WHEN (SM.URL IS NULL OR LENGTH(SM.URL)= 0) THEN 'Y' ELSE 'N' END AS IS_FOLDER, ")
						.append("	CASE WHEN EXISTS (SELECT RM.* FROM FWCORE.EIP_ROLE_MENU RM ")
						.append("		WHERE RM.ROLE_ID = :ROLE_ID AND RM.SYS_MENU_ID=SM.SYS_MENU_ID) ")
						.append("		THEN 'Y' ELSE 'N' END AS IS_ROLE_SELETED, ")
						.append("	SM.NAME_ZH_TW , SM.NAME_ZH_CN , SM.NAME_EN , SM.NAME_VI_VN, ")
						.append("	SM.NAME_IN_ID , SM.NAME_JA_JP , SM.NAME_KO_KR ,SM.IS_DISABLED ")
						.append("FROM FWCORE.EIP_SYS_MENU SM WHERE SM.SYS_ID=:SYSID AND SM.IS_DISABLED='N' ")
						.append("	AND (SM.URL IS NULL OR LENGTH(SM.URL)= 0 ")
						.append("OR ( SM.IS_PUBLIC ='N' AND LENGTH(SM.URL)<>0 ) ")
						.append(") ")
						.append("	AND ((SM.PARENT_ID IS NULL AND :MENU_PARENT_ID IS NULL) ")
						.append("		OR SM.PARENT_ID = :MENU_PARENT_ID) ")
						.append("ORDER BY SM.SEQ ").toString(),
				MapUtils.newHashMap("SYSID", sysId, "MENU_PARENT_ID",menuParentId, "ROLE_ID", roleId), -1, -1,
				true,
				MapUtils.newHashMap("IS_FOLDER", Boolean.class),
				MLMapBean.class);
		return beans;
	}

	/**
	 * Same filter as the root-role query, but a left join to the parent role's EIP_ROLE_MENU rows
	 * with LIMIT_ITEM_ID=0 keeps only menus that the parent role holds, plus rows whose URL is
	 * null. Folders are therefore always listed, even when the parent role holds nothing beneath
	 * them.
	 */
	private List<MLMapBean> getParentRoleAvailableMenuQueryResult(
			String menuParentId) throws SQLException {
		List<MLMapBean> beans = dao
				.query(new StringBuilder(
						"SELECT SM.SYS_MENU_ID,SM.SEQ,SM.PARENT_ID,TO_CHAR(SM.SEQ) AS NEW_SEQ,")
						.append("	SM.NAME_ZH_TW , SM.NAME_ZH_CN , SM.NAME_EN , SM.NAME_VI_VN, ")
						.append("	SM.NAME_IN_ID , SM.NAME_JA_JP , SM.NAME_KO_KR ,SM.IS_DISABLED , ")
						//若有父節點資料&&子功能連結的選單URL在父角色中有分配到權限,就可以分配給子角色
						.append("	CASE WHEN (SM.URL IS NULL OR LENGTH(SM.URL)= 0) ")
						.append("		THEN 'Y' ELSE 'N' END AS IS_FOLDER, ")
						.append("	CASE WHEN EXISTS (SELECT RM2.* FROM FWCORE.EIP_ROLE_MENU RM2 ")
						.append("		WHERE RM2.ROLE_ID = :ROLE_ID AND RM2.SYS_MENU_ID=SM.SYS_MENU_ID) ")
						.append("		THEN 'Y' ELSE 'N' END AS IS_ROLE_SELETED ")
						.append("FROM FWCORE.EIP_SYS_MENU SM ")
						.append("	LEFT OUTER JOIN FWCORE.EIP_ROLE_MENU RM ")
						.append("		ON SM.SYS_MENU_ID = RM.SYS_MENU_ID AND RM.ROLE_ID=:PARENT_ROLE_ID AND RM.LIMIT_ITEM_ID=0 ")
						.append("WHERE SM.SYS_ID=:SYSID AND SM.IS_DISABLED='N' ")
						.append("	AND (SM.URL IS NULL OR LENGTH(SM.URL)= 0 ")
						.append("OR (SM.IS_PUBLIC ='N' AND LENGTH(SM.URL)<>0 ) ")
						.append(") ")
						.append("	AND ((SM.PARENT_ID IS NULL AND :MENU_PARENT_ID IS NULL) ")
						.append("		OR SM.PARENT_ID = :MENU_PARENT_ID) ")
						.append("	AND (RM.ROLE_ID IS NOT NULL ")
						.append("OR SM.URL IS NULL) ")
						.append("ORDER BY SM.SEQ ").toString(),
						MapUtils.newHashMap("SYSID", sysId, "MENU_PARENT_ID",menuParentId, "ROLE_ID", roleId,
										"PARENT_ROLE_ID",parentRoleId), -1,-1, true,
										MapUtils.newHashMap("IS_FOLDER",Boolean.class), MLMapBean.class);
		return beans;
	}

	/**
	 * Greys out and disables the checkbox of menus that roleId already has or that the caller
	 * excluded. Folders stay in the tree for navigation but get no visible checkbox, so only leaf
	 * entries can be ticked.
	 */
	public void onRenderEntity$menuTree(final ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = (MLMapBean) event.getEntity();
		Treerow row = (Treerow) event.getContainer();
		Checkbox chooseChkbox = (Checkbox) row.getComponent("chooseChkbox");
		Label menuNmLb = (Label) row.getComponent("menuNmLb");
		//如果為該權限群之功能則disabled選擇按鈕
		if ((Boolean) bean.get("IS_ROLE_SELETED")
				|| excluedAddedMenu.containsKey(bean.get("SYS_MENU_ID"))) {
			//checkbox disabled
			chooseChkbox.setDisabled(true);
			//label的顯示顏色改變
			menuNmLb.setStyle("color:LightSlateGray;");
			chooseChkbox.setStyle("color:LightSlateGray;");
		}
		//若為資料夾則visible = false
		if ((Boolean) bean.get("IS_FOLDER")) {
			chooseChkbox.setVisible(false);
		}
	}

	/**
	 * Assumes the checkbox sits three levels below its Treeitem. The item's value is the bean
	 * rendered for that row.
	 */
	public void onCheck$chooseChkbox(final ForwardEvent forwardEvent) {
		//選取的按鈕
		Checkbox chooseChkbox = (Checkbox) forwardEvent.getOrigin().getTarget();
		//取得選取節點物件
		Treeitem item = (Treeitem) chooseChkbox.getParent().getParent().getParent();
		//取得選取節點的結果集
		MLMapBean bean = (MLMapBean) item.getValue();
		//如果為選擇狀態則將選取資料塞到chooseBean MapBean中
		if (chooseChkbox.isChecked()) {
			// Keyed by SYS_MENU_ID, so ticking the same entry again overwrites it instead of
			// duplicating it, and unticking removes it.
			chooseBean.put(bean.get("SYS_MENU_ID").toString(), bean);
		} else {
			//非選擇狀態移除chooseBean MapBean中的資料
			chooseBean.remove(bean.get("SYS_MENU_ID").toString());
		}
	}

	public void onClick$closeBtn() {
		detach();
	}

	/**
	 * With nothing ticked, the window just closes and no event is sent. Events.postEvent queues
	 * the event, so mainComp handles it after this handler returns and the window has been
	 * detached.
	 */
	public void onClick$okBtn(final ForwardEvent forwardEvent)
			throws SQLException {
		if (chooseBean.size() > 0) {
			// chooseBean keeps no order, so the picks are sorted with MenuSeqComparator before
			// they are returned.
			List<MLMapBean> returnBeans = new ArrayList<MLMapBean>();
			//取得chooseBean map中的所有key,並從key取其value
			for (String key : chooseBean.getColNames()) {
				MLMapBean addBean = (MLMapBean) chooseBean.get(key);
				returnBeans.add(addBean);
			}
			//以MenuSeqComparator的sequence順序排序資料
			Collections.sort(returnBeans,new MenuSeqComparator());
			//將return的結果集以returnEntitiesMethodNm事件傳回設定之mainComp
			Events.postEvent(returnEntitiesMethodNm, mainComp, returnBeans);
		}
		detach();
	}

	public void setMainComp(Component mainComp) {
		this.mainComp = mainComp;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public void setParentRoleId(String parentRoleId) {
		this.parentRoleId = parentRoleId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public void setReturnEntitiesMethodNm(String returnEntitiesMethodNm) {
		this.returnEntitiesMethodNm = returnEntitiesMethodNm;
	}

	public void setExcluedAdd(Map<String, Integer> excluedAdd) {
		this.excluedAddedMenu = excluedAdd;
	}

}
