package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.conf.BaseConf;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.event.BeforeAddChildEntityEvent;
import com.ixvito.base.zk.ui.event.LoadChildrenEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.DeferredTreeModel;
import com.ixvito.base.zk.zul.Detailarea;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listheader;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Tab;
import com.ixvito.base.zk.zul.Tabbox;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.base.zk.zul.Treerow;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.comparator.MultiLangNameComparator;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.util.TreePathUtils;
import com.ixvito.eip.zk.zul.EipMultiLangTextbox;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.zkoss.zk.ui.event.ForwardEvent;

public class EipRoleWindow extends FormMasterAndTabDetailWindow {

	private static final Logger log = LoggerFactory.getLogger(EipRoleWindow.class);

	private DAO dao;
	private Tree tree;
	private Form sysForm;
	private Form roleForm;

	private Elistbox managerEbox;
	private Elistbox userMemberEbox;
	private Elistbox unitMemberEbox;
	private Elistbox memberScopeEbox;
	private Elistbox availableMenuEbox;

	private Listbox sysadmLbox;
	private Listbox superusrLbox;
	private Listbox sysctcLbox;
	private Listbox rolemgrLbox;
	private Listbox cfmgrLbox;

	private Listbox sysadmLbox2;
	private Listbox superusrLbox2;
	private Listbox sysctcLbox2;
	private Listbox rolemgrLbox2;
	private Listbox cfmgrLbox2;
	private Listheader adjustListhr;

	private Checkbox showDisableChkbox;
	private Checkbox roleDisableChkbox;

	private EipMultiLangTextbox roleNmEipMultiLangTextbox;
	private EipMultiLangTextbox roleDescEipMultiLangTextbox;
	
	private Detailarea detailArea;

	MapBean getCurrentRoleEntity(){
		return (MapBean) roleForm.getCurrentEntity();
	}
	
	private boolean isSysAdm=false;
	
	private boolean isRoleMgr=false;
	
	private boolean isSuperUsr=false;
	
	private boolean isInSelfLayer=false;
	
	private boolean isInChildLayer=false;
	
	private boolean isInOtherLayer=false;

	private boolean isFootRoleLayer=false;

	private boolean isRootRoleLayer=false;
	
	private final String AMD="AMD";
	private final String AD="AD";
	
	private List<MapBean> userRoleMgrBeans=new ArrayList<MapBean>();
	
	private String sysId;
	
	private Map<Object, Integer> roleChildNum=new HashMap<Object, Integer>();
	
	private boolean isToDisabledChildrenRoles=false;

	private String localeName;
	
	private String eipSysId;

	private boolean[] activeTabs=new boolean[2];

	private boolean isNeedClearUserPermission=false;

	public void onInit() throws SQLException{
		dao=new DAO(SysConf.getDsName());
		detailArea.setVisible(false);
		tree.setModel(new DeferredTreeModel());
		// Upper-cased locale name, for example "zh_tw" becomes "ZH_TW".
		localeName=LocaleUtils.getCurrentClosestLocale().toString().toUpperCase();
	}
	
	public void onQuery(){
		tree.setModel(new DeferredTreeModel());
	}
	
