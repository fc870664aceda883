/*
 * Runs a ZK screen for administering roles: a lazily loaded tree of systems and their nested
 * roles, a form for the selected role, and tabbed lists of its managers, user members, member
 * scopes and menu permissions, plus read-only lists of system-level identities. Selecting a node
 * works out the login user's identity and the role's layer (own, below own or outside; root;
 * leaf), and from these the buttons each list shows. All of this is kept in instance fields that
 * later handlers read. Each list's before-save handler validates pending rows and stores follow-up
 * work in fields, a confirmation listener can veto the save or switch its mode, and the save
 * handler writes rows and calls stored procedures before one commit or rollback. Changes to
 * members, menus or the disabled state then send the role's menu ids to each system's
 * clearUserPermission endpoint. Nested listeners answer the member and unit search dialogs,
 * narrowing results to a role's scope.
 */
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
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.AddChildEntityEvent;
import com.ixvito.base.zk.ui.event.AddEntityEvent;
import com.ixvito.base.zk.ui.event.AfterSaveEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.DeleteEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.zul.Treeitem;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.MapBeanUtils;
import java.util.Date;
import org.zkoss.zk.ui.UiException;
import com.ixvito.base.zk.ui.event.BeforeRenderEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.zul.Elistitem;
import java.io.IOException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import com.ixvito.base.zk.ui.event.AfterClearEntityEvent;
import com.ixvito.base.zk.ui.event.AfterDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.AfterRefreshEntityEvent;
import com.ixvito.base.zk.ui.event.CancelAllEntityEvent;
import com.ixvito.base.zk.zul.Basebutton;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.Elistcell;
import com.ixvito.eip.util.RESTUtils;
import org.zkoss.zk.ui.Component;
import com.ixvito.base.zk.ui.event.ConfirmEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWinSeletedFactBboxQEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWindowFactBandboxQueryEvent;
import com.ixvito.eip.zk.ui.event.FactBandboxQueryEvent;
import org.zkoss.zk.ui.event.EventListener;
import com.ixvito.eip.zk.ui.event.AddMemberWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.AddUnitWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.BeforeMoveItemToAddListAreaEvent;


/**
 * Handler names follow the onEvent$componentId form, and each handler receives a ForwardEvent
 * whose getOrigin() carries the real event, so a handler is tied to its component by name.
 */
public class EipRoleWindow extends FormMasterAndTabDetailWindow {

	private static final Logger log = LoggerFactory.getLogger(EipRoleWindow.class);

	/**
	 * Created once in onInit and shared by every handler and by the nested listeners, which
	 * receive it through their constructors. Each write handler ends with dao.commit() on success
	 * or dao.rollback() on failure.
	 */
	private DAO dao;
	private Tree tree;
	private Form sysForm;
	private Form roleForm;

	private Elistbox managerEbox;
	private Elistbox userMemberEbox;
	private Elistbox unitMemberEbox;
	private Elistbox memberScopeEbox;
	private Elistbox availableMenuEbox;

	/**
	 * Five identity lists (sysadm, superusr, sysctc, rolemgr, cfmgr) filled when a system other
	 * than the EIP system is selected. setDetailTabsBlankModel clears them when its argument is
	 * divisible by 3.
	 */
	private Listbox sysadmLbox;
	private Listbox superusrLbox;
	private Listbox sysctcLbox;
	private Listbox rolemgrLbox;
	private Listbox cfmgrLbox;

	/**
	 * The same five lists, filled only when the EIP system node is selected, from queries run with
	 * IS_ALL set so that they cover every system. setDetailTabsBlankModel clears them when its
	 * argument is divisible by 5.
	 */
	private Listbox sysadmLbox2;
	private Listbox superusrLbox2;
	private Listbox sysctcLbox2;
	private Listbox rolemgrLbox2;
	private Listbox cfmgrLbox2;
	/**
	 * Header of the menu list's adjust-permission column. onSelect$tree shows it only for a role
	 * that has child roles, and only to a system admin or to a role manager working below their
	 * own role.
	 */
	private Listheader adjustListhr;

	/**
	 * Its state is bound as IS_DISABLED when a tree level loads, so disabled roles are listed only
	 * while it is checked. A change applies to levels loaded afterwards, for example after
	 * onQuery.
	 */
	private Checkbox showDisableChkbox;
	/**
	 * Locked by onRenderEntity$roleForm when the role and its parent are both disabled, so a role
	 * cannot be re-enabled under a disabled parent.
	 */
	private Checkbox roleDisableChkbox;

	/**
	 * Hold the role name and description in every supported language. onBeforeSaveEntity$roleForm
	 * checks the names for duplicates, and onSaveEntity$roleForm copies both into the bean before
	 * writing.
	 */
	private EipMultiLangTextbox roleNmEipMultiLangTextbox;
	private EipMultiLangTextbox roleDescEipMultiLangTextbox;
	
	/**
	 * Tab area under the tree. It is hidden until a node is selected, and hidden again when the
	 * root loads with no systems.
	 */
	private Detailarea detailArea;

	/**
	 * Same entity as roleForm.getCurrentEntity(), typed as MapBean for callers in this package.
	 */
	MapBean getCurrentRoleEntity(){
		return (MapBean) roleForm.getCurrentEntity();
	}
	
	/**
	 * Identity of the login user in the selected system, set only through setIdentity from
	 * onSelect$tree. After the first selection exactly one of the three is true, and selecting a
	 * node of another system recomputes them.
	 */
	private boolean isSysAdm=false;
	
	private boolean isRoleMgr=false;
	
	private boolean isSuperUsr=false;
	
	/**
	 * Position of the selected role relative to the roles the login user manages, set through
	 * setInWhereLayer: own role, a descendant of it, or neither. toSetRolePermission recomputes
	 * them for role managers, and selecting a new unsaved role puts a role manager in the child
	 * layer; other identities keep earlier values.
	 */
	private boolean isInSelfLayer=false;
	
	private boolean isInChildLayer=false;
	
	private boolean isInOtherLayer=false;

	/**
	 * True when the selected system or role has no child roles, as worked out by
	 * setIsFootRoleLayer, or when a new unsaved role is selected. It decides whether the menu list
	 * gets AMD or AD buttons, and whether the five permission checkboxes of detail rows are
	 * toggled together with their master row.
	 */
	private boolean isFootRoleLayer=false;

	/**
	 * True when the selected role's PARENT_ROLE_ID equals its SYS_ID, meaning it hangs directly
	 * under a system. Root roles get the 'all' scope option, unrestricted unit searches, all five
	 * menu permissions on by default, and a tree path built from the system id in setRoleTreePath.
	 */
	private boolean isRootRoleLayer=false;
	
	/**
	 * Button-set codes handed to setBtns, alongside "A" and the empty string. Which code a list
	 * gets depends on identity and layer, as chosen in onSelect$tree and toSetRolePermission.
	 */
	private final String AMD="AMD";
	private final String AD="AD";
	
	/**
	 * Role-manager identities of the login user in one system, each with ROLE_ID and TREE_PATH.
	 * toSetRolePermission refills it when it is empty or when its first entry belongs to another
	 * system.
	 */
	private List<MapBean> userRoleMgrBeans=new ArrayList<MapBean>();
	
	/**
	 * System of the last selected node. onSelect$tree recomputes the identity only when a node of
	 * another system is selected, and refreshAvailabelMenuEbox orders menus by it.
	 */
	private String sysId;
	
	/**
	 * Number of child roles keyed by parent id: the ROLE_ID of a role, or the SYS_ID of a system
	 * for its top roles. onLoadChildren$tree stores the count of rows it loaded and
	 * onAfterSaveEntity$roleForm adds new roles. setIsFootRoleLayer trusts any positive count and
	 * queries the database otherwise.
	 */
	private Map<Object, Integer> roleChildNum=new HashMap<Object, Integer>();
	
	/**
	 * Set by onBeforeSaveEntity$roleForm when an enabled role with children is being disabled.
	 * onSaveEntity$roleForm then disables all descendants in the same transaction, and
	 * onAfterSaveEntity$roleForm reloads the branch so they show grey.
	 */
	private boolean isToDisabledChildrenRoles=false;

	/**
	 * Upper-cased closest locale, spliced into NAME_<locale> column names by getSQL. For a locale
	 * zh_TW the columns read are NAME_ZH_TW, with NAME_EN as the fallback when that column is
	 * null.
	 */
	private String localeName;
	
	/**
	 * SYS_ID of the system whose CONTEXT_PATH equals the EIP context path, found when the root
	 * level loads. Selecting that system shows the cross-system identity tabs instead of the
	 * per-system ones.
	 */
	private String eipSysId;

	/**
	 * Arguments of the last setActiceTab call: [0] whether a system node is shown, [1] whether it
	 * is the EIP system. Both start false, so a first call with (false, false) returns before
	 * touching any tab.
	 */
	private boolean[] activeTabs=new boolean[2];

	/**
	 * Set by onBeforeSaveEntity$roleForm when the edited IS_DISABLED differs from the stored one.
	 * onSaveEntity$roleForm then sends the role's menu ids to clearUserPermission after the
	 * commit.
	 */
	private boolean isNeedClearUserPermission=false;

	/**
	 * Sets up the state every other handler relies on. It creates the DAO, hides the detail area,
	 * and installs an empty deferred tree model whose root makes onLoadChildren$tree fetch the
	 * systems. It also caches the locale name that getSQL splices into its queries.
	 */
	public void onInit() throws SQLException{
		dao=new DAO(SysConf.getDsName());
		detailArea.setVisible(false);
		tree.setModel(new DeferredTreeModel());
		localeName=LocaleUtils.getCurrentClosestLocale().toString().toUpperCase();
	}
	
	/**
	 * A fresh model drops every loaded level, so systems and roles are fetched again through
	 * onLoadChildren$tree. This refreshes roleChildNum and applies the current state of
	 * showDisableChkbox.
	 */
	public void onQuery(){
		tree.setModel(new DeferredTreeModel());
	}
	
	/**
	 * Supplies the children of one tree node: systems for the root, roles for a system or role
	 * node. Any other node gets an empty list.
	 */
	public void onLoadChildren$tree(ForwardEvent forwardEvent) throws SQLException{
		
		LoadChildrenEvent event=(LoadChildrenEvent) forwardEvent.getOrigin();
		Object parentEntity=event.getParentEntity();
		Object root=tree.getModel().getRoot();
		
		List datas=new ArrayList();
		// Root level: the systems in which the login user may manage roles. When there are none,
		// the tree gets no buttons and the detail area is hidden.
		if(parentEntity==root){
			datas=PermissionUtils.getSystemsForRoleMgr(dao, (String)userMB.get("USER_ID"), false);
			if(datas==null||datas.size()==0){
				tree.setBtns("");
				detailArea.setVisible(false);
			}
			// Finds the EIP system by its context path. If several systems matched, the last one
			// would win.
			for (Object bean : datas) {
				if(BaseConf.getEipContextPath().equals(((MLMapBean)bean).get("CONTEXT_PATH"))){
					eipSysId=(String) ((MLMapBean)bean).get("SYS_ID");
				}
			}
			
		}else if(parentEntity instanceof MLMapBean){
			MLMapBean parent=(MLMapBean) parentEntity;
			// Child roles are fetched only for nodes whose bean has a NAME_EN key.
			if(parent.containsKey("NAME_EN")){
				
				// A system node has no ROLE_ID, so its SYS_ID is used as the parent id of its top
				// roles, matching how onAddChildEntity$tree fills PARENT_ROLE_ID. IS_DISABLED
				// carries the checkbox state, which the SQL compares with 'Y' to decide whether
				// disabled roles are included.
				Map args=MapUtils.newHashMap(new Object[]{"SYS_ID",parent.get("SYS_ID"),"PARENT_ROLE_ID",parent.containsKey("ROLE_ID")?parent.get("ROLE_ID"):parent.get("SYS_ID"),"IS_DISABLED",showDisableChkbox.isChecked()});
				String sql="SELECT R.* FROM FWCORE.EIP_ROLE R WHERE R.SYS_ID=:SYS_ID AND ( R.IS_DISABLED='N' OR 'Y'=:IS_DISABLED ) "+
						" AND R.PARENT_ROLE_ID = :PARENT_ROLE_ID AND R.ROLE_ID LIKE 'ROLE-%' ";
				// The ROLE-% filter keeps only rows whose ROLE_ID starts with ROLE-.
				datas=dao.query(sql, args, -1, -1, true, null, MLMapBean.class);
				// Sorted in memory by multi-language name, so the SQL needs no ORDER BY.
				Collections.sort(datas, new MultiLangNameComparator());
				
				// Stores how many children were loaded, under the same key as their
				// PARENT_ROLE_ID. With showDisableChkbox unchecked this count leaves out disabled
				// children, which is why setIsFootRoleLayer re-checks a zero against the database.
				roleChildNum.put(parent.containsKey("ROLE_ID")?parent.get("ROLE_ID"):parent.get("SYS_ID"), datas.size());
			}
		}
		event.setChildren(datas);
	}
	
	/**
	 * Greys the label of disabled systems and roles and paints the others black. The label is
	 * found by its id treeShowLb inside the row template.
	 */
	public void onRenderEntity$tree(ForwardEvent forwardEvent){
		RenderEntityEvent event=(RenderEntityEvent) forwardEvent.getOrigin();
		Treerow item=(Treerow) event.getContainer();
		MLMapBean bean=(MLMapBean) event.getEntity();
		
		Label treeShowLb=(Label) item.getComponent("treeShowLb");
		
		Boolean isDisabled=(Boolean) bean.get("IS_DISABLED");
		
		if(isDisabled){
			treeShowLb.setStyle("color:LightSlateGray;");
		}else{
			treeShowLb.setStyle("color:Black;");
		}
		
	}
	
