package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.AfterClearEntityEvent;
import com.ixvito.base.zk.ui.event.AfterDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.AfterRefreshEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeRenderEntityEvent;
import com.ixvito.base.zk.ui.event.CancelAllEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.zul.Basebutton;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistcell;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.RESTUtils;
import com.ixvito.eip.util.TreePathUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

public class EipRoleWindow extends FormMasterAndTabDetailWindow {
	private DAO dao;
	private Tree tree;
	private Form roleForm;
	private Elistbox userMemberEbox;
	private Elistbox availableMenuEbox;
	private boolean isFootRoleLayer=false;
	private boolean isRootRoleLayer=false;
	private String sysId;
	
	public void onSaveAllEntity$availableMenuEbox(ForwardEvent forwardEvent){
		try {
			SaveAllEntityEvent event = (SaveAllEntityEvent)forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date nowDate = new Date();
			MLMapBean roleBean = (MLMapBean)roleForm.getCurrentEntity();
			
			String roleId = (String)roleBean.get("ROLE_ID");
			String roleTreePath = (String)roleBean.get("TREE_PATH");
			
			// Menu ids are collected for a session clear only when the role is enabled and has at
			// least one user member. A disabled role or a role with no users skips the remote
			// calls.
			boolean needClearSession = !(Boolean)roleBean.get("IS_DISABLED")&&userMemberEbox.getModel().getSize()>0;
			
			StringBuilder sb = new StringBuilder();
 			for(DirtyEntry entry : entries){
 				MapBean bean = (MapBean)entry.getEntity();
 				if(needClearSession){
					if(sb.length()>0){
 						sb.append(",");
					}
					sb.append((Object)bean.get("SYS_MENU_ID"));
				}
				
				if(entry.isNewEntity()){
					bean.put("ROLE_ID", roleId);	
					bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));	
					dao.create("FWCORE.EIP_ROLE_MENU", bean);				
				}else if(entry.isModifyEntity()){				
					bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));		
					dao.update("FWCORE.EIP_ROLE_MENU", bean, new String[]{"ROLE_ID","SYS_MENU_ID","LIMIT_ITEM_ID"});
				}else{//删除本角色及其子角色的菜单权限
					// A deleted menu row is removed from this role and from every role whose
					// TREE_PATH starts with this role's path, so child roles never keep a menu
					// their parent lost. The match also covers every LIMIT_ITEM_ID row of that
					// menu.
					List<MapBean> deleteBeans = dao.query("SELECT RM.ROLE_ID,RM.SYS_MENU_ID,RM.LIMIT_ITEM_ID FROM FWCORE.EIP_ROLE_MENU RM WHERE RM.SYS_MENU_ID = :SYS_MENU_ID " +
							"	AND EXISTS " +
							"	( SELECT R.* FROM FWCORE.EIP_ROLE R " +
							"		WHERE R.TREE_PATH LIKE :TREE_PATH || '%' " +
							"			AND RM.ROLE_ID = R.ROLE_ID " +
							") ", MapUtils.newHashMap("SYS_MENU_ID",bean.get("SYS_MENU_ID"),
									 "TREE_PATH", roleTreePath));
					for(MapBean deleteBean:deleteBeans){
						dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_MENU(:USER_ID,:ROLE_ID,:SYS_MENU_ID,:LIMIT_ITEM_ID)}", 
								MapUtils.newHashMap("USER_ID", userMB.get("USER_ID"),
										 "ROLE_ID", deleteBean.get("ROLE_ID"),
										 "SYS_MENU_ID", deleteBean.get("SYS_MENU_ID"),
										 "LIMIT_ITEM_ID", deleteBean.get("LIMIT_ITEM_ID")));			
					}
				}
 			}
			// One commit covers all creates, updates and procedure calls. Any failure before this
			// point rolls back the whole batch in the catch block.
			dao.commit();	
			
			// Remote sessions are cleared only after the commit, so other systems reload the
			// committed permissions. An IOException here still reaches the catch, but the rollback
			// no longer undoes the committed rows.
			clearUserPermission(sb.toString());
			
			isAvailableMenuEboxEditableMode = false;
			
			Events.postEvent("refreshAvailabelMenuEbox", this, null);
		}catch (Exception e) {
			dao.rollback();
			throw new UiException(e);
		}		
	}
	/**
	 * Sends the comma-separated menu ids to the clearUserPermission endpoint of every system
	 * available for the current request domain. A blank list returns before any lookup or call.
	 */
	void clearUserPermission(String menuIds) throws IOException{
		if(StringUtils.isBlank(menuIds)) return;
		String[] arr = RESTUtils.getRequestURLInfo();
		String domain = arr[0];
		String baseUrl = arr[1];		
		List<MapBean> systems= RESTUtils.getAvailableSystemsByDomain(dao, domain);

		for(MapBean system:systems){
			StringBuilder fullUrlSB= new StringBuilder(baseUrl);			
			fullUrlSB.append((String)system.get("CONTEXT_PATH")).append("/clearUserPermission");
			
			RESTUtils.clearAPSession(fullUrlSB.toString(), menuIds);
		}
	}
	private String getMenuIdsByRole(String roleId) throws SQLException{
		StringBuilder sb=new StringBuilder();
		List<MapBean> menus=dao.query("select sys_menu_id from fwcore.eip_role_menu where role_id=:roleId", MapUtils.newHashMap("roleId", roleId),-1,-1,true,null);
		for(MapBean menu:menus){
			if(sb.length()>0){
				sb.append(",");
			}
			sb.append((Object)menu.get("sys_menu_id"));
		}
		return sb.toString();
	}


	public void onBeforeRenderEntity$availableMenuEbox (ForwardEvent forwardEvent){
		BeforeRenderEntityEvent event=(BeforeRenderEntityEvent)forwardEvent.getOrigin();
		Elistitem item = (Elistitem)event.getContainer();
		MapBean bean = (MapBean)event.getEntity();
		
		// The cast assumes LIMIT_ITEM_ID is always an Integer, as the refresh query declares. A
		// null value throws. Rows with a nonzero value cannot be deleted on their own.
		if( (int)bean.get("LIMIT_ITEM_ID")!=0){
			item.setDeletable(false);
		}
	}
	private boolean isAvailableMenuEboxEditableMode = false;
	public void onAfterSaveEntity$availableMenuEbox (ForwardEvent forwardEvent){
		isAvailableMenuEboxEditableMode =false;
	}
	
	public void onCancelAllEntity$availableMenuEbox (ForwardEvent forwardEvent){
		isAvailableMenuEboxEditableMode =false;
		CancelAllEntityEvent event =(CancelAllEntityEvent)forwardEvent.getOrigin();
		List <DirtyEntry> entries = event.getEntries();
		for(DirtyEntry dirtyEntry:entries){			
			if(dirtyEntry.isDeleteEntity()){

				Elistitem cancelDeleteitem = (Elistitem)dirtyEntry.getContainer();
				removeMaskOnDetailMenu(cancelDeleteitem);
			}
		}
	}
	/**
	 * After a cleared row, any following rows with the same SYS_MENU_ID and a positive
	 * LIMIT_ITEM_ID are its detail rows. They are removed from the model too, until the first row
	 * that breaks the run.
	 */
	public void onAfterClearEntity$availableMenuEbox(ForwardEvent forwardEvent){
		AfterClearEntityEvent event =(AfterClearEntityEvent)forwardEvent.getOrigin();
		ListModelList avaiableModel =  (ListModelList)availableMenuEbox.getModel();
		MapBean clearEntityBean = (MapBean)event.getEntity();
		String sysMenuId = (String)clearEntityBean.get("SYS_MENU_ID");
		
		Elistitem newSeletedItem = (Elistitem)event.getNewSelectedContainer();
		if(newSeletedItem != null ) {

			MapBean bean =(MapBean)newSeletedItem.getValue();
			int limitItemId =(int)bean.get("LIMIT_ITEM_ID");
			Component nextComp;
			// The next sibling is read before the bean is removed from the model, because removal
			// can detach the item.
			if(sysMenuId.equals(bean.get("SYS_MENU_ID")) && limitItemId >0){
				nextComp = newSeletedItem.getNextSibling();
				avaiableModel.remove(bean);
			}else{
				nextComp = newSeletedItem.getNextSibling();
			}
			while(nextComp instanceof Elistitem ){
				newSeletedItem =(Elistitem) nextComp;
				bean =(MapBean) ((Elistitem) nextComp).getValue();
				limitItemId = (int)bean.get("LIMIT_ITEM_ID");
				if(sysMenuId.equals(bean.get("SYS_MENU_ID")) && limitItemId >0){
					nextComp = newSeletedItem.getNextSibling();
					avaiableModel.remove(bean);

				}else{
					break;
				}					
			}
		} 			
	}
    /**
     * Re-enables the run of detail rows (LIMIT_ITEM_ID > 0) directly after the master item. It
     * stops at the first row with LIMIT_ITEM_ID of 0 or less. Checkboxes are re-enabled only on
     * the foot role layer.
     */
    public void removeMaskOnDetailMenu(final Elistitem masterItem) {   	
		Elistitem item = masterItem;
    	int limitItemId =0;
		Component nextComp = item.getNextSibling();
		while(nextComp instanceof Elistitem ){
			item = (Elistitem)nextComp;
			MapBean bean =(MapBean) ((Elistitem) nextComp).getValue();
			limitItemId = (int)bean.get("LIMIT_ITEM_ID");
			if(limitItemId >0){
				nextComp = item.getNextSibling();
				item.setDisabled(false);
				if(isFootRoleLayer){
					setTheFiveCheckboxsDisable(item,false);
				}				
			}else{
				break;
			}			
		}
	}

	public void onRenderEntity$availableMenuEbox(ForwardEvent forwardEvent){
		RenderEntityEvent event=(RenderEntityEvent)forwardEvent.getOrigin();
		try {
			MapBean bean = (MapBean)event.getEntity();
			Elistitem item = (Elistitem)event.getContainer();
			Button adjustPermisBtn=(Button)item.getComponent("adjustPermisBtn");//按钮
				
			if( (int)bean.get("LIMIT_ITEM_ID") >0){
				Label menuNmLb=(Label)item.getComponent("menuNmLb");
				menuNmLb.setVisible(false);
			}		
			if((Boolean)bean.get("IS_DISABLED")){			
				List<Elistcell> allElistCells = item.getChildren();
				for(Elistcell cell:allElistCells){
					cell.setStyle("color:LightSlateGray;");
				}
			}
			if(event.isEditableMode()){		
				// In editable mode a tree item must be selected, otherwise getSelectedItem()
				// returns null and this throws.
				MLMapBean selectRole=(MLMapBean)tree.getSelectedItem().getValue();
				if(!isRootRoleLayer){
					//得到父角色的权限
					MapBean selectedAvailableMenuBean = (MapBean)item.getValue();
					// A non-root role may only grant what its parent role grants for the same menu
					// and LIMIT_ITEM_ID. If the parent has no such row, parentBean is null and the
					// loop below throws.
					MapBean parentBean=(MapBean)dao.queryUnique(
							"SELECT RM.* FROM FWCORE.EIP_ROLE_MENU RM " +
							"WHERE RM.ROLE_ID = :PARENT_ROLE_ID "+
							" AND RM.SYS_MENU_ID=:SYS_MENU_ID "+
							" AND RM.LIMIT_ITEM_ID=:LIMIT_ITEM_ID "
							,MapUtils.newHashMap("PARENT_ROLE_ID",selectRole.get("PARENT_ROLE_ID"),
									"SYS_MENU_ID",selectedAvailableMenuBean.get("SYS_MENU_ID"),
									"LIMIT_ITEM_ID",selectedAvailableMenuBean.get("LIMIT_ITEM_ID")
									),true,MapUtils.newHashMap("LIMIT_ITEM_ID",Integer.class));
					//对应checkbox
					String[] parentPermissColNm=new String[]{"CAN_ADD","CAN_MODIFY","CAN_DELETE","CAN_TOPDF","CAN_TOODS"};
					String[] childComp= new String[]{"createChkbox","modifyChkbox","deleteChkbox","pdfChkbox","xlsChkbox"};
					//区分是新添加的还是修改
					boolean isNewEntitiey =bean.containsKey("ROLE_ID")?false:true;
					//根据父权限相应设置
					for(int i=0;i<5;i++){
						if((Boolean)parentBean.get(parentPermissColNm[i])){
							((Checkbox)item.getComponent(childComp[i])).setVisible(true);
							if(isNewEntitiey){
								bean.put(parentPermissColNm[i], true);
							}
						}else{
							((Checkbox)item.getComponent(childComp[i])).setVisible(false);
						}
					}
				}else{
					//根角色层,五个权限checkbox全部可用
					setTheFiveCheckboxsDisable(item,false);						
				}
				// The adjust-permission button is blocked while rows are being edited, and also
				// after a delete until the next save or cancel.
				adjustPermisBtn.setDisabled(true);
			}else{
				adjustPermisBtn.setDisabled(isAvailableMenuEboxEditableMode);				
			}
		}catch (Exception e) {
			throw new UiException(e);
		}
	}
	
	private boolean isInAfterAddEditModeSelect=false;
	/**
	 * Runs only once after an add in edit mode. It walks backwards from the selected item, hiding
	 * the clear button on new detail rows, and stops at the first row that has a ROLE_ID.
	 */
	public void onAfterRender$availableMenuEbox(ForwardEvent forwardEvent){
		if(!isInAfterAddEditModeSelect){
			return;
		}
		Component comp =availableMenuEbox.getSelectedItem();
		do{
			Elistitem item =(Elistitem)comp;
			MapBean bean = (MapBean)item.getValue();
			int limitItemId =(int)bean.get("LIMIT_ITEM_ID");
			if(bean.containsKey("ROLE_ID")){
				break;
			}else if(limitItemId >0){
				// This relies on the clear button being the last child of the first child of the
				// item's first cell.
				Basebutton clearBtn =(Basebutton)item.getFirstChild().getFirstChild().getLastChild();
				clearBtn.setVisible(false);
			}
			comp =item.getPreviousSibling();
		}while(comp instanceof Elistitem);
		isInAfterAddEditModeSelect =false;
	}

	
	public void onBeforeDeleteEntity$availableMenuEbox(ForwardEvent forwardEvent){
		isAvailableMenuEboxEditableMode = true;
	}
	/**
	 * Disables the detail rows that follow a deleted master row, mirroring removeMaskOnDetailMenu,
	 * so they cannot be edited while the delete is pending.
	 */
	public void onAfterDeleteEntity$availableMenuEbox(ForwardEvent forwardEvent){
		AfterDeleteEntityEvent event =(AfterDeleteEntityEvent)forwardEvent.getOrigin();
		Component comp =event.getContainer();
    	int limitItemId =0;
		Component nextComp = comp.getNextSibling();
		while(nextComp instanceof Elistitem ){
			Elistitem item = (Elistitem)nextComp;
			MapBean bean =(MapBean) ((Elistitem) nextComp).getValue();
			limitItemId = (int)bean.get("LIMIT_ITEM_ID");
			if(limitItemId >0){
				nextComp = item.getNextSibling();
				item.setDisabled(true);
				if(isFootRoleLayer){
					setTheFiveCheckboxsDisable(item,true);
				}
			}else{
				break;
			}
		}
	}

	public void onAfterRefreshEntity$availableMenuEbox(ForwardEvent forwardEvent){
		AfterRefreshEntityEvent event =(AfterRefreshEntityEvent)forwardEvent.getOrigin();
		Elistitem item = (Elistitem)event.getContainer();
		if(event.isDeleteEntity()){
			removeMaskOnDetailMenu(item);
		}		
	}
	/**
	 * The five permission checkboxes sit in the five cells right after "masterDetailcell", in the
	 * same order as the arrays in onRenderEntity. Each checkbox is the first child of the last
	 * child of its cell.
	 */
	public void setTheFiveCheckboxsDisable(Elistitem item,boolean isAllDisable){
		Component cell=item.getComponent("masterDetailcell");
		for(int i=0;i<5;i++){
			cell=cell.getNextSibling();
			Checkbox chkbox =(Checkbox) cell.getLastChild().getFirstChild();
			chkbox.setDisabled(isAllDisable);
		}
	}
	public void onClick$adjustPermisBtn(ForwardEvent forwardEvent) {
		Button adjustPermisBtn = (Button) forwardEvent.getOrigin().getTarget();	
		// The button's grandparent is taken to be the list item, so the button must sit two levels
		// under the Elistitem.
		Elistitem item= (Elistitem) adjustPermisBtn.getParent().getParent() ;	
		MapBean availableMenuBean=(MapBean)item.getValue();	
		AdjustPermissionWindow win =(AdjustPermissionWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/adjustPermission.zul", null, null);
		try {
			String roleTreePath=(String) ((MLMapBean)roleForm.getCurrentEntity()).get("TREE_PATH");
			// After the modal closes, the window is told to post "refreshAvailabelMenuEbox" back
			// to this window so the list reloads.
			win.setDatasToAdjustPermissWin(this, "refreshAvailabelMenuEbox", roleTreePath,
					availableMenuBean.get("SYS_MENU_ID").toString(),(Integer)availableMenuBean.get("LIMIT_ITEM_ID"),
					(String)availableMenuBean.get("DISPLAY_MENU"),availableMenuBean.get("MASTER_DETAIL_NM").toString());
			win.doModal();
		}catch (Exception e) {
			throw new UiException(e);
		}
	}	
	
	public void refreshAvailabelMenuEbox() throws SQLException{
		String roleId=(String) ((MLMapBean)roleForm.getCurrentEntity()).get("ROLE_ID");
		List<MapBean> availabelMenuBean=dao.query(getSQL("availableMenuEbox"),MapUtils.newHashMap("ROLE_ID",roleId),-1,-1, true, MapUtils.newHashMap("LIMIT_ITEM_ID",Integer.class));
		// Rows are reordered by menu tree for the system sysId before they are shown.
		availabelMenuBean = TreePathUtils.getMenuBeanAfterOrder(dao, availabelMenuBean ,sysId);
		availableMenuEbox.setModel(new ListModelList(availabelMenuBean));		
	}
	public void refreshUserMemberEbox() throws SQLException{
		String roleId=(String)((MLMapBean)roleForm.getCurrentEntity()).get("ROLE_ID");
		List<MapBean> userMemberBeans = dao.query(getSQL("userMemberEbox"), MapUtils.newHashMap("ROLE_ID",roleId),0,0, true, MapUtils.newHashMap("ROLE_USER_ID",Long.class));
		userMemberEbox.setModel(new ListModelList(userMemberBeans));		
	}
}