	public void onLoadChildren$tree(ForwardEvent forwardEvent) throws SQLException{
		
		LoadChildrenEvent event=(LoadChildrenEvent) forwardEvent.getOrigin();
		Object parentEntity=event.getParentEntity();
		Object root=tree.getModel().getRoot();
		
		List datas=new ArrayList();
		// Root children are the systems the user can manage. The EIP system's id is remembered by
		// matching its context path so that later selections can use the EIP-specific tabs.
		if(parentEntity==root){
			datas=PermissionUtils.getSystemsForRoleMgr(dao, (String)userMB.get("USER_ID"), false);
			if(datas==null||datas.size()==0){
				tree.setBtns("");
				detailArea.setVisible(false);
			}
			for (Object bean : datas) {
				if(BaseConf.getEipContextPath().equals(((MLMapBean)bean).get("CONTEXT_PATH"))){
					eipSysId=(String) ((MLMapBean)bean).get("SYS_ID");
				}
			}
			
		}else if(parentEntity instanceof MLMapBean){
			MLMapBean parent=(MLMapBean) parentEntity;
			// Only nodes carrying NAME_EN load children. A system node has no ROLE_ID, so its
			// SYS_ID is used as the parent key, which matches how top-level roles store
			// PARENT_ROLE_ID.
			if(parent.containsKey("NAME_EN")){
				
				// 'Y'=:IS_DISABLED turns the disabled filter off when the checkbox is ticked.
				Map args=MapUtils.newHashMap(new Object[]{"SYS_ID",parent.get("SYS_ID"),"PARENT_ROLE_ID",parent.containsKey("ROLE_ID")?parent.get("ROLE_ID"):parent.get("SYS_ID"),"IS_DISABLED",showDisableChkbox.isChecked()});
				String sql="SELECT R.* FROM FWCORE.EIP_ROLE R WHERE R.SYS_ID=:SYS_ID AND ( R.IS_DISABLED='N' OR 'Y'=:IS_DISABLED ) "+
						" AND R.PARENT_ROLE_ID = :PARENT_ROLE_ID AND R.ROLE_ID LIKE 'ROLE-%' ";
				datas=dao.query(sql, args, -1, -1, true, null, MLMapBean.class);
				Collections.sort(datas, new MultiLangNameComparator());
				
				// Child counts are cached under the same key for setIsFootRoleLayer.
				roleChildNum.put(parent.containsKey("ROLE_ID")?parent.get("ROLE_ID"):parent.get("SYS_ID"), datas.size());
			}
		}
		event.setChildren(datas);
	}
	
	public void onRenderEntity$tree(ForwardEvent forwardEvent){
		RenderEntityEvent event=(RenderEntityEvent) forwardEvent.getOrigin();
		Treerow item=(Treerow) event.getContainer();
		MLMapBean bean=(MLMapBean) event.getEntity();
		
		Label treeShowLb=(Label) item.getComponent("treeShowLb");
		
		// IS_DISABLED must be present as a Boolean; a null value fails when unboxed.
		Boolean isDisabled=(Boolean) bean.get("IS_DISABLED");
		
		if(isDisabled){
			treeShowLb.setStyle("color:LightSlateGray;");
		}else{
			treeShowLb.setStyle("color:Black;");
		}
		
	}
	