	/**
	 * Reacts to every tree selection. It works out the user's identity for the node's system,
	 * switches between the system and role views, sets which buttons each list shows, and loads
	 * the lists for the node.
	 */
	public void onSelect$tree() throws SQLException{
		MLMapBean selectedBean=(MLMapBean) tree.getSelectedItem().getValue();
		String selectedSysId=(String) selectedBean.get("SYS_ID");
		// Identity is fetched only when the selection moves into another system; moving between
		// roles of one system keeps it.
		if(!selectedSysId.equals(sysId)){
			sysId=selectedSysId;
			String ident=PermissionUtils.getSystemsIdentityForRoleMgr(dao, selectedSysId, (String)userMB.get("USER_ID"));
			// Any answer other than SysAdm or RoleMgr, null included, makes the user a super user
			// here, since equalsIgnoreCase returns false for null.
			if("SysAdm".equalsIgnoreCase(ident)){
				setIdentity(true, false, false);
			}else if("RoleMgr".equalsIgnoreCase(ident)){
				setIdentity(false, true, false);
			}else{
				setIdentity(false, false, true);
			}
			
		}
		// Only role beans carry PARENT_ROLE_ID, including a new unsaved role created by
		// onAddChildEntity$tree. A bean without it is a system node.
		if(!selectedBean.containsKey("PARENT_ROLE_ID")){

			setActiveForm(sysForm);
			detailArea.setVisible(true);
			boolean isSelectdEipSys=selectedSysId.equals(eipSysId);
			setActiceTab(true,isSelectdEipSys);
			
			// For a system, child counts are keyed by SYS_ID, so this tells whether the system has
			// any roles.
			setIsFootRoleLayer(selectedSysId);
			// On a system node, only system admins may add top roles.
			if(isSysAdm){
				tree.setBtns("A");
			}else{
				tree.setBtns("");
			}
			// IS_ALL true makes each identity query ignore SYS_ID, so the EIP system node lists
			// the identities of all systems.
			Map args=MapUtils.newHashMap(new Object[]{"SYS_ID",selectedSysId,"IS_ALL",isSelectdEipSys});
			List<MapBean> sysadmDatas=dao.query(getSQL("sysadmLbox"),args);
			
			List<MapBean> superusrDatas=dao.query(getSQL("superusrLbox"),args);
			
			List<MapBean> sysctcDatas=dao.query(getSQL("sysctcLbox"),args);
			
			List<MapBean> rolemgrDatas=dao.query(getSQL("rolemgrLbox"),args);
			String treePath;
			// Each role manager also gets TREE_PATH_NM, a name path for the managed role built by
			// TreePathUtils with the system name. The cfmgr rows below get the same for their
			// group path.
			for(MapBean roleMgrBean:rolemgrDatas){
				treePath=(String) roleMgrBean.get("TREE_PATH");
				roleMgrBean.putAsInitial("TREE_PATH_NM", TreePathUtils.getTreePathName(dao, treePath, (String) roleMgrBean.get("SYS_NM"), "ROLE",true));
			}
			List<MapBean> cfmgrDatas=dao.query(getSQL("cfmgrLbox"),args);
			for(MapBean cfMgrBean:cfmgrDatas){
				treePath=(String) cfMgrBean.get("TREE_PATH");
				cfMgrBean.putAsInitial("TREE_PATH_NM", TreePathUtils.getTreePathName(dao, treePath, (String) cfMgrBean.get("SYS_NM"), "GROUP",true));
			}
			// 6 is divisible by 2 and 3 but not by 5, so the role lists and the per-system
			// identity set are cleared while the EIP set is replaced next. The other branch passes
			// 10, which clears the role lists and the EIP set instead.
			if(isSelectdEipSys){
				setDetailTabsBlankModel(6);
				sysadmLbox2.setModel(new ListModelList(sysadmDatas,true));
				superusrLbox2.setModel(new ListModelList(superusrDatas,true));
				sysctcLbox2.setModel(new ListModelList(sysctcDatas,true));
				rolemgrLbox2.setModel(new ListModelList(rolemgrDatas,true));
				cfmgrLbox2.setModel(new ListModelList(cfmgrDatas,true));
			}else{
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
			
			// A role whose parent id is the system id hangs directly under the system.
			isRootRoleLayer=selectedBean.get("PARENT_ROLE_ID").equals(selectedSysId);
			
			// No ROLE_ID means a new role that is not yet saved, so it has no children. 30 is
			// divisible by 2, 3 and 5, so every list is cleared. A role manager is placed in the
			// child layer for the handlers that read the layer flags.
			if(selectedBean.get("ROLE_ID")==null){
				isFootRoleLayer=true;
				setDetailTabsBlankModel(30);
				if(isRoleMgr){
					setInWhereLayer(false, false, true);
				}
				// Argument order is tree, role form, managers, user members, unit members, member
				// scope, menus.
				setAllBtnAmdPermiss("A",AMD,AMD,AD,AD,AD,AMD);
				adjustListhr.setVisible(false);
			}else{

				// 15 is divisible by 3 and 5, so both identity sets are cleared. The role lists
				// are reloaded right below.
				setDetailTabsBlankModel(15);
				
				String roleId=(String) selectedBean.get("ROLE_ID");
				
				setIsFootRoleLayer(selectedBean.get("ROLE_ID"));
				
				// System admins get the broad button sets, with the menu list getting AMD only on
				// a leaf role. Everyone else starts with no buttons; role managers then get theirs
				// from toSetRolePermission.
				if(isSysAdm){
					setAllBtnAmdPermiss("A",AMD,AMD,AD,AD,AD,isFootRoleLayer?AMD:AD);
				}else{
					setAllBtnAmdPermiss("","","","","","","");
				}
				
				// The type maps make ROLE_USER_ID and ROLE_USER_SCOPE_ID come back as Long and
				// LIMIT_ITEM_ID as Integer. The menu handlers cast LIMIT_ITEM_ID to int.
				List<MapBean> managerBeans=dao.query(getSQL("managerEbox"),MapUtils.newHashMap(new Object[]{"ROLE_ID",roleId}),0,0,true,MapUtils.newHashMap(new Object[]{"ROLE_USER_ID",Long.class}));
				managerEbox.setModel(new ListModelList(managerBeans));
				
				List<MapBean> userMemberBeans=dao.query(getSQL("userMemberEbox"),MapUtils.newHashMap(new Object[]{"ROLE_ID",roleId}),0,0,true,MapUtils.newHashMap(new Object[]{"ROLE_USER_ID",Long.class}));
				userMemberEbox.setModel(new ListModelList(userMemberBeans));
				
				List<MapBean> memberScopeBeans=dao.query(getSQL("memberScopeEbox"),MapUtils.newHashMap(new Object[]{"ROLE_ID",roleId}),0,0,true,MapUtils.newHashMap(new Object[]{"ROLE_USER_SCOPE_ID",Long.class}));
				memberScopeEbox.setModel(new ListModelList(memberScopeBeans));

				List<MapBean> availableMenuBeans=dao.query(getSQL("availableMenuEbox"),MapUtils.newHashMap(new Object[]{"ROLE_ID",roleId}),-1,-1,true,MapUtils.newHashMap(new Object[]{"LIMIT_ITEM_ID",Integer.class}));
				// The menu rows are reordered by TreePathUtils against the selected system before
				// they are shown.
				availableMenuBeans=TreePathUtils.getMenuBeanAfterOrder(dao, availableMenuBeans, selectedSysId);
				
				availableMenuEbox.setModel(new ListModelList(availableMenuBeans));

				if(isRoleMgr){
					toSetRolePermission((String) selectedBean.get("TREE_PATH"));
				}
				
				// The adjust column is shown only on a role with children, and only to a system
				// admin or to a role manager working below their own role. A leaf role, a super
				// user, or a role manager outside their child layer sees it hidden.
				if(isFootRoleLayer||isSuperUsr||(isRoleMgr&&!isInChildLayer)){
					adjustListhr.setVisible(false);
				}else{
					adjustListhr.setVisible(true);
				}
			}
		}
	}
	
	/**
	 * Shows the tab group that fits the node: role tabs for a role, per-system identity tabs for a
	 * system, and all-system identity tabs for the EIP system. It then selects the first tab of
	 * that group.
	 */
	public void setActiceTab(boolean isSysOrRole,boolean isEipSys){
		// Skips the work when the pair is unchanged; activeTabs is updated only at the end.
		if(activeTabs[0]==isSysOrRole&&activeTabs[1]==isEipSys){
			return ;
		}
		Tab tab=(Tab) detailArea.getFellow("roleMgrTab");
		tab.setVisible(!isSysOrRole);
		// Walks the 14 tabs that follow roleMgrTab, which must all be Tab siblings. Indexes 1 to 4
		// are role tabs, 5 to 9 show when isSysOrRole differs from isEipSys, and 10 to 14 show
		// only for the EIP system. For a non-EIP system (true, false), 5 to 9 are shown; for the
		// EIP system (true, true), 10 to 14 are shown.
		for(int i=2;i<15;i++){
			tab=(Tab) tab.getNextSibling();
			tab.setVisible(i<5?!isSysOrRole:(i<10?isSysOrRole^isEipSys:isEipSys));
		}
		((Tabbox) detailArea.getFirstChild()).setSelectedTab((Tab) detailArea.getFellow(isSysOrRole?(isEipSys?"eipSysadmTab":"sysSysadmTab"):"roleMgrTab"));
		activeTabs[0]=isSysOrRole;
		activeTabs[1]=isEipSys;
	}
	
	/**
	 * Works out whether the node identified by the key (a ROLE_ID, or a SYS_ID for a system) has
	 * child roles. It stores the answer in isFootRoleLayer rather than returning it.
	 */
	public void setIsFootRoleLayer(Object roleChildNumKey) throws SQLException{
		
		// A key missing from roleChildNum (children not loaded yet through onLoadChildren$tree)
		// counts like zero. A zero count is checked again in the database, including disabled
		// children that may have been left out of the tree.
		if(roleChildNum.containsKey(roleChildNumKey)&&roleChildNum.get(roleChildNumKey)>0){
			isFootRoleLayer=false;
			
		}else{

			String sql="SELECT COUNT(*) AS C FROM FWCORE.EIP_ROLE "
				+ "WHERE ROLE_ID LIKE 'ROLE-%' "
				+ "\tAND PARENT_ROLE_ID = :PARENT_ROLE_ID ";
			// A zero count means a leaf. The database count ignores showDisableChkbox, so a role
			// whose only children are disabled is not a leaf.
			boolean isExistsChildren=((Integer)dao.queryUnique(sql, MapUtils.newHashMap(new Object[]{"PARENT_ROLE_ID",roleChildNumKey}),true,MapUtils.newHashMap(new Object[]{"C",Integer.class}))).intValue()>0;
			isFootRoleLayer=!isExistsChildren;
		}
		
	}

	/**
	 * Places the selected role relative to the role-manager roles of the login user and sets the
	 * button sets to match. The local sysId below hides the field of the same name.
	 */
	public void toSetRolePermission(String seletedRoleTreePath) throws SQLException{

		String sysId=(String) ((MLMapBean) tree.getSelectedItem().getValue()).get("SYS_ID");
		
		// The cache is reused while its first entry belongs to the selected system; otherwise it
		// is fetched again.
		if(userRoleMgrBeans.size()==0||!userRoleMgrBeans.get(0).get("SYS_ID").equals(sysId)){
			userRoleMgrBeans.clear();
			userRoleMgrBeans=PermissionUtils.getAllRoleMgrIdentiies(dao, sysId,(String)userMB.get("USER_ID"));
		}
		
		boolean isExistPermiss=false;
		for(MapBean userRoleBean:userRoleMgrBeans){
			String roleId=(String) userRoleBean.get("ROLE_ID");
			// roleId must occur as a whole segment of the path. The first
			// match wins: a longer path than the manager's own means the selected role lies below
			// it (child layer), otherwise it is the manager's own role.
			if(!seletedRoleTreePath.contains("/"+roleId+"/")){
				continue;
			}
			isExistPermiss=true;
			// Example: for a manager of /S/ROLE-1/, selecting /S/ROLE-1/ROLE-2/ contains /ROLE-1/
			// and is longer, so it is the child layer. Selecting /S/ROLE-1/ itself gives equal
			// length, so it is the self layer.
			if(seletedRoleTreePath.length()>userRoleBean.get("TREE_PATH").toString().length()){
				setInWhereLayer(false,false,true);
			}else{
				setInWhereLayer(false,true,false);
			}
			break;
		}
		// No managed role lies on the path, so the role is outside the user's reach.
		if(!isExistPermiss){
			setInWhereLayer(true, false, false);
		}

		// Outside: no buttons. Below an own role: the same sets a system admin gets. On the own
		// role: child roles may be added in the tree and managers and user members edited, while
		// the role form, member scope and menus stay read-only.
		if(isInOtherLayer){
			setAllBtnAmdPermiss("","","","","","","");
		}else if(isInChildLayer){
			setAllBtnAmdPermiss("A",AMD,AMD,AD,AD,AD,isFootRoleLayer?AMD:AD);
		}else{
			setAllBtnAmdPermiss("A","",AD,AD,AD,"","");
		}
	}
	
	/**
	 * caseNum acts as a set of flags by divisibility: a multiple of 2 clears the four role lists,
	 * of 3 the per-system identity lists, and of 5 the EIP identity lists. Callers pass 6, 10, 15
	 * or 30, and 30 clears all three groups.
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
	
	/**
	 * Callers always pass exactly one true.
	 */
	public void setIdentity(boolean isSysAdm,boolean isRoleMgr,boolean isSuperUsr){
		this.isSysAdm=isSysAdm;
		this.isRoleMgr=isRoleMgr;
		this.isSuperUsr=isSuperUsr;
	}
	
	/**
	 * Callers always pass exactly one true: outside, own role, or below an own role.
	 */
	public void setInWhereLayer(boolean otherLayer,boolean selfLayer,boolean childLayer){
		this.isInOtherLayer=otherLayer;
		this.isInSelfLayer=selfLayer;
		this.isInChildLayer=childLayer;
	}
	
	/**
	 * Sets the buttons of the tree, the role form and four detail lists in one call, so each layer
	 * decision is applied in one place.
	 */
	public void setAllBtnAmdPermiss(String treeBtn,String roleFormBtn,String managerEboxBtn,String userMemberEboxBtn,String unitMemberEboxBtn,String memberScopeEboxBtn,String availableMenuEboxBtn){
		tree.setBtns(treeBtn);
		roleForm.setBtns(roleFormBtn);
		managerEbox.setBtns(managerEboxBtn);
		userMemberEbox.setBtns(userMemberEboxBtn);
		memberScopeEbox.setBtns(memberScopeEboxBtn);
		availableMenuEbox.setBtns(availableMenuEboxBtn);
	}
	
	/**
	 * Vetoes adding a child under a disabled role, with a warning naming that role. System nodes
	 * have no PARENT_ROLE_ID and are not checked.
	 */
	public void onBeforeAddChildEntity$tree(ForwardEvent forwardEvent){
		
		BeforeAddChildEntityEvent event=(BeforeAddChildEntityEvent) forwardEvent.getOrigin();
		MLMapBean parentBean=(MLMapBean) event.getParentEntity();
		if(parentBean.containsKey("PARENT_ROLE_ID")){
			if((Boolean)parentBean.get("IS_DISABLED")){
				Messagebox.warn(Labels.getLabel("eip.setting.msg.cannotAddChildRole",new Object[]{parentBean.get("NAME*")}));
				event.setContinuable(false);
				return;
			}
		}

	}

	/**
	 * Builds the bean for a new child: same system, enabled, and PARENT_ROLE_ID set to the
	 * parent's ROLE_ID, or to the parent's SYS_ID when the parent is a system node. ROLE_ID is
	 * left unset, which is how onSelect$tree recognises a new role.
	 */
	public void onAddChildEntity$tree(ForwardEvent forwardEvent) {
		AddChildEntityEvent event = (AddChildEntityEvent) forwardEvent.getOrigin();
		MLMapBean parentBean = (MLMapBean) event.getParentEntity();
		MLMapBean childBean = new MLMapBean();
		childBean.put("SYS_ID", parentBean.get("SYS_ID"));//系统类型
		childBean.put("IS_DISABLED", false);//是否停用
		childBean.put("PARENT_ROLE_ID", parentBean.get("ROLE_ID") == null ? parentBean.get("SYS_ID") : parentBean.get("ROLE_ID"));//父角色ID
		event.setNewEntity(childBean);
	}
	
	/**
	 * Adds a sibling of the selected role, taking its defaults from the selected item's parent in
	 * the same way as onAddChildEntity$tree. A tree item must be selected.
	 */
	public void onAddEntity$roleForm(ForwardEvent forwardEvent) {
		AddEntityEvent event = (AddEntityEvent) forwardEvent.getOrigin();
		MLMapBean parentBean = (MLMapBean) tree.getSelectedItem().getParentItem().getValue();
		MLMapBean bean = new MLMapBean();
		bean.put("SYS_ID", parentBean.get("SYS_ID"));//系统类型
		bean.put("IS_DISABLED", false);//是否停用
		bean.put("PARENT_ROLE_ID", parentBean.get("ROLE_ID") == null ? parentBean.get("SYS_ID") : parentBean.get("ROLE_ID"));//父角色ID
		event.setNewEntity(bean);
	}
	
	/**
	 * Before a role is deleted, lists the related data that will go with it and asks for
	 * confirmation. Without any such data the delete goes ahead silently.
	 */
	@SuppressWarnings("unchecked")
	public void onBeforeDeleteEntity$roleForm(ForwardEvent forwardEvent) {
		BeforeDeleteEntityEvent event = (BeforeDeleteEntityEvent) forwardEvent.getOrigin();
		try {
			MLMapBean bean = (MLMapBean) event.getEntity();
			// The prefix match includes the role itself, so a count above 1 means it has
			// descendants. For /S/ROLE-1/ with one child /S/ROLE-1/ROLE-2/, the count is 2.
			// Disabled descendants are counted too.
			int countRole = (Integer) dao.queryUnique("SELECT COUNT(R.ROLE_ID) AS C FROM FWCORE.EIP_ROLE R WHERE R.TREE_PATH LIKE :TREE_PATH|| '%' ", 
					MapUtils.newHashMap("TREE_PATH",bean.get("TREE_PATH")),true,
					MapUtils.newHashMap("C", Integer.class));
			// The other counts come from the detail lists on screen, which belong to the selected
			// role only, not to its descendants.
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
			if(countRole > 1){
				showConfirm = true;
				showInfo.add(Labels.getLabel(existChild));
					
			}
			if(showConfirm){
				// The confirmation uses the shared BeforeActionListener: Cancel vetoes the delete,
				// OK lets it go ahead.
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
			// menu links no longer exist to look them up; they are read only for an enabled role.
			if(!(Boolean)deleteBean.get("IS_DISABLED")){
				String roleId = (String)deleteBean.get("ROLE_ID");
				menuIds = getMenuIdsByRole(roleId);
			}
			Object upUserId = userMB.get("USER_ID");
			Map args = MapUtils.newHashMap(
					"TREE_PATH",deleteBean.get("TREE_PATH"));
			// Every statement covers the role's subtree through the TREE_PATH prefix. Scope rows
			// are deleted directly. Menu links, user links and roles go one row at a time through
			// stored procedures that take the acting user id, and the role rows are removed last.
			dao.execute("DELETE FROM FWCORE.EIP_ROLE_USER_SCOPE RS WHERE EXISTS " +
					"	( SELECT R.* FROM FWCORE.EIP_ROLE R " +
					"	WHERE R.TREE_PATH LIKE :TREE_PATH || '%' " +
					"		AND R.ROLE_ID = RS.ROLE_ID )",
					args);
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
			// Covers both kinds of user rows: members (ROLE_ID is the role) and managers (ROLE_ID
			// 'RoleMgr' with MGR_ROLE_ID the role).
			List<MapBean> roleUserBeans = dao.query("SELECT RU.ROLE_USER_ID FROM FWCORE.EIP_ROLE_USER RU WHERE EXISTS " +
					"	(SELECT R.* FROM FWCORE.EIP_ROLE R " +
					"	WHERE R.TREE_PATH LIKE :TREE_PATH || '%' " +
					"		AND ( ( RU.MGR_ROLE_ID = R.ROLE_ID AND RU.ROLE_ID = 'RoleMgr') " +
					"			OR RU.ROLE_ID= R.ROLE_ID ) ) ",
					args);
			for( MapBean roleUserBean : roleUserBeans){
				dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}",MapUtils.newHashMap("USER_ID",upUserId,"ROLE_USER_ID",roleUserBean.get("ROLE_USER_ID")));
			}
			List<MapBean> roleBeans = dao.query("SELECT R.ROLE_ID FROM FWCORE.EIP_ROLE R " +
					"	WHERE R.TREE_PATH LIKE :TREE_PATH || '%' ",
					args);
			for( MapBean roleBean : roleBeans){
				dao.execute("{CALL FWCORE.DPRO_EIP_ROLE(:USER_ID,:ROLE_ID)}",
						MapUtils.newHashMap(
								"USER_ID",upUserId,
								"ROLE_ID",roleBean.get("ROLE_ID")));
			}
			// Permissions are cleared only after the commit. If clearing fails, the rollback has
			// nothing left to undo, so the deletion stands and the error is still raised as a
			// UiException.
			dao.commit();
			clearUserPermission(menuIds);
		} catch(Exception e) {
			dao.rollback();
			throw new UiException(e);
		}
	}
	
	/**
	 * Validates the role form before saving. A name is required, no name may repeat among other
	 * roles of the same system in any language, and disabling a role with children needs
	 * confirmation.
	 */
	@SuppressWarnings("unchecked")
	public void onBeforeSaveEntity$roleForm(ForwardEvent forwardEvent) {
		BeforeSaveEntityEvent event = (BeforeSaveEntityEvent) forwardEvent.getOrigin();
		try {
			MLMapBean realBean = (MLMapBean) event.getEntity();
			MLMapBean tempBean = (MLMapBean) event.getTempEntityForValidate();
			// Passes when either the current textbox value or the English name is filled.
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
			// Each language name of the role is checked against all seven name columns of the
			// other roles in the same system, case-insensitively. A new role has no ROLE_ID, so
			// :ROLE_ID IS NULL lets every role be compared; an existing role is left out of its
			// own count.
			for(int i =0;i < EipMultiLangTextbox.getLocalesIndex().length; i++){
				int index = EipMultiLangTextbox.getLocalesIndex()[i];
				String propertyName = EipMultiLangTextbox.getPropertyNames("NAME")[index];
				String roleName = (String) roleNmEipMultiLangTextbox.getTempDatas().get(propertyName);
				// A blank name is bound as a fixed marker text instead of its own upper-cased
				// value.
				args.put("ROLE_NAME",StringUtils.isBlank(roleName) ? "!@-1@!": roleName.toUpperCase());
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
			// realBean holds the stored values and tempBean the edited ones, so this fires only
			// for a change from enabled to disabled on a role with children in the tree model. The
			// flag is reset otherwise, because it outlives the event.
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
	
	/**
	 * Writes the role. It stamps the updater and copies the language texts into the bean, then
	 * either inserts with a fresh id and tree path or updates by ROLE_ID. Descendants are disabled
	 * when that was confirmed. After the commit, cached permissions are cleared if the disabled
	 * state changed.
	 */
	public void onSaveEntity$roleForm(ForwardEvent forwardEvent) {
		SaveEntityEvent event = (SaveEntityEvent) forwardEvent.getOrigin();
		try {
			MLMapBean bean = (MLMapBean) event.getEntity();
			bean.put("UPDATE_USER_ID",userMB.get("USER_ID"));
			bean.put("UPDATE_DATE", new Date());
			roleNmEipMultiLangTextbox.resetTextboxValueToBean(bean);
			roleDescEipMultiLangTextbox.resetTextboxValueToBean(bean);
			if(event.isNewEntity()){
				// The new id must be in the bean before setRoleTreePath runs, because the path
				// ends with it.
				bean.put("ROLE_ID", DaoUtils.generateId("EIP_ROLE", "ROLE_ID",SysConf.getIdEncodeVer()));
				setRoleTreePath(bean);
				dao.create("FWCORE.EIP_ROLE", bean);//存储树路径时需要取bean的ROLE_ID值而修改了bean
			}else{
				dao.update("FWCORE.EIP_ROLE", bean, new String[]{"ROLE_ID"});
				if(this.isToDisabledChildrenRoles){
					// Descendants only: TREE_PATH <> :TREE_PATH leaves out the role itself, which
					// was updated above. For /S/ROLE-1/ this sets /S/ROLE-1/ROLE-2/ and all deeper
					// roles to 'Y'.
					dao.execute("UPDATE FWCORE.EIP_ROLE SET IS_DISABLED = 'Y',UPDATE_USER_ID=:USER_ID,UPDATE_DATE = SYSDATE WHERE TREE_PATH LIKE :TREE_PATH|| '%' "
							+ " AND TREE_PATH <> :TREE_PATH ",
							MapUtils.newHashMap("TREE_PATH",bean.get("TREE_PATH"), "USER_ID",userMB.get("USER_ID")));
				}
			}
			dao.commit();
			// 更改停用状态，需要初始化用户权限
			if(this.isNeedClearUserPermission){
				// Read after the commit. This save does not touch menu links, so the ids are still
				// there.
				String menuIds = getMenuIdsByRole((String) bean.get("ROLE_ID"));
				clearUserPermission(menuIds);
			}
		} catch(Exception e) {
			dao.rollback();
			throw new UiException(e);
		}
	}
	
	/**
	 * Keeps the tree's cached child counts and its display in step after a save.
	 */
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
			// Reloads the selected role's children so the descendants disabled by the save are
			// drawn grey.
			Treeitem item = tree.getSelectedItem();
			tree.reloadChildren(item);
		}
	}
	
	/**
	 * In edit mode, locks the disabled checkbox when both the role and its parent (role or system)
	 * are disabled, so the role cannot be re-enabled there; otherwise the checkbox stays usable.
	 * It also loads the language texts.
	 */
	@SuppressWarnings("unchecked")
	public void onRenderEntity$roleForm(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		try {
			if(event.isEditableMode()){
				MLMapBean bean = (MLMapBean) event.getEntity();
				boolean isDisabled = (boolean) bean.get("IS_DISABLED");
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
	
	/**
	 * Replaces the default add with the add-member dialog, whose results come back through
	 * setAddEntitiesToManagerEbox. The default add is vetoed at the end.
	 */
	@SuppressWarnings("unchecked")
	public void onBeforeAddEntity$managerEbox(ForwardEvent forwardEvent) throws Exception {
		BeforeAddEntityEvent event = (BeforeAddEntityEvent) forwardEvent.getOrigin();
		List<MapBean> beans = ((ListModelList<MapBean>) managerEbox.getModel()).getInnerList();
		// Users already listed are passed as exclusions, so the dialog does not offer them again.
		String excludeUserIds = MapBeanUtils.getExcludeIds(beans, "USER_ID", "ROLE_USER_ID");
		AddMemberWindow addManagerWin = (AddMemberWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/addMember.zul",null , null);
		addManagerWin.setMainComp(this);
		addManagerWin.setReturnDataMethodNm("setAddEntitiesToManagerEbox");
		addManagerWin.setTitle(Labels.getLabel("eip.setting.title.addManagerMember"));
		// Scope "A" does not start with ROLE, so the fact and department lookups search all units,
		// and a null role id excludes nothing there.
		addManagerWin.addEventListener("onAddMemberWinFactBboxQueryEvent", new OnAddMemberWinFactBboxQueryListener(dao,"A",null));
		addManagerWin.addEventListener("onAddMemberWinSeletedFactBboxQEvent", new OnAddMemberWinSeletedFactBboxQListener(dao,"A",null));
		String familyIds;
		// Users who manage any role in the family are left out of the search. A root role uses
		// only its own id, quoted; deeper roles use the ids TreePathUtils takes from the tree
		// path. bindInList later strips the quotes and binds each id separately.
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
		event.setContinuable(false);
	}

	/**
	 * Called by the add-member dialog by name with the chosen users. Each user is cloned as a
	 * non-main manager and appended to managerEbox as a new row.
	 */
	public void setAddEntitiesToManagerEbox(Event event) {
		List<MapBean> addManagerEboxBeans = (List<MapBean>) event.getData();
		List<MapBean> newBeans = new ArrayList<MapBean>();
		for(MapBean bean : addManagerEboxBeans) {
			MapBean newBean = bean.clone(bean.getColNames());
			newBean.put("MAIN_MGR", false);
			Object userId = newBean.get("USER_ID");
			// USER_ID is cleared and put back after the clone. The other add callbacks do the same
			// with their key columns.
			newBean.put("USER_ID", null);
			newBean.put("USER_ID", userId);
			newBeans.add(newBean);
		}
		managerEbox.addEntities(newBeans);
	}

	/**
	 * For each newly added manager, finds the manager rows the same user holds on descendant roles
	 * and queues them in deleteRoleUserIds. It then asks for confirmation, with one numbered line
	 * per row found.
	 */
	public void onBeforeSaveAllEntity$managerEbox(ForwardEvent event) throws SQLException {
		// Emptied on every attempt, so a cancelled attempt leaves no queued ids for the next save.
		deleteRoleUserIds.clear();
		BeforeSaveAllEntityEvent event0 = ((BeforeSaveAllEntityEvent)event.getOrigin());
		MLMapBean role = (MLMapBean) roleForm.getCurrentEntity();
		String treePath = (String) role.get("TREE_PATH");
		List<DirtyEntry> dirtyDatas = event0.getEntries();
		StringBuilder repeatRoleMgrList = new StringBuilder();
		int seqExistStatus = 1;
		for (int d=0; d < dirtyDatas.size(); d++) {
			DirtyEntry dirty = dirtyDatas.get(d);
			if(dirty.isNewEntity()) {
				MapBean dirtyBean = (MapBean) dirty.getEntity();
				String sql = "SELECT R.NAME_ZH_TW ,"+
						" R.NAME_ZH_CN , R.NAME_EN , R.NAME_VI_VN,"+
						" \tR.NAME_IN_ID , R.NAME_JA_JP , R.NAME_KO_KR "+
						",RU.ROLE_USER_ID "+
						"FROM FWCORE.EIP_ROLE R " +
						"\tINNER JOIN FWCORE.EIP_ROLE_USER RU ON RU.MGR_ROLE_ID = R.ROLE_ID " +
						"WHERE R.TREE_PATH LIKE :TREE_PATH||'%' "+
						"\tAND R.TREE_PATH <> :TREE_PATH "+
						"\tAND RU.USER_ID = :USER_ID ";
				// TREE_PATH <> :TREE_PATH restricts the search to descendants; a manager row on
				// the role itself is not matched.
				List<MLMapBean> existsStatus = dao.query(
						sql,
						MapUtils.newHashMap(new Object[]{"USER_ID",dirtyBean.get("USER_ID"),
								"TREE_PATH",treePath}),
								-1,-1,true,null,MLMapBean.class);
				for(MLMapBean bean : existsStatus) {
					deleteRoleUserIds.add(bean.get("ROLE_USER_ID"));
					if(repeatRoleMgrList.length() > 0) {
						repeatRoleMgrList.append("\n");
					}
					repeatRoleMgrList.append(Labels.getLabel(
							"eip.setting.msg.wasChildRoleMgr",
							new Object[]{seqExistStatus,dirtyBean.get("NAME"),bean.get("NAME*")}
							));
					++seqExistStatus;
				}
			}
		}
		if(repeatRoleMgrList.length() > 0) {
			// OK lets the save go ahead, and the save deletes the queued rows. Cancel vetoes it
			// through the shared listener.
			event0.setConfirmListener(Labels.getLabel(
					"eip.setting.msg.autoDeleteChildRoleMgrStatus"
					,new Object[]{role.get("NAME*"),repeatRoleMgrList})
					,new org.zkoss.zul.Messagebox.Button[]{org.zkoss.zul.Messagebox.Button.OK,
							org.zkoss.zul.Messagebox.Button.CANCEL}
			,new String[]{Labels.getLabel("base.btn.add")}
			,org.zkoss.zul.Messagebox.Button.CANCEL,BeforeActionListener.INSTANCE);
		}
	}

	/**
	 * ROLE_USER_ID values queued by onBeforeSaveAllEntity$managerEbox. onSaveAllEntity$managerEbox
	 * deletes them before it writes the new rows.
	 */
	List deleteRoleUserIds = new ArrayList();
	public void onSaveAllEntity$managerEbox(ForwardEvent event) {
		try {
			SaveAllEntityEvent event0 = ((SaveAllEntityEvent)event.getOrigin());
			List<DirtyEntry> entries = event0.getEntries();
			Date nowDate = new Date();
			Object userId = userMB.get("USER_ID");
			// Queued descendant manager rows are removed first, each through the stored procedure.
			for(Object roleUserId: deleteRoleUserIds) {
				dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}",
						MapUtils.newHashMap(new Object[]{
								"USER_ID",userId
								,"ROLE_USER_ID",roleUserId}));
			}
			for (DirtyEntry entry : entries) {
				MapBean bean = (MapBean) entry.getEntity();
				// A manager row is stored with ROLE_ID 'RoleMgr' and MGR_ROLE_ID set to the
				// managed role, the shape the managerEbox query reads. Its id comes from the
				// EIP_ROLE_USER$ID sequence.
				if (entry.isNewEntity()) {
					long id = dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID");
					bean.put("ROLE_USER_ID", id);
					bean.put("ROLE_ID","RoleMgr");
					String roleId = (String) ((MLMapBean) roleForm
							.getCurrentEntity()).get("ROLE_ID");
					bean.put("MGR_ROLE_ID", roleId);
					bean.put("UPDATE_USER_ID", userId);
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
					dao.create("FWCORE.EIP_ROLE_USER", bean);

				} else if (entry.isModifyEntity()) {
					bean.put("UPDATE_USER_ID", userId);
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
					dao.update("FWCORE.EIP_ROLE_USER", bean, new String[]{"ROLE_USER_ID"});
				} else {
					dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}",
							MapUtils.newHashMap(new Object[]{
									"USER_ID",userId
									,"ROLE_USER_ID",bean.get("ROLE_USER_ID")}));
				}
			}
			dao.commit();
		} catch (SQLException e) {
			dao.rollback();
			throw new UiException(e);
		}

	}

	//onBeforeRenderEntity$managerEbox
	public void onBeforeRenderEntity$managerEbox(ForwardEvent event) {
		BeforeRenderEntityEvent event0 = ((BeforeRenderEntityEvent)event.getOrigin());
		Elistitem item = (Elistitem) event0.getContainer();
		MapBean bean = (MapBean) event0.getEntity();
		// Because && binds tighter than ||, a row cannot be deleted in two cases: it is the main
		// manager and the user is on their own role, or a user who is not a system admin is
		// looking at their own row.
		if(//若在選取的群組為本身所在的群組 && 該筆為主要權限管理者
				isInSelfLayer && (Boolean) bean.get("MAIN_MGR")
				||
				//non-sysadm and data is login user
				!isSysAdm && 
				bean.get("USER_ID").equals(userMB.get("USER_ID"))) {
			item.setDeletable(false);
		}
	}
	
	public void onRenderEntity$managerEbox(ForwardEvent event) {
		RenderEntityEvent event0 = ((RenderEntityEvent)event.getOrigin());
		try {
			MapBean bean = (MapBean) event0.getEntity();
			Elistitem item = (Elistitem) event0.getContainer();
			// Rows without ROLE_USER_ID are unsaved. A role manager on their own role cannot mark
			// a new manager as main; mainRoleMgrChkbox is found by its id in the row.
			if (event0.isEditableMode() &&
					!bean.containsKey("ROLE_USER_ID")
					&&//若登入者為角色管理權限
					isRoleMgr
					&&//若在選取的群組為本身所在的群組
					isInSelfLayer) {
				Checkbox mainRoleMgrTbox = (Checkbox) item
						.getComponent("mainRoleMgrChkbox");
				mainRoleMgrTbox.setDisabled(true);
			}
		} catch (Exception e) {
			throw new UiException(e);
		}
	}

	//onBeforeAddEntity$userMemberEbox
	public void onBeforeAddEntity$userMemberEbox(ForwardEvent event)
			throws Exception {
		// Opens the add-member dialog only when the role has at least one member scope row, and
		// warns otherwise. The default add is vetoed either way.
		BeforeAddEntityEvent event0 = ((BeforeAddEntityEvent) event.getOrigin());
		List<MapBean> datas = ((ListModelList)memberScopeEbox.getModel()).getInnerList();
		if(datas.size() > 0) {
			MLMapBean roleBean = ((MLMapBean) roleForm
					.getCurrentEntity());
			String roleId = (String) roleBean.get("ROLE_ID");
			String roleTreePath = (String) roleBean
					.get("TREE_PATH");
			List<MapBean> beans = ((ListModelList) userMemberEbox
					.getModel()).getInnerList();
			String excludeUserIds = MapBeanUtils.getExcludeIds(
					beans, "USER_ID", "ROLE_USER_ID");

			AddMemberWindow addRoleMemberWin = (AddMemberWindow) Executions
					.createComponent(
							"cp:com/ixvito/eip/zk/zul/setting/addMember.zul",
							null, null);
			addRoleMemberWin.setMainComp(this);
			addRoleMemberWin
			.setReturnDataMethodNm("setAddEntitiesToUserMemberEbox");
			// When the returned id starts with ROLE, it limits the search to units within that
			// role's scope rows. The same id goes to all three dialog listeners, and the role's
			// own id is used to exclude existing members.
			String reallyScopeRoleId = PermissionUtils
					.getExistUserScopeReallyRoleId(dao, roleTreePath,
							true, true);
			addRoleMemberWin.setTitle(Labels
					.getLabel("eip.setting.title.addMember"));
			addRoleMemberWin
			.addEventListener(
					"onAddMemberWinFactBboxQueryEvent",
					new OnAddMemberWinFactBboxQueryListener(dao,
							reallyScopeRoleId, roleId));
			addRoleMemberWin.addEventListener(
					"onAddMemberWinSeletedFactBboxQEvent",
					new OnAddMemberWinSeletedFactBboxQListener(dao,
							reallyScopeRoleId, roleId));
			addRoleMemberWin.addEventListener("onAddMemberWindowQuery",
					new OnAddMemberWindowQueryListener(dao, roleId, null,
							reallyScopeRoleId, excludeUserIds));
			addRoleMemberWin
			.setUserSourceLbValue(Labels
					.getLabel("eip.setting.infoicon.byMemberScopeSetting"));
			addRoleMemberWin.doModal();
			event0.setContinuable(false);
		}
		else {
			Messagebox.warn(Labels
					.getLabel("eip.setting.msg.noSetRoleMemberScope"));
			event0.setContinuable(false);
		}
	}

	/**
	 * Called by the dialog by name. Each chosen user is cloned and appended to userMemberEbox as a
	 * new row.
	 */
	public void setAddEntitiesToUserMemberEbox(Event event) {
		List<MapBean> beans = (List<MapBean>) event.getData();
		List<MapBean> newBeans = new ArrayList<MapBean>();
		for (MapBean oldBean : beans) {
			MapBean newBean = oldBean.clone(oldBean.getColNames());
			Object userId = newBean.get("USER_ID");
			newBean.put("USER_ID", null);
			newBean.put("USER_ID", userId);
			newBeans.add(newBean);
		}
		userMemberEbox.addEntities(newBeans);
	}

	/**
	 * Writes member changes. New rows get an id from the sequence, MAIN_MGR false and the role's
	 * ROLE_ID; deleted rows go through the stored procedure; modified rows are not written. After
	 * the commit, an enabled role's menu ids are sent to clearUserPermission.
	 */
	public void onSaveAllEntity$userMemberEbox(final ForwardEvent event)
			throws IOException {
		try {
			SaveAllEntityEvent event0 = ((SaveAllEntityEvent) event
					.getOrigin());
			List<DirtyEntry> entries = event0.getEntries();
			Date nowDate = new Date();
			for (DirtyEntry entry : entries) {
				MapBean bean = (MapBean) entry.getEntity();
				if (entry.isNewEntity()) {
					long id = dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID");
					bean.put("ROLE_USER_ID", id);
					bean.put("MAIN_MGR", false);
					String roleId = (String) ((MLMapBean) roleForm
							.getCurrentEntity()).get("ROLE_ID");
					bean.put("ROLE_ID", roleId);
					bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
					dao.create("FWCORE.EIP_ROLE_USER", bean);

				} else if (entry.isDeleteEntity()) {
					dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}",
							MapUtils.newHashMap(new Object[]{
									"USER_ID",userMB.get("USER_ID")
									,"ROLE_USER_ID",bean.get("ROLE_USER_ID")}));
				}
			}
			dao.commit();
			MLMapBean role = (MLMapBean) roleForm.getCurrentEntity();
			if(!(Boolean)role.get("IS_DISABLED")) {
				String roleId = (String) role.get("ROLE_ID");
				String menuIds = getMenuIdsByRole(roleId);
				clearUserPermission(menuIds);
			}
		} catch (SQLException e) {
			dao.rollback();
			throw new UiException(e);
		}
	}

