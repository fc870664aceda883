/*
 * Shows a modal list of every role under one role tree path, with its add, modify, delete, PDF and
 * ODS flags for one menu and limit item, and writes the user's changes back to
 * FWCORE.EIP_ROLE_MENU. The caller sets the context through setDatasToAdjustPermissWin, onCreate
 * loads the rows with toCreateDatas, and the list renders each row through onRenderEntity$ebox.
 * Rows arrive ordered by tree path and carry a STRATUM depth, so the walks over neighbouring list
 * items find a row's parent as the nearest earlier row one level up, and its descendants as the
 * following deeper rows. The check handlers keep a row's checkboxes visible only where its parent
 * allows them, and onSaveAllEntity$ebox commits all inserts, updates and deletes at once or rolls
 * them all back.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Div;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistcell;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listheader;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

public class AdjustPermissionWindow extends ModalWindow {

	private static final Logger log = LoggerFactory.getLogger(AdjustPermissionWindow.class);
	
	private Listheader openHeader;
	private Elistbox ebox;
	
	private DAO dao;
	
	private Component mainComp;
	private Label infoLb;
	/**
	 * Tree path of the subtree's root role; it is both the LIKE prefix that selects the roles and
	 * the text stripped from each TREE_PATH to get the relative path.
	 */
	private String roleTreePath;
	private String sysMenuId;
	private String eventName;
	/**
	 * When 0, every role in the subtree is listed and the choose column is shown; otherwise only
	 * roles that already hold a row for this limit item are listed.
	 */
	private int limitId;
	/**
	 * Cache of a parent role's EIP_ROLE_MENU row, filled on the first top-level row whose parent
	 * is not SYS_ID; it stays empty until then and is reused for all later top-level rows.
	 */
	private MapBean topRoleParentBean = new MapBean();
	/**
	 * The five flag columns, in the same order as the five checkbox cells after "cell" and the
	 * compNm array in toCompareParentPermissions; the loops over them run from 0 to 4.
	 */
	private String[] permissColNm = { "CAN_ADD", "CAN_MODIFY", "CAN_DELETE",
			"CAN_TOPDF", "CAN_TOODS" };
	
	/**
	 * The header two siblings before openHeader, found and hidden once on the first render.
	 */
	private Component copt;
	
	@Override
	public void onCreate() throws SQLException {
		// The DAO must exist before toCreateDatas runs, and the query reads roleTreePath,
		// sysMenuId and limitId, so setDatasToAdjustPermissWin has to be called before this event.
		dao = new DAO(SysConf.getDsName());
		this.toCreateDatas();
	}
	
	/**
	 * Stores the context that the query and the save need and fills the info label; the choose
	 * column (openHeader) is visible only when limitId is 0.
	 */
	public void setDatasToAdjustPermissWin(Component mainComp,String eventName
			,String roleTreePath,String SysMenuId, int limitId,String menuNm,String masterDetailNm) throws SQLException{
		this.mainComp = mainComp;
		this.eventName = eventName;
		
		infoLb.setValue(Labels.getLabel("eip.setting.infoicon.eachRoleAtMenuPermission",new Object[]{menuNm,masterDetailNm}));
		
		this.roleTreePath = roleTreePath;
		this.sysMenuId = SysMenuId;
		this.limitId = limitId;
		if(limitId == 0){
			openHeader.setVisible(true);
		}else{
			openHeader.setVisible(false);
		}
	}
	/**
	 * REPLACE strips the root path from each TREE_PATH. The LEFT JOIN sets IS_CHOOSE to 'Y' where
	 * the role already has a row for this menu and limit item. The WHERE clause keeps unmatched
	 * roles only when limitId is 0.
	 */
	public void toCreateDatas() throws SQLException{
		
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT R.PARENT_ROLE_ID,R.SYS_ID,R.ROLE_ID,R.IS_DISABLED, ");
		buf.append("	REPLACE(R.TREE_PATH,:TREE_PATH) AS REMNANT_TREEPATH, ");
		buf.append("	R.NAME_ZH_TW ,R.NAME_ZH_CN ,R.NAME_EN ,R.NAME_VI_VN, ");
		buf.append("	R.NAME_IN_ID ,R.NAME_JA_JP ,R.NAME_KO_KR, ");
		buf.append("	RM.SYS_MENU_ID,RM.LIMIT_ITEM_ID, ");
		buf.append("	RM.CAN_ADD, RM.CAN_MODIFY, RM.CAN_DELETE, RM.CAN_TOPDF, RM.CAN_TOODS, ");
		buf.append("	CASE WHEN (RM.SYS_MENU_ID IS NULL AND RM.LIMIT_ITEM_ID IS NULL) ");
		buf.append("		THEN 'N' ELSE 'Y' END AS IS_CHOOSE ");
		buf.append("FROM FWCORE.EIP_ROLE R ");
		buf.append("	LEFT JOIN FWCORE.EIP_ROLE_MENU RM ");
		buf.append("		ON R.ROLE_ID = RM.ROLE_ID ");
		buf.append("			AND RM.SYS_MENU_ID = :SYS_MENU_ID ");
		buf.append("			AND RM.LIMIT_ITEM_ID =:LIMIT_ITEM_ID ");
		buf.append("WHERE R.TREE_PATH LIKE :TREE_PATH ||'%' ");
		buf.append("	AND ( ");
		buf.append("		( :LIMIT_ITEM_ID <> 0 AND RM.SYS_MENU_ID IS NOT NULL ");
		buf.append("			AND RM.LIMIT_ITEM_ID IS NOT NULL ) ");
		buf.append("		OR :LIMIT_ITEM_ID = 0 ) ");
		buf.append("ORDER BY R.TREE_PATH ");
		
		MapBean args = MapUtils.newHashMap("SYS_MENU_ID",sysMenuId
				,"LIMIT_ITEM_ID",limitId,"TREE_PATH",roleTreePath);
		
		List<MLMapBean> beans = dao.query(buf.toString(), args ,-1,-1,true
				,MapUtils.newHashMap("LIMIT_ITEM_ID",Integer.class),MLMapBean.class);
		
		for (MLMapBean bean : beans) {
			String treePath = bean.get("REMNANT_TREEPATH");
			// Depth below the root is the number of '/' left in the relative path; the role whose
			// path equals roleTreePath has nothing left and gets 0.
			int stratum = this.getStratumNumber(treePath);
			bean.putAsInitial("STRATUM", stratum);
			
			// Indentation for the role name is stratum-1 full-width spaces followed by "└ ":
			// stratum 2 gives one space and the corner, and stratum 0 gives an empty string.
			StringBuilder space = new StringBuilder();
			int stratumCutOne = stratum - 1;
			for (int i = 0; i < stratum; i++) {
				if(i == stratumCutOne)
					space.append("└ ");
				else
					space.append("　");
			}
			bean.putAsInitial("SPACE", space.toString());
			// The choice as loaded; at save time it is compared with IS_CHOOSE to choose between
			// update, delete and insert.
			bean.putAsInitial("ORGINAL_CHOOSE", bean.get("IS_CHOOSE"));
			
			// Roles without a joined row have null flags; setting them to false gives the
			// checkboxes and the later Boolean casts a value.
			for (int i = 0; i < 5; i++) {
				if(bean.get(permissColNm[i]) == null){
					bean.putAsInitial(permissColNm[i], false);
				}
			}
			
		}
	
		ebox.setModel(new ListModelList<>(beans));
	}
	/**
	 * Counts the '/' characters: null gives 0, and a path with two slashes gives 2.
	 */
	public int getStratumNumber(String treePath) {
		int stratum = 0;
		if (treePath != null) {
			for (char w : treePath.toCharArray()) {
				if (w == '/')
					stratum += 1;
			}
			return stratum;
		} else {
			return stratum;
		}
	}
	public void onRenderEntity$ebox(ForwardEvent forwardEvent){
		
		// Runs once per window, because copt stays set after the first render.
		if(copt==null){
			//控制此權限的checkbox只顯示給系統角色看
			copt =  this.openHeader.getPreviousSibling().getPreviousSibling();
			if(copt instanceof Listheader){
				Listheader ctrlCol = (Listheader)copt;
				ctrlCol.setVisible(false);
			}
		}
		RenderEntityEvent event = (RenderEntityEvent)forwardEvent.getOrigin();
		
		try{
			Elistitem item = (Elistitem)event.getContainer();
			MLMapBean bean = (MLMapBean)event.getEntity();
			if (event.isEditableMode()) {
				
				//已選取的角色依父階權限控制五個checkbox，未選取的則全部隱藏
				if( (Boolean)bean.get("IS_CHOOSE") ){
					this.toCheckParentRoleStratumAndContrlCheckboxes(bean,item,true);
				}else{
					this.setTheFiveCheckboxsDisable(item, true);
					// A child row's choose checkbox shows only if its parent row was chosen when
					// the list was loaded.
					if((Integer)bean.get("STRATUM") > 0)
						this.lookForParentOpenCheckbox((Integer)bean.get("STRATUM"),item, true);
				}
			}//if editmode
			
			// Disabled roles are greyed. In read-only mode every label cell from "cell" onward is
			// greyed too, up to the first sibling that is not an Elistcell.
			if( (Boolean)bean.get("IS_DISABLED") ){
				Div roleDiv = (Div)item.getComponent("roleDiv");
				roleDiv.setStyle("color:LightSlateGray;");
				if(event.isReadOnlyMode()){
					Component comp = item.getComponent("cell");
					Elistcell cell;
					Component nextCoT;
					do {
						cell = (Elistcell)comp;
						Label child = (Label)cell.getFirstChild();
						child.setStyle("color:LightSlateGray;");
						nextCoT = cell.getNextSibling();
						comp = nextCoT;
					} while (nextCoT instanceof Elistcell);
				}
			}
		}catch(Exception e){
			// Any failure while rendering, including a failed parent lookup, is raised as a
			// UiException.
			throw new UiException(e);
		}
		
	}
	
	/**
	 * Hides the same header as the first render does, but looks it up again instead of using copt.
	 */
	public void onOpen(){
		Component copt =  this.openHeader.getPreviousSibling().getPreviousSibling();
		if(copt instanceof Listheader){
			Listheader ctrlCol = (Listheader)copt;
			ctrlCol.setVisible(false);
		}
	}
	/**
	 * Stratum 0 rows are the top of the list, so their parent role is not in the list: a parent
	 * equal to SYS_ID allows all five boxes, and otherwise the parent's stored row decides. Deeper
	 * rows find their parent in the list, and isOnRendering chooses stored values over live
	 * checkboxes.
	 */
	public void toCheckParentRoleStratumAndContrlCheckboxes(MLMapBean bean
				,Elistitem item,boolean isOnRendering)throws SQLException{
		int stratum = (Integer)bean.get("STRATUM");

		if(stratum == 0){
			if( bean.get("PARENT_ROLE_ID").equals(bean.get("SYS_ID")) ){
				this.setTheFiveCheckboxsDisable(item, false);
			}else{
				//第一个父角色权限放缓存
				if(topRoleParentBean.size()==0){
					// Queried only while the cache is empty, so every later stratum-0 row reuses
					// the first parent's row.
					topRoleParentBean = (MapBean)dao.queryUnique("SELECT RM.* "
							+ "FROM FWCORE.EIP_ROLE_MENU RM "
							+ "WHERE RM.ROLE_ID = :PARENT_ROLE_ID "
							+ " AND RM.SYS_MENU_ID=:SYS_MENU_ID "
							+ " AND RM.LIMIT_ITEM_ID=:LIMIT_ITEM_ID "
							, MapUtils.newHashMap("PARENT_ROLE_ID",bean.get("PARENT_ROLE_ID")
									,"SYS_MENU_ID",sysMenuId
									,"LIMIT_ITEM_ID",limitId), true
									,MapUtils.newHashMap("LIMIT_ITEM_ID",Integer.class));
				}
				this.toCompareParentPermissions(topRoleParentBean,item);
			}
		}else{
			this.lookForParentCheckPermission(stratum,item,isOnRendering);
		}
	}
	//依父角色的權限值顯示或隱藏子層的checkbox
	public void setChildLayerPermissionCheckbox(Object parentValue,Elistitem item,String CompNm){
		if( (Boolean)parentValue ){
			((Checkbox)item.getComponent(CompNm)).setVisible(true);
		}else{
			((Checkbox)item.getComponent(CompNm)).setVisible(false);
		}
	}
	/**
	 * Shows each of the child's five checkboxes only where the parent's stored flag is true.
	 */
	public void toCompareParentPermissions(MapBean parentBean,Elistitem childItem){
		this.setChildLayerPermissionCheckbox(parentBean.get("CAN_ADD"), childItem, "addChkbox");
		this.setChildLayerPermissionCheckbox(parentBean.get("CAN_MODIFY"), childItem, "modifyChkbox");
		this.setChildLayerPermissionCheckbox(parentBean.get("CAN_DELETE"), childItem, "deleteChkbox");
		this.setChildLayerPermissionCheckbox(parentBean.get("CAN_TOPDF"), childItem, "pdfChkbox");
		this.setChildLayerPermissionCheckbox(parentBean.get("CAN_TOODS"), childItem, "xlsChkbox");
	}
	/**
	 * Reads the parent's five live checkboxes from the five cells after "cell" and pairs them by
	 * position with compNm, so the cell order must match that array.
	 */
	public void toCompareParentPermissions(Elistitem parentItem,Elistitem childItem){
		Component cell = parentItem.getComponent("cell");
		Checkbox parentChkbox;
		String[] compNm = {"addChkbox","modifyChkbox","deleteChkbox","pdfChkbox","xlsChkbox"};
		for (int i =0; i <5; i++) {
			cell = cell.getNextSibling();
			parentChkbox = (Checkbox)cell.getLastChild();
			((Checkbox)childItem.getComponent(compNm[i])).setVisible(parentChkbox.isChecked());
		}
	}
	/**
	 * Rows are in tree-path order, so the parent is the nearest earlier row whose stratum is one
	 * less. The walk stops when it finds that row or reaches a shallower one. For strata 0,1,2,1,
	 * the last row steps back past 2 and 1 and stops at 0.
	 */
	public void lookForParentCheckPermission(int stratum,Elistitem item
			,boolean isOnRendering){
	
		Elistitem previousItem = (Elistitem)item.getPreviousSibling();
		MapBean previousBean = (MapBean)previousItem.getValue();
		int previousStratum = (Integer)previousBean.get("STRATUM");
		int parentStratum = stratum-1;
		
		while(true){
			if(previousStratum == parentStratum){
				//繪製畫面時以父角色資料判斷，其餘以父角色的checkbox判斷
				if(isOnRendering){
					this.toCompareParentPermissions(previousBean,item);
				}else{
					this.toCompareParentPermissions(previousItem,item);
				}
				break;
			}else{
				previousItem = (Elistitem)previousItem.getPreviousSibling();
				previousBean = (MapBean)previousItem.getValue();
				previousStratum = (Integer)previousBean.get("STRATUM");
				if(previousStratum < parentStratum){
					break;
				}
			}
		}
	}
	/**
	 * The same backward parent search. While rendering, the row's choose checkbox takes its
	 * visibility from the parent's loaded IS_CHOOSE; otherwise it takes it from the parent's live
	 * choose checkbox.
	 */
	public void lookForParentOpenCheckbox(int stratum,Elistitem item
			,boolean isOnRendering){
		
		Elistitem previousItem = (Elistitem)item.getPreviousSibling();
		MapBean previousBean = (MapBean)previousItem.getValue();
		int previousStratum = (Integer)previousBean.get("STRATUM");
		int parentStratum = stratum-1;
		
		while(true){
			if(previousStratum == parentStratum){
				Checkbox opneChkbox = (Checkbox)item.getComponent("opneChkbox");
				if(isOnRendering){
					opneChkbox.setVisible((Boolean)previousBean.get("IS_CHOOSE"));
				}else{
					Checkbox parentChkbox = (Checkbox)previousItem.getComponent("opneChkbox");
					opneChkbox.setVisible(parentChkbox.isChecked());
				}
				
				break;
			}else{
				previousItem = (Elistitem)previousItem.getPreviousSibling();
				previousBean = (MapBean)previousItem.getValue();
				previousStratum = (Integer)previousBean.get("STRATUM");
				if(previousStratum < parentStratum){
					break;
				}
			}
		}
	}
	
	/**
	 * @param item
	 * @param isAllDisable true:將五個chkbox都disable，並且unCheck before-mentioned
	 * false:將所有皆設為 enable
	 */
	public void setTheFiveCheckboxsDisable(Elistitem item,boolean isAllDisable){
		Component cell = item.getComponent("cell");
		Checkbox chkbox;
		for (int i = 0; i < 5; i++) {
			cell = cell.getNextSibling();
			chkbox = (Checkbox)cell.getLastChild();
			// Despite the parameter name, the boxes are hidden, not disabled; hiding also unchecks
			// them, and showing keeps their checked state.
			chkbox.setVisible(!isAllDisable);
			if(isAllDisable)
				chkbox.setChecked(false);
		}
	}
	/**
	 * Choosing a role applies its parent's live limits to its five boxes, and unchoosing hides and
	 * clears them. The following descendant rows change too: direct children show their choose box
	 * only while this one is checked, and every other descendant is hidden, unchecked and has its
	 * five boxes cleared. Checking a stratum 1 row shows the stratum 2 choose boxes and clears the
	 * stratum 3 rows. The walk ends at the first row of stratum 1 or less, or at the end of the
	 * list.
	 */
	public void onCheck$opneChkbox(ForwardEvent forwardEvent) throws SQLException{
		
		Checkbox openChkbox = (Checkbox)forwardEvent.getOrigin().getTarget();
		// The checkbox sits in a cell inside the list item, so the item is reached through two
		// getParent calls.
		Elistitem item = (Elistitem)openChkbox.getParent().getParent();
		MLMapBean bean = (MLMapBean)item.getValue();
		
		if(openChkbox.isChecked()){
			this.toCheckParentRoleStratumAndContrlCheckboxes(bean,item,false);
		}else{
			this.setTheFiveCheckboxsDisable(item, true);
		}
		
		int childStratum = (Integer)bean.get("STRATUM") + 1;
		Elistitem nextItem;
		int nextStratum;
		
		Object nextItemObject = item.getNextSibling();
		if(!(nextItemObject instanceof Elistitem)){
			return;
		}else{
			nextItem = (Elistitem)nextItemObject;
		}
		nextStratum = (Integer)((MLMapBean)nextItem.getValue()).get("STRATUM");
		
		while(true){
			
			if(nextStratum >= childStratum ){
				
				Checkbox childOpenChkbox = (Checkbox)nextItem.getComponent("opneChkbox");
				
				if(openChkbox.isChecked() && nextStratum == childStratum){
					childOpenChkbox.setVisible(true);
				}else{
					//沒被選到的角色或較內層的角色權限都被disable
					childOpenChkbox.setVisible(false);
					childOpenChkbox.setChecked(false);
					
					this.setTheFiveCheckboxsDisable(nextItem, true);
				}
			}else{
				break;
			}
			
			nextItemObject = nextItem.getNextSibling();
			if(!(nextItemObject instanceof Elistitem)){
				break;
			}else{
				nextItem = (Elistitem)nextItemObject;
			}
			nextStratum = (Integer)((MapBean)nextItem.getValue()).get("STRATUM");
		}
	}
	
	//控制子階層的(新增、修改、刪除..)權限
	public void lookForChildrenToContrlDisabled(Elistitem item,int stratum
			,String compNm,boolean isCheck){
		Elistitem nextItem;
		int nextStratum;
		
		Object nextItemObject = item.getNextSibling();
		if(!(nextItemObject instanceof Elistitem)){
			return;
		}else{
			nextItem = (Elistitem)nextItemObject;
		}
		nextStratum = (Integer)((MLMapBean)nextItem.getValue()).get("STRATUM");
		
		while(true){
			
			if(nextStratum > stratum ){
				
				Checkbox childOpenChkbox = (Checkbox)nextItem.getComponent("opneChkbox");
				Checkbox childChkbox = (Checkbox)nextItem.getComponent(compNm);
				
				if(isCheck && childOpenChkbox.isChecked()
						&& nextStratum == stratum+1){
					childChkbox.setVisible(isCheck);
				}else if(!isCheck && childOpenChkbox.isChecked()){
					childChkbox.setVisible(isCheck);
					childChkbox.setChecked(isCheck);
				}
			}else {
				break;
			}
			
			nextItemObject = nextItem.getNextSibling();
			if(!(nextItemObject instanceof Elistitem)){
				break;
			}else{
				nextItem = (Elistitem)nextItemObject;
			}
			nextStratum = (Integer)((MapBean)nextItem.getValue()).get("STRATUM");
		}
	}
	/**
	 * The five flag handlers differ only in the checkbox name they pass on.
	 */
	public void onCheck$addChkbox(ForwardEvent forwardEvent) {
		Checkbox chkbox = (Checkbox)forwardEvent.getOrigin().getTarget();
		Elistitem item = (Elistitem)chkbox.getParent().getParent();
		MLMapBean bean = (MLMapBean)item.getValue();
		this.lookForChildrenToContrlDisabled(item, (Integer)bean.get("STRATUM")
				, "addChkbox", chkbox.isChecked());
	}
	public void onCheck$modifyChkbox(ForwardEvent forwardEvent) {
		Checkbox chkbox = (Checkbox)forwardEvent.getOrigin().getTarget();
		Elistitem item = (Elistitem)chkbox.getParent().getParent();
		MLMapBean bean = (MLMapBean)item.getValue();
		this.lookForChildrenToContrlDisabled(item, (Integer)bean.get("STRATUM")
				, "modifyChkbox", chkbox.isChecked());
	}
	public void onCheck$deleteChkbox(ForwardEvent forwardEvent) {
		
		Checkbox chkbox = (Checkbox)forwardEvent.getOrigin().getTarget();
		Elistitem item = (Elistitem)chkbox.getParent().getParent();
		MLMapBean bean = (MLMapBean)item.getValue();
		this.lookForChildrenToContrlDisabled(item, (Integer)bean.get("STRATUM")
				, "deleteChkbox", chkbox.isChecked());
	}
	public void onCheck$pdfChkbox(ForwardEvent forwardEvent) {
		Checkbox chkbox = (Checkbox)forwardEvent.getOrigin().getTarget();
		Elistitem item = (Elistitem)chkbox.getParent().getParent();
		MLMapBean bean = (MLMapBean)item.getValue();
		this.lookForChildrenToContrlDisabled(item, (Integer)bean.get("STRATUM")
				, "pdfChkbox", chkbox.isChecked());
	}
	public void onCheck$xlsChkbox(ForwardEvent forwardEvent) {
		Checkbox chkbox = (Checkbox)forwardEvent.getOrigin().getTarget();
		Elistitem item = (Elistitem)chkbox.getParent().getParent();
		MLMapBean bean = (MLMapBean)item.getValue();
		this.lookForChildrenToContrlDisabled(item, (Integer)bean.get("STRATUM")
				, "xlsChkbox", chkbox.isChecked());
	} 
	/**
	 * For each changed row, ORGINAL_CHOOSE compared with IS_CHOOSE picks the action. A row still
	 * chosen is updated by role, menu and limit item. An unchosen row loses every limit item the
	 * role holds under this menu, through the stored procedure. A newly chosen row is inserted,
	 * together with one all-false row for each limit detail item of the menu.
	 */
	public void onSaveAllEntity$ebox(ForwardEvent forwardEvent){
		
		try{
			SaveAllEntityEvent event = (SaveAllEntityEvent)forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			
			Date nowDt = new Date();
			Object userId = userMB.get("USER_ID");
			StringBuilder buf = new StringBuilder();
			for (DirtyEntry entry : entries) {
				
				MLMapBean bean = (MLMapBean)entry.getEntity();
				
				Boolean originalChoose = (Boolean)bean.get("ORGINAL_CHOOSE");
				Boolean isChoose = (Boolean)bean.get("IS_CHOOSE");
				if(originalChoose && isChoose){
					bean.put("UPDATE_USER_ID", userId);
					bean.put("UPDATE_DATE", nowDt);
					dao.update("FWCORE.EIP_ROLE_MENU",bean, "ROLE_ID","SYS_MENU_ID","LIMIT_ITEM_ID");

				}else if(originalChoose && !isChoose){
					//刪除此角色在此選單下的所有權限項目
					Object roleId = bean.get("ROLE_ID");
					// This local shadows the field and holds the row's own SYS_MENU_ID.
					Object sysMenuId = bean.get("SYS_MENU_ID");
					List<MapBean> needDeleteBeans = dao.query("SELECT LIMIT_ITEM_ID FROM FWCORE.EIP_ROLE_MENU"
							+ " WHERE ROLE_ID = :ROLE_ID AND SYS_MENU_ID=:SYS_MENU_ID "
							, MapUtils.newHashMap("ROLE_ID",roleId
									,"SYS_MENU_ID",sysMenuId));
					for (MapBean needDeleteBean : needDeleteBeans) {
						
						dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_MENU(:USER_ID,:ROLE_ID,:SYS_MENU_ID,:LIMIT_ITEM_ID)}"
								,MapUtils.newHashMap("USER_ID",userId
										, "ROLE_ID",roleId
										, "SYS_MENU_ID",sysMenuId
										, "LIMIT_ITEM_ID",needDeleteBean.get("LIMIT_ITEM_ID")));
					}
					
				}else if(!originalChoose && isChoose){
					// A newly chosen row had no joined row, so its key values are null and take
					// the window's menu and limit item.
					bean.put("SYS_MENU_ID", sysMenuId);
					bean.put("LIMIT_ITEM_ID", limitId);
					bean.put("UPDATE_USER_ID", userId);
					bean.put("UPDATE_DATE", nowDt);
					//使用createBean()時，若欄位中的值為null，就完全不新增(若欄位是boolean,就變成N)
					Object roleId = bean.get("ROLE_ID");
					// ROLE_ID and the false flags were loaded through putAsInitial; writing null
					// and then the value again passes them through put before create.
					bean.put("ROLE_ID", null);
					bean.put("ROLE_ID", roleId);
					for (int i = 0; i < 5; i++) {
						if( !(Boolean)bean.get(permissColNm[i])){
							bean.put(permissColNm[i],null);
							bean.put(permissColNm[i], false);
						}
					}
					dao.create("FWCORE.EIP_ROLE_MENU",bean);
					
					//檢查是否權限的itemId有無子層權限
					List<MapBean> detailBeans = dao.query("SELECT D.SYS_MENU_ID,D.ITEM_ID AS LIMIT_ITEM_ID"
							+ " FROM FWCORE.EIP_SYS_MENU_LIMIT_DETAIL D"
							+ " WHERE D.SYS_MENU_ID=:SYS_MENU_ID "
							, MapUtils.newHashMap("SYS_MENU_ID",sysMenuId));
					
					// Each detail item gets its own row for the role, with all five flags false.
					for (MapBean detailBean : detailBeans) {
						MapBean addBean = new MapBean();
						addBean = detailBean.cloneAsDirty(new String[] { "SYS_MENU_ID", "LIMIT_ITEM_ID" });
						addBean.put("ROLE_ID", roleId);
						addBean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
						addBean.put("UPDATE_DATE", nowDt);
						for (int i = 0; i < 5; i++) {
							addBean.put(permissColNm[i], false);
						}
						dao.create("FWCORE.EIP_ROLE_MENU", addBean);
					}
					
				}
			}
			
			// The commit comes only after every entry has succeeded. Any exception rolls back all
			// entries and is rethrown as a UiException, and the window stays open.
			dao.commit();
			this.clearUserPermission();
			// Notifies the opening component with the event name it supplied, then closes the
			// window.
			Events.postEvent(eventName, mainComp, null);
			detach();
			
		} catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	/**
	 * mainComp must be an EipRoleWindow. Permissions for sysMenuId are cleared only when at least
	 * one other enabled role's tree path contains the current role's tree path.
	 */
	private void clearUserPermission() throws SQLException, IOException {
		
		EipRoleWindow roleWin = (EipRoleWindow)mainComp;
		MapBean role = roleWin.getCurrentRoleEntity();
		
		//如果沒有子角色不用重新讀取權限
		int children = dao.queryUnique("SELECT COUNT(*) children_count FROM fwcore.eip_role"
				+ " WHERE role_id <> :roleId "
				+ " AND tree_path like '%' || :treePath || '%'"
				+ " AND is_disabled='N'"
				, MapUtils.newHashMap("roleId", role.get("role_id"),"treePath",role.get("tree_path")),true
				,MapUtils.newHashMap("children_count",Integer.class));
		if(children>0)
			roleWin.clearUserPermission(sysMenuId);
	}
}