	public void onSelect$tree() throws SQLException{
		MLMapBean selectedBean=(MLMapBean) tree.getSelectedItem().getValue();
		String selectedSysId=(String) selectedBean.get("SYS_ID");
		// The identity query runs only when the selected system changes, so it is not repeated
		// while moving between nodes of one system.
		if(!selectedSysId.equals(sysId)){
			sysId=selectedSysId;
			String ident=PermissionUtils.getSystemsIdentityForRoleMgr(dao, selectedSysId, (String)userMB.get("USER_ID"));
			if("SysAdm".equalsIgnoreCase(ident)){
				setIdentity(true, false, false);
			}else if("RoleMgr".equalsIgnoreCase(ident)){
				setIdentity(false, true, false);
			}else{
				setIdentity(false, false, true);
			}
			
		}
		// System nodes carry no PARENT_ROLE_ID; only role rows have it.
		if(!selectedBean.containsKey("PARENT_ROLE_ID")){

			setActiveForm(sysForm);
			detailArea.setVisible(true);
			boolean isSelectdEipSys=selectedSysId.equals(eipSysId);
			setActiceTab(true,isSelectdEipSys);
			
			setIsFootRoleLayer(selectedSysId);
			if(isSysAdm){
				tree.setBtns("A");
			}else{
				tree.setBtns("");
			}
			Map args=MapUtils.newHashMap(new Object[]{"SYS_ID",selectedSysId,"IS_ALL",isSelectdEipSys});
			List<MapBean> sysadmDatas=dao.query(getSQL("sysadmLbox"),args);
			
			List<MapBean> superusrDatas=dao.query(getSQL("superusrLbox"),args);
			
			List<MapBean> sysctcDatas=dao.query(getSQL("sysctcLbox"),args);
			
			List<MapBean> rolemgrDatas=dao.query(getSQL("rolemgrLbox"),args);
			String treePath;
			for(MapBean roleMgrBean:rolemgrDatas){
				treePath=(String) roleMgrBean.get("TREE_PATH");
				roleMgrBean.putAsInitial("TREE_PATH_NM", TreePathUtils.getTreePathName(dao, treePath, (String) roleMgrBean.get("SYS_NM"), "ROLE",true));
			}
			List<MapBean> cfmgrDatas=dao.query(getSQL("cfmgrLbox"),args);
			for(MapBean cfMgrBean:cfmgrDatas){
				treePath=(String) cfMgrBean.get("TREE_PATH");
				cfMgrBean.putAsInitial("TREE_PATH_NM", TreePathUtils.getTreePathName(dao, treePath, (String) cfMgrBean.get("SYS_NM"), "GROUP",true));
			}
			if(isSelectdEipSys){
				// EIP system: the second set of list boxes is filled, so the role boxes and the
				// first set are cleared (6 = 2*3).
				setDetailTabsBlankModel(6);
				sysadmLbox2.setModel(new ListModelList(sysadmDatas,true));
				superusrLbox2.setModel(new ListModelList(superusrDatas,true));
				sysctcLbox2.setModel(new ListModelList(sysctcDatas,true));
				rolemgrLbox2.setModel(new ListModelList(rolemgrDatas,true));
				cfmgrLbox2.setModel(new ListModelList(cfmgrDatas,true));
			}else{
				// Non-EIP system: clears the role boxes and the EIP set (10 = 2*5).
				setDetailTabsBlankModel(10);
				sysadmLbox.setModel(new ListModelList(sysadmDatas,true));
				superusrLbox.setModel(new ListModelList(superusrDatas,true));
				sysctcLbox.setModel(new ListModelList(sysctcDatas,true));
				rolemgrLbox.setModel(new ListModelList(rolemgrDatas,true));
				cfmgrLbox.setModel(new ListModelList(cfmgrDatas,true));
			}

		}else{
			setActiveForm(roleForm);
			detailArea.setVisible(true);
			setActiceTab(false,false);
			
			// A root role has the system id as its parent, matching how onLoadChildren$tree
			// queries the first level.
			isRootRoleLayer=selectedBean.get("PARENT_ROLE_ID").equals(selectedSysId);
			
			if(selectedBean.get("ROLE_ID")==null){
				isFootRoleLayer=true;
				// A node without ROLE_ID is treated as not yet saved; every detail box is cleared
				// (30 = 2*3*5).
				setDetailTabsBlankModel(30);
				if(isRoleMgr){
					setInWhereLayer(false, false, true);
				}
				setAllBtnAmdPermiss("A",AMD,AMD,AD,AD,AD,AMD);
				adjustListhr.setVisible(false);
			}else{

				// An existing role: both system list sets are cleared (15 = 3*5), and the role
				// boxes are filled below.
				setDetailTabsBlankModel(15);
				
				String roleId=(String) selectedBean.get("ROLE_ID");
				
				setIsFootRoleLayer(selectedBean.get("ROLE_ID"));
				
				if(isSysAdm){
					setAllBtnAmdPermiss("A",AMD,AMD,AD,AD,AD,isFootRoleLayer?AMD:AD);
				}else{
					setAllBtnAmdPermiss("","","","","","","");
				}
				
				List<MapBean> managerBeans=dao.query(getSQL("managerEbox"),MapUtils.newHashMap(new Object[]{"ROLE_ID",roleId}),0,0,true,MapUtils.newHashMap(new Object[]{"ROLE_USER_ID",Long.class}));
				managerEbox.setModel(new ListModelList(managerBeans));
				
				List<MapBean> userMemberBeans=dao.query(getSQL("userMemberEbox"),MapUtils.newHashMap(new Object[]{"ROLE_ID",roleId}),0,0,true,MapUtils.newHashMap(new Object[]{"ROLE_USER_ID",Long.class}));
				userMemberEbox.setModel(new ListModelList(userMemberBeans));
				
				List<MapBean> memberScopeBeans=dao.query(getSQL("memberScopeEbox"),MapUtils.newHashMap(new Object[]{"ROLE_ID",roleId}),0,0,true,MapUtils.newHashMap(new Object[]{"ROLE_USER_SCOPE_ID",Long.class}));
				memberScopeEbox.setModel(new ListModelList(memberScopeBeans));

				List<MapBean> availableMenuBeans=dao.query(getSQL("availableMenuEbox"),MapUtils.newHashMap(new Object[]{"ROLE_ID",roleId}),-1,-1,true,MapUtils.newHashMap(new Object[]{"LIMIT_ITEM_ID",Integer.class}));
				availableMenuBeans=TreePathUtils.getMenuBeanAfterOrder(dao, availableMenuBeans, selectedSysId);
				
				availableMenuEbox.setModel(new ListModelList(availableMenuBeans));

				if(isRoleMgr){
					toSetRolePermission((String) selectedBean.get("TREE_PATH"));
				}
				
				// The adjust column shows only when the user may restructure: not on leaf roles,
				// not for super users, and for role managers only below their own role.
				if(isFootRoleLayer||isSuperUsr||(isRoleMgr&&!isInChildLayer)){
					adjustListhr.setVisible(false);
				}else{
					adjustListhr.setVisible(true);
				}
			}
		}
	}
	
