package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeRenderEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.ConfirmEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.MapBeanUtils;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.util.TreePathUtils;
import com.ixvito.eip.zk.zul.EipMultiLangTextbox;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.Messagebox;

public class CFMgrWindow extends FormMasterAndTabDetailWindow {
	private DAO dao;
	private Tree tree;
	private Form groupForm;
	private Elistbox managerEbox, mgrablePerScopeEbox;
	private EipMultiLangTextbox groupNmEipMultiLangTextbox, groupDescEipMultiLangTextbox;
	private boolean isSysAdm = false;
	private boolean isCFMgr = false;
	private boolean isInSelfLayer = false;
	private boolean isRootGroupLayer = false;
	private String sysId;
	private Map sysNms = new HashMap();
	private List deleteRoleUserIds = new ArrayList();
	
	/**
	 * Shared stateless listener for confirmation dialogs: any answer other than OK stops the
	 * pending delete or save-all by marking the originating event as not continuable.
	 */
	private static class BeforeActionListener implements EventListener {
		public static BeforeActionListener INSTANCE = new BeforeActionListener();
		@Override
		public void onEvent(Event event0) throws Exception {
			ConfirmEvent event = (ConfirmEvent) event0;
			Messagebox.Button rtn = event.getResultButton();
			Event fromEvent = event.getFromEvent();
			// On OK nothing is changed, so the originating event continues as it was.
			if(rtn != Messagebox.Button.OK) {
				if(fromEvent instanceof BeforeDeleteEntityEvent) {
					((BeforeDeleteEntityEvent)fromEvent).setContinuable(false);
				} else if(fromEvent instanceof BeforeSaveAllEntityEvent) {
					((BeforeSaveAllEntityEvent)fromEvent).setContinuable(false);
				}
				return;
			}
		}
	}

	public void onSaveEntity$groupForm( ForwardEvent event0) {
		SaveEntityEvent event = (SaveEntityEvent)event0.getOrigin();
		try {
			MLMapBean bean = (MLMapBean)event.getEntity();
			bean.put("UPDATE_USER_ID", this.userMB.get("USER_ID"));
			bean.put("UPDATE_DATE", new Date());
			// The multi-language textbox values are copied back into the bean before the create or
			// update so all language columns are written.
			groupNmEipMultiLangTextbox.resetTextboxValueToBean(bean);
			groupDescEipMultiLangTextbox.resetTextboxValueToBean(bean);
			// A new group gets its id and tree path before insert, because the insert needs both;
			// an existing group is updated by CF_GROUP_ID and keeps its path.
			if(event.isNewEntity()) {
				bean.put("CF_GROUP_ID", DaoUtils.generateId("EIP_CF_GROUP", "CF_GROUP_ID", SysConf.getIdEncodeVer()));
				this.setCFGroupTreePath(bean);
				this.dao.create("FWCORE.EIP_CF_GROUP", bean);
			} else {
				this.dao.update("FWCORE.EIP_CF_GROUP", bean, new String[]{"CF_GROUP_ID"});
			}
			// Insert or update and commit happen together; any failure rolls the DAO back and is
			// rethrown as a UI exception.
			this.dao.commit();
		} catch(Exception e) {
			this.dao.rollback();
			throw new UiException(e);
		}
	}
	