	/**
	 * Opens the add-unit dialog for member scope after two checks. A non-root role needs a scope
	 * somewhere in its parent chain, and no units may be added while an 'all' or 'same as parent'
	 * row is listed.
	 */
	public void onBeforeAddEntity$memberScopeEbox(ForwardEvent event)
			throws SQLException {
		BeforeAddEntityEvent event0 = ((BeforeAddEntityEvent) event
				.getOrigin());
		MLMapBean roleBean = (MLMapBean) tree.getSelectedItem().getValue();
		String roleTreePath = (String) roleBean.get("TREE_PATH");
		if (!isRootRoleLayer) {
			String reallyParentScope = PermissionUtils
					.getExistUserScopeReallyRoleId(dao,
							roleTreePath, false, false);
			if (reallyParentScope == null) {
				Messagebox
				.warn(Labels
						.getLabel(
								"eip.setting.msg.parentGroupNoSetUnitScope",
								new Object[] { Labels
										.getLabel("eip.setting.label.memberScope") }));
				event0.setContinuable(false);
				return;
			}
		}
		boolean isStopAdd = false;
		List<MapBean> orgDatas = ((ListModelList) memberScopeEbox
				.getModel()).getInnerList();
		// A row with no FACT_NO but a DISPLAY_FACT is the 'all' or 'same as parent' row. Stored
		// rows get DISPLAY_FACT in onRenderEntity$memberScopeEbox; new ones get it from the
		// dialog's blank bean.
		for (MapBean bean : orgDatas) {
			if ((bean.get("FACT_NO") == null)
					&& (bean.get("DISPLAY_FACT") != null)) {
				isStopAdd = true;
				break;
			}
		}
		if (isStopAdd) {
			Messagebox
			.warn(Labels
					.getLabel(
							"eip.setting.msg.existSameParentScope",
							new Object[] { Labels
									.getLabel(isRootRoleLayer ? "eip.setting.label.all"
											: "eip.setting.label.sameParentScope") }));
			event0.setContinuable(false);
		} else {
			List<MapBean> memberScopeBeans = ((ListModelList) memberScopeEbox
					.getModel()).getInnerList();
			AddUnitWindow addUnitWin = (AddUnitWindow) Executions
					.createComponent(
							"cp:com/ixvito/eip/zk/zul/setting/addUnit.zul",
							null, null);
			addUnitWin.setMainComp(this);
			addUnitWin.setReturnMethodNm("setAddEntitiesToMemberScopeEbox");
			// A root role uses "A", which does not start with ROLE, so the unit search is not
			// limited by any scope.
			String reallyScopeRoleId = isRootRoleLayer ? "A"
					: PermissionUtils.getExistUserScopeReallyRoleId(
							dao, roleTreePath, false, true);
			addUnitWin.addEventListener("onAddUnitWindowQuery",
					new OnAddUnitWindowQueryListener(dao,
							isRootRoleLayer, true, memberScopeBeans,
							reallyScopeRoleId));
			addUnitWin.addEventListener("onBeforeMoveItemToAddListArea",
					new BeforeMoveItemToAddListAreaListener());
			// Seeds the dialog with the blank-fact option, labelled 'all' for a root role and
			// 'same as parent' otherwise.
			List<MapBean> iniBeans = new ArrayList<MapBean>();
			MapBean blankBean = new MapBean();
			blankBean.put("FACT_NO", null);
			blankBean
			.put("DISPLAY_FACT",
					isRootRoleLayer ? Labels
							.getLabel("eip.setting.label.all")
							: Labels.getLabel("eip.setting.label.sameParentScope"));
			blankBean.put("DEPT_NO", null);
			blankBean.put("BRANCH_NO", null);
			iniBeans.add(0, blankBean);
			addUnitWin.setOnCreateShowBeans(iniBeans);
			addUnitWin
			.setUnitSourceLbValue(isRootRoleLayer ? Labels
					.getLabel("eip.setting.infoicon.allUnit")
					: Labels.getLabel("eip.setting.infoicon.parentMemberScope"));
			addUnitWin.doModal();
			event0.setContinuable(false);
		}
	}

