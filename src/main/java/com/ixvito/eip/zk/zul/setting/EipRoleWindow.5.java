package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.eip.bean.MLMapBean;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

public class EipRoleWindow extends FormMasterAndTabDetailWindow {
	
	private DAO dao;
	private Tree tree;
	private Form roleForm;
	private Elistbox memberScopeEbox;
	private Elistbox availableMenuEbox;
	private boolean isRootRoleLayer=false;
	private String sysId;
		

	private StringBuilder togetherDeleteRoleUserScopeIds = new StringBuilder();//同時刪除的的多筆RoleUserScope的Id字串陣列

	private StringBuilder excludeDeleteRoleUserScopeIds = new StringBuilder();//被前端手動刪除，後端需要排除的RoleUserScope的Id字串陣列

	private boolean isToRunSaveAllScopeReplaceOrgScope = false;

	/**
	 * 儲存members範圍明細檔
	 * @param forwardEvent
	 */
	public void onSaveAllEntity$memberScopeEbox(ForwardEvent forwardEvent) {
		try {
			SaveAllEntityEvent event = (SaveAllEntityEvent)forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			MLMapBean roleBean = (MLMapBean)tree.getSelectedItem().getValue();
			String roleId = (String)roleBean.get("ROLE_ID");
			Date nowDate = new Date();

			// When the replace-org-scope flag is set, the whole scope of the role is swapped for
			// the first new entry that has no FACT_NO, scanning from the last entry back. Every
			// other dirty entry is ignored and the method returns without touching the delete id
			// buffers.
			if(isToRunSaveAllScopeReplaceOrgScope){
				for (int i = entries.size() - 1; i >= 0; i--) {
					DirtyEntry entry = entries.get(i);
					MapBean bean = (MapBean)entry.getEntity();
					if(bean.get("FACT_NO") == null && entry.isNewEntity()){
						// Existing scope rows of this role are removed before the new one is
						// inserted, so after the commit the role holds exactly one scope row.
						dao.execute("DELETE FROM FWCORE.EIP_ROLE_USER_SCOPE WHERE ROLE_ID =:ROLE_ID ", MapUtils.newHashMap("ROLE_ID",roleId));
						long id = dao.getNextSequence("FWCORE.EIP_ROLE_USER_SCOPE$ID");
						bean.put("ROLE_USER_SCOPE_ID", id);
						bean.put("ROLE_ID",roleId);
						bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
						bean.put("UPDATE_DATE", nowDate);
						dao.create("FWCORE.EIP_ROLE_USER_SCOPE", bean);
						bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
						dao.commit();
						// The box is then reset to show only the saved bean.
						Events.postEvent("refreshMemberScopeEbox", this, bean);
						break;
					}
				}
				return;
			}
			
			String roleTreePath=(String)roleBean.get("TREE_PATH");

			boolean isNeedRefreshUserMemberEbox = false;

			//當前選取角色的下層群組與人員都要重新綁定，因範圍有異動了
			if(togetherDeleteRoleUserScopeIds.length() > 0)
				dao.execute(new StringBuilder("DELETE FROM FWCORE.EIP_ROLE_USER_SCOPE RS WHERE RS.ROLE_USER_SCOPE_ID IN ( ") .append(togetherDeleteRoleUserScopeIds).append(" ) ").toString(), null);
			
			for (DirtyEntry entry : entries) {
				MapBean bean = (MapBean)entry.getEntity();
				if(entry.isNewEntity()){
					long id = dao.getNextSequence("FWCORE.EIP_ROLE_USER_SCOPE$ID");
					bean.put("ROLE_USER_SCOPE_ID", id);
					bean.put("ROLE_ID",roleId);
					bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
					bean.put("UPDATE_DATE", nowDate);
					dao.create("FWCORE.EIP_ROLE_USER_SCOPE", bean);
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
				}else{
					// This is a substring regex test, not an exact id match. An id of 12 also
					// matches when the buffer holds 112 or 120, and such a row would skip the
					// cascade below.
					if(!excludeDeleteRoleUserScopeIds.toString().matches(new StringBuilder(".*").append(bean.get("ROLE_USER_SCOPE_ID")).append(".*").toString())){
						
						// Removing a scope narrows who belongs under this role and its
						// descendants, so the affected role users are rebound. The user member box
						// is refreshed after the commit.
						isNeedRefreshUserMemberEbox=true;
						
						// TREE_PATH LIKE path||'%' selects this role and every descendant. A null
						// FACT_NO in the removed scope means all users under the subtree are
						// affected. Otherwise DEPT_NO and BRANCH_NO only narrow the match when
						// they are set.
						List<MapBean> affectRoleUsers=dao.query("SELECT RU.ROLE_USER_ID FROM FWCORE.EIP_ROLE R " + 
								"	INNER JOIN FWCORE.EIP_ROLE_USER RU ON R.ROLE_ID =RU.ROLE_ID " + 
								"	LEFT JOIN FWCORE.EIP_USER U ON RU.USER_ID=U.USER_ID "
								+ "WHERE R.TREE_PATH LIKE :TREE_PATH||'%' " + 
								"	AND (:FACT_NO IS NULL " + 
								"		OR ( U.FACT_NO=:FACT_NO " + 
								"				AND (:DEPT_NO IS NULL OR U.LO_DEPT_NO =:DEPT_NO) " + 
								"				AND (:BRANCH_NO IS NULL OR U.LO_BRANCH_NO = :BRANCH_NO) ) ) ",
								MapUtils.newHashMap("TREE_PATH",roleTreePath
										,"FACT_NO",bean.get("FACT_NO")
										,"DEPT_NO",bean.get("DEPT_NO")
										,"BRANCH_NO",bean.get("BRANCH_NO"))
								);
						for (MapBean affectRoleUser : affectRoleUsers) {
							// The procedure is called once per affected role user, so cost grows
							// with the subtree size.
							dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}", MapUtils.newHashMap("USER_ID",userMB.get("USER_ID"),"ROLE_USER_ID",affectRoleUser.get("ROLE_USER_ID")));
						}

						// This applies the same scope filter to descendant roles only, because the
						// current role is excluded by TREE_PATH <>. Their matching scope rows are
						// deleted so no child keeps a scope its parent no longer has.
						dao.execute("DELETE FROM FWCORE.EIP_ROLE_USER_SCOPE RS2 " + 
								"WHERE EXISTS ( " + 
								"	SELECT R.* FROM FWCORE.EIP_ROLE R " + 
								"		INNER JOIN FWCORE.EIP_ROLE_USER_SCOPE RS ON R.ROLE_ID = RS.ROLE_ID " + 
								"	WHERE R.TREE_PATH LIKE :TREE_PATH||'%' " + 
								"		AND R.TREE_PATH <> :TREE_PATH " + 
								"		AND (:FACT_NO IS NULL " + 
								"			OR ( RS.FACT_NO = :FACT_NO " + 
								"				AND (:DEPT_NO IS NULL OR RS.DEPT_NO =:DEPT_NO) " + 
								"				AND (:BRANCH_NO IS NULL OR RS.BRANCH_NO = :BRANCH_NO ) ) )"
								+ "		AND RS.ROLE_USER_SCOPE_ID = RS2.ROLE_USER_SCOPE_ID ) "
								, MapUtils.newHashMap("TREE_PATH",roleTreePath
										,"FACT_NO",bean.get("FACT_NO")
										,"DEPT_NO",bean.get("DEPT_NO")
										,"BRANCH_NO",bean.get("BRANCH_NO"))
								);

					}
				
					// The edited row itself is deleted in every case, whether or not the cascade
					// ran.
					dao.delete("FWCORE.EIP_ROLE_USER_SCOPE", bean, "ROLE_USER_SCOPE_ID");
				}
			}
			
			// One commit covers the bulk delete, the inserts, the procedure calls and the
			// cascading deletes. Any exception rolls all of them back.
			dao.commit();
			
			if(isNeedRefreshUserMemberEbox){
				MLMapBean role=(MLMapBean)roleForm.getCurrentEntity();
				// The unboxing throws if IS_DISABLED is null. The rollback in the catch then runs
				// after the commit has already gone through.
				boolean isDisabled=(Boolean)role.get("IS_DISABLED");
				if(isDisabled){//表示角色有被停用
					String menuIds=getMenuIdsByRole(roleId);
					clearUserPermission(menuIds);
				}
				Events.postEvent("refreshUserMemberEbox", this, null);
			}
		}catch(Exception e) {
			dao.rollback();
			throw new UiException(e);
		}
	}

	/**
	 * 刷新MemberScopeEbox
	 * @param event
	 */
	public void refreshMemberScopeEbox(Event event){
		// The model is replaced, not appended to, and holds only the bean carried by the event.
		List<MapBean> newData = new ArrayList<MapBean>();
		newData.add((MapBean)event.getData());		
		memberScopeEbox.setModel(new ListModelList(newData));
	}

	/**
	 * 帶出人員範圍明細檔
	 * @param forwardEvent
	 */
	public void onRenderEntity$memberScopeEbox(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent)forwardEvent.getOrigin();
		MapBean bean = (MapBean)event.getEntity();;
		try {
			Elistitem item = (Elistitem)event.getContainer();
			String factNo = (String)bean.get("FACT_NO");
			//若是沒有法人，則是從角色的下層角色來的
			if(StringUtils.isBlank(factNo) && bean.get("ROLE_USER_SCOPE_ID")!=null ){
				bean.putAsInitial("DISPLAY_FACT",isRootRoleLayer?Labels.getLabel("eip.setting.label.all"):Labels.getLabel("eip.setting.label.sameParentScope"));
			}
		}catch (Exception e) {
			throw new UiException(e);
		}
	}

	private boolean isAvailableMenuEboxEditableMode = false;//用來標示availableMenuEbox是否為編輯中模式

	public void onBeforeAddEntity$availableMenuEbox(ForwardEvent forwardEvent) throws SQLException {
		try {
			BeforeAddEntityEvent event = (BeforeAddEntityEvent)forwardEvent.getOrigin();

			
			tree.getSelectedItem();
			
			AddAvailableMenuWindow win = (AddAvailableMenuWindow)Executions.createComponent(
					"cp:com/ixvito/eip/zk/zul/setting/addAvailableMenu.zul", null, null);
			
			MLMapBean roleBean = (MLMapBean)roleForm.getCurrentEntity();
			String sysId = (String)roleBean.get("SYS_ID");
			String roleId = (String)roleBean.get("ROLE_ID");
			String parentRoleId = (String)roleBean.get("PARENT_ROLE_ID");
			//排除已經加入的出來
			List<MapBean> availableMenuEboxDatas = ((ListModelList)this.availableMenuEbox.getModel()).getInnerList();
			Map<String , Integer> excluedMenu=new HashMap<String, Integer>();
			for (MapBean b : availableMenuEboxDatas) {
				excluedMenu.put((String)b.get("SYS_MENU_ID"),(Integer)b.get("LIMIT_ITEM_ID"));
			}
			
			win.setMainComp(this);
			win.setExcluedAdd(excluedMenu);
			win.setReturnEntitiesMethodNm("setAddEntitiesToAvailableMenuEbox");
			win.setRoleId(roleId);
			win.setParentRoleId(parentRoleId);
			win.setSysId(sysId);
			win.doModal();
			event.setContinuable(false);
		}catch (Exception e){
			throw new UiException(e);
		}
	
	}

	public void setAddEntitiesToAvailableMenuEbox(Event event) throws SQLException {

		try {
			List<MLMapBean> addMenuBeans = (List<MLMapBean>)event.getData();
			if(addMenuBeans!=null){
				List<MapBean> AddMenuEboxBeans = new ArrayList<MapBean>();
				String masterNm = Labels.getLabel("eip.setting.label.master");
				for (MLMapBean addBean : addMenuBeans) {
					// The menu row gets LIMIT_ITEM_ID 0 and is followed by its detail rows in
					// LIMIT_ITEM_ID order. For example, menu M with details 1 and 2 yields rows 0,
					// 1, 2.
					MLMapBean masterBean = (MLMapBean)addBean.clone(addBean.getColNames());
					masterBean.put("LIMIT_ITEM_ID", 0);
					masterBean.putAsInitial("MASTER_DETAIL_NM", masterNm);
					masterBean.putAsInitial("DISPLAY_MENU", masterBean.get("NAME*"));
					setMenuAllPermissDefaultValue(masterBean);
					//清空後再放回SYS_MENU_ID
					Object menuId = masterBean.get("SYS_MENU_ID");
					// Setting SYS_MENU_ID to null and then back to its value is meant to mark the
					// field as changed on the cloned bean.
					masterBean.put("SYS_MENU_ID", null);
					masterBean.put("SYS_MENU_ID", menuId);
					AddMenuEboxBeans.add(masterBean);
					List<MapBean> detailBeans = dao.query("SELECT D.SYS_MENU_ID,D.ITEM_ID AS LIMIT_ITEM_ID, " + 
							" D.MEMO as MASTER_DETAIL_NM, 'N' AS IS_DISABLED " + 
							"FROM FWCORE.EIP_SYS_MENU_LIMIT_DETAIL D " + 
							"WHERE D.SYS_MENU_ID=:SYS_MENU_ID "
							+ "ORDER BY LIMIT_ITEM_ID "
							,MapUtils.newHashMap("SYS_MENU_ID",menuId),-1,-1,true,MapUtils.newHashMap("LIMIT_ITEM_ID",Integer.class));
					for (MapBean detailBean : detailBeans) {
						MapBean newBean=detailBean.cloneAsDirty(detailBean.getColNames());
						newBean.putAsInitial("MASTER_DETAIL_NM", newBean.get("MASTER_DETAIL_NM"));
						newBean.putAsInitial("IS_DISABLED", newBean.get("IS_DISABLED"));
						setMenuAllPermissDefaultValue(newBean);
						
						AddMenuEboxBeans.add(newBean);
					}
				}
				isAvailableMenuEboxEditableMode=true;//設立為編輯模式 
				availableMenuEbox.addEntities(AddMenuEboxBeans );
				isInAfterAddEditModeSelect=true;
				
			}
			
			
		}catch (Exception e) {
			throw new UiException(e);
		}
	}
	
	private boolean isInAfterAddEditModeSelect=false;

	public void setMenuAllPermissDefaultValue(MapBean bean){
		// Only a root-layer role gets every permission by default. Roles below it start with every
		// permission false.
		bean.put("CAN_ADD", isRootRoleLayer);
		bean.put("CAN_MODIFY", isRootRoleLayer);
		bean.put("CAN_DELETE", isRootRoleLayer);
		bean.put("CAN_TOPDF", isRootRoleLayer);
		bean.put("CAN_TOODS", isRootRoleLayer);
	
	}
	
	public void onBeforeSaveAllEntity$availableMenuEbox(ForwardEvent forwardEvent) throws SQLException {

		BeforeSaveAllEntityEvent event = (BeforeSaveAllEntityEvent)forwardEvent.getOrigin();
		List<DirtyEntry> entries = event.getEntries();
		boolean existMenuBeUsedInChildRole=false;
		MLMapBean roleBean = (MLMapBean)roleForm.getCurrentEntity();
		String roleTreePath=(String)roleBean.get("TREE_PATH");
		StringBuilder deleteMenuNames=new StringBuilder();
		for (DirtyEntry entry : entries) {
			MapBean realBean = (MapBean)entry.getEntity();
			if(entry.isDeleteEntity()){
				//查詢下層角色是否有使用此功能
				List<MapBean> childMenuBeans= dao.query("SELECT RM.ROLE_ID , RM.SYS_MENU_ID ,RM.LIMIT_ITEM_ID FROM FWCORE.EIP_ROLE_MENU RM WHERE RM.SYS_MENU_ID = :SYS_MENU_ID " + 
						"	AND EXISTS " + 
						"		(SELECT R.* FROM FWCORE.EIP_ROLE R 		WHERE R.TREE_PATH LIKE :TREE_PATH || '%' "
						+ "			AND R.TREE_PATH <> :TREE_PATH "
						+ "			AND R.ROLE_ID =RM.ROLE_ID ) ", MapUtils.newHashMap("SYS_MENU_ID",realBean.get("SYS_MENU_ID")
																						,"TREE_PATH",roleTreePath
																						));
				if(childMenuBeans.size()>0){
					existMenuBeUsedInChildRole=true;
					deleteMenuNames.append(realBean.get("DISPLAY_MENU")+", ");
				}
			}

		}
		
		if(existMenuBeUsedInChildRole){
			//有找到使用到的，此時須詢問使用者是否繼續刪除
			deleteMenuNames.deleteCharAt(deleteMenuNames.length()-2);
			// The delete goes ahead only if the user confirms with OK. CANCEL is the default
			// button.
			event.setConfirmListener(Labels.getLabel("eip.setting.msg.checkDeleteAvailabelMenuAndRelated",new Object[] {deleteMenuNames}),
					new org.zkoss.zul.Messagebox.Button[] {org.zkoss.zul.Messagebox.Button.OK,org.zkoss.zul.Messagebox.Button.CANCEL}, 
					new String[] {Labels.getLabel("base.btn.delete")},
	                org.zkoss.zul.Messagebox.Button.CANCEL, BeforeActionListener.INSTANCE);
		}
		
	}

}