	public void onRenderEntity$groupForm( ForwardEvent event0) {
		RenderEntityEvent event = (RenderEntityEvent)event0.getOrigin();
		try {
			Form item = (Form)event.getContainer();
			if(event.isEditableMode()) {
				MLMapBean bean = (MLMapBean)event.getEntity();
				groupNmEipMultiLangTextbox.setValues(bean, "CF_GROUP_ID");
				groupDescEipMultiLangTextbox.setValues(bean, "CF_GROUP_ID");
			}
		} catch(Exception e) {
			throw new UiException(e);
		}
	}

	
	public void onBeforeAddEntity$managerEbox( ForwardEvent event0) throws Exception {
        BeforeAddEntityEvent event = (BeforeAddEntityEvent)event0.getOrigin();
        
        List<MapBean> mgrBeans = ((ListModelList) this.managerEbox.getModel()).getInnerList();
        String excludeUserIds = MapBeanUtils.getExcludeIds(mgrBeans, "USER_ID", "ROLE_USER_ID"); // 排除已新增的ROLE_USER_ID
        
        AddMemberWindow addManagerWin = (AddMemberWindow)Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/addMember.zul", null, null);
        addManagerWin.setMainComp(this);
        addManagerWin.setReturnDataMethodNm("setAddEntitiesToManagerEbox");
        addManagerWin.setTitle(Labels.getLabel("eip.setting.title.addManagerMember"));
        addManagerWin.setUserSourceLbValue(Labels.getLabel("eip.setting.infoicon.sysUseUserOfRoleMgrAndMembers", new Object[]{this.sysNms.get(this.sysId)}));
        
        addManagerWin.addEventListener("onAddMemberWinFactBboxQueryEvent", new OnAddMemberWinFactBboxQueryListener(this.dao, 1, this.sysId, null)); // 範圍內用戶(顧問)
        addManagerWin.addEventListener("onAddMemberWinSeletedFactBboxQEvent", new OnAddMemberWinSeletedFactBboxQListener(this.dao, 1, this.sysId, null)); // 可指派的用戶
        
        // The root layer excludes only its own group id, quoted for use in SQL; other layers
        // exclude every id found in the tree path, so ancestors and the group itself are not
        // offered as candidates.
        String familyIds;
        // 用來排除自身和上下層的祖先,後代(包含配置群組管理員在相互矛盾情況下自動消失)
        if(isRootGroupLayer) {
        	familyIds = new StringBuilder("'").append((String)((MLMapBean)this.groupForm.getCurrentEntity()).get("CF_GROUP_ID")).append("'").toString();
        } else {
            String treePath = (String)((MLMapBean)this.groupForm.getCurrentEntity()).get("TREE_PATH");
            familyIds = TreePathUtils.getIdsFromTreePath(treePath);
        }
        Map args = MapUtils.newHashMap(new Object[]{"EXCLUDE_FAMILY_GROUP_IDS", familyIds, "SYS_ID", this.sysId});
        
        addManagerWin.addEventListener("onAddMemberWindowQuery", new OnAddMemberWindowQueryListener(this.dao, 1, args, excludeUserIds));

        addManagerWin.doModal();
        // The event is stopped because rows are added later through setAddEntitiesToManagerEbox,
        // called back by the modal window, not by the default add action.
        event.setContinuable(false);
    }
	
	/**
	 * Callback named in setReturnDataMethodNm; copies each chosen bean so the list box holds its
	 * own instances, and new managers start as non-main.
	 */
	public void setAddEntitiesToManagerEbox(Event event) { 
		List<MapBean> addManagerEboxBeans = (List)event.getData(); 
		List<MapBean> newBeans = new ArrayList();
		for(MapBean bean : addManagerEboxBeans) {
			MapBean newBean = bean.clone(bean.getColNames());
			newBean.put("MAIN_MGR", false); // DEFAULT 副管理員
			Object userId = newBean.get("USER_ID");
			newBean.put("USER_ID", null); // USER_ID, ROLE_USER_ID排到前面
			newBean.put("USER_ID", userId);
			newBeans.add(newBean);
		}
		this.managerEbox.addEntities(newBeans);
	}
	