	public void setActiceTab(boolean isSysOrRole,boolean isEipSys){
		// Skips the work when the same kind of node is selected again, so the currently selected
		// tab is kept. activeTabs starts as {false,false}, so the first role selection returns
		// here without touching the tabs.
		if(activeTabs[0]==isSysOrRole&&activeTabs[1]==isEipSys){
			return ;
		}
		Tab tab=(Tab) detailArea.getFellow("roleMgrTab");
		tab.setVisible(!isSysOrRole);
		// Tabs are reached as siblings after "roleMgrTab" in a fixed order: indexes 2-4 show only
		// for roles, 5-9 only for a non-EIP system, 10-14 only for the EIP system. Reordering the
		// tabs in the page breaks this mapping.
		for(int i=2;i<15;i++){
			tab=(Tab) tab.getNextSibling();
			tab.setVisible(i<5?!isSysOrRole:(i<10?isSysOrRole^isEipSys:isEipSys));
		}
		((Tabbox) detailArea.getFirstChild()).setSelectedTab((Tab) detailArea.getFellow(isSysOrRole?(isEipSys?"eipSysadmTab":"sysSysadmTab"):"roleMgrTab"));
		activeTabs[0]=isSysOrRole;
		activeTabs[1]=isEipSys;
	}
	
	public void setIsFootRoleLayer(Object roleChildNumKey) throws SQLException{
		
		// The key must already be in roleChildNum, meaning its children were loaded through
		// onLoadChildren$tree; otherwise unboxing the missing count throws. A zero count is
		// checked again in the database, including disabled children that may have been left out
		// of the tree.
		if(roleChildNum.get(roleChildNumKey)>0){
			isFootRoleLayer=false;
			
		}else{

			String sql="SELECT COUNT(*) AS C FROM FWCORE.EIP_ROLE "
				+ "WHERE ROLE_ID LIKE 'ROLE-%' "
				+ "\tAND PARENT_ROLE_ID = :PARENT_ROLE_ID ";
			boolean isExistsChildren=((Integer)dao.queryUnique(sql, MapUtils.newHashMap(new Object[]{"PARENT_ROLE_ID",roleChildNumKey}),true,MapUtils.newHashMap(new Object[]{"C",Integer.class}))).intValue()>0;
			isFootRoleLayer=!isExistsChildren;
		}
		
	}