	/**
	 * Called by the unit dialog by name. Each chosen unit is cloned, has FACT_NO, DEPT_NO and
	 * BRANCH_NO cleared and put back, and is appended as a new scope row.
	 */
	public void setAddEntitiesToMemberScopeEbox(Event event) {
		List<MapBean> beans = (List<MapBean>) event.getData();
		List<MapBean> newBeans = new ArrayList<MapBean>();
		for (MapBean bean : beans) {
			MapBean newBean = new MapBean();
			newBean = bean.clone(bean.getColNames());
			Object factNo = newBean.get("FACT_NO");
			Object deptNo = newBean.get("DEPT_NO");
			Object branchNo = newBean.get("BRANCH_NO");
			newBean.put("FACT_NO", null);
			newBean.put("DEPT_NO", null);
			newBean.put("BRANCH_NO", null);
			newBean.put("FACT_NO", factNo);
			newBean.put("DEPT_NO", deptNo);
			newBean.put("BRANCH_NO", branchNo);
			newBeans.add(newBean);
		}
		memberScopeEbox.addEntities(newBeans);
	}

	/**
	 * Scope ids of descendant roles to delete with this save, comma-separated without a trailing
	 * comma. onBeforeSaveAllEntity$memberScopeEbox builds it, and onSaveAllEntity$memberScopeEbox
	 * splices it into an IN list.
	 */
	private StringBuilder togetherDeleteRoleUserScopeIds = new StringBuilder();
	/**
	 * Ids of deleted scope rows that an added row replaces, each followed by a comma. The save
	 * skips the subtree cascade for them.
	 */
	private StringBuilder excludeDeleteRoleUserScopeIds = new StringBuilder();
	/**
	 * Turned on by BeforeActionListener when OK is pressed on an 'all replaces other units'
	 * prompt. The save then replaces every scope row of the role with the new blank-fact row.
	 */
	private boolean isToRunSaveAllScopeReplaceOrgScope = false;

    /**
     * Checks pending member-scope changes before saving. Added units may not repeat or overlap
     * existing or other added units, and an 'all' row may not sit alongside other units. Deleting
     * units also removes matching scopes and members in descendant roles, so those are listed for
     * confirmation.
     */
    public void onBeforeSaveAllEntity$memberScopeEbox(ForwardEvent forwardEvent) throws SQLException {
        //角色成員範圍 一併刪除成員範圍
        togetherDeleteRoleUserScopeIds.delete(0, togetherDeleteRoleUserScopeIds.length());
        //角色成員範圍 排除刪除成員範圍
        excludeDeleteRoleUserScopeIds.delete(0, excludeDeleteRoleUserScopeIds.length());
        // Both id buffers have been emptied by this point; they carry results from this check into
        // the save.
        BeforeSaveAllEntityEvent event = (BeforeSaveAllEntityEvent) forwardEvent.getOrigin();

        String roleTreePath = (String) ((MLMapBean) tree.getSelectedItem().getValue()).get("TREE_PATH");
        isToRunSaveAllScopeReplaceOrgScope = false;
        boolean isStopSave = false;
        boolean isAffectChildScope = false;
        StringBuilder recordDeleteScopeAffectList = new StringBuilder();
        int deleteScopeAffectCount = 1;
        StringBuilder recordDeleteRoleUserScopeIds = new StringBuilder();
        StringBuilder recordDeleteFactDeptBranchNms = new StringBuilder();
        boolean isDeleteAsParent = false;
        String chooleAll = Labels.getLabel(isRootRoleLayer ?
                "eip.setting.label.all" : "eip.setting.label.sameParentScope");
        // Messages 0 and 1 ask as confirmations whether the 'all' row should replace the other
        // units. Messages 2 (repeat) and 3 (overlap) are warnings that stop the save.
        String[] msg = {
                Labels.getLabel("eip.setting.msg.unitScopeLimitWay", new Object[]
                        {chooleAll}),
                Labels.getLabel("eip.setting.msg.unitScopeLimitSettingWay", new Object[]
                        {chooleAll}),
                Labels.getLabel("eip.setting.msg.repeatMemberScope"),
                Labels.getLabel("eip.setting.msg.memberScopeOverlap")};
        int msgNum = -1;
        List<MapBean> orgDatas = ((ListModelList<MapBean>) memberScopeEbox
                .getModel()).getInnerList();
        List<DirtyEntry> dirtyDatas = event.getEntries();
        // The loop below treats the first orgDatas.size() - countAdd list rows as existing rows
        // and the rest as added ones.
        int countAdd = 0;
        for (DirtyEntry tempE : dirtyDatas) {
            if (tempE.isNewEntity()) {
                countAdd++;
            }
        }
        dirtyDatas: for (int d = 0; d < dirtyDatas.size(); d++) {
            DirtyEntry dirty = dirtyDatas.get(d);
            if (dirty.isNewEntity()) {
                MapBean dirtyTempBean = (MapBean) dirty.getEntity();
                // A new unit row is compared with each existing row and then with every other
                // added row.
                if (dirtyTempBean.get("FACT_NO") != null) {
                    for (int i = 0; i < orgDatas.size() - countAdd; i++) {
                        MapBean orgBean = orgDatas.get(i);
                        boolean[] compareValue = MapBeanUtils.compareFactDeptBranchScope(dirtyTempBean, orgBean);
                        // compareValue[0] marks a clash, and [1] selects message 3 instead of 2. A
                        // clash with all three values set is allowed when the existing row is in
                        // excludeDeleteRoleUserScopeIds, meaning it was deleted and re-added. That
                        // buffer only holds deletions met at an earlier index of dirtyDatas.
                        if (compareValue[0]) {
                            //*有重複成員範圍
                            if (compareValue[1] && compareValue[2] && ("," + excludeDeleteRoleUserScopeIds).contains(
                                    "," + orgBean.get("ROLE_USER_SCOPE_ID") + ",")) {
                                isStopSave = false;
                            } else {
                                isStopSave = compareValue[0];
                                msgNum = compareValue[1] ? 3 : 2;
                            }
                            break;
                        }
                    }
                    if (isStopSave) break dirtyDatas;
                    for (int dd = 0; dd < dirtyDatas.size(); dd++) {
                        if (d != dd) {
                            DirtyEntry tempDirty = dirtyDatas.get(dd);
                            if (tempDirty.isNewEntity()) {
                                MapBean tempDirtyTempBean = (MapBean) tempDirty.getEntity();
                                boolean[] compareValue = MapBeanUtils.compareFactDeptBranchScope(dirtyTempBean,
                                        tempDirtyTempBean);
                                if (compareValue[0]) {
                                    //*有重複成員範圍
                                    isStopSave = compareValue[0];
                                    msgNum = compareValue[1] ? 3 : 2;
                                    break;
                                }
                            }
                        }
                    }
                    if (isStopSave) break dirtyDatas;
                } else if (orgDatas.size() - dirtyDatas.size() > 0) {
                    msgNum = 1;
                    isStopSave = true;
                    break dirtyDatas;
                } else if (countAdd > 1) {
                    msgNum = 0;
                    isStopSave = true;
                    break dirtyDatas;
                }
            } else if (dirty.isDeleteEntity()) {
                MapBean dirtyOrgBean = (MapBean) dirty.getEntity();
                //判斷是否為新增來的要新增的多加
                boolean isExcludeToFindAffectList = false;
                // A deleted row counts as replaced rather than removed when some added row is an
                // 'all' row or matches it on all three compare values. Such ids go into the
                // exclude buffer, and no descendant search runs for them.
                for (int dd = 0; dd < dirtyDatas.size(); dd++) {
                    if (d != dd) {
                        DirtyEntry tempDirty = dirtyDatas.get(dd);
                        if (tempDirty.isNewEntity()) {
                            MapBean tempDirtyTempBean = (MapBean) tempDirty.getEntity();
                            if (tempDirtyTempBean.get("FACT_NO") == null) {
                                isExcludeToFindAffectList = true;
                                break;
                            }
                            boolean[] compareValue = MapBeanUtils.compareFactDeptBranchScope(tempDirtyTempBean,
                                    dirtyOrgBean);
                            if (compareValue[0] && compareValue[1] && compareValue[2]) {
                                //*有重複成員範圍
                                isExcludeToFindAffectList = true;
                                break;
                            }
                        }
                    }
                }
                if (isExcludeToFindAffectList) {
                    excludeDeleteRoleUserScopeIds.append(dirtyOrgBean.get("ROLE_USER_SCOPE_ID") + ",");
                    continue;
                }
                // Every truly deleted id is collected quoted, for the NOT IN list used after the
                // loop.
                recordDeleteRoleUserScopeIds.append(
                        new StringBuilder("'").append(dirtyOrgBean.get("ROLE_USER_SCOPE_ID")).append("',").toString());
                String factNO = (String) dirtyOrgBean.get("FACT_NO");
                // Deleting the blank-fact row itself sets isDeleteAsParent, which skips the
                // inherited-scope search after the loop.
                if (StringUtils.isBlank(factNO)) {
                    isDeleteAsParent = true;
                }
                MapBeanUtils.setFactDeptBranchIntoRecordArea(dirtyOrgBean, recordDeleteFactDeptBranchNms);
                recordDeleteFactDeptBranchNms.append(", ");
                Map args = MapUtils.newHashMap(
                        "TREE_PATH", roleTreePath,
                        "FACT_NO", factNO,
                        "DEPT_NO", dirtyOrgBean.get("DEPT_NO"),
                        "BRANCH_NO", dirtyOrgBean.get("BRANCH_NO")
                );
                // Scope rows of descendant roles that fall inside the deleted unit. A null FACT_NO
                // (the 'all' row) matches every descendant scope, and a null DEPT_NO or BRANCH_NO
                // matches any value.
                List<MLMapBean> affectRoleScopeListBeans = dao.query("" +
                        "SELECT RS.FACT_NO, RS.DEPT_NO," +
                        "RS.BRANCH_NO," +
                        "\tB.LO_BRANCH_NM AS BRANCH_NM, " +
                        "\tF.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM , " +
                        "\tD.LO_DEPT_ENM AS DEPT_ENM ,D.LO_DEPT_NM AS DEPT_NM, " +
                        "\tR.NAME_ZH_TW , R.NAME_ZH_CN , R.NAME_EN , R.NAME_VI_VN, " +
                        "\tR.NAME_IN_ID , R.NAME_JA_JP , R.NAME_KO_KR" +
                        ", RS.ROLE_USER_SCOPE_ID" +
                        " FROM FWCORE.EIP_ROLE R " +
                        "\tINNER JOIN FWCORE.EIP_ROLE_USER_SCOPE RS ON R.ROLE_ID = RS.ROLE_ID " +
                        "\tLEFT JOIN FWCORE.FA_FACT F ON RS.FACT_NO = F.FACT_NO " +
                        "\tLEFT JOIN FWCORE.HRDC_DEPT D ON RS.FACT_NO =D.FACT_NO " +
                        "\t\tAND RS.DEPT_NO = D.LO_DEPT_NO " +
                        "\tLEFT JOIN FWCORE.HRDC_BRANCH B ON RS.FACT_NO =B.FACT_NO " +
                        "\t\tAND RS.BRANCH_NO = B.LO_BRANCH_NO " +
                        "WHERE R.TREE_PATH LIKE :TREE_PATH||'%' " +
                        "\tAND R.TREE_PATH <> :TREE_PATH " +
                        "\tAND (:FACT_NO IS NULL " +
                        "\t\tOR ( RS.FACT_NO = :FACT_NO " +
                        "\t\t\tAND (:DEPT_NO IS NULL OR RS.DEPT_NO =:DEPT_NO ) " +
                        "\t\t\tAND (:BRANCH_NO IS NULL OR RS.BRANCH_NO = :BRANCH_NO ) " +
                        ") ) " +
                        "ORDER BY R.TREE_PATH ", args, -1, -1, true, null, MLMapBean.class);
                // Unit and user members of the role and its descendants that fall inside the
                // deleted unit; users match by their own fact, department and branch. Rows are
                // ordered units first, then by path.
                List<MLMapBean> affectMemberListBeans = dao.query("" +
                        "SELECT CASE WHEN RU.USER_ID IS " +
                        "NULL THEN 'Y' ELSE 'N' END AS IS_UNIT, " +
                        "\tU.NAME AS USER_NM, " +
                        "\tRU.FACT_NO, RU.DEPT_NO," +
                        "RU.BRANCH_NO," +
                        "\tB.LO_BRANCH_NM AS BRANCH_NM, " +
                        "\tF.FACT_NAME AS FACT_NM , F.FACT_ENG_NAME AS FACT_ENM , " +
                        "\tD.LO_DEPT_ENM AS DEPT_ENM , D.LO_DEPT_NM AS DEPT_NM, " +
                        "\tR.NAME_ZH_TW , R.NAME_ZH_CN , R.NAME_EN , R.NAME_VI_VN, " +
                        "\tR.NAME_IN_ID , R.NAME_JA_JP , R.NAME_KO_KR" +
                        " FROM FWCORE.EIP_ROLE R " +
                        "\tINNER JOIN FWCORE.EIP_ROLE_USER RU ON R.ROLE_ID =RU.ROLE_ID " +
                        "\tLEFT JOIN FWCORE.EIP_USER U ON RU.USER_ID=U.USER_ID " +
                        "\tLEFT JOIN FWCORE.FA_FACT F ON RU.FACT_NO = F.FACT_NO " +
                        "\tLEFT JOIN FWCORE.HRDC_DEPT D ON RU.FACT_NO = D.FACT_NO " +
                        "\t\tAND RU.DEPT_NO = D.LO_DEPT_NO " +
                        "\tLEFT JOIN FWCORE.HRDC_BRANCH B ON RU.FACT_NO = B.FACT_NO " +
                        "\t\tAND RU.BRANCH_NO = B.LO_BRANCH_NO " +
                        "WHERE R.TREE_PATH LIKE :TREE_PATH||'%' " +
                        "\tAND (:FACT_NO IS NULL " +
                        "\t\tOR ( RU.FACT_NO = :FACT_NO " +
                        "\t\t\tAND (:DEPT_NO IS NULL OR RU.DEPT_NO =:DEPT_NO) " +
                        "\t\t\tAND (:BRANCH_NO IS NULL OR RU.BRANCH_NO = :BRANCH_NO) " +
                        ") " +
                        "\tOR (U.FACT_NO=:FACT_NO " +
                        "\t\t\tAND (:DEPT_NO IS NULL OR U.LO_DEPT_NO =:DEPT_NO) " +
                        "\tAND (:BRANCH_NO IS NULL OR U.LO_BRANCH_NO = :BRANCH_NO) " +
                        ") ) " +
                        "ORDER BY IS_UNIT DESC , R.TREE_PATH ", args, -1, -1, true, null, MLMapBean.class);

                // Builds one numbered paragraph for the deleted unit: per role, the affected
                // scopes, then the affected unit or user members.
                if (affectRoleScopeListBeans.size() > 0 || affectMemberListBeans.size() > 0) {
                    isAffectChildScope = true;
                    StringBuilder affectRoleList = new StringBuilder();
                    StringBuilder affectNms = new StringBuilder();
                    if (affectRoleScopeListBeans.size() > 0) {
                        // Rows come ordered by path, so rows of one role are adjacent. A line is
                        // written each time the role name changes and after the last row, and
                        // substring(0, length - 2) drops the trailing ', '. The ids found are
                        // added to the quoted list so the later query treats them as gone.
                        String tempScopeRoleNm = (String) affectRoleScopeListBeans.get(0).get("NAME*");
                        for (int i = 0, beanSize = affectRoleScopeListBeans.size(); i < beanSize; i++) {
                            MLMapBean scopeBean = affectRoleScopeListBeans.get(i);
                            recordDeleteRoleUserScopeIds.append(new StringBuilder("'").append(
                                    scopeBean.get("ROLE_USER_SCOPE_ID")).append("',").toString());
                            if (!tempScopeRoleNm.equals(scopeBean.get("NAME*"))) {
                                affectRoleList.append("\t");
                                affectRoleList.append(Labels.getLabel("eip.setting.msg.whatUnitScopeInMemberOfWhichChileRole",
                                        new Object[]
                                                {tempScopeRoleNm, Labels.getLabel("eip.setting.label.memberScope"),
                                                affectNms.substring(0, affectNms.length() - 2)
                                        }));
                                affectRoleList.append("\n");
                                tempScopeRoleNm = (String) scopeBean.get("NAME*");
                                affectNms = new StringBuilder();
                            }
                            affectNms.append(MapBeanUtils.getFactDeptBranchCombinedNm(scopeBean));
                            affectNms.append(", ");
                            if (i + 1 == beanSize) {
                                affectRoleList.append("\t");
                                affectRoleList.append(Labels.getLabel("eip.setting.msg.whatUnitScopeInMemberOfWhichChileRole",
                                        new Object[]
                                                {tempScopeRoleNm, Labels.getLabel("eip.setting.label.memberScope"),
                                                affectNms.substring(0, affectNms.length() - 2)
                                        }));
                            }
                        }
                    }
                    // Reset before the member part, because the scope loop leaves the last role's
                    // names in it.
                    affectNms.delete(0, affectNms.length());
                    if (affectMemberListBeans.size() > 0) {
                        if (affectRoleList.length() > 0) {
                            affectRoleList.append("\n");
                        }
                        // Grouped the same way by role name. Because units are ordered first, a
                        // role with both unit and user members gets two lines, each labelled from
                        // the IS_UNIT of the row just before the break.
                        String tempMemberRoleNm = (String) affectMemberListBeans.get(0).get("NAME*");
                        boolean tempIsUnit = (Boolean) affectMemberListBeans.get(0).get("IS_UNIT");
                        for (int i = 0, beanSize = affectMemberListBeans.size(); i < beanSize; i++) {
                            MLMapBean roleUserBean = affectMemberListBeans.get(i);
                            if (!tempMemberRoleNm.equals(roleUserBean.get("NAME*"))) {
                                affectRoleList.append("\t");
                                affectRoleList.append(Labels.getLabel("eip.setting.msg.whatUnitScopeInMemberOfWhichChileRole",
                                        new Object[]
                                                {
                                                        tempMemberRoleNm,
                                                        Labels.getLabel(tempIsUnit ? "eip.setting.label.roleMemberOfUnit" :
                                                                "eip.setting.label.roleMemberOfUser"),
                                                        affectNms.substring(0, affectNms.length() - 2)
                                                }));
                                affectRoleList.append("\n");
                                tempMemberRoleNm = (String) roleUserBean.get("NAME*");
                                affectNms = new StringBuilder();
                            }
                            tempIsUnit = (Boolean) roleUserBean.get("IS_UNIT");
                            if (tempIsUnit) {
                                affectNms.append(MapBeanUtils.getFactDeptBranchCombinedNm(roleUserBean));
                                affectNms.append(", ");
                            } else {
                                affectNms.append(roleUserBean.get("USER_NM"));
                                affectNms.append(", ");
                            }
                            if (i + 1 == beanSize) {
                                affectRoleList.append("\t");
                                affectRoleList.append(Labels.getLabel("eip.setting.msg.whatUnitScopeInMemberOfWhichChileRole",
                                        new Object[]
                                                {
                                                        tempMemberRoleNm,
                                                        Labels.getLabel(tempIsUnit ? "eip.setting.label.roleMemberOfUnit" :
                                                                "eip.setting.label.roleMemberOfUser"),
                                                        affectNms.substring(0, affectNms.length() - 2)
                                                }));
                            }
                        }
                    }
                    StringBuilder deleteFactDeptBranch = new StringBuilder();
                    MapBeanUtils.setFactDeptBranchIntoRecordArea(dirtyOrgBean, deleteFactDeptBranch);
                    recordDeleteScopeAffectList.append(Labels.getLabel("eip.setting.msg.ifDeleteWillAlsoDelete",
                            new Object[]
                                    {deleteScopeAffectCount, deleteFactDeptBranch, affectRoleList.toString()}));
                    recordDeleteScopeAffectList.append("\n");
                    deleteScopeAffectCount++;
                }
            }
        }
        // When real units were deleted, finds descendants whose 'same as parent' scope row would
        // be left with a parent that has no scope rows, because all of the parent's scope rows are
        // in the deleted list. The trailing comma is cut first so the list fits NOT IN.
        if (recordDeleteRoleUserScopeIds.length() > 0 && !isDeleteAsParent) {
            recordDeleteRoleUserScopeIds.deleteCharAt(recordDeleteRoleUserScopeIds.length() - 1);
            List<MLMapBean> affectListBeans = dao.query(
                    "SELECT RS.ROLE_USER_SCOPE_ID, " +
                            "\tR.NAME_EN, R.NAME_ZH_TW , " +
                            "\tR.NAME_ZH_CN , R.NAME_VI_VN, " +
                            "\tR.NAME_JA_JP , R.NAME_KO_KR, " +
                            "\tR.NAME_IN_ID" +
                            " FROM FWCORE.EIP_ROLE R " +
                            "\tINNER JOIN FWCORE.EIP_ROLE_USER_SCOPE RS ON R.ROLE_ID = RS.ROLE_ID " +
                            "WHERE R.TREE_PATH LIKE :TREE_PATH||'%' " +
                            "\tAND R.TREE_PATH <> :TREE_PATH " +
                            "\tAND RS.FACT_NO IS NULL " +
                            "\tAND (SELECT COUNT(RS2.ROLE_USER_SCOPE_ID) " +
                            "\t\tFROM FWCORE.EIP_ROLE_USER_SCOPE RS2 " +
                            "\t\tWHERE RS2.ROLE_ID = R.PARENT_ROLE_ID " +
                            "\t\t\tAND RS2.ROLE_USER_SCOPE_ID NOT IN ( " + recordDeleteRoleUserScopeIds + " ) ) = 0 " +
                            "ORDER BY R.TREE_PATH ", MapUtils.newHashMap("TREE_PATH", roleTreePath), -1, -1, true, null, MLMapBean.class);
            // These roles are named in the message, and their scope ids start
            // togetherDeleteRoleUserScopeIds.
            if (affectListBeans.size() > 0) {
                StringBuilder affectRoleNm = new StringBuilder();
                for (MLMapBean bean : affectListBeans) {
                    affectRoleNm.append(bean.get("NAME*"));
                    affectRoleNm.append(", ");
                    togetherDeleteRoleUserScopeIds.append(bean.get("ROLE_USER_SCOPE_ID") + ",");
                }
                // This cascades down the tree. A child's parent-inherited scope joins the removal
                // list when its parent's inherited scope is already listed. It depends on ORDER BY
                // TREE_PATH putting parents before children, and it matches whole ids in the
                // comma-separated list.
                List<MLMapBean> affectListBeans2 = dao.query(
                        "SELECT RS.ROLE_USER_SCOPE_ID, " +
                                "\tPRS.ROLE_USER_SCOPE_ID AS PARENT_SCOPE_ID ," +
                                "\tR.NAME_EN, R.NAME_ZH_TW , " +
                                "\tR.NAME_ZH_CN , R.NAME_VI_VN, " +
                                "\tR.NAME_JA_JP , R.NAME_KO_KR, " +
                                "\tR.NAME_IN_ID " +
                                "FROM FWCORE.EIP_ROLE R " +
                                "\tINNER JOIN FWCORE.EIP_ROLE_USER_SCOPE RS " +
                                "\t\tON R.ROLE_ID = RS.ROLE_ID AND RS.FACT_NO IS NULL " +
                                "\tINNER JOIN FWCORE.EIP_ROLE_USER_SCOPE PRS " +
                                "\t\tON R.PARENT_ROLE_ID = PRS.ROLE_ID AND PRS.FACT_NO IS NULL " +
                                "WHERE R.TREE_PATH LIKE :TREE_PATH||'%' " +
                                "\tAND R.TREE_PATH <> :TREE_PATH " +
                                "ORDER BY R.TREE_PATH ", MapUtils.newHashMap("TREE_PATH", roleTreePath), -1, -1, true, null, MLMapBean.class);
                // Example: if role B's inherited row is listed, and role C under B has an
                // inherited row whose parent row is B's, then C's row is added too, and so on
                // down.
                for (MLMapBean bean2 : affectListBeans2) {
                    String parentRoleUserScopeId = bean2.get("PARENT_SCOPE_ID").toString();
                    if (("," + togetherDeleteRoleUserScopeIds).contains("," + parentRoleUserScopeId + ",")) {
                        togetherDeleteRoleUserScopeIds.append(bean2.get("ROLE_USER_SCOPE_ID") + ",");
                        affectRoleNm.append(bean2.get("NAME*"));
                        affectRoleNm.append(", ");
                    }
                }
                // Drops the trailing comma so the save can splice the list into IN ( ... ).
                togetherDeleteRoleUserScopeIds.deleteCharAt(
                        togetherDeleteRoleUserScopeIds.length() - 1);
                // Appends the cascade as its own item when deleted units already produced items.
                // Otherwise it forms the first item, naming the deleted units.
                if (isAffectChildScope) {
                    recordDeleteScopeAffectList.append(Labels.getLabel("eip.setting.msg.andAlsoDeleteAsParentListInChildRole",
                            new Object[]{deleteScopeAffectCount, affectRoleNm.substring(0, affectRoleNm.length() - 2)}));
                } else {
                    isAffectChildScope = true;
                    String mm = Labels.getLabel("eip.setting.msg.whatUnitScopeInMemberOfWhichChileRole",
                            new Object[]
                                    {affectRoleNm.substring(0, affectRoleNm.length() - 2),
                                            Labels.getLabel("eip.setting.label.memberScope"),
                                            Labels.getLabel("eip.setting.label.sameParentScope")});
                    recordDeleteScopeAffectList.append(Labels.getLabel("eip.setting.msg.ifDeleteWillAlsoDelete",
                            new Object[]
                                    {deleteScopeAffectCount, recordDeleteFactDeptBranchNms.substring(0, recordDeleteFactDeptBranchNms.length() - 2), mm}));
                }

            }

        }
        // Warnings 2 and 3 veto the save at once. Messages 0 and 1 are confirmations with a
        // listener bound to this window: OK turns on isToRunSaveAllScopeReplaceOrgScope, and
        // Cancel vetoes.
        if (isStopSave) {
            if (msgNum >= 2) {
                Messagebox.warn(msg[msgNum]);
                event.setContinuable(false);
                return;
            }
            event.setConfirmListener(msg[msgNum],
                    new org.zkoss.zul.Messagebox.Button[]{org.zkoss.zul.Messagebox.Button.OK,
                            org.zkoss.zul.Messagebox.Button.CANCEL},
                    new String[]{Labels.getLabel(msgNum < 1 ? "eip.setting.btn.addAllCacelAddOtherUnit" :
                            "eip.setting.btn.addAllReplaceOtherUnit", new Object[]{chooleAll})},
                    org.zkoss.zul.Messagebox.Button.CANCEL,
                    new BeforeActionListener(this));

        }
        // Affected descendant data asks for confirmation with the shared listener, where Cancel
        // vetoes the save.
        if (isAffectChildScope) {
            event.setConfirmListener(Labels.getLabel("eip.setting.msg.autoDelAffectChildRole",
                    new Object[]{recordDeleteScopeAffectList.toString()}),
                    new org.zkoss.zul.Messagebox.Button[]{org.zkoss.zul.Messagebox.Button.OK,
                            org.zkoss.zul.Messagebox.Button.CANCEL},
                    new String[]{Labels.getLabel("base.btn.delete")}, org.zkoss.zul.Messagebox.Button.CANCEL,
                    BeforeActionListener.INSTANCE);
        }
    }