    public void onBeforeSaveAllEntity$managerEbox( ForwardEvent event0) throws SQLException {
        // The list is rebuilt on every save attempt, so role-user ids found by an earlier,
        // cancelled attempt are not deleted by the next save.
        this.deleteRoleUserIds.clear();
    	
    	BeforeSaveAllEntityEvent event = (BeforeSaveAllEntityEvent)event0.getOrigin();
        MLMapBean group = (MLMapBean) groupForm.getCurrentEntity();
        String treePath = (String)group.get("TREE_PATH");
        List<DirtyEntry> dirtyDatas = event.getEntries();
        StringBuilder repeatGroupMgrList = new StringBuilder();
        int seqExistStatus = 1;
        for (int d = 0; d < dirtyDatas.size(); d++) {
            DirtyEntry dirty = dirtyDatas.get(d);
            if (dirty.isNewEntity()) {
                MapBean dirtyBean = (MapBean) dirty.getEntity();
                
                // The LIKE prefix with the inequality on TREE_PATH matches only strict descendants
                // of the current group, for example path "/A/B" matches "/A/B/C" but not "/A/B"
                // itself.
                List<MLMapBean> existsStatus = dao.query("SELECT G.NAME_ZH_TW , G.NAME_ZH_CN , G.NAME_EN , G.NAME_VI_VN, " +
                                                         "	G.NAME_IN_ID , G.NAME_JA_JP , G.NAME_KO_KR ,RU.ROLE_USER_ID " +
                                                         "FROM FWCORE.EIP_CF_GROUP G "+
                                                         "	INNER JOIN FWCORE.EIP_ROLE_USER RU ON RU.MGR_CFG_ID = G.CF_GROUP_ID " +
                                                         "WHERE G.TREE_PATH LIKE :TREE_PATH||'%' " +
                                                         "	AND G.TREE_PATH <> :TREE_PATH " +
                                                         "	AND RU.USER_ID = :USER_ID ", 
                														 MapUtils.newHashMap(new Object[] {"USER_ID", dirtyBean.get("USER_ID"), 
                                                                                             "TREE_PATH", treePath}), -1, -1, true, null, MLMapBean.class);
                // Each match adds one numbered line to the confirmation text, so a user already
                // managing two child groups produces entries 1 and 2; the counter runs across all
                // new users, not per user.
                for (MLMapBean bean : existsStatus) {
                	deleteRoleUserIds.add(bean.get("ROLE_USER_ID"));
                    if (repeatGroupMgrList.length() > 0) {
                        repeatGroupMgrList.append("\n");
                    }
                    repeatGroupMgrList.append(Labels.getLabel("eip.setting.msg.wasChildGroupMgr", 
                                                              new Object[] {seqExistStatus , dirtyBean.get("NAME") , bean.get("NAME*") }));
                    seqExistStatus++;
                }
            }
        }
        // The confirmation is shown only when at least one conflict was found; with no conflicts
        // the save proceeds without a prompt.
        if (repeatGroupMgrList.length() > 0) {
            event.setConfirmListener(Labels.getLabel("eip.setting.msg.autoDeleteChildCFMgrStatus", new Object[] {group.get("NAME*"), repeatGroupMgrList}),
                					 new Messagebox.Button[] {Messagebox.Button.OK , Messagebox.Button.CANCEL},
                					 new String[] {Labels.getLabel("base.btn.add")},
                					 Messagebox.Button.CANCEL, 
                					 BeforeActionListener.INSTANCE);
        }
    }
    