	public void toSetRolePermission(String seletedRoleTreePath) throws SQLException{

		String sysId=(String) ((MLMapBean) tree.getSelectedItem().getValue()).get("SYS_ID");
		
		// The cached manager identities are reloaded only when the list is empty or belongs to a
		// different system.
		if(userRoleMgrBeans.size()==0||!userRoleMgrBeans.get(0).get("SYS_ID").equals(sysId)){
			userRoleMgrBeans.clear();
			userRoleMgrBeans=PermissionUtils.getAllRoleMgrIdentiies(dao, sysId,(String)userMB.get("USER_ID"));
		}
		
		boolean isExistPermiss=false;
		for(MapBean userRoleBean:userRoleMgrBeans){
			String roleId=(String) userRoleBean.get("ROLE_ID");
			// roleId is used as a regex and only needs to occur somewhere in the path. The first
			// match wins: a longer path than the manager's own means the selected role lies below
			// it (child layer), otherwise it is the manager's own role.
			if(!seletedRoleTreePath.matches(".*"+roleId+".*")){
				continue;
			}
			isExistPermiss=true;
			if(seletedRoleTreePath.length()>userRoleBean.get("TREE_PATH").toString().length()){
				setInWhereLayer(false,false,true);
			}else{
				setInWhereLayer(false,true,false);
			}
			break;
		}
		if(!isExistPermiss){
			setInWhereLayer(true, false, false);
		}

		if(isInOtherLayer){
			setAllBtnAmdPermiss("","","","","","","");
		}else if(isInChildLayer){
			setAllBtnAmdPermiss("A",AMD,AMD,AD,AD,AD,isFootRoleLayer?AMD:AD);
		}else{
			// Self layer: the manager may add child roles and edit managers and members of their
			// own role, but cannot edit the role form, member scopes or menus.
			setAllBtnAmdPermiss("A","",AD,AD,AD,"","");
		}
	}
	
	/**
	 * The argument is a product of primes: divisible by 2 clears the role detail boxes, by 3 the
	 * non-EIP system lists, by 5 the EIP system lists. For example 6 clears role and non-EIP
	 * lists, 15 clears both system sets, 30 clears all three.
	 */
	public void setDetailTabsBlankModel(int caseNum){
		if(caseNum%2==0){
			managerEbox.setModel(new ListModelList());
			userMemberEbox.setModel(new ListModelList());
			memberScopeEbox.setModel(new ListModelList());
			availableMenuEbox.setModel(new ListModelList());
		}
		if(caseNum%3==0){
			sysadmLbox.setModel(new ListModelList());
			superusrLbox.setModel(new ListModelList());
			sysctcLbox.setModel(new ListModelList());
			rolemgrLbox.setModel(new ListModelList());
			cfmgrLbox.setModel(new ListModelList());
		}
		if(caseNum%5==0){
			sysadmLbox2.setModel(new ListModelList());
			superusrLbox2.setModel(new ListModelList());
			sysctcLbox2.setModel(new ListModelList());
			rolemgrLbox2.setModel(new ListModelList());
			cfmgrLbox2.setModel(new ListModelList());
		}
	}
	
	public void setIdentity(boolean isSysAdm,boolean isRoleMgr,boolean isSuperUsr){
		this.isSysAdm=isSysAdm;
		this.isRoleMgr=isRoleMgr;
		this.isSuperUsr=isSuperUsr;
	}
	
	public void setInWhereLayer(boolean otherLayer,boolean selfLayer,boolean childLayer){
		this.isInOtherLayer=otherLayer;
		this.isInSelfLayer=selfLayer;
		this.isInChildLayer=childLayer;
	}
	
	/**
	 * unitMemberEboxBtn is accepted but never applied.
	 */
	public void setAllBtnAmdPermiss(String treeBtn,String roleFormBtn,String managerEboxBtn,String userMemberEboxBtn,String unitMemberEboxBtn,String memberScopeEboxBtn,String availableMenuEboxBtn){
		tree.setBtns(treeBtn);
		roleForm.setBtns(roleFormBtn);
		managerEbox.setBtns(managerEboxBtn);
		userMemberEbox.setBtns(userMemberEboxBtn);
		memberScopeEbox.setBtns(memberScopeEboxBtn);
		availableMenuEbox.setBtns(availableMenuEboxBtn);
	}
	
	public void onBeforeAddChildEntity$tree(ForwardEvent forwardEvent){
		
		BeforeAddChildEntityEvent event=(BeforeAddChildEntityEvent) forwardEvent.getOrigin();
		MLMapBean parentBean=(MLMapBean) event.getParentEntity();
		// Only role nodes are checked; adding under a disabled role is refused with a warning and
		// the add is stopped.
		if(parentBean.containsKey("PARENT_ROLE_ID")){
			if((Boolean)parentBean.get("IS_DISABLED")){
				Messagebox.warn(Labels.getLabel("eip.setting.msg.cannotAddChildRole",new Object[]{parentBean.get("NAME*")}));
				event.setContinuable(false);
				return;
			}
		}

	}
	
}