	/**
	 * 儲存members範圍明細檔
	 * @param forwardEvent
	 */
	public void onSaveAllEntity$memberScopeEbox(ForwardEvent forwardEvent) {
		// Saves member-scope changes in one of two modes chosen before saving. Either all scope
		// rows are replaced with an 'all' row, or new rows are written and removed ones deleted
		// together with their effects on descendants.
		try {
			SaveAllEntityEvent event = (SaveAllEntityEvent)forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			MLMapBean roleBean = (MLMapBean)tree.getSelectedItem().getValue();
			String roleId = (String)roleBean.get("ROLE_ID");
			Date nowDate = new Date();

			// Replace mode, where the last added blank-fact entry wins. All scope rows of the role
			// are deleted, that one row is inserted and committed, and the list is refreshed to
			// show only it. Every other dirty entry is dropped, and the method returns without the
			// steps below.
			if(isToRunSaveAllScopeReplaceOrgScope){
				for (int i = entries.size() - 1; i >= 0; i--) {
					DirtyEntry entry = entries.get(i);
					MapBean bean = (MapBean)entry.getEntity();
					if(bean.get("FACT_NO") == null && entry.isNewEntity()){
						dao.execute("DELETE FROM FWCORE.EIP_ROLE_USER_SCOPE WHERE ROLE_ID =:ROLE_ID ", MapUtils.newHashMap("ROLE_ID",roleId));
						long id = dao.getNextSequence("FWCORE.EIP_ROLE_USER_SCOPE$ID");
						bean.put("ROLE_USER_SCOPE_ID", id);
						bean.put("ROLE_ID",roleId);
						bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
						bean.put("UPDATE_DATE", nowDate);
						dao.create("FWCORE.EIP_ROLE_USER_SCOPE", bean);
						bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
						dao.commit();
						Events.postEvent("refreshMemberScopeEbox", this, bean);
						break;
					}
				}
				return;
			}
			
			String roleTreePath=(String)roleBean.get("TREE_PATH");

			// Set when a removal runs the cascade below, so user members and permissions must be
			// refreshed after the commit. Before the loop, the descendant scope ids in
			// togetherDeleteRoleUserScopeIds are deleted with one IN list.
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
					// Only a row whose id is listed whole in the exclude buffer skips the
					// cascade below.
					if(!("," + excludeDeleteRoleUserScopeIds).contains("," + bean.get("ROLE_USER_SCOPE_ID") + ",")){
						
						isNeedRefreshUserMemberEbox=true;
						
						// Removes user members of the role and all its descendants whose user lies
						// inside the removed unit. A removed 'all' row (null FACT_NO) matches
						// every member of the subtree.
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
							dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}", MapUtils.newHashMap("USER_ID",userMB.get("USER_ID"),"ROLE_USER_ID",affectRoleUser.get("ROLE_USER_ID")));
						}

						// Then removes descendant scope rows inside the removed unit, leaving the
						// role's own rows to the delete below.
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
				
					// The entry's own row goes last.
					dao.delete("FWCORE.EIP_ROLE_USER_SCOPE", bean, "ROLE_USER_SCOPE_ID");
				}
			}
			
			dao.commit();
			
			// Members may have been removed, so an enabled role's permissions are cleared and the
			// member list is reloaded through a posted event, which runs after this handler
			// returns.
			if(isNeedRefreshUserMemberEbox){
				MLMapBean role=(MLMapBean)roleForm.getCurrentEntity();
				boolean isDisabled=(Boolean)role.get("IS_DISABLED");
				if(!isDisabled){//表示角色未被停用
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
		// Receives the bean posted under this method's name after a replace-save and shows it as
		// the only scope row.
		List<MapBean> newData = new ArrayList<MapBean>();
		newData.add((MapBean)event.getData());		
		memberScopeEbox.setModel(new ListModelList(newData));
	}

	/**
	 * 帶出人員範圍明細檔
	 * @param forwardEvent
	 */
	public void onRenderEntity$memberScopeEbox(ForwardEvent forwardEvent) {
		// Labels a stored row with no FACT_NO as 'all' for a root role or 'same as parent'
		// otherwise. Rows not yet saved have no ROLE_USER_SCOPE_ID and keep their own label.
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

	/**
	 * True from the moment menu rows are added or deleted until they are saved or cancelled. While
	 * it is set, the adjust-permission buttons of read-only rows are disabled.
	 */
	private boolean isAvailableMenuEboxEditableMode = false;//用來標示availableMenuEbox是否為編輯中模式

	/**
	 * Replaces the default add with the add-available-menu dialog, passing the role, its parent,
	 * its system and the menus already listed. The dialog returns its choice through
	 * setAddEntitiesToAvailableMenuEbox.
	 */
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
			// Keyed by SYS_MENU_ID; where a menu has several rows, the last row's LIMIT_ITEM_ID is
			// kept.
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

	/**
	 * Turns each chosen menu into a master row with LIMIT_ITEM_ID 0, followed directly by its
	 * detail rows from the limit-detail table in item order. The render, clear, delete and cancel
	 * handlers walk siblings from a master to find its details, so this adjacency must hold.
	 */
	public void setAddEntitiesToAvailableMenuEbox(Event event) throws SQLException {

		try {
			List<MLMapBean> addMenuBeans = (List<MLMapBean>)event.getData();
			if(addMenuBeans!=null){
				List<MapBean> AddMenuEboxBeans = new ArrayList<MapBean>();
				String masterNm = Labels.getLabel("eip.setting.label.master");
				for (MLMapBean addBean : addMenuBeans) {
					MLMapBean masterBean = (MLMapBean)addBean.clone(addBean.getColNames());
					masterBean.put("LIMIT_ITEM_ID", 0);
					masterBean.putAsInitial("MASTER_DETAIL_NM", masterNm);
					masterBean.putAsInitial("DISPLAY_MENU", masterBean.get("NAME*"));
					setMenuAllPermissDefaultValue(masterBean);
					//清空後再放回SYS_MENU_ID
					Object menuId = masterBean.get("SYS_MENU_ID");
					// SYS_MENU_ID is cleared and put back in the clone.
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
						// Detail rows are cloned as dirty, and their display name and disabled
						// flag are re-put as initial values.
						MapBean newBean=detailBean.cloneAsDirty(detailBean.getColNames());
						newBean.putAsInitial("MASTER_DETAIL_NM", newBean.get("MASTER_DETAIL_NM"));
						newBean.putAsInitial("IS_DISABLED", newBean.get("IS_DISABLED"));
						setMenuAllPermissDefaultValue(newBean);
						
						AddMenuEboxBeans.add(newBean);
					}
				}
				// Sets two flags. The first keeps the adjust buttons off until save or cancel. The
				// second tells onAfterRender$availableMenuEbox to hide the clear buttons of the
				// new detail rows once.
				isAvailableMenuEboxEditableMode=true;//設立為編輯模式 
				availableMenuEbox.addEntities(AddMenuEboxBeans );
				isInAfterAddEditModeSelect=true;
				
			}
			
			
		}catch (Exception e) {
			throw new UiException(e);
		}
	}
	
	/**
	 * Set after menu rows are added, and reset by onAfterRender$availableMenuEbox after its one
	 * pass.
	 */
	private boolean isInAfterAddEditModeSelect=false;

	/**
	 * Root roles start with all five permissions on. Lower roles start with none, and
	 * onRenderEntity$availableMenuEbox then turns on, for new rows, each permission the parent
	 * role has.
	 */
	public void setMenuAllPermissDefaultValue(MapBean bean){
		bean.put("CAN_ADD", isRootRoleLayer);
		bean.put("CAN_MODIFY", isRootRoleLayer);
		bean.put("CAN_DELETE", isRootRoleLayer);
		bean.put("CAN_TOPDF", isRootRoleLayer);
		bean.put("CAN_TOODS", isRootRoleLayer);
	
	}
	
	/**
	 * Before menu changes are saved, finds deleted menus that descendant roles still use and asks
	 * for confirmation, since the save removes them from the whole subtree.
	 */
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
		
		// deleteCharAt(length - 2) drops the comma of the last ', ', so 'A, B, ' becomes 'A, B '
		// before it goes into the message.
		if(existMenuBeUsedInChildRole){
			//有找到使用到的，此時須詢問使用者是否繼續刪除
			deleteMenuNames.deleteCharAt(deleteMenuNames.length()-2);
			event.setConfirmListener(Labels.getLabel("eip.setting.msg.checkDeleteAvailabelMenuAndRelated",new Object[] {deleteMenuNames}),
					new org.zkoss.zul.Messagebox.Button[] {org.zkoss.zul.Messagebox.Button.OK,org.zkoss.zul.Messagebox.Button.CANCEL}, 
					new String[] {Labels.getLabel("base.btn.delete")},
	                org.zkoss.zul.Messagebox.Button.CANCEL, BeforeActionListener.INSTANCE);
		}
		
	}
	
	/**
	 * Writes menu rows keyed by ROLE_ID, SYS_MENU_ID and LIMIT_ITEM_ID. A deleted menu is removed,
	 * with all its limit items, from the role and every descendant through the stored procedure.
	 */
	public void onSaveAllEntity$availableMenuEbox(ForwardEvent forwardEvent){
		try {
			SaveAllEntityEvent event = (SaveAllEntityEvent)forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date nowDate = new Date();
			MLMapBean roleBean = (MLMapBean)roleForm.getCurrentEntity();
			
			String roleId = (String)roleBean.get("ROLE_ID");
			String roleTreePath = (String)roleBean.get("TREE_PATH");
			
			// Permission caches are cleared only for an enabled role with listed user members.
			// Otherwise sb stays empty and clearUserPermission returns at once.
			boolean needClearSession = !(Boolean)roleBean.get("IS_DISABLED")&&userMemberEbox.getModel().getSize()>0;
			
			StringBuilder sb = new StringBuilder();
 			// Every dirty row adds its menu id, so a master and its details repeat the same id in
 			// the list.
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
			dao.commit();	
			
			clearUserPermission(sb.toString());
			
			isAvailableMenuEboxEditableMode = false;
			
			// Posts an event under the name of refreshAvailabelMenuEbox so the list reloads with
			// the saved rows.
			Events.postEvent("refreshAvailabelMenuEbox", this, null);
		}catch (Exception e) {
			dao.rollback();
			throw new UiException(e);
		}		
	}
	/**
	 * Asks each system available for the current request's domain to drop cached user permissions
	 * for the given comma-separated menu ids. It calls the request's base URL plus the system's
	 * context path plus /clearUserPermission. A blank list does nothing, and an exception from one
	 * call stops the remaining calls.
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
	/**
	 * Joins the role's menu ids with commas, for example 12,15,15 when menu 15 has two rows.
	 * Returns an empty string when the role has no menus.
	 */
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


	/**
	 * Detail rows (LIMIT_ITEM_ID not 0) cannot be deleted on their own; they follow their master
	 * row.
	 */
	public void onBeforeRenderEntity$availableMenuEbox (ForwardEvent forwardEvent){
		BeforeRenderEntityEvent event=(BeforeRenderEntityEvent)forwardEvent.getOrigin();
		Elistitem item = (Elistitem)event.getContainer();
		MapBean bean = (MapBean)event.getEntity();
		
		if( (int)bean.get("LIMIT_ITEM_ID")!=0){
			item.setDeletable(false);
		}
	}
	public void onAfterSaveEntity$availableMenuEbox (ForwardEvent forwardEvent){
		isAvailableMenuEboxEditableMode =false;
	}
	
	/**
	 * Cancelling undoes the masks that onAfterDeleteEntity$availableMenuEbox laid on the detail
	 * rows of each master whose deletion is cancelled.
	 */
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
	 * After a row is cleared from the list, removes the detail rows of the same menu that follow
	 * it. The newly selected row may itself be the first of them.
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
			// The next sibling is read before remove(bean) changes the model.
			if(sysMenuId.equals(bean.get("SYS_MENU_ID")) && limitItemId >0){
				nextComp = newSeletedItem.getNextSibling();
				avaiableModel.remove(bean);
			}else{
				nextComp = newSeletedItem.getNextSibling();
			}
			// Continues while rows are details of the same menu; the first other row ends the
			// walk.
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
     * Re-enables the detail rows that follow a master row, up to the next row with LIMIT_ITEM_ID 0
     * or the end of the list. At a leaf role, their five permission checkboxes are re-enabled as
     * well.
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

	/**
	 * Renders a menu row. Only the master row shows the menu name, disabled menus are grey, and in
	 * edit mode the permission checkboxes follow the parent role.
	 */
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
				MLMapBean selectRole=(MLMapBean)tree.getSelectedItem().getValue();
				// Below a root role, the parent role's row for the same menu and limit item
				// decides which of the five checkboxes are shown.
				if(!isRootRoleLayer){
					//得到父角色的权限
					MapBean selectedAvailableMenuBean = (MapBean)item.getValue();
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
					// Columns and checkbox ids pair by index. A new row, recognised by having no
					// ROLE_ID, gets each permission the parent has turned on. An existing row
					// keeps its values, but the checkboxes for permissions the parent lacks are
					// hidden.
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
				// The adjust button is off while the row is being edited, and for read-only rows
				// while additions or deletions are pending.
				adjustPermisBtn.setDisabled(true);
			}else{
				adjustPermisBtn.setDisabled(isAvailableMenuEboxEditableMode);				
			}
		}catch (Exception e) {
			throw new UiException(e);
		}
	}
	/**
	 * Runs once after rows are added. It walks back from the selected row to the first saved row
	 * (one that has ROLE_ID), hiding the clear button of every new detail row so details cannot be
	 * cleared apart from their master.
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
				// The clear button is found by position: the last child of the first child of the
				// row's first cell, so this depends on the row template.
				Basebutton clearBtn =(Basebutton)item.getFirstChild().getFirstChild().getLastChild();
				clearBtn.setVisible(false);
			}
			comp =item.getPreviousSibling();
		}while(comp instanceof Elistitem);
		isInAfterAddEditModeSelect =false;
	}

	
	/**
	 * Starting a deletion enters the pending-edit state that keeps the adjust buttons off.
	 */
	public void onBeforeDeleteEntity$availableMenuEbox(ForwardEvent forwardEvent){
		isAvailableMenuEboxEditableMode = true;
	}
	/**
	 * After a master row is marked deleted, disables the detail rows that follow it up to the next
	 * master, and at a leaf role also their five permission checkboxes. removeMaskOnDetailMenu
	 * reverses this.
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

	/**
	 * When a row marked deleted is refreshed, its detail rows are unmasked again.
	 */
	public void onAfterRefreshEntity$availableMenuEbox(ForwardEvent forwardEvent){
		AfterRefreshEntityEvent event =(AfterRefreshEntityEvent)forwardEvent.getOrigin();
		Elistitem item = (Elistitem)event.getContainer();
		if(event.isDeleteEntity()){
			removeMaskOnDetailMenu(item);
		}		
	}
	/**
	 * The five permission cells are the five siblings right after the cell with id
	 * masterDetailcell, and each checkbox is the first child of its cell's last child, so this
	 * depends on the row template.
	 */
	public void setTheFiveCheckboxsDisable(Elistitem item,boolean isAllDisable){
		Component cell=item.getComponent("masterDetailcell");
		for(int i=0;i<5;i++){
			cell=cell.getNextSibling();
			Checkbox chkbox =(Checkbox) cell.getLastChild().getFirstChild();
			chkbox.setDisabled(isAllDisable);
		}
	}
	/**
	 * Opens the adjust-permission dialog for the clicked row, which is the button's grandparent.
	 * It passes this window and the name refreshAvailabelMenuEbox for the dialog to call back.
	 */
	public void onClick$adjustPermisBtn(ForwardEvent forwardEvent) {
		Button adjustPermisBtn = (Button) forwardEvent.getOrigin().getTarget();	
		Elistitem item= (Elistitem) adjustPermisBtn.getParent().getParent() ;	
		MapBean availableMenuBean=(MapBean)item.getValue();	
		AdjustPermissionWindow win =(AdjustPermissionWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/adjustPermission.zul", null, null);
		try {
			String roleTreePath=(String) ((MLMapBean)roleForm.getCurrentEntity()).get("TREE_PATH");
			win.setDatasToAdjustPermissWin(this, "refreshAvailabelMenuEbox", roleTreePath,
					availableMenuBean.get("SYS_MENU_ID").toString(),(Integer)availableMenuBean.get("LIMIT_ITEM_ID"),
					(String)availableMenuBean.get("DISPLAY_MENU"),availableMenuBean.get("MASTER_DETAIL_NM").toString());
			win.doModal();
		}catch (Exception e) {
			throw new UiException(e);
		}
	}	
	
	/**
	 * Reloads the role's menus with the same query and ordering as onSelect$tree.
	 */
	public void refreshAvailabelMenuEbox() throws SQLException{
		String roleId=(String) ((MLMapBean)roleForm.getCurrentEntity()).get("ROLE_ID");
		List<MapBean> availabelMenuBean=dao.query(getSQL("availableMenuEbox"),MapUtils.newHashMap("ROLE_ID",roleId),-1,-1, true, MapUtils.newHashMap("LIMIT_ITEM_ID",Integer.class));
		availabelMenuBean = TreePathUtils.getMenuBeanAfterOrder(dao, availabelMenuBean ,sysId);
		availableMenuEbox.setModel(new ListModelList(availabelMenuBean));		
	}
	/**
	 * Reloads the role's user members; the refreshUserMemberEbox event posted after a scope save
	 * carries this method's name.
	 */
	public void refreshUserMemberEbox() throws SQLException{
		String roleId=(String)((MLMapBean)roleForm.getCurrentEntity()).get("ROLE_ID");
		List<MapBean> userMemberBeans = dao.query(getSQL("userMemberEbox"), MapUtils.newHashMap("ROLE_ID",roleId),0,0, true, MapUtils.newHashMap("ROLE_USER_ID",Long.class));
		userMemberEbox.setModel(new ListModelList(userMemberBeans));		
	}

	/**
	 * Builds the SQL text for each named box of the role setting screen and
	 * returns the text for the requested box name, or null if the name is unknown.
	 */
	public String getSQL(String eboxNm) {
		// Rebuilt on every call. Each identity query filters RU.ROLE_ID to one fixed value and
		// reaches the system through its own column (ADM_SYS_ID, MGR_SYS_ID, CTC_SYS_ID, or
		// through the managed role or cf group); IS_ALL 'Y' drops that system filter. In the
		// user-based queries, inner joins leave out rows whose user, updater or fact row is
		// missing.
		Map<String, String> querySql = new HashMap<String,String>();

		// Manager rows have ROLE_ID 'RoleMgr', compared upper-cased, with the managed role in
		// MGR_ROLE_ID.
		querySql.put("managerEbox",
		"SELECT U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, "+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	RU.MAIN_MGR , UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.ROLE_USER_ID,RU.USER_ID "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"WHERE UPPER(RU.ROLE_ID)='ROLEMGR' "+
		"	AND RU.MGR_ROLE_ID = :ROLE_ID "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);

		// User rows only: unit rows carry FACT_NO, DEPT_NO or BRANCH_NO and are left out.
		querySql.put("userMemberEbox",
		"SELECT U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, "+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.ROLE_USER_ID "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"WHERE RU.ROLE_ID= :ROLE_ID "+
		"	AND RU.FACT_NO IS NULL "+
		"	AND RU.DEPT_NO IS NULL "+
		"	AND RU.BRANCH_NO IS NULL "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);

		// Unit rows: USER_ID is null and the unit columns describe the covered fact, department or
		// branch.
		querySql.put("unitMemberEbox",
		"SELECT RU.FACT_NO, RU.DEPT_NO, "+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| RU.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| RU.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN D.LO_DEPT_NM IS NOT NULL "+
		"THEN D.LO_DEPT_NM||' ['|| RU.DEPT_NO ||']' "+
		"		WHEN D.LO_DEPT_ENM IS NOT NULL "+
		"THEN D.LO_DEPT_ENM||' ['|| RU.DEPT_NO ||']' "+
		"		WHEN RU.DEPT_NO IS NOT NULL "+
		"THEN '['|| RU.DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	RU.BRANCH_NO, "+
		"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL "+
		"THEN B.LO_BRANCH_NM ||' ['|| RU.BRANCH_NO ||']' "+
		"		WHEN RU.BRANCH_NO IS NOT NULL "+
		"THEN '['|| RU.BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	UP.NAME AS UPDATE_NM,RU.UPDATE_DATE, "+
		"	RU.ROLE_USER_ID "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	LEFT JOIN FWCORE.FA_FACT F ON RU.FACT_NO = F.FACT_NO "+
		"	LEFT JOIN FWCORE.HRDC_DEPT D ON RU.FACT_NO = D.FACT_NO AND RU.DEPT_NO = D.LO_DEPT_NO "+
		"	LEFT JOIN FWCORE.HRDC_BRANCH B ON RU.FACT_NO = B.FACT_NO AND RU.BRANCH_NO = B.LO_BRANCH_NO "+
		"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"WHERE RU.ROLE_ID = :ROLE_ID AND RU.USER_ID IS NULL "+
		"ORDER BY F.FACT_NO,DEPT_NO,BRANCH_NO "
		);

		// Left joins keep scope rows that have no FACT_NO, the 'all' row, whose DISPLAY_FACT is
		// then set in onRenderEntity$memberScopeEbox.
		querySql.put("memberScopeEbox",
		"SELECT S.FACT_NO, S.DEPT_NO, "+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"		THEN '['||S.FACT_NO||'] '||F.FACT_NAME "+
		"		ELSE '['||S.FACT_NO||'] '||F.FACT_ENG_NAME END AS DISPLAY_FACT, "+
		"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['||S.DEPT_NO||']' "+
		"		WHEN D.LO_DEPT_ENM IS NOT NULL "+
		"THEN D.LO_DEPT_ENM||' ['||S.DEPT_NO||']' "+
		"		WHEN S.DEPT_NO IS NOT NULL "+
		"THEN '['||S.DEPT_NO||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	S.BRANCH_NO , "+
		"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL "+
		"THEN B.LO_BRANCH_NM||' ['|| S.BRANCH_NO||']' "+
		"		WHEN S.BRANCH_NO IS NOT NULL "+
		"THEN '['|| S.BRANCH_NO||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	UP.NAME AS UPDATE_NM, S.UPDATE_DATE, "+
		"	S.ROLE_USER_SCOPE_ID "+
		"FROM FWCORE.EIP_ROLE_USER_SCOPE S "+
		"	LEFT JOIN FWCORE.FA_FACT F ON S.FACT_NO = F.FACT_NO "+
		"	LEFT JOIN FWCORE.HRDC_DEPT D ON S.FACT_NO = D.FACT_NO AND S.DEPT_NO = D.LO_DEPT_NO "+
		"	LEFT JOIN FWCORE.HRDC_BRANCH B ON S.FACT_NO = B.FACT_NO AND S.BRANCH_NO = B.LO_BRANCH_NO "+
		"	INNER JOIN  FWCORE.EIP_USER UP ON S.UPDATE_USER_ID = UP.USER_ID "+
		"WHERE S.ROLE_ID = :ROLE_ID ORDER BY F.FACT_NO,DEPT_NO,BRANCH_NO "
		);

		// 可選擇的系統權限 (available)
		String masterNm = Labels.getLabel("eip.setting.label.master");
		// The master label is spliced into the SQL as a text literal for rows with LIMIT_ITEM_ID
		// 0, while detail rows take the limit-detail MEMO. Menus with IS_PUBLIC other than 'N' are
		// left out.
		querySql.put("availableMenuEbox",
		""+"SELECT RM.* , M.IS_DISABLED , MD.LIMIT_NO, M.TREE_PATH,  CASE WHEN M.NAME_"+localeName+" IS NOT NULL THEN M.NAME_"+localeName+"	" +
		"ELSE M.NAME_EN END AS DISPLAY_MENU ,"+
		" CASE WHEN RM.LIMIT_ITEM_ID = 0 THEN '"+ masterNm + "' ELSE MD.MEMO END AS MASTER_DETAIL_NM, " +
		" UP.NAME AS UPDATE_NM " +
		"FROM FWCORE.EIP_ROLE_MENU RM " +
		" INNER JOIN FWCORE.EIP_USER UP ON RM.UPDATE_USER_ID = UP.USER_ID " +
		" INNER JOIN FWCORE.EIP_SYS_MENU M ON RM.SYS_MENU_ID = M.SYS_MENU_ID " +
		" LEFT JOIN FWCORE.EIP_SYS_MENU_LIMIT_DETAIL MD "+
		"	ON ( RM.SYS_MENU_ID =MD.SYS_MENU_ID "+
		"		AND RM.LIMIT_ITEM_ID = MD.ITEM_ID) "+
		"WHERE RM.ROLE_ID = :ROLE_ID "+
		" AND M.IS_PUBLIC = 'N' "+
		"ORDER BY DISPLAY_MENU ,RM.LIMIT_ITEM_ID "
		);


		// sysadmLbox
		querySql.put("sysadmLbox",
		"SELECT CASE WHEN S.NAME_"+localeName+" IS NOT NULL THEN S.NAME_"+localeName+"	" +
		"ELSE S.NAME_EN END AS SYS_NM ,"+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	RU.MAIN_MGR , UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.ROLE_USER_ID "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"	INNER JOIN FWCORE.EIP_SYSTEM S ON RU.ADM_SYS_ID = S.SYS_ID "+
		"WHERE RU.ROLE_ID='SysAdm' AND (:IS_ALL='Y' OR RU.ADM_SYS_ID=:SYS_ID ) "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
		"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);


		// superusrLbox
		querySql.put("superusrLbox",
		"SELECT CASE WHEN S.NAME_"+localeName+" IS NOT NULL THEN S.NAME_"+localeName+"	" +
		"ELSE S.NAME_EN END AS SYS_NM ,"+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	RU.CAN_EDIT_MAIL , UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.ROLE_USER_ID "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"	INNER JOIN FWCORE.EIP_SYSTEM S ON RU.MGR_SYS_ID = S.SYS_ID "+
		"WHERE RU.ROLE_ID='SuperUsr' AND (:IS_ALL='Y' OR RU.MGR_SYS_ID=:SYS_ID) "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
		"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);



		// sysctcLbox
		querySql.put("sysctcLbox",
		"SELECT CASE WHEN S.NAME_"+localeName+" IS NOT NULL THEN S.NAME_"+localeName+"	" +
		"ELSE S.NAME_EN END AS SYS_NM ,"+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.ROLE_USER_ID "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"	INNER JOIN FWCORE.EIP_SYSTEM S ON RU.CTC_SYS_ID = S.SYS_ID "+
		"WHERE RU.ROLE_ID='SysCtc' AND (:IS_ALL='Y' OR RU.CTC_SYS_ID=:SYS_ID ) "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
		"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);

		// rolemgrLbox
		querySql.put("rolemgrLbox",
		"SELECT CASE WHEN S.NAME_"+localeName+" IS NOT NULL THEN S.NAME_"+localeName+"	" +
		"ELSE S.NAME_EN END AS SYS_NM ,"+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.MAIN_MGR ,R.IS_DISABLED,RU.ROLE_USER_ID ,R.TREE_PATH "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"	INNER JOIN FWCORE.EIP_ROLE R ON RU.MGR_ROLE_ID = R.ROLE_ID "+
		"	INNER JOIN FWCORE.EIP_SYSTEM S ON R.SYS_ID = S.SYS_ID "+
		"WHERE RU.ROLE_ID='RoleMgr' AND (:IS_ALL='Y' OR S.SYS_ID=:SYS_ID ) "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
		"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);

		// cfmgrLbox
		querySql.put("cfmgrLbox",
		"SELECT CASE WHEN S.NAME_"+localeName+" IS NOT NULL THEN S.NAME_"+localeName+"	" +
		"ELSE S.NAME_EN END AS SYS_NM ,"+
		"	CASE WHEN F.FACT_NAME IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME "+
		"		WHEN F.FACT_ENG_NAME  IS NOT NULL "+
		"THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME "+
		"		ELSE '' END AS DISPLAY_FACT, "+
		"	CASE WHEN U.LO_DEPT_NM IS NOT NULL "+
		"THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' "+
		"		WHEN U.LO_DEPT_ENM IS NOT NULL "+
		"THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' "+
		"		ELSE '' END AS DISPLAY_DEPT, "+
		"	U.LO_BRANCH_NO AS BRANCH_NO, "+
		"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL "+
		"THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' "+
		"		ELSE '' END AS DISPLAY_BRANCH, "+
		"	U.LOGIN_ID, U.EMAIL, U.NAME, "+
		"	UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, "+
		"	RU.MAIN_MGR ,RU.ROLE_USER_ID ,G.TREE_PATH "+
		"FROM FWCORE.EIP_ROLE_USER RU "+
		"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID "+
		"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID "+
		"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO "+
		"	INNER JOIN FWCORE.EIP_CF_GROUP G ON RU.MGR_CFG_ID = G.CF_GROUP_ID "+
		"	INNER JOIN FWCORE.EIP_SYSTEM S ON G.SYS_ID = S.SYS_ID "+
		"WHERE RU.ROLE_ID='CFMgr' AND (:IS_ALL='Y' OR S.SYS_ID=:SYS_ID ) "+
		"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
		"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') "
		);

		// Returns null for an unknown name.
		return querySql.get(eboxNm);
	}
	
	/**
	 * Builds TREE_PATH for a new role as the parent's path plus its ROLE_ID and a slash. A root
	 * role (isRootRoleLayer, set when the new node was selected) starts from /SYS_ID/. For
	 * example, a new ROLE-2 under role /S/ROLE-1/ gets /S/ROLE-1/ROLE-2/. ROLE_ID must already be
	 * in the bean.
	 */
	public void setRoleTreePath(MapBean bean) throws SQLException {
		String parentPath = null;
		String sql = null;
		if (isRootRoleLayer) {
			parentPath = new StringBuilder("/").append(bean.get("SYS_ID").toString()).append("/").toString();
		} else {
			sql = "SELECT R.TREE_PATH FROM FWCORE.EIP_ROLE R WHERE R.ROLE_ID=:PARENT_ROLE_ID ";
			parentPath = (String) dao.queryUnique(sql,
					MapUtils.newHashMap(new Object[] {"PARENT_ROLE_ID", bean.get("PARENT_ROLE_ID")}), true, MapUtils.newHashMap(new Object[] {"TREE_PATH", String.class}));
		}
		String newPath = parentPath + bean.get("ROLE_ID") + "/";
		bean.put("TREE_PATH", newPath);
	}
	
	public boolean isRoleMgr() {
		return isRoleMgr;
	}

	public boolean isRootRoleLayer() {
		return isRootRoleLayer;
	}

	public boolean isFootRoleLayer() {
		return isFootRoleLayer;
	}

	/**
	 * Handles the answer of the confirmation boxes: any button but OK vetoes the before-event that
	 * asked. The shared INSTANCE has no window. An instance built with a window is used only by
	 * the member-scope check, where OK also turns on replace mode.
	 */
	private static class BeforeActionListener implements EventListener {

		public static BeforeActionListener INSTANCE = new BeforeActionListener();

		EipRoleWindow mainWin;

		boolean isFromMemberScopeEbox = false;

		public BeforeActionListener() {
		};

		public BeforeActionListener(EipRoleWindow mainWin) {
			this.mainWin = mainWin;
			this.isFromMemberScopeEbox = true;
		}

		@Override
		public void onEvent(Event rawEvent) throws Exception {
			ConfirmEvent event = (ConfirmEvent) rawEvent;
			org.zkoss.zul.Messagebox.Button rtn = event.getResultButton();
			Event fromEvent = event.getFromEvent();
			// Only before-delete, before-save-all and before-save events are vetoed; other event
			// types pass through unchanged.
			if (rtn != org.zkoss.zul.Messagebox.Button.OK) {
				if (fromEvent instanceof BeforeDeleteEntityEvent) {
					((BeforeDeleteEntityEvent) fromEvent).setContinuable(false);
				} else if(fromEvent instanceof BeforeSaveAllEntityEvent){
					((BeforeSaveAllEntityEvent) fromEvent).setContinuable(false);
					
				} else if(fromEvent instanceof BeforeSaveEntityEvent){
					((BeforeSaveEntityEvent) fromEvent).setContinuable(false);
				}
				return;
			} else {
				if (isFromMemberScopeEbox) {
					mainWin.isToRunSaveAllScopeReplaceOrgScope = true;
				}
			}

		}

	}
	
	
	
	/**
	 * After a fact is picked in the add-member dialog, supplies its departments and branches. With
	 * a ROLE scope role, only units within that role's scope rows are offered; otherwise all of
	 * the fact's units are. Either way, units already added to roleId as whole-fact or matching
	 * unit members are left out.
	 */
	private class OnAddMemberWinSeletedFactBboxQListener implements EventListener {
		private final Logger log = LoggerFactory
				.getLogger(OnAddMemberWinSeletedFactBboxQListener.class);
		
		private DAO dao;
		private String scopeRoleId;
		private String roleId;
		
		public OnAddMemberWinSeletedFactBboxQListener(DAO dao, String scopeRoleId, String roleId){
			this.dao = dao;
			this.scopeRoleId = scopeRoleId;
			this.roleId = roleId;
		}

		@Override
		public void onEvent(Event rawEvent) throws Exception {
			AddMemberWinSeletedFactBboxQEvent event = (AddMemberWinSeletedFactBboxQEvent) rawEvent;
			String factNo = event.getFactNo();
			List<MapBean> deptBeans = new ArrayList<MapBean>();
			List<MapBean> branchBeans = new ArrayList<MapBean>();
			String sql;
			
			// The manager dialog passes a null role id, and in the unrestricted queries
			// :EXCLUDE_ROLE_ID IS NULL then keeps every unit.
			Map args = MapUtils.newHashMap(new Object[] {"FACT_NO", factNo, "EXCLUDE_ROLE_ID", roleId});
			
			if (scopeRoleId.startsWith("ROLE")) {

				// 取得廠區授權部門直接範圍
				sql = "" +
						"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
						"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' " +
						"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' " +
						"		ELSE '' END AS DISPLAY_DEPT" +
						" FROM FWCORE.HRDC_DEPT D " +
						"WHERE D.FACT_NO=:FACT_NO " +
						"	AND EXISTS ( " +
						"		SELECT RS.* FROM FWCORE.EIP_ROLE_USER_SCOPE RS " +
						"		WHERE RS.ROLE_ID = :ROLE_ID AND RS.FACT_NO=:FACT_NO " +
						"			AND (RS.DEPT_NO IS NULL OR RS.DEPT_NO = D.LO_DEPT_NO )" +
						"			AND RS.BRANCH_NO IS NULL " +
						") " +
						"	AND NOT EXISTS ( " +
						"		SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
						"		WHERE RU.ROLE_ID = :EXCLUDE_ROLE_ID AND RU.FACT_NO = :FACT_NO " +
						"			AND ( RU.DEPT_NO = D.LO_DEPT_NO " +
						"				OR ( RU.DEPT_NO IS NULL AND RU.BRANCH_NO IS NULL ) ) " +
						") " +
						"ORDER BY DISPLAY_DEPT " ;
				
				// A scope row with no DEPT_NO and no BRANCH_NO covers every department of the
				// fact. Branches below are matched the same way, with DEPT_NO null.
				args.put("ROLE_ID", scopeRoleId);
				deptBeans = dao.query(sql, args);
				
				sql= "" +
						"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO ," +
						"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL " +
						"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
						"		ELSE '' END AS DISPLAY_BRANCH" +
						" FROM FWCORE.HRDC_BRANCH B " +
						"WHERE B.FACT_NO=:FACT_NO " +
						"	AND EXISTS ( " +
						"		SELECT RS.* FROM FWCORE.EIP_ROLE_USER_SCOPE RS " +
						"		WHERE RS.ROLE_ID = :ROLE_ID AND RS.FACT_NO=:FACT_NO " +
						"			AND ( RS.BRANCH_NO IS NULL OR RS.BRANCH_NO = B.LO_BRANCH_NO )" +
						"			AND RS.DEPT_NO IS NULL " +
						" ) " +
						"	AND NOT EXISTS ( " +
						"		SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
						"		WHERE RU.ROLE_ID = :EXCLUDE_ROLE_ID AND RU.FACT_NO = :FACT_NO " +
						"			AND ( RU.BRANCH_NO = B.LO_BRANCH_NO " +
						"				OR ( RU.DEPT_NO IS NULL AND RU.BRANCH_NO IS NULL ) ) " +
						") " +
						"ORDER BY DISPLAY_BRANCH " ;
				branchBeans = dao.query(sql, args);
			
				
			} else {

				sql= "" +
						"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
						"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' " +
						"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' " +
						"		ELSE '' END AS DISPLAY_DEPT" +
						" FROM FWCORE.HRDC_DEPT D " +
						"WHERE D.FACT_NO=:FACT_NO AND ( :EXCLUDE_ROLE_ID IS NULL " +
						"	OR NOT EXISTS( " +
						"		SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
						"		WHERE RU.ROLE_ID = :EXCLUDE_ROLE_ID AND RU.FACT_NO =:FACT_NO " +
						"			AND ( RU.DEPT_NO = D.LO_DEPT_NO " +
						"				OR ( RU.DEPT_NO IS NULL AND RU.BRANCH_NO IS NULL ) ) " +
						") ) ORDER BY DISPLAY_DEPT " ;
				deptBeans = dao.query(sql, args);
				
				sql= "" +
						"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO , " +
						"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL " +
						"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
						"		ELSE '' END AS DISPLAY_BRANCH" +
						" FROM FWCORE.HRDC_BRANCH B " +
						"WHERE B.FACT_NO=:FACT_NO " +
						" AND ( :EXCLUDE_ROLE_ID IS NULL " +
						"	OR NOT EXISTS( " +
						"		SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
						"		WHERE RU.ROLE_ID = :EXCLUDE_ROLE_ID AND RU.FACT_NO =:FACT_NO " +
						"			AND ( RU.BRANCH_NO = B.LO_BRANCH_NO " +
						"				OR ( RU.DEPT_NO IS NULL AND RU.BRANCH_NO IS NULL ) ) " +
						") ) ORDER BY DISPLAY_BRANCH " ;
				branchBeans = dao.query(sql, args);
				
			}
			
			// leading blank option for the department and branch selections
			MapBean blankDeptBean = new MapBean();
			blankDeptBean.put("FACT_NO", null);
			blankDeptBean.put("DEPT_NO", null);			
			blankDeptBean.put("DISPLAY_DEPT", "");
			deptBeans.add(0, blankDeptBean);
			
			MapBean blankBranchBean = new MapBean();
			blankBranchBean.put("FACT_NO", null);
			blankBranchBean.put("BRANCH_NO", null);			
			blankBranchBean.put("DISPLAY_BRANCH", "");
			branchBeans.add(0, blankBranchBean);
			
			event.setResultDeptSelectEntities(deptBeans);
			event.setResultBranchSelectEntities(branchBeans);
		}

		
	}
	
	
	/**
	 * Answers the fact search of the add-member dialog with substring matches on the upper-cased
	 * fact number, name, area name and area number; disabled facts appear only when asked for. A
	 * ROLE scope limits results to facts in that role's scope rows, and facts already added whole
	 * (no department or branch) to roleId are left out.
	 */
	private class OnAddMemberWinFactBboxQueryListener implements EventListener {
		
		private final Logger log = LoggerFactory
				.getLogger(OnAddMemberWinFactBboxQueryListener.class);

		private DAO dao;
		private String scopeRoleId;
		private String roleId;

		public OnAddMemberWinFactBboxQueryListener(DAO dao, String scopeRoleId,
				String roleId) {
			this.dao = dao;
			this.scopeRoleId = scopeRoleId;
			this.roleId = roleId;
		}

		@Override
		public void onEvent(Event rawEvent) throws Exception {
			AddMemberWindowFactBandboxQueryEvent queryEvent = (AddMemberWindowFactBandboxQueryEvent) rawEvent;
			FactBandboxQueryEvent factQuery = queryEvent
					.getFactBboxQueryEventEvent();
			List<MapBean> datas = new ArrayList<MapBean>();
			String sql;

			Map args = MapUtils.newHashMap(new Object[] {"FACT_NO",
					factQuery.getFactNo().toUpperCase(),
					"FACT_NM", factQuery.getFactNm().toUpperCase(),
					"AREA_NM", factQuery.getAreaNm().toUpperCase(),
					"AREA_NO", factQuery.getAreaNo().toUpperCase(),
					"SHOW_DISABLED", factQuery.isShowDisabled(),
					"ROLE_ID", scopeRoleId, // 查詢範圍,若有設定有角色,只需搜尋有角色範圍內廠區即可
					"EXCLUDE_ROLE_ID", roleId}); // 排除成員已存在之角色
			// DISTINCT is needed because one fact can appear in several scope rows of the role.
			if (scopeRoleId.startsWith("ROLE")) {

				sql = "" +
						"SELECT DISTINCT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +
						"	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, " +
						"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME " +
						"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME " +
						"		ELSE '' END AS DISPLAY_FACT " +
						"FROM FWCORE.EIP_ROLE_USER_SCOPE S " +
						"	INNER JOIN FWCORE.FA_FACT F ON S.FACT_NO= F.FACT_NO " +
						"WHERE S.ROLE_ID=:ROLE_ID " +
						"	AND ( F.IS_DISABLED='N' OR :SHOW_DISABLED='Y') " +
						"	AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " +
						"	AND ( UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' " +
						"		OR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%' ) " +
						"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' " +
						"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' " +
						"	AND NOT EXISTS ( " +
						"		SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
						"		WHERE RU.ROLE_ID=:EXCLUDE_ROLE_ID AND RU.FACT_NO = F.FACT_NO " +
						"			AND RU.DEPT_NO IS NULL AND RU.BRANCH_NO IS NULL ) " +
						"ORDER BY F.AREA_NO, F.AREA_NM, F.FACT_NO,DISPLAY_FACT ";

				datas = dao.query(sql, args);
			} else {
				sql = "" +
						"SELECT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +
						"	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, " +
						"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME " +
						"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME " +
						"		ELSE '' END AS DISPLAY_FACT " +
						"FROM FWCORE.FA_FACT F " +
						"WHERE ( F.IS_DISABLED = 'N' OR :SHOW_DISABLED = 'Y' ) " +
						"	AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " +
						"	AND ( UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' " +
						"		OR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%') " +
						"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' " +
						"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' " +
						"	AND ( :EXCLUDE_ROLE_ID IS NULL " +
						"		OR NOT EXISTS ( " +
						"			SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
						"			WHERE RU.ROLE_ID=:EXCLUDE_ROLE_ID AND RU.FACT_NO = F.FACT_NO " +
						"				AND RU.DEPT_NO IS NULL AND RU.BRANCH_NO IS NULL ) ) " +
						"ORDER BY F.AREA_NO, F.AREA_NM,F.FACT_NO,DISPLAY_FACT ";
				datas = dao.query(sql, args);
			}

			queryEvent.setResultEntities(datas);
		}
		
	}

    /*
     * Runs the member search for the add-member dialog and builds the SQL query
     * from the search fields and the exclusion criteria.
     */
    private class OnAddMemberWindowQueryListener implements EventListener {
        private final Logger log = LoggerFactory.getLogger(OnAddMemberWindowQueryListener.class);
        private DAO dao;
        private String excludeRoleId;
        private String excludeFamilyRoleIds;
        private String scopeRoleId;
        private String excludeUserIds;

        public OnAddMemberWindowQueryListener(DAO dao, String excludeRoleId, String excludeFamilyRoleIds,
                                              String scopeRoleId, String excludeUserIds) {
            this.dao = dao;
            this.excludeRoleId = excludeRoleId;
            this.excludeFamilyRoleIds = excludeFamilyRoleIds;
            this.scopeRoleId = scopeRoleId;
            this.excludeUserIds = excludeUserIds;
        }

        /**
         * Runs one of three searches. With family ids (the manager dialog): all active users who
         * manage no family role. With a ROLE scope role: users inside its scope rows who are not
         * already members. Otherwise: all active users who are not already members. In every case,
         * users picked in the dialog and those already listed are excluded by id.
         */
        @SuppressWarnings("unchecked")
        public void onEvent(Event baseEvent) throws Exception {
            AddMemberWindowQueryEvent event = (AddMemberWindowQueryEvent) baseEvent;
            List<MapBean> datas = new ArrayList<MapBean>();
            Map args = new HashMap();
            args.put("FACT_NO", event.getFactNo());
            args.put("DEPT_NO", event.getDeptNo());
            args.put("BRANCH_NO", event.getBranchNo());
            args.put("NAME", event.getMemberName());
            args.put("EMAIL", event.getEmail());
            args.put("LOGIN_ID", event.getLoginId());
            String sqlExpress = "";
            // Both id lists are bound through bindInList under different prefixes and merged into
            // one NOT IN.
            String tempSelectedUserIds = event.getRightLboxUserIds();
            if (!StringUtils.isBlank(tempSelectedUserIds) && !StringUtils.isBlank(excludeUserIds)) {
                sqlExpress = new StringBuilder(" AND U.USER_ID NOT IN (")
                        .append(bindInList(args, "SEL_USER_ID", tempSelectedUserIds)).append(",")
                        .append(bindInList(args, "EXCL_USER_ID", excludeUserIds)).append(") ")
                        .toString();
            } else if (!StringUtils.isBlank(tempSelectedUserIds)) {
                sqlExpress = new StringBuilder(" AND U.USER_ID NOT IN (")
                        .append(bindInList(args, "SEL_USER_ID", tempSelectedUserIds)).append(") ")
                        .toString();
            } else if (!StringUtils.isBlank(excludeUserIds)) {
                sqlExpress = new StringBuilder(" AND U.USER_ID NOT IN (")
                        .append(bindInList(args, "EXCL_USER_ID", excludeUserIds)).append(") ")
                        .toString();
            }
            if (excludeFamilyRoleIds != null) {
                String sql = new StringBuilder("SELECT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, ")
                        .append("\tU.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, ")
                        .append("\tCASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME ")
                        .append("\t\tWHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME ")
                        .append("\t\tELSE '' END AS DISPLAY_FACT, ")
                        .append("\tCASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' ")
                        .append("\t\tWHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' ")
                        .append("\t\tELSE '' END AS DISPLAY_DEPT, ")
                        .append("\tU.LO_BRANCH_NO AS BRANCH_NO, ")
                        .append("\tCASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' ")
                        .append("\t\tELSE '' END AS DISPLAY_BRANCH ")
                        .append("FROM FWCORE.EIP_USER U ")
                        .append("\tINNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO ")
                        .append("WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' ")
                        .append("\tAND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) ")
                        .append("\tAND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) ")
                        .append("\tAND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) ")
                        .append("\tAND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' ")
                        .append("\t\tOR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') ")
                        .append("\tAND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' ")
                        .append("\tAND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' ")
                        .append("\tAND NOT EXISTS ( ")
                        .append("\t\tSELECT RU.* FROM FWCORE.EIP_ROLE_USER RU ")
                        .append("\t\tWHERE RU.MGR_ROLE_ID IN(").append(bindInList(args, "EXCL_FAMILY_ROLE_ID", excludeFamilyRoleIds)).append(")")
                        .append("\t\t\tAND U.USER_ID =RU.USER_ID ) ")
                        .append(sqlExpress)
                        .append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString();
                datas = dao.query(sql, args);
            } else if (scopeRoleId.startsWith("ROLE")) {
                args.put("EXCLUDE_ROLE_ID", excludeRoleId);
                args.put("SCOPE_ROLE_ID", scopeRoleId);
                String sql = new StringBuilder("SELECT DISTINCT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, ")
                        .append("\tU.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, ")
                        .append("\tCASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME ")
                        .append("\t\tWHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME ")
                        .append("\t\tELSE '' END AS DISPLAY_FACT, ")
                        .append("\tCASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' ")
                        .append("\t\tWHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' ")
                        .append("\t\tELSE '' END AS DISPLAY_DEPT, ")
                        .append("\tU.LO_BRANCH_NO AS BRANCH_NO, ")
                        .append("\tCASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' ")
                        .append("\t\tELSE '' END AS DISPLAY_BRANCH ")
                        .append("FROM FWCORE.EIP_USER U ")
                        .append("\tINNER JOIN FWCORE.EIP_ROLE_USER_SCOPE S ON U.FACT_NO=S.FACT_NO ")
                        .append("\t\tAND (U.LO_DEPT_NO = S.DEPT_NO OR S.DEPT_NO IS NULL) ")
                        .append("\t\tAND (U.LO_BRANCH_NO =S.BRANCH_NO OR S.BRANCH_NO IS NULL) ")
                        .append("\tINNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO ")
                        .append("WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' ")
                        .append("\tAND S.ROLE_ID=:SCOPE_ROLE_ID ")
                        .append("\tAND (U.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) ")
                        .append("\tAND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) ")
                        .append("\tAND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) ")
                        .append("\tAND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' ")
                        .append("\t\tOR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') ")
                        .append("\tAND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' ")
                        .append("\tAND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' ")
                        .append("\tAND NOT EXISTS ")
                        .append("\t\t(SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU ")
                        .append("\t\t WHERE RU.ROLE_ID=:EXCLUDE_ROLE_ID ")
                        .append("\t\t\tAND ( RU.USER_ID = U.USER_ID ")
                        .append("\t\t\t\tOR ( U.FACT_NO = RU.FACT_NO ")
                        .append("\t\t\t\t\tAND ( RU.DEPT_NO IS NULL OR RU.DEPT_NO = U.LO_DEPT_NO )")
                        .append("\t\t\t\t\tAND ( RU.BRANCH_NO IS NULL OR RU.BRANCH_NO = U.LO_BRANCH_NO ) ) ) ) ")
                        .append(sqlExpress)
                        .append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString();
                datas = dao.query(sql, args);
            } else {
                args.put("EXCLUDE_ROLE_ID", excludeRoleId);
                String sql = new StringBuilder("SELECT U.USER_ID,U.NAME,U.LOGIN_ID,U.EMAIL, ")
                        .append("\tU.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, ")
                        .append("\tCASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME ")
                        .append("\t\tWHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME ")
                        .append("\t\tELSE '' END AS DISPLAY_FACT, ")
                        .append("\tCASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' ")
                        .append("\t\tWHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' ")
                        .append("\t\tELSE '' END AS DISPLAY_DEPT, ")
                        .append("\tU.LO_BRANCH_NO AS BRANCH_NO, ")
                        .append("\tCASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' ")
                        .append("\t\tELSE '' END AS DISPLAY_BRANCH ")
                        .append("FROM FWCORE.EIP_USER U ")
                        .append("\tINNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO ")
                        .append("WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' ")
                        .append("\tAND (U.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) ")
                        .append("\tAND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) ")
                        .append("\tAND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) ")
                        .append("\tAND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' ")
                        .append("\t\tOR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') ")
                        .append("\tAND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' ")
                        .append("\tAND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' ")
                        .append("\tAND NOT EXISTS ")
                        .append("\t\t(SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU ")
                        .append("\t\t WHERE RU.ROLE_ID=:EXCLUDE_ROLE_ID ")
                        .append("\t\t\tAND ( RU.USER_ID = U.USER_ID ")
                        .append("\t\t\t\tOR ( U.FACT_NO = RU.FACT_NO ")
                        .append("\t\t\t\t\tAND ( RU.DEPT_NO IS NULL OR RU.DEPT_NO = U.LO_DEPT_NO )")
                        .append("\t\t\t\t\tAND ( RU.BRANCH_NO IS NULL OR RU.BRANCH_NO = U.LO_BRANCH_NO ) ) ) ) ")
                        .append(sqlExpress)
                        .append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString();
                datas = dao.query(sql, args);
            }

            event.setResultEntities(datas);
        }

        /**
         * Splits a comma list into named binds and returns their placeholders. Items are trimmed,
         * surrounding single quotes removed, and doubled quotes inside turned into one. For "'U1',
         * 'U2'" with prefix EXCL_USER_ID, it binds EXCL_USER_ID_0=U1 and EXCL_USER_ID_1=U2 and
         * returns :EXCL_USER_ID_0,:EXCL_USER_ID_1.
         */
        @SuppressWarnings("unchecked")
        private String bindInList(Map args, String prefix, String values) {
            StringBuilder placeholders = new StringBuilder();
            String[] items = values.split(",");
            for (int i = 0; i < items.length; i++) {
                String item = items[i].trim();
                if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) {
                    item = item.substring(1, item.length() - 1).replace("''", "'");
                }
                String name = prefix + "_" + i;
                args.put(name, item);
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append(":").append(name);
            }
            return placeholders.toString();
        }
    }//super admin and admin where is this role layer

	/**
	 * 新增單位範圍輸入視窗的OK event listener
	 */
	private class OnAddUnitWindowQueryListener implements EventListener {
		/**
		 * isAddAsParentScope decides whether the 'all' or 'same as parent' option is offered, and
		 * excludeUnits holds the scope rows already in the list.
		 */
		private DAO dao;
		private Boolean isRootRoleLayer;
		private boolean isAddAsParentScope;
		private String reallyScopeRoleId;
		private List<MapBean> excludeUnits = new ArrayList<MapBean>();

		public OnAddUnitWindowQueryListener(DAO dao, Boolean isRootRoleLayer,
				boolean isAddAsParentScope, List<MapBean> excludeUnit,
				String reallyScopeRoleId) {
			this.dao = dao;
			this.reallyScopeRoleId = reallyScopeRoleId;
			this.isAddAsParentScope = isAddAsParentScope;
			this.isRootRoleLayer = isRootRoleLayer;
			this.excludeUnits = excludeUnit;
		}

		/**
		 * Answers the unit search of the add-unit dialog. Facts are searched within
		 * reallyScopeRoleId's scope rows when it starts with ROLE, otherwise among all enabled
		 * facts. Each fact is then expanded into candidate units by the data filter, and
		 * candidates already covered by a chosen or listed unit are dropped.
		 */
		@Override
		public void onEvent(Event baseEvent) throws Exception {
			AddUnitWindowQueryEvent event = (AddUnitWindowQueryEvent) baseEvent;
			List<MapBean> datas = new ArrayList<MapBean>();

			Map args = new HashMap();
			args.put("FACT_NO", event.getFactNo().toUpperCase());
			args.put("FACT_NM", event.getFactNm().toUpperCase());
			args.put("AREA_NM", event.getAreaNm().toUpperCase());
			args.put("AREA_NO", event.getAreaNo().toUpperCase());

			String sql = null;
			/**
			 * 尋找あheader以上的role user scope,如果有,只能從有限的scope內尋找unit,並且受限データ篩選方式
			 * 若沒有,從全部的fact...中尋找,不受限データ篩選方式
			 */
			if (this.reallyScopeRoleId.startsWith("ROLE")) {
				args.put("ROLE_ID", this.reallyScopeRoleId);
				// DATA_FILTER 0 keeps only scope rows covering a whole fact; other values also
				// accept department or branch rows.
				args.put("DATA_FILTER", event.getDataFilter());

				sql = "SELECT DISTINCT F.FACT_NO ,"
						+ " F.AREA_NM||' ['||F.AREA_NO||']' AS DISPLAY_AREA , "
						+ "\tCASE WHEN RS.DEPT_NO IS NULL AND RS.BRANCH_NO IS NULL THEN 'Y' "
						+ "\t\tELSE 'N' END AS IS_SHOW_ALL, "
						+ "\tCASE WHEN F.FACT_NAME IS NOT NULL "
						+ "\t\tTHEN '['||F.FACT_NO||'] '||F.FACT_NAME "
						+ "\t\tELSE '['||F.FACT_NO||'] '||F.FACT_ENG_NAME END AS DISPLAY_FACT"
						+ " FROM FWCORE.EIP_ROLE_USER_SCOPE RS "
						+ "\tINNER JOIN FWCORE.FA_FACT F ON RS.FACT_NO= F.FACT_NO"
						+ " WHERE RS.ROLE_ID=:ROLE_ID "
						+ "\tAND ( :DATA_FILTER <>0 OR ( RS.DEPT_NO IS NULL AND RS.BRANCH_NO IS NULL) ) "
						+ "\tAND F.IS_DISABLED='N' "
						+ "\tAND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' "
						+ "\tAND (UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' "
						+ "\t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%') "
						+ "\tAND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' "
						+ "\tAND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' "
						+ "ORDER BY DISPLAY_AREA,FACT_NO ";
			} else {
				sql = "SELECT F.FACT_NO , F.AREA_NM||' ['||F.AREA_NO||']' AS DISPLAY_AREA , "
						+ "\tCASE WHEN F.FACT_NAME IS NOT NULL "
						+ "\t\tTHEN '['||F.FACT_NO||'] '||F.FACT_NAME "
						+ "\t\tELSE '['||F.FACT_NO||'] '||F.FACT_ENG_NAME "
						+ "END AS DISPLAY_FACT "
						+ "FROM FWCORE.FA_FACT F "
						+ "WHERE F.IS_DISABLED = 'N' "
						+ "\tAND UPPER(F.FACT_NO) LIKE '%'|| :FACT_NO ||'%' "
						+ "\tAND ( UPPER(F.FACT_NAME) LIKE '%'|| :FACT_NM ||'%' "
						+ "\t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'|| :FACT_NM ||'%' ) "
						+ "\tAND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' "
						+ "\tAND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' "
						+ "ORDER BY DISPLAY_AREA,FACT_NO ";
			}
			List<MapBean> factBeans = this.dao.query(sql, args);

			List<MapBean> tempSelectedUnitBean = event.getRightLboxUnits();

			for (MapBean factBean : factBeans) {
				String factNo = (String) factBean.get("FACT_NO");
				List<MapBean> deptBeans = new ArrayList<MapBean>();
				List<MapBean> branchBeans = new ArrayList<MapBean>();

				// IS_SHOW_ALL exists only in the scope query and tells whether the scope covers
				// the whole fact. When it is absent, as in the unrestricted query, the whole-fact
				// choice is allowed.
				boolean isShowAllDB = factBean.containsKey("IS_SHOW_ALL") ? (Boolean) factBean
						.get("IS_SHOW_ALL") : true;

				// Filter 0 offers each fact whole, 1 one row per department, and 2 one row per
				// branch. A blank department or branch bean stands for any value. With filter 1
				// the blank department is added only where the whole fact is allowed, and likewise
				// the blank branch with filter 2.
				switch (event.getDataFilter()) {
				case 0:
					deptBeans.add(0, getBlankDeptBean());
					branchBeans.add(0, getBlankBranchBean());

					break;
				case 1:
					// A開頭的帳號不受角色範圍(role user scope)限制
					if (this.reallyScopeRoleId.startsWith("A")) {
						// Scope ids starting with A search all departments of the fact. Otherwise
						// only departments covered by a scope row for the whole fact or for that
						// department are offered.
						deptBeans = dao
								.query("SELECT D.LO_DEPT_NO AS DEPT_NO ,"
										+ "\tCASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['||D.LO_DEPT_NO||']' "
										+ "\t\tWHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['||D.LO_DEPT_NO||']'"
										+ "\t\tELSE '' END AS DISPLAY_DEPT "
										+ "FROM FWCORE.HRDC_DEPT D WHERE D.FACT_NO=:FACT_NO "
										+ " AND D.LO_DEPT_NM LIKE '%'||:DEPT_NM||'%' "
										+ "ORDER BY DISPLAY_DEPT ", MapUtils
										.newHashMap("FACT_NO", factNo,
												"DEPT_NM", event.getDeptNm()));
					} else {
						deptBeans = dao
								.query("SELECT D.LO_DEPT_NO AS DEPT_NO , "
										+ "\tCASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['||D.LO_DEPT_NO||']' "
										+ "\t\tWHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['||D.LO_DEPT_NO||']'"
										+ "\t\tELSE '' END AS DISPLAY_DEPT "
										+ "FROM FWCORE.HRDC_DEPT D "
										+ "WHERE D.FACT_NO=:FACT_NO AND D.LO_DEPT_NM LIKE '%'||:DEPT_NM||'%' "
										+ "\tAND EXISTS ( "
										+ "\t\tSELECT RS.* FROM FWCORE.EIP_ROLE_USER_SCOPE RS "
										+ "\t\tWHERE RS.ROLE_ID = :ROLE_ID AND RS.FACT_NO=:FACT_NO "
										+ "\t\t\tAND ( RS.DEPT_NO = D.LO_DEPT_NO OR RS.DEPT_NO IS NULL) "
										+ "\t\t\tAND RS.BRANCH_NO IS NULL ) "
										+ "ORDER BY DISPLAY_DEPT ",
										MapUtils.newHashMap("FACT_NO", factNo,
												"DEPT_NM", event.getDeptNm(),
												"ROLE_ID",
												this.reallyScopeRoleId));
					}

					if (isShowAllDB) {
						deptBeans.add(0, getBlankDeptBean());
					}

					branchBeans.add(0, getBlankBranchBean());
					break;
				case 2:
					// A開頭的帳號不受角色範圍(role user scope)限制
					if (this.reallyScopeRoleId.startsWith("A")) {
						branchBeans = dao
								.query("SELECT B.LO_BRANCH_NO AS BRANCH_NO ,"
										+ "\tCASE WHEN B.LO_BRANCH_NM IS NOT NULL "
										+ "\t\tTHEN B.LO_BRANCH_NM||' ['||B.LO_BRANCH_NO||']' "
										+ "\t\tELSE '' END AS DISPLAY_BRANCH "
										+ "FROM FWCORE.HRDC_BRANCH B "
										+ "WHERE B.FACT_NO=:FACT_NO AND B.LO_BRANCH_NM LIKE '%'||:BRANCH_NM||'%' "
										+ "ORDER BY DISPLAY_BRANCH ",
										MapUtils.newHashMap("FACT_NO", factNo,
												"BRANCH_NM",
												event.getBranchNm()));
					} else {
						branchBeans = dao
								.query("SELECT B.LO_BRANCH_NO AS BRANCH_NO ,"
										+ "\tCASE WHEN B.LO_BRANCH_NM IS NOT NULL "
										+ "\t\tTHEN B.LO_BRANCH_NM||' ['||B.LO_BRANCH_NO||']' "
										+ "\t\tELSE '' END AS DISPLAY_BRANCH "
										+ "FROM FWCORE.HRDC_BRANCH B "
										+ "WHERE B.FACT_NO=:FACT_NO AND B.LO_BRANCH_NM LIKE '%'||:BRANCH_NM||'%' "
										+ "\tAND EXISTS ( "
										+ "\t\tSELECT RS.* FROM FWCORE.EIP_ROLE_USER_SCOPE RS "
										+ "\t\tWHERE RS.ROLE_ID = :ROLE_ID "
										+ "\t\t\tAND RS.FACT_NO=:FACT_NO "
										+ "\t\t\tAND ( RS.BRANCH_NO = B.LO_BRANCH_NO OR RS.BRANCH_NO IS NULL ) "
										+ "\t\t\tAND RS.DEPT_NO IS NULL ) "
										+ "ORDER BY DISPLAY_BRANCH ",
										MapUtils.newHashMap("FACT_NO", factNo,
												"BRANCH_NM",
												event.getBranchNm(), "ROLE_ID",
												this.reallyScopeRoleId));
					}

					if (isShowAllDB) {
						branchBeans.add(0, getBlankBranchBean());
					}

					deptBeans.add(0, getBlankDeptBean());
					break;
				}

				for (MapBean deptBean : deptBeans) {
					for (MapBean branchBean : branchBeans) {
						// showBean need to check wheter exist in right list or
						// exclude item:ALLCode
						MapBean showBean = factBean.clone(factBean
								.getColNames());

						// Candidates are the product of the department and branch lists, each
						// merged onto a copy of the fact row. Example: with filter 1, three
						// departments plus the blank one, and only the blank branch, a fact yields
						// 4 candidates.
						for (String deptColNm : deptBean.getColNames()) {
							showBean.put(deptColNm, deptBean.get(deptColNm));
						}

						for (String branchColNm : branchBean.getColNames()) {
							showBean.put(branchColNm,
									branchBean.get(branchColNm));
						}

						boolean isNotAdd = false;
						/**
						 * 檢查是否存在ALL狀態
						 */
						for (MapBean atModalWinSeletedBean : tempSelectedUnitBean) {
							// A candidate is dropped when compareValue[0] is set without [1]
							// against any unit picked in the dialog or any row already in the
							// scope list.
							boolean[] compareValue = MapBeanUtils
									.compareFactDeptBranchScope(showBean,
											atModalWinSeletedBean);
							// 若存在模糊Unit則無需再新增
							if (compareValue[0]) {
								if (!compareValue[1]) {
									isNotAdd = true;
									break;
								}
							}
						}

						if (!isNotAdd) {
							// 排除已新增模糊Unit
							for (MapBean atRoleScopeEboxBean : this.excludeUnits) {
								boolean[] compareValue = MapBeanUtils
										.compareFactDeptBranchScope(showBean,
												atRoleScopeEboxBean);
								if (compareValue[0]) {
									if (!compareValue[1]) {
										isNotAdd = true;
										break;
									}
								}
							}
						}
						if (!isNotAdd) {
							datas.add(showBean);
						}
					}
				}
			}

			// 已選取的Unit中已有ALL時,不新增ALL選項
			if (isAddAsParentScope) {
				// The 'all' or 'same as parent' option is offered first, unless a blank-fact unit
				// is already picked.
				boolean canAddAsParentScope = true;
				for (MapBean bean : tempSelectedUnitBean) {
					if (bean.get("FACT_NO") == null) {
						canAddAsParentScope = false;
						break;
					}
				}
				if (canAddAsParentScope) {
					MapBean blankBean = new MapBean();
					blankBean.put("FACT_NO", null);
					blankBean
							.put("DISPLAY_FACT",
									this.isRootRoleLayer ? Labels
											.getLabel("eip.setting.label.all")
											: Labels.getLabel("eip.setting.label.sameParentScope"));
					blankBean.put("DEPT_NO", null);
					blankBean.put("BRANCH_NO", null);
					datas.add(0, blankBean);
				}
			}

			event.setResultEntities(datas);
		}

		/**
		 * Blank beans stand for any department and any branch; their null keys are merged into
		 * each candidate.
		 */
		public MapBean getBlankDeptBean() {
			MapBean blankDeptBean = new MapBean();
			blankDeptBean.put("DEPT_NO", null);
			blankDeptBean.put("DISPLAY_DEPT", null);
			return blankDeptBean;
		}

		public MapBean getBlankBranchBean() {
			MapBean blankBranchBean = new MapBean();
			blankBranchBean.put("BRANCH_NO", null);
			blankBranchBean.put("DISPLAY_BRANCH", null);
			return blankBranchBean;
		}
	}

	/**
	 * 範圍空間從有限至無限<br/>
	 * 1.A(有限)移動至新增中ALL<br/>
	 * 2.新增中ALL(包含任意Unit)移動至A(有限)
	 * 
	 */
	private static class BeforeMoveItemToAddListAreaListener implements
			EventListener {
		public static BeforeMoveItemToAddListAreaListener INSTANCE = new BeforeMoveItemToAddListAreaListener();

		/**
		 * Guards moves into the dialog's chosen list, where an 'all' row (blank FACT_NO) must
		 * stand alone. Nothing moves once the chosen list holds one, and an 'all' row may move
		 * only into an empty chosen list as the only selection. For example, selecting the 'all'
		 * row and one fact gives a selection of 2, which is refused with a warning.
		 */
		@Override
		public void onEvent(Event baseEvent) throws Exception {
			BeforeMoveItemToAddListAreaEvent event = (BeforeMoveItemToAddListAreaEvent) baseEvent;
			List<MapBean> leftSeletedBeans = (List) event
					.getLeftSeletedEntity();
			List<MapBean> rightBeans = (List) event.getRightEntity();
			boolean isRBeanExistAll = false;
			boolean isLBeanExistAll = false;
			String asParentScopeNm = new String();
			for (MapBean rBean : rightBeans) {
				String factNo = (String) rBean.get("FACT_NO");
				if (StringUtils.isBlank(factNo)) {
					isRBeanExistAll = true;
					asParentScopeNm = (String) rBean.get("DISPLAY_FACT");
					break;
				}
			}

			if (!isRBeanExistAll) {
				for (MapBean lBean : leftSeletedBeans) {
					String factNo = (String) lBean.get("FACT_NO");
					if (StringUtils.isBlank(factNo)) {
						isLBeanExistAll = true;
						asParentScopeNm = (String) lBean.get("DISPLAY_FACT");
						break;
					}
				}
			}

			if (isRBeanExistAll
					|| (isLBeanExistAll && (rightBeans.size() > 0 || leftSeletedBeans
							.size() > 1))) {
				Messagebox.warn(Labels.getLabel(
						"eip.setting.msg.unitScopeLimitWay",
						new Object[] { asParentScopeNm }));
				event.setContinuable(false);
			}
		}
	}
	

}