    /**
     * Order matters: conflicting child-group manager rows are deleted first, then new, modified
     * and removed rows of this list are written, all in one commit.
     */
    public void onSaveAllEntity$managerEbox( ForwardEvent event0) {
    	try {
			SaveAllEntityEvent event = (SaveAllEntityEvent)event0.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date nowDate = new Date();
			String cfGroupId = (String)((MLMapBean)this.groupForm.getCurrentEntity()).get("CF_GROUP_ID");   
			
			Object userId = this.userMB.get("USER_ID");
			// These ids were collected in the before-save step from child groups whose manager is
			// the same user being added here; they are removed before the new rows are created so
			// the user ends up managing only this group and not also a descendant of it.
			for(Object roleUserId : this.deleteRoleUserIds) {
				this.dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}",
	                    MapUtils.newHashMap(new Object[] {"USER_ID", userId, "ROLE_USER_ID", roleUserId}));
			}
			for(DirtyEntry entry : entries) {
				MapBean bean = (MapBean)entry.getEntity();
				if(entry.isNewEntity()) {
					// New manager rows take their id from the sequence and are bound to this group
					// with the fixed role id.
					long id = this.dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID");
					bean.put("ROLE_USER_ID", id);
					bean.put("ROLE_ID", "CFMgr"); // 配置群組管理員
					bean.put("MGR_CFG_ID", cfGroupId);
					bean.put("UPDATE_USER_ID", userId);
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", this.userMB.get("NAME"));
					this.dao.create("FWCORE.EIP_ROLE_USER", bean);
				} else if(entry.isModifyEntity()) {
					bean.put("UPDATE_USER_ID", userId);
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", this.userMB.get("NAME"));
					this.dao.update("FWCORE.EIP_ROLE_USER", bean, new String[]{"ROLE_USER_ID"});
				} else {
					this.dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:UPDATE_USER_ID,:ROLE_USER_ID) }", 
                                     																		 MapUtils.newHashMap(new Object[] {"UPDATE_USER_ID", userId, "ROLE_USER_ID", bean.get("ROLE_USER_ID")}));
				}
			}
			
			this.dao.commit();
    	} catch (SQLException e) {
			this.dao.rollback();
			throw new UiException(e);
		}
    }
    
    /**
     * Rows are made non-deletable when they are the main manager of the user's own group, or when
     * a non-admin would remove their own manager entry.
     */
    public void onBeforeRenderEntity$managerEbox( ForwardEvent event0) {
        BeforeRenderEntityEvent event = (BeforeRenderEntityEvent)event0.getOrigin();
        Elistitem item = (Elistitem)event.getContainer();
        MapBean bean = (MapBean)event.getEntity();
        
        if( (this.isInSelfLayer && (Boolean) bean.get("MAIN_MGR")) ||  // 自身群組只允許有一位主管理人
        	(!this.isSysAdm && bean.get("USER_ID").equals(this.userMB.get("USER_ID"))) // 權限放不掉自己
		) {
        	item.setDeletable(false);
        }
    }
    
    public void onRenderEntity$managerEbox( ForwardEvent event0) {
		RenderEntityEvent event = (RenderEntityEvent)event0.getOrigin();
		try {
			MapBean bean = (MapBean)event.getEntity();
			Elistitem item = (Elistitem) event.getContainer();
			// A group manager editing the group of their own layer cannot change the main-manager
			// flag.
			if(event.isEditableMode() && this.isCFMgr && this.isInSelfLayer) {
				Checkbox mainMgrChkbox = (Checkbox)item.getComponent("mainMgrChkbox");
				mainMgrChkbox.setDisabled(true);
			}
		} catch(Exception e) {
			throw new UiException(e);
		}
	}
    
    public void onBeforeAddEntity$mgrablePerScopeEbox( ForwardEvent event0) throws Exception {
        BeforeAddEntityEvent event = (BeforeAddEntityEvent)event0.getOrigin();
        MLMapBean seletedGroupBean = (MLMapBean) this.tree.getSelectedItem().getValue();

        // Below the root, members can only be scoped if the parent group already has at least one
        // user scope row; otherwise a warning is shown and the add is cancelled.
        if(!this.isRootGroupLayer) {
        	int countScope = (int)this.dao.queryUnique("SELECT COUNT(GUS.CF_USER_SCOPE_ID) AS C FROM FWCORE.EIP_CFG_USER_SCOPE GUS WHERE GUS.CF_GROUP_ID = :CF_GROUP_ID ", 
        					 MapUtils.newHashMap(new Object[]{"CF_GROUP_ID", seletedGroupBean.get("PARENT_ID")}), true, MapUtils.newHashMap(new Object[]{"C", Integer.class}));

			if(countScope < 1) {
				String msg = new StringBuilder(String.valueOf(Labels.getLabel("eip.setting.label.canBeMgrPersonScope"))).append("、")
																	  .append(Labels.getLabel("eip.setting.label.canBeMgrUnitScope")).toString();
				com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("eip.setting.msg.parentGroupNoSetUnitScope", new Object[] {msg}));
				event.setContinuable(false);
				return;
			}
        }
        
        /** 以下新增可管範圍成員功能 */
        List<MapBean> mgrablePerBeans = ((ListModelList) mgrablePerScopeEbox.getModel()).getInnerList();
        String excludeUserIds = MapBeanUtils.getExcludeIds(mgrablePerBeans, "USER_ID", "CF_USER_SCOPE_ID"); // 排除已新增的USER_ID
        
        AddMemberWindow addMgrableMemberWin = (AddMemberWindow)Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/addMember.zul", null, null);
        addMgrableMemberWin.setMainComp(this);
        addMgrableMemberWin.setReturnDataMethodNm("setAddEntitiesToMgrablePerScopeEbox");
        addMgrableMemberWin.setTitle(Labels.getLabel("eip.setting.title.addMgrableMember"));
        addMgrableMemberWin.setUserSourceLbValue(Labels.getLabel(this.isRootGroupLayer ? "eip.setting.infoicon.cfMgrSource" : "eip.setting.infoicon.cfMgrableUserScopeSource", new Object[]{seletedGroupBean.get("NAME*")}));
        
        // At the root the unit-scope group id is fixed to "A"; otherwise it is resolved from the
        // parent group's tree path.
        String reallyUnitScopeGroupId;
        if(this.isRootGroupLayer) {
        	reallyUnitScopeGroupId = "A";
        } else {
            String parentGroupTreePath = (String)((MLMapBean)this.tree.getSelectedItem().getParentItem().getValue()).get("TREE_PATH");
            reallyUnitScopeGroupId = this.getExistCfgUserScopeReallyGroupId(parentGroupTreePath);
        }
        
        MLMapBean groupBean = ((MLMapBean)this.groupForm.getCurrentEntity());
        String cfGroupId = (String)groupBean.get("CF_GROUP_ID");
        String groupTreePath = (String)groupBean.get("TREE_PATH");
        String selfReallyUnitScopeGroupId = PermissionUtils.getExistCfgUserScopeReallyGroupId(this.dao, groupTreePath, false);
        // When the lookup for this group returns "N", the group falls back to the parent's
        // resolved unit-scope group id.
        if("N".equalsIgnoreCase(selfReallyUnitScopeGroupId)) {
			 selfReallyUnitScopeGroupId = reallyUnitScopeGroupId;
		}
        
        // An id that does not start with "CFG" is treated as a unit-scope group and queried with
        // mode 2; otherwise mode 3 also passes the parent id and system id so the choice is
        // narrowed to the parent's user scope.
        if(reallyUnitScopeGroupId != null && !reallyUnitScopeGroupId.startsWith("CFG")) { // reallyUnitScopeGroupId 是 UnitScopeGroup
            addMgrableMemberWin.addEventListener("onAddMemberWinFactBboxQueryEvent", new OnAddMemberWinFactBboxQueryListener(this.dao, 2, null, null));
            addMgrableMemberWin.addEventListener("onAddMemberWinSeletedFactBboxQEvent", new OnAddMemberWinSeletedFactBboxQListener(this.dao, 2, null, null));
            
            Map args = MapUtils.newHashMap(new Object[]{"EXCLUDE_GROUP_ID", cfGroupId, "SELF_UNIT_SCOPE_GROUP_ID", selfReallyUnitScopeGroupId});
            addMgrableMemberWin.addEventListener("onAddMemberWindowQuery", new OnAddMemberWindowQueryListener(this.dao, 2, args, excludeUserIds));
        } else {
        	MLMapBean bean = (MLMapBean)this.tree.getSelectedItem().getValue();
        	
            addMgrableMemberWin.addEventListener("onAddMemberWinFactBboxQueryEvent", new OnAddMemberWinFactBboxQueryListener(this.dao, 3, (String)bean.get("PARENT_ID"), reallyUnitScopeGroupId));
            addMgrableMemberWin.addEventListener("onAddMemberWinSeletedFactBboxQEvent", new OnAddMemberWinSeletedFactBboxQListener(this.dao, 3, (String)bean.get("PARENT_ID"), reallyUnitScopeGroupId));
            
            Map args = MapUtils.newHashMap(new Object[]{"EXCLUDE_GROUP_ID", cfGroupId, "USER_SCOPE_GROUP_ID", bean.get("PARENT_ID"), 
            																			 "UNIT_SCOPE_GROUP_ID", reallyUnitScopeGroupId,
            																			 "SELF_UNIT_SCOPE_GROUP_ID", selfReallyUnitScopeGroupId,
            																			 "SYS_ID", this.sysId});
            addMgrableMemberWin.addEventListener("onAddMemberWindowQuery", new OnAddMemberWindowQueryListener(this.dao, 3, args, excludeUserIds));
        }
        addMgrableMemberWin.doModal();
        // As with managers, rows are added later by setAddEntitiesToMgrablePerScopeEbox when the
        // modal window returns data.
        event.setContinuable(false);
    }

    /**
     * Callback named in setReturnDataMethodNm; copies each returned bean before adding it to the
     * scope list box.
     */
    public void setAddEntitiesToMgrablePerScopeEbox(Event event) { 
		List<MapBean> beans = (List)event.getData(); 
		List<MapBean> newBeans = new ArrayList();
		for(MapBean oldBean : beans) {
			MapBean newBean = oldBean.clone(oldBean.getColNames());
			Object userId = newBean.get("USER_ID");
			newBean.put("USER_ID", null); // USER_ID, CF_USER_SCOPE_ID排到前面
			newBean.put("USER_ID", userId);
			newBeans.add(newBean);
		}
		this.mgrablePerScopeEbox.addEntities(newBeans);
	}
}
