/*
 * Drives a ZK window that edits the groups of each system as a tree, with a form for the selected
 * group and five lists for its managers, managed persons, managed units, authorised companies and
 * authorised factories. Selecting a tree node works out the login user's identity and layer, sets
 * every button set, then fills each list from getSQL keyed by CF_GROUP_ID. Each list follows one
 * cycle: onBeforeAddEntity opens a pick window whose query listeners are the inner classes here
 * and which hands rows back to a setAddEntitiesTo… method named as a string; onBeforeSaveAllEntity
 * validates and queues cascade deletions in instance buffers; onSaveAllEntity writes them and
 * commits. Groups are linked by TREE_PATH strings such as "/S1/G1/G9/", so cascades reach
 * descendants with LIKE path||'%'.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.event.AddChildEntityEvent;
import com.ixvito.base.zk.ui.event.AddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.ConfirmEvent;
import com.ixvito.base.zk.ui.event.DeleteEntityEvent;
import com.ixvito.base.zk.ui.event.LoadChildrenEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.DeferredTreeModel;
import com.ixvito.base.zk.zul.Detailarea;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.comparator.MultiLangNameComparator;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.zk.zul.EipMultiLangTextbox;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.Messagebox;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeRenderEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.MapBeanUtils;
import com.ixvito.eip.util.TreePathUtils;
import java.util.Date;
import org.zkoss.zk.ui.event.Events;
import com.ixvito.eip.zk.ui.event.AddMemberWinSeletedFactBboxQEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWindowFactBandboxQueryEvent;
import com.ixvito.eip.zk.ui.event.FactBandboxQueryEvent;
import com.ixvito.eip.zk.ui.event.AddCompanyWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWindowQueryEvent;
import java.math.BigDecimal;
import com.ixvito.eip.zk.ui.event.AddFactoryWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.AddUnitWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.BeforeMoveItemToAddListAreaEvent;


/**
 * 自定义部门管理员权限设定Window视窗
 */
public class CFMgrWindow extends FormMasterAndTabDetailWindow {
	
	private static final Logger log = LoggerFactory.getLogger(CFMgrWindow.class);
	
	/**
	 * Created in onInit and handed to every listener built in this class; each handler that writes
	 * commits on success and rolls back before rethrowing on failure.
	 */
	private DAO dao;// eip dao
	private Tree tree;// 系统与自定义部门树
	private Form sysForm;// 系统表单
	private Form groupForm;// 部门表单
	private Elistbox managerEbox;// 部门管理员ebox
	private Elistbox mgrablePerScopeEbox;//管理人员ebox
	private Elistbox mgrableUnitScopeEbox;//管理单位ebox
	private Elistbox authorizeCompScopeEbox;//授权组件ebox
	private Elistbox authorizeFactScopeEbox;//授权厂区ebox
	private EipMultiLangTextbox groupNmEipMultiLangTextbox;//部门名稱多语文本框
	private EipMultiLangTextbox groupDescEipMultiLangTextbox;//部门說明多语文本框
	private Detailarea detailArea;//表单面板
	
	/**
	 * These three identity flags are written together by setIdentity, only when the selected node
	 * belongs to a different system than sysId, and after the first selection exactly one of them
	 * is true.
	 */
	private boolean isSysAdm = false;//系统管理员
	private boolean isCFMgr = false;//部门管理员
	private boolean isSuperUsr = false;//超级用户
	/**
	 * These three layer flags are written together by setInWhereLayer and are recomputed only
	 * while isCFMgr is set, so for other identities they keep whatever values they last held.
	 */
	private boolean  isInSelfLayer = false;//登录用户在自己部门管理权限
	private boolean  isInChildLayer = false;//登录用户在子部门管理权限
	private boolean  isInOtherLayer = false;//登录用户在其它部门管理权限
	/**
	 * Set on every group selection by comparing PARENT_ID with sysId, so true means the group
	 * hangs directly under a system node; it chooses root-layer labels, scope sources and the
	 * tree-path rule in setCFGroupTreePath.
	 */
	private boolean isRootGroupLayer = false;//部门在根部门(即为系统)层级
	/**
	 * Button codes handed to setBtns; their letters are read by the components, not by this class.
	 */
	private final String AMD = "AMD";
	private final String AD = "AD";
	
	/**
	 * Cache of the login user's manager rows for sysId; toSetCFMgrPermission refills it when it is
	 * empty or when its first row belongs to another system.
	 */
	private List<MapBean> userCfMgrBeans = new ArrayList<MapBean>(); // 登录用户的部门管理员值域
	private String sysId;
	/**
	 * Maps each SYS_ID to the NAME* value of its system row; filled when the tree root loads and
	 * read when titling the add-manager window.
	 */
	private Map sysNms = new HashMap(); // 保存系统名称
	
	/**
	 * Stored in COMP_NO or FACT_NO for a scope row that stands for the parent's whole scope; the
	 * SQL strings in this class compare against the same literal, so both must change together.
	 */
	private String ASPARENT="AS-PARENT";
	
	/**
	 * Filled by onBeforeSaveAllEntity$managerEbox with role-user ids found in descendant groups
	 * and drained by onSaveAllEntity$managerEbox, so one save needs those two handlers in that
	 * order.
	 */
	private List deleteRoleUserIds = new ArrayList();
	
	@Override
	public void onInit() throws SQLException {
		// The DAO must exist before any tree event; the detail area stays hidden until a group
		// node is chosen, and the deferred model makes the tree request children through
		// onLoadChildren$tree.
		dao = new DAO(SysConf.getDsName());
		detailArea.setVisible(false);
		tree.setModel(new DeferredTreeModel());
	}
	
	/**
	 * 树节点事件
	 * @param forwardEvent
	 * @throws SQLException 
	 */
	public void onLoadChildren$tree( ForwardEvent forwardEvent) throws SQLException
	{
		// Children come from one of two sources: the tree root receives the systems the login user
		// can manage, and a system or group row receives its child groups; any other parent
		// receives an empty list.
		LoadChildrenEvent event = (LoadChildrenEvent)forwardEvent.getOrigin();
		Object parentEntity = event.getParentEntity();
		Object root = tree.getModel().getRoot();
		List<MLMapBean> datas = new ArrayList<MLMapBean>();
		
		if(parentEntity == root)
		{
			//获得登录用户的系统管理的值域
			datas = (List<MLMapBean>)PermissionUtils.getSystemsForCFMgr(dao,(String)userMB.get("USER_ID"),false);
			// With no manageable systems the tree buttons are emptied so nothing can be added at
			// the root.
			if(datas == null ||datas.size() == 0 )
				tree.setBtns("");
			// System names are cached by SYS_ID here because later titles only know the selected
			// id.
			for(MLMapBean sysbean : datas)
				sysNms.put(sysbean.get("SYS_ID"), sysbean.get("NAME*"));
		}
		else if(parentEntity instanceof MLMapBean)
		{
			MLMapBean parent = (MLMapBean)parentEntity;
			// Only rows carrying a NAME_EN key are expanded. A system row has no CF_GROUP_ID, so
			// its SYS_ID is used as the parent id; a group row uses its own CF_GROUP_ID, matching
			// how PARENT_ID is filled in onAddChildEntity$tree.
			if (parent.containsKey("NAME_EN"))
			{
				Map args = MapUtils.newHashMap(
						new Object[] { "SYS_ID",parent.get("SYS_ID"),
						"PARENT_GROUP_ID", parent.containsKey("CF_GROUP_ID")?parent.get("CF_GROUP_ID"):parent.get("SYS_ID")});
				
				datas = dao.query(
						"SELECT G.* FROM FWCORE.EIP_CF_GROUP G WHERE G.SYS_ID = :SYS_ID "
						+ "AND G.PARENT_ID = :PARENT_GROUP_ID ", args, -1, -1, true, null, MLMapBean.class);
				// Siblings are put in order by MultiLangNameComparator after the query rather than
				// by an ORDER BY clause.
				Collections.sort(datas, new MultiLangNameComparator());
			}
		}
		event.setChildren(datas);
	}
	
	/**
	 * 树项目选择事件
	 * @param forwardEvent
	 * @throws SQLException 
	 */
	public void  onSelect$tree(ForwardEvent forwardEvent) throws SQLException
	{
		// Identity and default buttons are recomputed only when the selected row's SYS_ID differs
		// from sysId; on the first selection sysId is null, so this branch runs then.
		MLMapBean treeSelectedBean = (MLMapBean)tree.getSelectedItem().getValue();
		if(!treeSelectedBean.get("SYS_ID").equals(sysId))
		{
			sysId = treeSelectedBean.get("SYS_ID").toString(); 
			//获得当前登录用户在选择系统的身份
			String identity = PermissionUtils.getSystemsIdentityForCFMgr(dao,sysId,(String)userMB.get("USER_ID"));
			// The identity string is compared without case; anything other than SysAdm or CFMgr is
			// handled as super user.
			if("SysAdm".equalsIgnoreCase(identity))
				setIdentity(true,false,false);
			else if("CFMgr".equalsIgnoreCase(identity))
				setIdentity(false,true,false);
			else //超级用户
				setIdentity(false,false,true);
			
			// Only system administrators start with every button set enabled; all other identities
			// start with none and may gain some further down for group nodes.
			if(isSysAdm)
				setAllBtnAmdPermiss("A","AMD","AMD","AD","AD","AD","AD");
			else
				setAllBtnAmdPermiss("","","","","","","");
		}
		
		// Group rows carry PARENT_ID while system rows do not, so this key alone decides which
		// form is shown and whether the detail tabs are loaded.
		if(treeSelectedBean.containsKey("PARENT_ID"))//部门节点
		{
			setActiveForm(groupForm);
			detailArea.setVisible(true);
			// A group is at root layer when its PARENT_ID equals the system id, for example
			// PARENT_ID "S1" with sysId "S1"; a deeper group's PARENT_ID is another CF_GROUP_ID.
			isRootGroupLayer=treeSelectedBean.get("PARENT_ID").equals(sysId);
			
			// A node just created by onAddChildEntity$tree has no CF_GROUP_ID yet, so no tab can
			// be loaded for it.
			if(treeSelectedBean.get("CF_GROUP_ID") == null)//尚未保存的部门节点
			{
				setDetailTabEboxsBlackModel();//沒有部门id信息，詳情界面所有tab资料要清空
				
				if(isCFMgr)//已对此系统存在权限的部门管理员,本身拥有(tree)树节点的添加权限。
					setInWhereLayer(false,false,true);
				
				// Every button set is enabled for an unsaved node whatever the identity, so the
				// new group can be filled in and saved.
				setAllBtnAmdPermiss("A","AMD","AMD","AD","AD","AD","AD");
			}
			else//部门
			{
				String cfGroupId =(String) treeSelectedBean.get("CF_GROUP_ID");
				String groupTreePath = treeSelectedBean.get("TREE_PATH").toString();
				// All five tab queries bind the same single-entry map; each statement in getSQL
				// uses only :CF_GROUP_ID.
				Map args = MapUtils.newHashMap(new Object[]{"CF_GROUP_ID",cfGroupId});
				
				//获得部门对应管理人員值域
				List<MapBean> managerBeans = dao.query(
					getSQL("managerEbox"),
					args, 0, 0, true, MapUtils.newHashMap(new Object[] { "ROLE_USER_ID", Long.class}));
				managerEbox.setModel(new ListModelList(managerBeans));
				
				//获得可管理人員值域
				List<MapBean> userMemberBeans = dao.query(
					getSQL("mgrablePerScopeEbox"),
					args, 0, 0, true, MapUtils.newHashMap(new Object[] { "CF_USER_SCOPE_ID", Long.class}));
				mgrablePerScopeEbox.setModel(new ListModelList(userMemberBeans));
				
				//获得可管理单位值域
				List<MapBean> unitMemberBeans = dao.query(
					getSQL("mgrableUnitScopeEbox"),
					args, 0, 0, true, MapUtils.newHashMap(new Object[] { "CF_USER_SCOPE_ID", Long.class}));
				mgrableUnitScopeEbox.setModel(new ListModelList(unitMemberBeans));
				
				//获得授权组件值域
				List<MLMapBean> memberScopeBeans = dao.query(
					getSQL("authorizeCompScopeEbox"),
					args, 0, 0, true, MapUtils.newHashMap(new Object[] { "CF_SCOPE_ID", Long.class }),MLMapBean.class);
				authorizeCompScopeEbox.setModel(new ListModelList(memberScopeBeans));
				
				//获得授权厂区值域
                List<MLMapBean> availableMenuBeans = dao.query(getSQL("authorizeFactScopeEbox"),
                        args, -1, -1, true, MapUtils.newHashMap(new Object[]{"CF_SCOPE_ID",Long.class}),
                        MLMapBean.class);
				authorizeFactScopeEbox.setModel(new ListModelList(availableMenuBeans));
				
				// Managers get layer-dependent buttons from the selected group's TREE_PATH; system
				// administrators and super users keep the buttons set when the system was entered.
				if(isCFMgr)//已对此系统存在权限的部门管理员,本身拥有可操作节点权限。
					toSetCFMgrPermission(groupTreePath);
			}
		}
		else//系统节点
		{
			setActiveForm(sysForm);
			detailArea.setVisible(false);
			// System nodes have no group, so all five lists are emptied to keep rows of the
			// previously selected group from staying visible.
			setDetailTabEboxsBlackModel();//系统节点沒有部门id信息，詳情界面所有tab资料要清空
			
			//选择节点为系统节点时，isSysAdm无变化
			
			if(!isSysAdm)//系统节点权限限制;非系统管理员，tree只读
				tree.setBtns("");
		}
	}
	
	/**
	 * 设定部门管理员对应权限
	 * @param seletedGroupTreePath
	 * @throws SQLException 
	 */
	public void toSetCFMgrPermission(String seletedGroupTreePath) throws SQLException
	{
		//获取登入者的部门管理id
		if (userCfMgrBeans.size() == 0 ||
				!userCfMgrBeans.get(0).get("SYS_ID").equals(sysId))// 無資料或已切換系統节点
		{
			// The old list is cleared before the new one from PermissionUtils replaces it.
			userCfMgrBeans.clear();
			userCfMgrBeans = PermissionUtils.getAllCFMgrIdentiies(
					dao, sysId, (String)userMB.get("USER_ID"));
		}
		
		// Worked example: the user manages G1 with TREE_PATH "/S1/G1/". Selecting "/S1/G1/G9/"
		// contains "/G1/" and is longer, so it is a child layer with every button enabled.
		// Selecting "/S1/G1/" has equal length, giving the self layer, where only the tree and
		// manager-list codes stay set. Selecting "/S1/G2/" matches no row, giving the other layer
		// with every set empty.
		boolean isExistPermiss = false;
		for (MapBean userGroupBean : userCfMgrBeans) 
		{
			String cfGroupId = (String)userGroupBean.get("CF_GROUP_ID");
			// This tests whether the managed group's id is a whole segment of the selected node's
			// tree path.
			if (!seletedGroupTreePath.contains("/"+cfGroupId+"/"))
				continue;
			isExistPermiss = true;// 存在管理员权限

			// Length separates self from child because a selected path that contains the managed
			// id and is longer than that group's path must lie below it.
			if (seletedGroupTreePath.length()>
				        userGroupBean.get("TREE_PATH").toString().length())
				setInWhereLayer(false,false,true);
			else
				setInWhereLayer(false,true,false);
			// The first managed group found in the path decides the layer; later rows are not
			// consulted.
			break;
		}
		
		// Falling through the loop without a match places the node outside every managed group.
		if (!isExistPermiss)// 选择节点不在登录用户管理的部门之下
			setInWhereLayer(true,false,false);
		
		//按钮可用与否
		if(isInOtherLayer)//無任何权限
			setAllBtnAmdPermiss("","","","","","","");
		else
		{
			if(isInChildLayer)//子部门可做所有操作
				setAllBtnAmdPermiss("A",AMD,AMD,AD,AD,AD,AD);
			else
				setAllBtnAmdPermiss("A","",AD,"","","","");
		}
	}
	
	/**
	 * 詳情界面所有tab资料要清空
	 */
	public void setDetailTabEboxsBlackModel()
	{
		// Fresh empty models replace the current ones so none of the five lists keeps rows of
		// another group.
		managerEbox.setModel(new ListModelList());//部门管理员ebox
		mgrablePerScopeEbox.setModel(new ListModelList());//管理人员ebox
		mgrableUnitScopeEbox.setModel(new ListModelList());
		authorizeCompScopeEbox.setModel(new ListModelList());
		authorizeFactScopeEbox.setModel(new ListModelList());
	}

	
	/**
	 * 设置登录者的所属身份
	 */
	public void setIdentity(boolean isSysAdm,boolean isCFMgr,boolean isSuperUsr)
	{
		this.isSysAdm = isSysAdm;
		this.isCFMgr = isCFMgr;
		this.isSuperUsr = isSuperUsr;
	}
	
	/**
	 * 设置当前选择节点所在层级管理权限
	 */
	public void setInWhereLayer(boolean otherLayer,boolean selfLayer,
								boolean childLayer)
	{
		isInOtherLayer = otherLayer;
		isInSelfLayer = selfLayer;
		isInChildLayer = childLayer;
	}
	
	/**
	 * 设置所有Tree ,Form ,Ebox按钮组的是否可用标识
	 */
	public void setAllBtnAmdPermiss(String treeBtn,String groupFormBtn,
			                       String managerEboxBtn,String mgrablePerScopeEboxBtn,
			                       String mgrableUnitScopeEboxBtn,String authorizeCompScopeEboxBtn,
			                       String authorizeFactScopeEboxBtn)
	{
		// Arguments are positional: tree, group form, then the five lists in tab order; callers
		// pass an empty string for a set that should show no buttons.
		tree.setBtns(treeBtn);
		groupForm.setBtns(groupFormBtn);
		managerEbox.setBtns(managerEboxBtn);
		mgrablePerScopeEbox.setBtns(mgrablePerScopeEboxBtn);
		
		mgrableUnitScopeEbox.setBtns(mgrableUnitScopeEboxBtn);
		authorizeCompScopeEbox.setBtns(authorizeCompScopeEboxBtn);
		authorizeFactScopeEbox.setBtns(authorizeFactScopeEboxBtn);
	}
	
	/**
	 * 添加子节点
	 * @param forwardEvent
	 */
	public void onAddChildEntity$tree(ForwardEvent forwardEvent)
	{
		// The new child inherits the parent's system id, and its PARENT_ID is the parent's
		// CF_GROUP_ID or, for a system row without one, its SYS_ID. CF_GROUP_ID and TREE_PATH are
		// only filled when the group form saves it.
		AddChildEntityEvent event =(AddChildEntityEvent)forwardEvent.getOrigin();
		MLMapBean parent = (MLMapBean)event.getParentEntity();
		MLMapBean child = new MLMapBean();		
		//设置系统节点标识Id
		child.put("SYS_ID", parent.get("SYS_ID"));
		//设置父节点Id
		child.put("PARENT_ID",parent.get("CF_GROUP_ID") == null?
								parent.get("SYS_ID"):parent.get("CF_GROUP_ID"));
		event.setNewEntity(child);
	}
	
	/**
	 * 添加部门事件
	 * @param forwardEvent
	 */
	public void onAddEntity$groupForm(ForwardEvent forwardEvent)
	{
		// Adding from the form creates a sibling of the selected node: the parent comes from the
		// selected tree item's parent item, with the same PARENT_ID rule as onAddChildEntity$tree.
		AddEntityEvent event =(AddEntityEvent)forwardEvent.getOrigin();
		MLMapBean parentBean = (MLMapBean)tree.getSelectedItem()
									  .getParentItem().getValue();
		MLMapBean bean = new MLMapBean();
		//系统标识Id
		bean.put("SYS_ID", parentBean.get("SYS_ID"));
		//父节点id
		bean.put("PARENT_ID",parentBean.get("CF_GROUP_ID") == null?
									parentBean.get("SYS_ID"):parentBean.get("CF_GROUP_ID"));
		event.setNewEntity(bean);
	}
	
	/**
	 * 删除之前事件，提示是否子类也被删除
	 * @param forwardEvent
	 */
	public void onBeforeDeleteEntity$groupForm(ForwardEvent forwardEvent)
	{
		BeforeDeleteEntityEvent event=(BeforeDeleteEntityEvent)forwardEvent.getOrigin();
		try 
		{
			MLMapBean bean = (MLMapBean)event.getEntity();
			// The LIKE pattern matches the group itself as well as its descendants, so "/S1/G1/"
			// with one child "/S1/G1/G9/" counts 2; only a count above 1 reports child groups.
			Integer subGroup = (Integer)dao.queryUnique("SELECT COUNT(P.CF_GROUP_ID) AS C FROM FWCORE.EIP_CF_GROUP P "
					+ "WHERE P.TREE_PATH LIKE :TREE_PATH|| '%' ", MapUtils.newHashMap(
					new Object[]{"TREE_PATH",bean.get("TREE_PATH")}), true,
					MapUtils.newHashMap(new Object[] { "C", Integer.class }));
			
			// The lists checked are those already loaded for the selected group, so the warning
			// reflects the tabs as shown rather than a fresh query.
			ListModelList mgrTab = (ListModelList)managerEbox.getModel();
			ListModelList mgrablePerTab = (ListModelList)mgrablePerScopeEbox.getModel();
			ListModelList mgrableUnitTab = (ListModelList)mgrableUnitScopeEbox.getModel();
			ListModelList authorizeCompTab = (ListModelList)authorizeCompScopeEbox.getModel();
			ListModelList authorizeFactTab = (ListModelList)authorizeFactScopeEbox.getModel();
			List<String> showInfo = new ArrayList<String>();
			
			boolean showConfirm = false;
			if(mgrTab.size() > 0)
			{
				showConfirm = true;
				showInfo.add(Labels.getLabel("eip.setting.label.manager"));		
			}
			if(mgrablePerTab.size() > 0)
			{
				showConfirm = true;
				showInfo.add(Labels.getLabel("eip.setting.label.canBeMgrPersonScope"));		
			}
			if(mgrableUnitTab.size() > 0)
			{
				showConfirm = true;
				showInfo.add(Labels.getLabel("eip.setting.label.canBeMgrUnitScope"));		
			}
			if(authorizeCompTab.size() > 0)
			{
				showConfirm = true;
				showInfo.add(Labels.getLabel("eip.setting.label.authorizeCompRange"));		
			}
			if(authorizeFactTab.size() > 0)
			{
				showConfirm = true;
				showInfo.add(Labels.getLabel("eip.setting.label.authorizeFactRange"));		
			}
			if(subGroup > 1)
			{
				showConfirm = true;
				showInfo.add(Labels.getLabel("eip.setting.label.childGroup"));		
			}
			// Nothing is asked when the group has no related rows; otherwise BeforeActionListener
			// stops the delete unless OK is pressed.
			if(showConfirm)
				event.setConfirmListener(
						Labels.getLabel("eip.setting.msg.autoDeleteRelativeCFMgrDatas",
								new Object[]{showInfo.toString()}),
						new Messagebox.Button[]{ Messagebox.Button.OK, 
							Messagebox.Button.CANCEL},
						new String[]{Labels.getLabel("eip.setting.label.okDeleteRelativeDataTogather")},
						Messagebox.Button.CANCEL,BeforeActionListener.INSTANCE);				
		} 
		catch (Exception e) 
		{
			throw new UiException(e);
		}
	}
	
	/**
	 * 刪除詳情事件
	 * EIP_CFG_CF_SCOPE,EIP_CFG_USER_SCOPE,EIP_CF_GROUP,EIP_ROLE_USER
	 * @param forwardEvent
	 */
	public void onDeleteEntity$groupForm(ForwardEvent forwardEvent)
	{
		DeleteEntityEvent event=(DeleteEntityEvent)forwardEvent.getOrigin();
		MLMapBean deleteBean = (MLMapBean)event.getEntity();
		try 
		{
			// Everything under the group's TREE_PATH goes in one transaction. The group rows are
			// deleted last because every earlier statement finds its targets through EIP_CF_GROUP
			// by tree path; removing them first would leave the scope and role rows unmatched.
			Map args = MapUtils.newHashMap(
					new Object[]{"TREE_PATH",deleteBean.get("TREE_PATH")});
			
			//删除授权组件
			dao.execute("DELETE FROM FWCORE.EIP_CFG_CF_SCOPE S "
					+ "WHERE EXISTS ( SELECT G.* FROM FWCORE.EIP_CF_GROUP G "
					+ "\t\tWHERE G.TREE_PATH LIKE :TREE_PATH||'%' "
					+ "\t\t\tAND G.CF_GROUP_ID = S.CF_GROUP_ID ) ", args);
			
			//删除可管控人员
			dao.execute("DELETE FROM FWCORE.EIP_CFG_USER_SCOPE US "
					+ "WHERE EXISTS ( SELECT G.* FROM FWCORE.EIP_CF_GROUP G "
					+ "\t\tWHERE G.TREE_PATH LIKE :TREE_PATH||'%' "
					+ "\t\t\tAND G.CF_GROUP_ID = US.CF_GROUP_ID ) ", args);
			
			// Manager assignments of the group and all its descendants are collected first and
			// then removed one by one through the stored procedure, passing the login user's id,
			// instead of by a plain DELETE.
			List<MapBean> roleUserIdBeans = dao.query("SELECT RU.ROLE_USER_ID "
					+ "FROM FWCORE.EIP_CF_GROUP G"
					+ "\tINNER JOIN FWCORE.EIP_ROLE_USER RU "
					+ "ON G.CF_GROUP_ID = RU.MGR_CFG_ID "
					+ "WHERE G.TREE_PATH LIKE :TREE_PATH||'%' ", args);
			//删除管控人员
			for(MapBean roleUserIdBean:roleUserIdBeans)
			{
				dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:UPDATE_USER_ID,:ROLE_USER_ID) }",
					MapUtils.newHashMap(
					new Object[] { "UPDATE_USER_ID", userMB.get("USER_ID"),
							"ROLE_USER_ID",roleUserIdBean.get("ROLE_USER_ID")}));
			}
			//删除部门树形信息
			dao.execute("DELETE FROM FWCORE.EIP_CF_GROUP G "
					+ "WHERE G.TREE_PATH LIKE :TREE_PATH||'%' ", args);
			// A single commit covers all four steps, so a failure in any of them leaves nothing
			// half-deleted.
			dao.commit();
		} 
		catch (Exception e)
		{
			// Rollback runs before the exception reaches the UI.
			dao.rollback();
			throw new UiException(e);
		}
	}
	
	/**
	 * 保存之前事件，判斷名称是否有重复
	 * @param forwardEvent
	 */
	public void onBeforeSaveEntity$groupForm(ForwardEvent forwardEvent) 
	{		
		BeforeSaveEntityEvent event = (BeforeSaveEntityEvent)forwardEvent.getOrigin();
		try 
		{
			//部门名称不能為空验证
			MLMapBean realBean = (MLMapBean)event.getEntity();
			MLMapBean tempBean = (MLMapBean)event.getTempEntityForValidate();
			// The name counts as present when either the visible textbox value or the cached
			// NAME_EN entry is non-empty.
			String groupNmEn = (String)groupNmEipMultiLangTextbox.getTempDatas().get("NAME_EN");
			if (StringUtils.isEmpty(groupNmEipMultiLangTextbox.getValue()) && StringUtils.isEmpty(groupNmEn)) 
			{
				com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel(
						"base.msg.required", new Object[] 
								{ Labels.getLabel("eip.setting.label.roleName") }));
				event.setContinuable(false);
				return ;
			}
			
			// ":CF_GROUP_ID IS NULL" in the query lets a new group, which has no id yet, be
			// compared with every group of the system, while an existing group skips its own row.
			Map args = MapUtils.newHashMap(
					new Object[]{"SYS_ID",realBean.get("SYS_ID"),
							"CF_GROUP_ID",realBean.get("CF_GROUP_ID")});
			// Each configured locale's name is checked on its own, upper-cased, against all seven
			// name columns of every group in the same system; the first clash warns with that name
			// and stops the save.
			for(int i = 0;i<EipMultiLangTextbox.getLocalesIndex().length;i++)
			{
				int index = EipMultiLangTextbox.getLocalesIndex()[i];
				String propertyName = EipMultiLangTextbox.getPropertyNames("NAME")[index];
				String groupName = (String)groupNmEipMultiLangTextbox.getTempDatas().get(propertyName);
				args.put("GROUP_NAME", StringUtils.isBlank(groupName)?"!@-1@!":groupName.toUpperCase());
				 //部门名称重复验证
				int countRepeatRoleName = (Integer)dao.queryUnique(
                       "SELECT COUNT(CF_GROUP_ID) AS C FROM FWCORE.EIP_CF_GROUP WHERE SYS_ID = :SYS_ID "
						+ "\tAND (:CF_GROUP_ID IS NULL OR CF_GROUP_ID <> :CF_GROUP_ID ) "
						+ "\tAND ( UPPER(NAME_ZH_TW)=:GROUP_NAME "
						+ " \t\tOR UPPER(NAME_ZH_CN)=:GROUP_NAME "
						+ "\t\tOR UPPER(NAME_EN )=:GROUP_NAME "
						+ "\t\tOR UPPER(NAME_VI_VN )=:GROUP_NAME "
						+ "\t\tOR UPPER(NAME_IN_ID)=:GROUP_NAME "
						+ "\t\tOR UPPER(NAME_JA_JP )=:GROUP_NAME "
						+ "\t\tOR UPPER(NAME_KO_KR)=:GROUP_NAME  ) ", args, true,
						MapUtils.newHashMap(new Object[] { "C", Integer.class }));
				// Any count above zero means another group of the system already uses this name in
				// some language.
				if (countRepeatRoleName > 0) 
				{
					String label = Labels.getLabel("eip.setting.label.groupOfManagerNm")+"["+groupName+"]";
					com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("base.msg.dataExisted",new Object[] {label }));
				    event.setContinuable(false);
				    return ;
				}
			}
		} 
		catch (Exception e) 
		{
			throw new UiException(e);
		}
	}
	
	/**
	 * Shared, stateless confirm handler: for any button other than OK it stops the event that
	 * asked, whether a before-delete or a before-save-all; OK lets that event go on.
	 */
	private static class BeforeActionListener implements EventListener 
	{
		public static BeforeActionListener INSTANCE = new BeforeActionListener();
		
		@Override
		public void onEvent(Event evt) throws Exception 
		{
			ConfirmEvent event = (ConfirmEvent)evt;
			Messagebox.Button rtn = event.getResultButton();
			Event fromEvent = event.getFromEvent();
			// Other event types are left untouched even when the answer is not OK.
			if (rtn != Messagebox.Button.OK) 
			{
				if (fromEvent instanceof BeforeDeleteEntityEvent)
					((BeforeDeleteEntityEvent)fromEvent).setContinuable(false);
				else if (fromEvent instanceof BeforeSaveAllEntityEvent)
					((BeforeSaveAllEntityEvent)fromEvent).setContinuable(false);
				return;
			}
		}
	}

	public void onSaveEntity$groupForm( ForwardEvent event0) {
		SaveEntityEvent event = (SaveEntityEvent)event0.getOrigin();
		try {
			MLMapBean bean = (MLMapBean)event.getEntity();
			// Audit columns and the multi-language texts are copied into the bean before either
			// the insert or the update.
			bean.put("UPDATE_USER_ID", this.userMB.get("USER_ID"));
			bean.put("UPDATE_DATE", new Date());
			groupNmEipMultiLangTextbox.resetTextboxValueToBean(bean);
			groupDescEipMultiLangTextbox.resetTextboxValueToBean(bean);
			// For a new group the id must be generated before setCFGroupTreePath, which appends
			// that id to the parent's path; an update matches on CF_GROUP_ID and does not
			// recompute TREE_PATH.
			if(event.isNewEntity()) {
				bean.put("CF_GROUP_ID", DaoUtils.generateId("EIP_CF_GROUP", "CF_GROUP_ID", SysConf.getIdEncodeVer()));
				this.setCFGroupTreePath(bean);
				this.dao.create("FWCORE.EIP_CF_GROUP", bean);
			} else {
				this.dao.update("FWCORE.EIP_CF_GROUP", bean, new String[]{"CF_GROUP_ID"});
			}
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
			// Only in editable mode are the multi-language textboxes loaded from the bean, keyed
			// by CF_GROUP_ID.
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
        // The ids of users already on the manager list are built from the current rows and passed
        // on as exclusions for the pick window's query.
        String excludeUserIds = MapBeanUtils.getExcludeIds(mgrBeans, "USER_ID", "ROLE_USER_ID"); // 排除已新增的ROLE_USER_ID
        
        AddMemberWindow addManagerWin = (AddMemberWindow)Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/addMember.zul", null, null);
        addManagerWin.setMainComp(this);
        // The return-method name given here must match setAddEntitiesToManagerEbox below; renaming
        // one without the other breaks adding managers.
        addManagerWin.setReturnDataMethodNm("setAddEntitiesToManagerEbox");
        addManagerWin.setTitle(Labels.getLabel("eip.setting.title.addManagerMember"));
        addManagerWin.setUserSourceLbValue(Labels.getLabel("eip.setting.infoicon.sysUseUserOfRoleMgrAndMembers", new Object[]{this.sysNms.get(this.sysId)}));
        
        // Case 1 of both listeners limits factories, departments and branches to people holding an
        // enabled role of sysId, directly or as role manager.
        addManagerWin.addEventListener("onAddMemberWinFactBboxQueryEvent", new OnAddMemberWinFactBboxQueryListener(this.dao, 1, this.sysId, null)); // 範圍內用戶(顧問)
        addManagerWin.addEventListener("onAddMemberWinSeletedFactBboxQEvent", new OnAddMemberWinSeletedFactBboxQListener(this.dao, 1, this.sysId, null)); // 可指派的用戶
        
        String familyIds;
        // 用來排除自身和上下層的祖先,後代(包含配置群組管理員在相互矛盾情況下自動消失)
        if(isRootGroupLayer) {
        	// A root-layer group excludes only itself, written as a quoted id such as 'G1'; a
        	// deeper group passes the ids TreePathUtils derives from its TREE_PATH. Case 1 of the
        	// member query then leaves out users already CFMgr of any of those groups.
        	familyIds = new StringBuilder("'").append((String)((MLMapBean)this.groupForm.getCurrentEntity()).get("CF_GROUP_ID")).append("'").toString();
        } else {
            String treePath = (String)((MLMapBean)this.groupForm.getCurrentEntity()).get("TREE_PATH");
            familyIds = TreePathUtils.getIdsFromTreePath(treePath);
        }
        Map args = MapUtils.newHashMap(new Object[]{"EXCLUDE_FAMILY_GROUP_IDS", familyIds, "SYS_ID", this.sysId});
        
        addManagerWin.addEventListener("onAddMemberWindowQuery", new OnAddMemberWindowQueryListener(this.dao, 1, args, excludeUserIds));

        addManagerWin.doModal();
        // The default add is stopped because the rows arrive later through the callback named
        // above.
        event.setContinuable(false);
    }
	
	public void setAddEntitiesToManagerEbox(Event event) { 
		List<MapBean> addManagerEboxBeans = (List)event.getData(); 
		List<MapBean> newBeans = new ArrayList();
		// Each picked bean is cloned with its columns, new manager rows default MAIN_MGR to false,
		// and the whole batch is handed to addEntities at once.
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
        // The queue is emptied first so ids gathered by an earlier, cancelled save are not carried
        // into this one.
        this.deleteRoleUserIds.clear();
    	
    	BeforeSaveAllEntityEvent event = (BeforeSaveAllEntityEvent)event0.getOrigin();
        MLMapBean group = (MLMapBean) groupForm.getCurrentEntity();
        String treePath = (String)group.get("TREE_PATH");
        List<DirtyEntry> dirtyDatas = event.getEntries();
        StringBuilder repeatGroupMgrList = new StringBuilder();
        int seqExistStatus = 1;
        for (int d = 0; d < dirtyDatas.size(); d++) {
            DirtyEntry dirty = dirtyDatas.get(d);
            // For each newly added manager the query finds assignments of the same user in strict
            // descendants of this group (path LIKE but not equal), which are queued for deletion
            // and listed one numbered line each.
            if (dirty.isNewEntity()) {
                MapBean dirtyBean = (MapBean) dirty.getEntity();
                
                List<MLMapBean> existsStatus = dao.query("SELECT G.NAME_ZH_TW , G.NAME_ZH_CN , G.NAME_EN , G.NAME_VI_VN, " +
                                                         "	G.NAME_IN_ID , G.NAME_JA_JP , G.NAME_KO_KR ,RU.ROLE_USER_ID " +
                                                         "FROM FWCORE.EIP_CF_GROUP G "+
                                                         "	INNER JOIN FWCORE.EIP_ROLE_USER RU ON RU.MGR_CFG_ID = G.CF_GROUP_ID " +
                                                         "WHERE G.TREE_PATH LIKE :TREE_PATH||'%' " +
                                                         "	AND G.TREE_PATH <> :TREE_PATH " +
                                                         "	AND RU.USER_ID = :USER_ID ", 
                														 MapUtils.newHashMap(new Object[] {"USER_ID", dirtyBean.get("USER_ID"), 
                                                                                             "TREE_PATH", treePath}), -1, -1, true, null, MLMapBean.class);
                // The sequence number runs across all new managers, so two affected assignments
                // for one user and one for another are numbered 1, 2 and 3.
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
        // The confirm appears only when such assignments exist; cancelling stops the save, and the
        // queued ids remain until the next before-save empties them.
        if (repeatGroupMgrList.length() > 0) {
            event.setConfirmListener(Labels.getLabel("eip.setting.msg.autoDeleteChildCFMgrStatus", new Object[] {group.get("NAME*"), repeatGroupMgrList}),
                					 new Messagebox.Button[] {Messagebox.Button.OK , Messagebox.Button.CANCEL},
                					 new String[] {Labels.getLabel("base.btn.add")},
                					 Messagebox.Button.CANCEL, 
                					 BeforeActionListener.INSTANCE);
        }
    }
    
    public void onSaveAllEntity$managerEbox( ForwardEvent event0) {
    	try {
			SaveAllEntityEvent event = (SaveAllEntityEvent)event0.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			Date nowDate = new Date();
			String cfGroupId = (String)((MLMapBean)this.groupForm.getCurrentEntity()).get("CF_GROUP_ID");   
			
			Object userId = this.userMB.get("USER_ID");
			// Queued descendant assignments are removed first, through the same stored procedure
			// used for rows deleted from the list.
			for(Object roleUserId : this.deleteRoleUserIds) {
				this.dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}",
	                    MapUtils.newHashMap(new Object[] {"USER_ID", userId, "ROLE_USER_ID", roleUserId}));
			}
			for(DirtyEntry entry : entries) {
				MapBean bean = (MapBean)entry.getEntity();
				// New rows get a sequence id, the fixed role CFMgr and this group as MGR_CFG_ID;
				// modified rows are updated by ROLE_USER_ID; any other entry is removed through
				// the stored procedure.
				if(entry.isNewEntity()) {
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
    
    public void onBeforeRenderEntity$managerEbox( ForwardEvent event0) {
        BeforeRenderEntityEvent event = (BeforeRenderEntityEvent)event0.getOrigin();
        Elistitem item = (Elistitem)event.getContainer();
        MapBean bean = (MapBean)event.getEntity();
        
        // An item cannot be deleted when the selected group is the manager's own layer and the row
        // is a main manager, or when someone other than a system administrator would remove their
        // own assignment.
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
			// In a manager's own layer the main-manager checkbox is disabled in edit mode, so a
			// manager cannot change main-manager status in their own group.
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

        // Below the root layer the parent group must hold at least one EIP_CFG_USER_SCOPE row,
        // person or unit; otherwise the add is refused with a warning naming both lists.
        if(!this.isRootGroupLayer) {
        	int countScope = (int)this.dao.queryUnique("SELECT COUNT(GUS.CF_USER_SCOPE_ID) AS C FROM FWCORE.EIP_CFG_USER_SCOPE GUS WHERE GUS.CF_GROUP_ID = :CF_GROUP_ID ", 
        					 MapUtils.newHashMap(new Object[]{"CF_GROUP_ID", seletedGroupBean.get("PARENT_ID")}), true, MapUtils.newHashMap(new Object[]{"C", Integer.class}));

			// Zero rows in the parent means there is no source to pick members from.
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
        
        // The source of selectable people is "A" at the root layer and otherwise the group id
        // returned for the parent's path by getExistCfgUserScopeReallyGroupId.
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
        // The group's own effective unit scope, looked up with flag false; when the helper answers
        // "N" the parent-derived value is used instead.
        String selfReallyUnitScopeGroupId = PermissionUtils.getExistCfgUserScopeReallyGroupId(this.dao, groupTreePath, false);
        if("N".equalsIgnoreCase(selfReallyUnitScopeGroupId)) {
			 selfReallyUnitScopeGroupId = reallyUnitScopeGroupId;
		}
        
        // Values not starting with CFG, including "A", take case 2: any enabled factory and any
        // active user not yet covered by this group. A CFG id, or null, takes case 3, which limits
        // choices to persons of the parent (PARENT_ID) and unit rows of that source group.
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
        event.setContinuable(false);
    }

    public void setAddEntitiesToMgrablePerScopeEbox(Event event) { 
		// Called back by name from the window opened above; picked rows are cloned, reordered and
		// appended like the manager list.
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

    public void onBeforeSaveAllEntity$mgrablePerScopeEbox(ForwardEvent event0) throws SQLException {
        BeforeSaveAllEntityEvent event = (BeforeSaveAllEntityEvent) event0.getOrigin();
        String groupTreePath = (String) ((MLMapBean) groupForm.getCurrentEntity()).get("TREE_PATH");
        int affectDeletCount = 0;
        StringBuilder showInConfirmList = new StringBuilder();
        List<DirtyEntry> dirtyDatas = event.getEntries();
        for (DirtyEntry dirtyDate : dirtyDatas) {
            MapBean deleteBean = (MapBean) dirtyDate.getEntity();
            // For each removed person the query lists the strict descendant groups whose person
            // scope also holds that same user; every such person adds one numbered line to the
            // confirm text.
            if (dirtyDate.isDeleteEntity()) {
                List<MLMapBean> affectGroupBeans = dao.query("SELECT G.NAME_ZH_TW,G.NAME_ZH_CN,G.NAME_EN "
                        + "\t,G.NAME_VI_VN,G.NAME_IN_ID,G.NAME_JA_JP,G.NAME_KO_KR"
                        + " FROM FWCORE.EIP_CFG_USER_SCOPE GUS " + "\tINNER JOIN FWCORE.EIP_CF_GROUP G"
                        + " ON G.CF_GROUP_ID = GUS.CF_GROUP_ID " + "WHERE EXISTS ( " + "\tSELECT G1.* FROM FWCORE.EIP_CF_GROUP G1 "
                        + "\tWHERE G1.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " + "\t\tAND  G1.TREE_PATH <>:GROUP_TREE_PATH "
                        + "\t\tAND GUS.CF_GROUP_ID = G1.CF_GROUP_ID ) " + "\t\tAND GUS.USER_ID=:USER_ID ",
                        MapUtils.newHashMap(new Object[] { "USER_ID", deleteBean.get("USER_ID"), "GROUP_TREE_PATH", groupTreePath }),
                        -1, -1, true, null, MLMapBean.class);

                if (affectGroupBeans.size() > 0) {
                    StringBuilder groupList = new StringBuilder();
                    affectDeletCount++;
                    for (MLMapBean affectGroupBean : affectGroupBeans) {
                        groupList.append(affectGroupBean.get("NAME*") + " , ");
                    }

                    showInConfirmList.append(Labels.getLabel("eip.setting.msg.autoDelMgrablePersonList", new Object[] {
                            Integer.valueOf(affectDeletCount), deleteBean.get("NAME"), groupList.substring(0, groupList.length() - 1) }));
                    showInConfirmList.append("\n");
                }
            }
        }
        // With any affected descendant the user must confirm; the cascading delete itself happens
        // in onSaveAllEntity$mgrablePerScopeEbox.
        if (affectDeletCount > 0) {
            event.setConfirmListener(
                    Labels.getLabel("eip.setting.msg.autoDelMgrablePerson",
                            new Object[] { showInConfirmList.substring(0, showInConfirmList.length() - 2) }),
                    new Messagebox.Button[] { Messagebox.Button.OK, Messagebox.Button.CANCEL },
                    new String[] { Labels.getLabel("base.btn.delete") }, Messagebox.Button.CANCEL,
                    BeforeActionListener.INSTANCE);
        }
    }

    @SuppressWarnings("deprecation")
    public void onSaveAllEntity$mgrablePerScopeEbox(ForwardEvent event0) {
        try {
            SaveAllEntityEvent event = (SaveAllEntityEvent) event0.getOrigin();
            List<DirtyEntry> entries = event.getEntries();
            MLMapBean groupBean = (MLMapBean) groupForm.getCurrentEntity();
            String cfGroupId = (String) groupBean.get("CF_GROUP_ID");
            String groupTreePath = (String) groupBean.get("TREE_PATH");
            Date nowDate = new Date();
            for (DirtyEntry entry : entries) {
                MapBean bean = (MapBean) entry.getEntity();
                // New rows get a sequence id, this group's id and audit columns; entries that are
                // neither new nor deleted are not written.
                if (entry.isNewEntity()) {
                    long id = dao.getNextSequence("FWCORE.EIP_CFG_USER_SCOPE$ID");
                    bean.put("CF_USER_SCOPE_ID", Long.valueOf(id));
                    bean.put("CF_GROUP_ID", cfGroupId);
                    bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
                    bean.put("UPDATE_DATE", nowDate);
                    bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
                    dao.create("FWCORE.EIP_CFG_USER_SCOPE", bean);
                } else if (entry.isDeleteEntity()) {
                    // A removed person is first deleted from every strict descendant group of this
                    // one.
                    dao.execute("DELETE FROM FWCORE.EIP_CFG_USER_SCOPE GUS " + "\tWHERE GUS.USER_ID=:USER_ID "
                    // 只刪除同群組子節點的 EIP_CFG_USER_SCOPE
                            + "\t\tAND EXISTS ( " + "\t\t\tSELECT G1.* FROM FWCORE.EIP_CF_GROUP G1 "
                            + "\t\t\tWHERE G1.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " + "\t\t\t\tAND  G1.TREE_PATH <>:GROUP_TREE_PATH "
                            + "\t\t\t\tAND GUS.CF_GROUP_ID = G1.CF_GROUP_ID ) ",
                            MapUtils.newHashMap(new Object[] { "USER_ID", bean.get("USER_ID"), "GROUP_TREE_PATH", groupTreePath }));
                    // The group's own row is then deleted by CF_USER_SCOPE_ID; both statements
                    // share the commit below.
                    dao.delete("FWCORE.EIP_CFG_USER_SCOPE", bean, new String[] { "CF_USER_SCOPE_ID" });
                }
            }
            dao.commit();
        } catch (SQLException e) {
            dao.rollback();
            throw new UiException(e);
        }
    }

    public void onBeforeAddEntity$mgrableUnitScopeEbox(ForwardEvent event0) throws SQLException {
        BeforeAddEntityEvent event = (BeforeAddEntityEvent) event0.getOrigin();
        boolean isStopAdd = false;
        // 新增前檢查是否已有「全部、同父階層範圍」
        List<MapBean> orgDatas = ((ListModelList) mgrableUnitScopeEbox.getModel()).getInnerList();
        // A row with no FACT_NO but a DISPLAY_FACT is the whole-scope row; once it exists nothing
        // else may be added to this list.
        for (MapBean bean : orgDatas) {
            if (bean.get("FACT_NO") == null && bean.get("DISPLAY_FACT") != null) {
                isStopAdd = true;
                break;
            }
        }

        // Root groups use "A"; other groups ask PermissionUtils about the parent's path with flag
        // true, and null means no source for units was found.
        String mgrableUnitScopeGroupId = isRootGroupLayer ? "A"
                : PermissionUtils.getExistCfgUserScopeReallyGroupId(dao,
                        (String) ((MLMapBean) tree.getSelectedItem().getParentItem().getValue()).get("TREE_PATH"), true);

        // Without a source the add stops with a warning naming the unit list.
        if (mgrableUnitScopeGroupId == null) {
            com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("eip.setting.msg.parentGroupNoSetUnitScope",
                    new Object[] { Labels.getLabel("eip.setting.label.canBeMgrUnitScope") }));
            event.setContinuable(false);
            return;
        }

        // 沒有設超級管理者權限，檢查父階層可被管理的人員範圍是否允許新增
        if (!mgrableUnitScopeGroupId.startsWith("A")) {

            // The count covers rows of the source group for which no person listed in this group
            // has the same factory and, where the source row sets them, the same department and
            // branch. Zero means every source entry is already covered, so there is nothing left
            // to add.
            int countAbleSelectUnit = (Integer) dao.queryUnique("SELECT COUNT(GUS.CF_USER_SCOPE_ID) AS C "
                    + "FROM FWCORE.EIP_CFG_USER_SCOPE GUS " + "WHERE GUS.CF_GROUP_ID=:MGRABLE_UNIT_SCOPE__GROUP_ID "
                    // 判斷是否爲父節點的子節點
                    + "\tAND NOT EXISTS ( SELECT GUS1.* " + "\t\tFROM FWCORE.EIP_CFG_USER_SCOPE GUS1 "
                    + "\t\t\tINNER JOIN FWCORE.EIP_USER U1 ON GUS1.USER_ID = U1.USER_ID "
                    + "\t\tWHERE GUS1.CF_GROUP_ID = :CF_GROUP_ID "
                    // * 廠>部>組:廠
                    // * 廠:廠
                    // * 廠:廠>部>組
                    // * 廠>部:廠>部>組
                    + "\t\t\tAND U1.FACT_NO = GUS.FACT_NO "
                    // 由子階層的部與中心，指向父群組的廠部中心
                    + "\t\t\tAND (GUS.DEPT_NO IS NULL OR GUS.DEPT_NO = U1.LO_DEPT_NO ) "
                    + "\t\t\tAND (GUS.BRANCH_NO IS NULL OR GUS.BRANCH_NO = U1.LO_BRANCH_NO ) ) ",

                    MapUtils.newHashMap(new Object[] { "MGRABLE_UNIT_SCOPE__GROUP_ID", mgrableUnitScopeGroupId, "CF_GROUP_ID",
                            ((MapBean) groupForm.getCurrentEntity()).get("CF_GROUP_ID") }),
                    true, MapUtils.newHashMap(new Object[] { "C", Integer.class }));
            if (countAbleSelectUnit < 1) {
                com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("eip.setting.msg.noUnitScopeAdd"));
                event.setContinuable(false);
                return;
            }

        }

        // The whole-scope check only warns after the source checks have passed.
        if (isStopAdd) {
            String msg = Labels.getLabel(isRootGroupLayer ? "eip.setting.label.all" : "eip.setting.label.sameParentScope");
            com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("eip.setting.msg.existSameParentScope", new Object[] { msg }));
            event.setContinuable(false);
            return;
        }

        List<MapBean> mgrableUnitScopeBeans = ((ListModelList) mgrableUnitScopeEbox.getModel()).getInnerList();

        AddUnitWindow addUnitWin = (AddUnitWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/addUnit.zul", null, null);
        addUnitWin.setMainComp(this);
        addUnitWin.setReturnMethodNm("setAddEntitiesToMemberScopeEbox");
        addUnitWin.setTitle(Labels.getLabel("eip.setting.title.addMgrableMemberByUnit"));

        addUnitWin.setUnitSourceLbValue(Labels.getLabel(isRootGroupLayer ? "eip.setting.infoicon.topCfMgrableUnitSource"
                : "eip.setting.infoicon.cfMgrableUnitSource",
                new Object[] { ((MLMapBean) tree.getSelectedItem().getValue()).get("NAME*") }));

        // The unit listener gets the current rows as exclusions, the source group id, and true so
        // it may offer the whole-scope row.
        addUnitWin.addEventListener("onAddUnitWindowQuery",
                new OnAddUnitWindowQueryListener(dao, isRootGroupLayer, true, mgrableUnitScopeBeans, mgrableUnitScopeGroupId));
        // The move guard looks at FACT_NO for blanks and reads the label from DISPLAY_FACT.
        addUnitWin.addEventListener("onBeforeMoveItemToAddListArea",
                new BeforeMoveItemToAddListAreaListener("FACT_NO", "DISPLAY_FACT"));

        // The window opens with one pseudo row for the whole scope: null FACT_NO, DEPT_NO and
        // BRANCH_NO and a label chosen by layer.
        List<MapBean> iniBeans = new ArrayList<MapBean>();
        MapBean blankBean = new MapBean();
        blankBean.put("FACT_NO", null);
        blankBean.put("DISPLAY_FACT",
                isRootGroupLayer ? Labels.getLabel("eip.setting.label.all") : Labels.getLabel("eip.setting.label.sameParentScope"));
        blankBean.put("DEPT_NO", null);
        blankBean.put("BRANCH_NO", null);
        iniBeans.add(0, blankBean);
        addUnitWin.setOnCreateShowBeans(iniBeans);
        addUnitWin.doModal();
        event.setContinuable(false);
    }

    public void setAddEntitiesToMemberScopeEbox(Event event) {
        List<MapBean> beans = (List<MapBean>) event.getData();
        List<MapBean> newBeans = new ArrayList<MapBean>();
        // Called back by the name set through setReturnMethodNm above; each row is cloned and its
        // three unit keys re-put in factory, department, branch order before the batch is added.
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
        mgrableUnitScopeEbox.addEntities(newBeans);
    }

	/**
	 * Both buffers are written by onBeforeSaveAllEntity$mgrableUnitScopeEbox and read by
	 * onSaveAllEntity$mgrableUnitScopeEbox as comma-joined CF_USER_SCOPE_ID lists. The first holds
	 * descendant whole-scope rows deleted up front; the second holds deleted rows replaced by an
	 * added one, which skip the cascade. Example: exclude "5,17," with id 7 tests ",5,17," for
	 * ",7," and finds no match.
	 */
	private StringBuilder togetherDeleteCFUserScopeIds = new StringBuilder();
	private StringBuilder excludeDeleteCFUserScopeIds = new StringBuilder();
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onBeforeSaveAllEntity$mgrableUnitScopeEbox(ForwardEvent forwardEvent) throws SQLException {
        //先清空前一次保存可能存的先前值
        togetherDeleteCFUserScopeIds.delete(0, togetherDeleteCFUserScopeIds.length());
        excludeDeleteCFUserScopeIds.delete(0, excludeDeleteCFUserScopeIds.length());
        
        BeforeSaveAllEntityEvent event = (BeforeSaveAllEntityEvent)forwardEvent.getOrigin();
        
        boolean isStopSave = false;
        boolean isAffectChildScope = false;
        //記錄出現重複的單位範圍名稱
        String recordExistUnitScope = new String();
        //記錄刪除範圍所影響的子群組清單訊息
        StringBuilder recordDeleteUnitScopeAffectChildList = new StringBuilder();
        //影響子群組範圍的執行刪除排列序號
        int deleteUnitScopeAffectChildCount = 1;
        //儲存前檢查到的問題所對應的提示訊息序號
        //0>新增全範圍時同時有其他新增項目
        //1>新增全範圍時仍有未刪除的原有範圍
        //2>成員範圍重複
        //3>成員範圍重疊
        //4>與可管理人員所屬單位範圍重複
        int msgNum = -1;
        //刪除的成員範圍中是否含有全範圍(無廠別)
        boolean isDeleteAsParent = false;
        
        // Ids of deleted rows plus every descendant row they affect, comma-joined; later pasted
        // into a NOT IN list.
        StringBuilder recordDeleteCFUserScopeIds = new StringBuilder();
        // Display names of deleted units, used when the message lists only inherited whole-scope
        // effects.
        StringBuilder recordDeleteFactDeptBranchNms = new StringBuilder();
        
        // The model's current rows, originals and new additions alike, as held by the list.
        List<MapBean> orgDatas = ((ListModelList)mgrableUnitScopeEbox.getModel()).getInnerList();
        //本組所有可管理人員所屬單位範圍的快取值
        List<MapBean> mgrablePersonListUnitScopeBeans = new ArrayList<MapBean>();
        //是否需要執行提取值
        boolean isNeedQueryMgrablePersonListUnitScope = true;
        // Root groups have no parent path; deeper groups read it from the selected tree item's
        // parent.
        String parentGroupTreePath = isRootGroupLayer ? null : (String)((MLMapBean)tree.getSelectedItem().getParentItem().getValue()).get("TREE_PATH");
        
        MLMapBean groupBean = (MLMapBean)groupForm.getCurrentEntity();        
        String cfGroupId = (String)groupBean.get("CF_GROUP_ID");
        String groupTreePath = (String)groupBean.get("TREE_PATH");
        List<DirtyEntry> dirtyDatas = event.getEntries();
        
        //統計本次有異動的總新增數量
        int countAdd = 0;
        // countAdd lets the original-row check read only the first orgDatas.size() - countAdd rows
        // of the model; for example 5 rows with 2 new entries checks indexes 0 to 2.
        for(DirtyEntry tempE : dirtyDatas){
        	if(tempE.isNewEntity()){
        		countAdd++;
        	}
        }
        
        // The loop stops at the first problem, leaving isStopSave and msgNum describing it.
        for(int d=0; d<dirtyDatas.size(); d++){
            DirtyEntry dirty = dirtyDatas.get(d);
            if(dirty.isNewEntity()){
            	MapBean dirtyTempBean = (MapBean)dirty.getEntity();
                // The units of this group's listed persons are queried once, on the first new
                // entry, and reused for every later one.
                if(isNeedQueryMgrablePersonListUnitScope){
                    mgrablePersonListUnitScopeBeans = dao.query(
                    		"SELECT DISTINCT U.FACT_NO " +
                    		", F.FACT_NAME AS FACT_NM " +
                    		"\t, F.FACT_ENG_NAME AS FACT_ENM " +
                    		"\t,U.LO_DEPT_NO AS DEPT_NO " +
                    		",U.LO_DEPT_NM AS DEPT_NM " +
                    		"\t,U.LO_DEPT_ENM AS DEPT_ENM " +
                    		"\t, U.LO_BRANCH_NO AS BRANCH_NO " +
                    		",U.LO_BRANCH_NM AS BRANCH_NM " +
                    		"FROM FWCORE.EIP_CFG_USER_SCOPE GUS " +
                    		"\tINNER JOIN FWCORE.EIP_USER U ON GUS.USER_ID = U.USER_ID " +
                    		"\tINNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO " +
                    		"WHERE GUS.CF_GROUP_ID = :CF_GROUP_ID ", 
                    		MapUtils.newHashMap(new Object[]{"CF_GROUP_ID", cfGroupId}));
                    isNeedQueryMgrablePersonListUnitScope = false;
                }
                // A unit with a factory is checked in three passes, each stopping at the first
                // clash: against the units of listed persons (message 4), against original rows (2
                // or 3), and against the other new rows (2 or 3).
                if(dirtyTempBean.get("FACT_NO") != null){
	                //檢查本次新增的是否與本組可管理人員所屬單位範圍重複
	                for(MapBean mgrablePersonBeans : mgrablePersonListUnitScopeBeans){
	                	// A match on the first flag with any person's unit stops the save and
	                	// records that unit's combined name for message 4.
	                	boolean[] compareValue = MapBeanUtils.compareFactDeptBranchScope(dirtyTempBean, mgrablePersonBeans);
	                    if(compareValue[0]){
	                        isStopSave = true;
	                        msgNum = 4;
	                        recordExistUnitScope = MapBeanUtils.getFactDeptBranchCombinedNm(mgrablePersonBeans);
	                        break;
	                    }
	                }
	                if(isStopSave){
	                    break;
	                }
	                //檢查本次新增的是否與本次原有的項目中存在部門重複
	                for(int i=0; i<orgDatas.size()-countAdd; i++){
	                    // An original row identical to this addition (all three flags) whose id is
	                    // already in the exclude buffer is being replaced, so it does not count as
	                    // a clash.
	                    MapBean orgBean = (MapBean)orgDatas.get(i);
	                    boolean[] compareValue = MapBeanUtils.compareFactDeptBranchScope(dirtyTempBean, orgBean);
	                    if(compareValue[0]){
	                        //原有項目已被本次新增的相同範圍取代(列於排除清單)時不視為重複
	                        if(compareValue[1] && compareValue[2] && 
	                        ("," + excludeDeleteCFUserScopeIds).contains("," + orgBean.get("CF_USER_SCOPE_ID") + ",")){
	                            isStopSave = false;
	                        }else{
	                            isStopSave = compareValue[0];
	                            // A set second flag reports overlap (message 3), a clear one a
	                            // duplicate (message 2).
	                            msgNum = compareValue[1] ? 3 : 2;
	                        }
	                        break;
	                    }
	                }
	                if(isStopSave){
	                    break;
	                }
	                //檢查本次新增的是否與本次新增的其他項目中存在部門重複
	                for(int dd=0; dd<dirtyDatas.size(); dd++){
	                    // d != dd keeps an entry from being compared with itself; only other new
	                    // rows count.
	                    if(d != dd){
	                        DirtyEntry tempDirty = dirtyDatas.get(dd);
	                        if(tempDirty.isNewEntity()){
	                        	MapBean tempDirtyTempBean = (MapBean)tempDirty.getEntity();
	                        	boolean[] compareValue = MapBeanUtils.compareFactDeptBranchScope(dirtyTempBean, tempDirtyTempBean);	                        	
	                            if(compareValue[0]){
	                                isStopSave = compareValue[0];
	                                msgNum = compareValue[1] ? 3 : 2;
	                                break;
	                            }
	                        }
	                    }
	                }
	                if(isStopSave){
	                    break;
	                }
                }else{
                    //新增全範圍(無廠別)時的檢查
                	if(orgDatas.size() - dirtyDatas.size() > 0){
                        // A whole-scope row may only be added when every row in the model is part
                        // of this change; for example 3 rows in the model with 2 dirty entries
                        // leaves one untouched row, and message 1 stops the save.
                        msgNum = 1;
                        isStopSave = true;
                        break;
                	}
                	// Message 0: the whole-scope row must be the only addition in this save.
                	if(countAdd > 1){
                		msgNum = 0;
                		isStopSave = true;
                		break;
                	}
                	// When the group already lists persons, each person's unit is compared with
                	// every row of the parent's effective scope, and the first match stops the
                	// save with message 4.
                	if(mgrablePersonListUnitScopeBeans.size() > 0){
                        //取得父群組實際生效的範圍來源：CFG 開頭者以該群組的單位範圍比對，否則以系統角色範圍比對
                    	String reallyParentUnitScope = isRootGroupLayer ? "A" : this.getExistCfgUserScopeReallyGroupId(parentGroupTreePath);
                    	List<MapBean> sameParentRellayScopeBeans = new ArrayList<MapBean>();
                    	// A CFG id reads that group's unit rows; any other value reads the units
                    	// of users in enabled roles of this system, falling back to the role row's
                    	// own unit columns where the user has none.
                    	if(reallyParentUnitScope.startsWith("CFG")){
                            sameParentRellayScopeBeans = dao.query(
                            		"SELECT GUS.FACT_NO,GUS.DEPT_NO,GUS.BRANCH_NO " +
                            		"FROM FWCORE.EIP_CFG_USER_SCOPE GUS " +
                            		"WHERE GUS.CF_GROUP_ID = :CF_GROUP_ID " +
                            		"\tAND GUS.USER_ID IS NULL ", 
                            		MapUtils.newHashMap(new Object[]{"CF_GROUP_ID", reallyParentUnitScope}));                    		
                    	}else{
	                        sameParentRellayScopeBeans = dao.query(
	                        		"SELECT DISTINCT " +
	                        		"\tCASE WHEN U.FACT_NO IS NULL THEN RU.FACT_NO ELSE U.FACT_NO END AS FACT_NO ," +
	                        		"\tCASE WHEN U.LO_DEPT_NO IS NULL THEN RU.DEPT_NO ELSE U.LO_DEPT_NO END AS DEPT_NO ," +
	                        		"\tCASE WHEN U.LO_BRANCH_NO IS NULL THEN RU.BRANCH_NO ELSE U.LO_BRANCH_NO END AS BRANCH_NO " +
	                        		"FROM FWCORE.EIP_ROLE R " +
	                        		"\tINNER JOIN FWCORE.EIP_ROLE_USER RU ON R.ROLE_ID = RU.ROLE_ID " +
	                        		"\tLEFT JOIN FWCORE.EIP_USER U ON RU.USER_ID=U.USER_ID " +
	                        		"WHERE R.SYS_ID=:SYS_ID AND R.IS_DISABLED = 'N' ", 
	                        		MapUtils.newHashMap(new Object[]{"SYS_ID", sysId}));
                    	}
	                    // Persons form the outer loop, so the recorded name belongs to the first
	                    // person whose unit matches.
	                    for(MapBean mgrablePersonBean : mgrablePersonListUnitScopeBeans){
	                        for(MapBean dirtyReallyScopeBean : sameParentRellayScopeBeans){
	                            boolean[] compareValue = MapBeanUtils.compareFactDeptBranchScope(dirtyReallyScopeBean, mgrablePersonBean);
	                            if(compareValue[0]){
	                                isStopSave = true;
	                                msgNum = 4;
	                                recordExistUnitScope = MapBeanUtils.getFactDeptBranchCombinedNm(mgrablePersonBean);
	                                break;
	                            }
	                        }
	                        if(isStopSave){
	                            break;
	                        }
	                    }
	                    if(isStopSave){
	                        break;
	                    }
                	}
                }
            }else if(dirty.isDeleteEntity()){
            	// A deleted row is exempt from the child-impact search when some added row is the
            	// whole scope or has an identical unit (all three flags); its id then goes to the
            	// exclude buffer instead.
            	MapBean dirtyOrgBean = (MapBean)dirty.getEntity();
                boolean isExcludeToFindAffectList = false;
                //檢查被刪除的項目是否由本次新增的全範圍或相同範圍取代
                for(int dd=0; dd<dirtyDatas.size(); dd++){
                    if(d != dd){
                        DirtyEntry tempDirty = dirtyDatas.get(dd);
                        if(tempDirty.isNewEntity()){
                        	MapBean tempDirtyTempBean = (MapBean)tempDirty.getEntity();
                        	if(tempDirtyTempBean.get("FACT_NO") == null){
                                isExcludeToFindAffectList = true;
                                break;
                        	}else{
	                        	boolean[] compareValue = MapBeanUtils.compareFactDeptBranchScope(tempDirtyTempBean, dirtyOrgBean);
	                            if(compareValue[0] && compareValue[1] && compareValue[2]){
	                                isExcludeToFindAffectList = true;
	                                break;
	                            }
                        	}
                        }
                    }
                }
                //被取代的項目不查找受影響的子群組範圍
                if(isExcludeToFindAffectList){
                    // Ids here keep a trailing comma so whole-id tests with leading and trailing
                    // commas work.
                    excludeDeleteCFUserScopeIds.append(dirtyOrgBean.get("CF_USER_SCOPE_ID")+",");
                    continue;
                }
                // Only deletions not replaced by an addition reach this point and are searched for
                // descendant impact.
                recordDeleteCFUserScopeIds.append(dirtyOrgBean.get("CF_USER_SCOPE_ID") + ",");
                String factNO = (String)dirtyOrgBean.get("FACT_NO");
                // A deleted row with a blank FACT_NO is the whole scope; its presence disables the
                // inherited-scope pass after the loop.
                if(StringUtils.isBlank(factNO)){
                  isDeleteAsParent = true;
                }
                MapBeanUtils.setFactDeptBranchIntoRecordArea(dirtyOrgBean, recordDeleteFactDeptBranchNms);
                recordDeleteFactDeptBranchNms.append(", ");
                //查詢子群組中會受此刪除影響的範圍
                List<MLMapBean> affectListBeans = dao.query(
                		"SELECT G.CF_GROUP_ID,G.TREE_PATH, " +
                		"\tCASE WHEN GUS.USER_ID IS NULL THEN 'Y' ELSE 'N' END IS_UNIT, " +
                		"\tF.FACT_NO , F.FACT_NAME AS FACT_NM," +
                		"F.FACT_ENG_NAME AS FACT_ENM," +
                		"\tD.LO_DEPT_NO AS DEPT_NO , D.LO_DEPT_NM AS DEPT_NM, D.LO_DEPT_ENM AS DEPT_ENM, " +
                		"\tB.LO_BRANCH_NO AS BRANCH_NO ,B.LO_BRANCH_NM AS BRANCH_NM, GUS.CF_USER_SCOPE_ID, " +
                		"\tU.NAME AS USER_NM, " +
                		"\tG.NAME_ZH_TW , G.NAME_ZH_CN , G.NAME_EN , G.NAME_VI_VN, " +
                		"\tG.NAME_IN_ID , G.NAME_JA_JP , G.NAME_KO_KR " +
                		"FROM FWCORE.EIP_CFG_USER_SCOPE GUS " +
                		"\tINNER JOIN FWCORE.EIP_CF_GROUP G ON GUS.CF_GROUP_ID = G.CF_GROUP_ID " +
                		"\tLEFT JOIN FWCORE.EIP_USER U ON GUS.USER_ID = U.USER_ID " +
                		"\tLEFT JOIN FWCORE.FA_FACT F ON GUS.FACT_NO = F.FACT_NO " +
                		"\tLEFT JOIN FWCORE.HRDC_DEPT D ON GUS.FACT_NO = D.FACT_NO " +
                		"\t\tAND GUS.DEPT_NO = D.LO_DEPT_NO " +
                		"\tLEFT JOIN FWCORE.HRDC_BRANCH B ON GUS.FACT_NO = B.FACT_NO " +
                		"\t\tAND GUS.BRANCH_NO = B.LO_BRANCH_NO " +
                		"WHERE " +
                		"\tEXISTS ( " +
                		"\t\tSELECT G1.* FROM FWCORE.EIP_CF_GROUP G1 " +
                		"\t\tWHERE G1.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " +
                		"\t\tAND G1.TREE_PATH <> :GROUP_TREE_PATH " +
                		"\t\tAND G1. CF_GROUP_ID = GUS.CF_GROUP_ID ) " +
                		"\tAND ( :FACT_NO IS NULL " +
                		"\t\tOR (GUS.FACT_NO=:FACT_NO " +
                		"\t\t\tAND (:DEPT_NO IS NULL OR GUS.DEPT_NO = :DEPT_NO ) " +
                		"\t\t\tAND (:BRANCH_NO IS NULL OR GUS.BRANCH_NO = :BRANCH_NO ) ) " +
                		"\t\tOR ( U.FACT_NO =:FACT_NO " +
                		"\t\t\tAND(:DEPT_NO IS NULL OR U.LO_DEPT_NO IS NULL " +
                		"\t\t\t\tOR U.LO_DEPT_NO = :DEPT_NO ) " +
                		"\t\t\tAND (:BRANCH_NO IS NULL OR U.LO_BRANCH_NO IS NULL " +
                		"\t\t\t\tOR U.LO_BRANCH_NO = :BRANCH_NO ) ) ) " +
                		"ORDER BY IS_UNIT DESC, G.TREE_PATH,U.NAME ", 
                		MapUtils.newHashMap(new Object[]{
                				"GROUP_TREE_PATH", groupTreePath, 
                				"FACT_NO", dirtyOrgBean.get("FACT_NO"), 
                				"DEPT_NO", dirtyOrgBean.get("DEPT_NO"), 
                				"BRANCH_NO", dirtyOrgBean.get("BRANCH_NO")}), 
                		-1, -1, true, null, MLMapBean.class);
                // Affected rows are unit or person rows of strict descendant groups inside the
                // deleted unit: a null FACT_NO matches all of them, a unit row must match the
                // factory and any given department and branch, and a person must be in that
                // factory with a compatible department and branch. Units sort first (IS_UNIT 'Y'
                // descending), then by path and user name.
                if(affectListBeans.size() > 0){
                	isAffectChildScope = true;
                    StringBuilder affectChildList = new StringBuilder();
                    StringBuilder affectNms = new StringBuilder();
                    // Rows are grouped into runs of the same group name and type; a run is flushed
                    // when either changes and once more after the last row. Example: (G2, unit
                    // U1), (G2, unit U2), (G3, person P) give a G2 unit line listing U1, U2 and a
                    // G3 person line listing P.
                    String tempGroupNm = (String)affectListBeans.get(0).get("NAME*");
                    boolean tempIsUnit = (Boolean)((MapBean)affectListBeans.get(0)).get("IS_UNIT");
                    for(int i=0, beanSize=affectListBeans.size(); i<beanSize; i++){
                        MLMapBean groupUnitScopeBean = affectListBeans.get(i);
                        // Every affected descendant id joins the deleted list, so the NOT IN test
                        // after the loop treats those rows as gone as well.
                        recordDeleteCFUserScopeIds.append(groupUnitScopeBean.get("CF_USER_SCOPE_ID")+",");
                        //群組或單位/人員類型改變時，先輸出前一段累積的名稱
                        if(!tempGroupNm.equals(groupUnitScopeBean.get("NAME*")) || 
                           (tempIsUnit != (Boolean)groupUnitScopeBean.get("IS_UNIT"))){
                            // Before flushing, the line uses the previous run's name and type, and
                            // the collected names lose their final ", ".
                            affectChildList.append("\t");
                            affectChildList.append(Labels.getLabel("eip.setting.msg.whatUnitScopeInMemberOfWhichChileGroup", 
                            		new Object[] {tempGroupNm, Labels.getLabel(tempIsUnit ? "eip.setting.label.canBeMgrUnitScope" : "eip.setting.label.canBeMgrPersonScope"),
                            		affectNms.substring(0, affectNms.length() - 2)}));
                            affectChildList.append("\n");
                            tempGroupNm = (String)groupUnitScopeBean.get("NAME*");
                            affectNms.delete(0, affectNms.length());
                        }
                        tempIsUnit = (Boolean)groupUnitScopeBean.get("IS_UNIT");
                        if(tempIsUnit){
                            affectNms.append(MapBeanUtils.getFactDeptBranchCombinedNm(groupUnitScopeBean));
                            affectNms.append(", ");
                        }else{
                            affectNms.append(groupUnitScopeBean.get("USER_NM"));
                            affectNms.append(", ");
                        }
                        // The last row closes the final run, which the change test above never
                        // flushes.
                        if(i+1 == affectListBeans.size()){
                            affectChildList.append("\t");
                            affectChildList.append(Labels.getLabel("eip.setting.msg.whatUnitScopeInMemberOfWhichChileGroup", 
                            		new Object[] {tempGroupNm, Labels.getLabel(tempIsUnit ? "eip.setting.label.canBeMgrUnitScope" : "eip.setting.label.canBeMgrPersonScope"),
                            		affectNms.substring(0, affectNms.length() - 2)}));
                        }
                    }
                    
                    // Each deleted unit with affected descendants adds one numbered paragraph,
                    // counted by deleteUnitScopeAffectChildCount.
                    StringBuilder deleteFactDeptBranch = new StringBuilder();
                    MapBeanUtils.setFactDeptBranchIntoRecordArea(dirtyOrgBean, deleteFactDeptBranch);
                    recordDeleteUnitScopeAffectChildList.append(Labels.getLabel("eip.setting.msg.ifDeleteWillAlsoDelete", 
                    		new Object[] {deleteUnitScopeAffectChildCount, deleteFactDeptBranch, affectChildList.toString()}));
                    recordDeleteUnitScopeAffectChildList.append("\n");
                    deleteUnitScopeAffectChildCount++;
                }
            }
        }
        // Skipped when a whole-scope row is deleted, since the save's cascade with a null FACT_NO
        // already reaches every descendant unit and person row.
        if(recordDeleteCFUserScopeIds.length() > 0 && !isDeleteAsParent){
            //去除最後的","
            recordDeleteCFUserScopeIds.deleteCharAt(recordDeleteCFUserScopeIds.length()-1);
            // Finds descendant whole-scope rows whose parent group would keep no unit rows once
            // the listed ids are gone; those rows are queued for deletion together with the rest.
            List<MLMapBean> affectListBeans = dao.query(
            		"SELECT GUS.CF_USER_SCOPE_ID, " +
            		"\tG.NAME_EN, G.NAME_ZH_TW , " +
            		"\tG.NAME_ZH_CN , G.NAME_VI_VN, " +
            		"\tG.NAME_JA_JP , G.NAME_KO_KR, " +
            		"\tG.NAME_IN_ID " +
            		"FROM FWCORE.EIP_CF_GROUP G " +
            		"\tINNER JOIN FWCORE.EIP_CFG_USER_SCOPE GUS " +
            		"ON G.CF_GROUP_ID = GUS.CF_GROUP_ID " +
            		"WHERE G.TREE_PATH LIKE :TREE_PATH||'%' " +           //本組之下的群組
            		"\tAND G.TREE_PATH <> :TREE_PATH " +     //非本組
            		"\tAND GUS.USER_ID IS NULL AND GUS.FACT_NO IS NULL " +      //子群組的全範圍
            		"\tAND (SELECT COUNT(GUS2.CF_USER_SCOPE_ID) " +
            		"\t\tFROM FWCORE.EIP_CFG_USER_SCOPE GUS2 " +
            		"\t\tWHERE GUS2.CF_GROUP_ID = G.PARENT_ID " +
            		"\t\t\tAND GUS2.USER_ID IS NULL " +
            		"\t\t\tAND GUS2.CF_USER_SCOPE_ID NOT IN ( " + recordDeleteCFUserScopeIds +" ) ) = 0 " +      //父組刪除後已無其他單位範圍
            		"ORDER BY G.TREE_PATH ", 
            		MapUtils.newHashMap(new Object[]{"TREE_PATH", groupTreePath}), -1, -1, true, null, MLMapBean.class);
            // Names of the affected groups are gathered for the message while their ids enter the
            // together buffer.
            if(affectListBeans.size() > 0){
            	StringBuilder affectGroupNm = new StringBuilder();
                for(MLMapBean bean : affectListBeans){
                	affectGroupNm.append(bean.get("NAME*"));
                	affectGroupNm.append(", ");
                	togetherDeleteCFUserScopeIds.append(bean.get("CF_USER_SCOPE_ID")+",");
                }
                // Second pass: child whole-scope rows whose parent also has a whole-scope row. A
                // child joins when its parent's row is already queued, and ORDER BY TREE_PATH
                // brings parents first, so chains several levels deep are followed in one sweep.
                List<MLMapBean> affectListBeans2 = dao.query(
                		"SELECT GUS.CF_USER_SCOPE_ID, " +
                		"\tPGUS.CF_USER_SCOPE_ID AS PARENT_SCOPE_ID ," +
                		"\tG.NAME_EN, G.NAME_ZH_TW , " +
                		"\tG.NAME_ZH_CN , G.NAME_VI_VN, " +
                		"\tG.NAME_JA_JP , G.NAME_KO_KR, " +
                		"\tG.NAME_IN_ID " +
                		"FROM FWCORE.EIP_CF_GROUP G " +
                		"\tINNER JOIN FWCORE.EIP_CFG_USER_SCOPE GUS " +
                		"\t\tON G.CF_GROUP_ID = GUS.CF_GROUP_ID " +
                		"AND GUS.FACT_NO IS NULL AND GUS.USER_ID IS NULL " +
                		"\tINNER JOIN FWCORE.EIP_CFG_USER_SCOPE PGUS " +
                		"\t\tON G.PARENT_ID = PGUS.CF_GROUP_ID " +
                		"AND PGUS.FACT_NO IS NULL AND PGUS.USER_ID IS NULL " +
                		"WHERE G.TREE_PATH LIKE :TREE_PATH||'%' " +           //下階組別範圍
                		"\tAND G.TREE_PATH <> :TREE_PATH " +     //非本組
                		"ORDER BY G.TREE_PATH ", 
                		MapUtils.newHashMap(new Object[]{"TREE_PATH", groupTreePath}), -1, -1, true, null, MLMapBean.class);
                for(MLMapBean bean : affectListBeans2){
                	String parentCFUserScopeId = bean.get("PARENT_SCOPE_ID").toString();
                	// This is a whole-id match on the comma-joined id list. A child is added when its
                	// parent's full scope is already in the together-delete list.
                	if(("," + togetherDeleteCFUserScopeIds).contains("," + parentCFUserScopeId + ",")){
                    	togetherDeleteCFUserScopeIds.append(bean.get("CF_USER_SCOPE_ID")+",");
                    	affectGroupNm.append(bean.get("NAME*"));
                    	affectGroupNm.append(", ");
                	}
                }
                // The trailing comma is dropped because the save handler pastes this list straight
                // into an IN clause.
                togetherDeleteCFUserScopeIds.deleteCharAt(togetherDeleteCFUserScopeIds.length()-1);
                // When earlier paragraphs exist, the inherited effects are appended as one more
                // numbered line; otherwise they form the first paragraph, naming the deleted
                // units.
                if(isAffectChildScope){
                	recordDeleteUnitScopeAffectChildList.append(
                			Labels.getLabel("eip.setting.msg.andAlsoDeleteAsParentListInChildGroup",
                			new Object[] {deleteUnitScopeAffectChildCount, affectGroupNm.substring(0, affectGroupNm.length() - 2)}));
                }else{
                	isAffectChildScope = true;
                	String mm = Labels.getLabel("eip.setting.msg.whatUnitScopeInMemberOfWhichChileGroup", new Object[] {
                			affectGroupNm.substring(0, affectGroupNm.length() - 2), Labels.getLabel("eip.setting.label.canBeMgrUnitScope"),
	                		Labels.getLabel("eip.setting.label.sameParentScope")
	                		});
                	recordDeleteUnitScopeAffectChildList.append(Labels.getLabel("eip.setting.msg.ifDeleteWillAlsoDelete",
							new Object[] {deleteUnitScopeAffectChildCount, 
							recordDeleteFactDeptBranchNms.substring(0, recordDeleteFactDeptBranchNms.length() - 2), mm}));
                }
            }
        }
        // The root layer calls the whole scope "all", deeper layers "same as parent", in every
        // message that mentions it.
        String sameParent = Labels.getLabel(isRootGroupLayer ? "eip.setting.label.all" : "eip.setting.label.sameParentScope");
        // msgNum is read only when isStopSave is set, and each path that sets isStopSave to true
        // also sets msgNum, so the index is always 0 to 4 here.
        String[] msg = {
        		Labels.getLabel("eip.setting.msg.existSameParentScope", new Object[]{sameParent}), 
        		Labels.getLabel("eip.setting.msg.existRoleScopeNoAddAll", new Object[]{sameParent}), 
        		Labels.getLabel("eip.setting.msg.repeatMemberScope"), 
        		Labels.getLabel("eip.setting.msg.memberScopeOverlap"), 
        		Labels.getLabel("eip.setting.msg.existsRepeatScope", new Object[]{recordExistUnitScope})};
        // A blocking problem wins over the confirm; the warning shows and the save stops.
        if(isStopSave){
            com.ixvito.base.zk.zul.Messagebox.warn(msg[msgNum]);
            event.setContinuable(false);
            return;
        }
        // With descendant effects the user must confirm; cancelling through BeforeActionListener
        // stops the save.
        if(isAffectChildScope){
        	event.setConfirmListener(
            		Labels.getLabel("eip.setting.msg.autoDelAffectChildGroup", new Object[] {recordDeleteUnitScopeAffectChildList.toString()}),
            		new Messagebox.Button[] {Messagebox.Button.OK, Messagebox.Button.CANCEL }, 
            		new String[] { Labels.getLabel("base.btn.delete")}, 
            		Messagebox.Button.CANCEL, 
            		BeforeActionListener.INSTANCE);
        }
    }

    public void onSaveAllEntity$mgrableUnitScopeEbox(ForwardEvent evt) {
        try {
        SaveAllEntityEvent saevt = (SaveAllEntityEvent)evt.getOrigin();
        List<DirtyEntry> des =  saevt.getEntries();
        Date nowDate = new Date();
        MLMapBean mmb = (MLMapBean)groupForm.getCurrentEntity();
        String cfGroupId = (String) mmb.get("CF_GROUP_ID");
        String groupTreePath = (String) mmb.get("TREE_PATH");
        boolean isNeedReflashstDeleteEntities = false ;
        // Descendant whole-scope rows queued by the before-save handler are deleted first, by id.
        if(togetherDeleteCFUserScopeIds.length() > 0){
            dao.execute(new StringBuilder("DELETE FROM FWCORE.EIP_CFG_USER_SCOPE GUS WHERE GUS.CF_USER_SCOPE_ID IN ( ")
                .append(togetherDeleteCFUserScopeIds).append(" ) ").toString(), null);
        }
        for(DirtyEntry de : des){
            MapBean mb = (MapBean) de.getEntity();
            // Every entry that is not new is handled as a removal.
            if(de.isNewEntity() ){
                long id = dao.getNextSequence("FWCORE.EIP_CFG_USER_SCOPE$ID");
                mb.put("CF_USER_SCOPE_ID", id);
                mb.put("CF_GROUP_ID", cfGroupId);
                mb.put("UPDATE_USER_ID",userMB.get("USER_ID"));
                mb.put("UPDATE_DATE", nowDate);
                mb.putAsInitial("UPDATE_NM", userMB.get("NAME"));
                dao.create("FWCORE.EIP_CFG_USER_SCOPE", mb);
            }else{
                // Only a row whose id is listed whole in the exclude buffer skips the cascade below.
                if(! ("," + excludeDeleteCFUserScopeIds).contains("," + mb.get("CF_USER_SCOPE_ID") + ",")){
                    // The flag remembers that descendant rows may have changed, so a refresh is
                    // requested after commit.
                    isNeedReflashstDeleteEntities = true;
                    // The cascade removes descendant unit and person rows inside the removed unit,
                    // using the same matching rules as the before-save impact query.
                    dao.execute("DELETE FROM FWCORE.EIP_CFG_USER_SCOPE GUS22 WHERE EXISTS ( "
                    +"\tSELECT GUS.* "
                    +"\tFROM FWCORE.EIP_CFG_USER_SCOPE GUS "
                    +"\t\tLEFT JOIN FWCORE.EIP_USER U ON GUS.USER_ID = U.USER_ID "
                    +"\tWHERE ( :FACT_NO IS NULL "
                    +"\t\tOR (GUS.FACT_NO=:FACT_NO "
                    +"\t\t\tAND (:DEPT_NO IS NULL OR GUS.DEPT_NO = :DEPT_NO ) "
                    +"\t\t\tAND (:BRANCH_NO IS NULL OR GUS.BRANCH_NO = :BRANCH_NO ) ) "
                    +"\t\tOR ( U.FACT_NO =:FACT_NO "
                    +"\t\t\tAND(:DEPT_NO IS NULL OR U.LO_DEPT_NO IS NULL "
                    +"\t\t\t\tOR U.LO_DEPT_NO = :DEPT_NO ) "
                    +"\t\t\tAND (:BRANCH_NO IS NULL OR U.LO_BRANCH_NO IS NULL "
                    +"\t\t\t\tOR U.LO_BRANCH_NO = :BRANCH_NO ) ) ) "
                    +"\t\tAND EXISTS ( "
                    +"\t\t\tSELECT G1.* FROM FWCORE.EIP_CF_GROUP G1 "
                    +"\t\t\tWHERE G1.TREE_PATH LIKE :GROUP_TREE_PATH||'%' "
                    +"\t\t\tAND G1.TREE_PATH <>:GROUP_TREE_PATH "
                    +"\t\t\tAND G1. CF_GROUP_ID = GUS.CF_GROUP_ID ) "
                    +"\t\tAND GUS.CF_USER_SCOPE_ID = GUS22.CF_USER_SCOPE_ID ) "
                    ,MapUtils.newHashMap(new Object[]{"GROUP_TREE_PATH",groupTreePath
                        , "FACT_NO", mb.get("FACT_NO")
                        , "DEPT_NO", mb.get("DEPT_NO")
                        , "BRANCH_NO", mb.get("BRANCH_NO")}));
                }
                // The row itself is deleted by CF_USER_SCOPE_ID whether or not the cascade ran.
                dao.delete("FWCORE.EIP_CFG_USER_SCOPE", mb, new String[]{"CF_USER_SCOPE_ID"});
            }
          }
        dao.commit();
        // The refreshMgrablePerScopeEbox event is posted to this window only after a successful
        // commit and only if a cascade ran.
        if(isNeedReflashstDeleteEntities)
            Events.postEvent("refreshMgrablePerScopeEbox", this, null);
        } catch (Exception e) {
                dao.rollback();
                throw new UiException(e);
        }
    }

    public void refreshMgrablePerScopeEbox() throws SQLException{
        // Re-reads the persons list of the current group with the same statement and key typing as
        // onSelect$tree, replacing the model.
        String cfGroupId = (String)((MLMapBean)groupForm.getCurrentEntity()).get("CF_GROUP_ID");
        List<MapBean> userMemberBeans = dao.query(getSQL("mgrablePerScopeEbox")
                , MapUtils.newHashMap(new Object[]{"CF_GROUP_ID",cfGroupId}), 0, 0, true
                , MapUtils.newHashMap(new Object[]{"CF_USER_SCOPE_ID", Long.class}));
            mgrablePerScopeEbox.setModel(new ListModelList(userMemberBeans));
    }

    public void onRenderEntity$mgrableUnitScopeEbox(ForwardEvent evt) {
        RenderEntityEvent event = (RenderEntityEvent) evt.getOrigin();
        MapBean mb = (MapBean) event.getEntity();
        try {
            Elistitem item = (Elistitem) event.getContainer();
                String factNo = ((String) mb.get("FACT_NO"));
                // Saved rows (those with a CF_USER_SCOPE_ID) whose FACT_NO is blank are the whole
                // scope and get the layer's label in DISPLAY_FACT; other rows keep the label from
                // the query.
                if (StringUtils.isBlank(factNo) && mb.get("CF_USER_SCOPE_ID") != null) {
                    mb.putAsInitial("DISPLAY_FACT", isRootGroupLayer
                            ? Labels.getLabel("eip.setting.label.all")
                            : Labels.getLabel("eip.setting.label.sameParentScope"));
                    return;
                }

        } catch (Exception e) {
            throw new UiException(e);
        }
    }

    public void onBeforeAddEntity$authorizeCompScopeEbox(ForwardEvent evt) throws SQLException{
        BeforeAddEntityEvent event = (BeforeAddEntityEvent) evt.getOrigin();
        boolean isStopAdd = false;
        List<MapBean> datas = ((ListModelList) authorizeCompScopeEbox
                .getModel()).getInnerList();
        // An existing AS-PARENT row blocks any further company on this list.
        for (MapBean mb : datas) {
            if (mb.get("COMP_NO").equals(ASPARENT)) {
                String msg = Labels
                        .getLabel(isRootGroupLayer
                                ? "eip.setting.label.all"
                                : "eip.setting.label.sameParentScope");
                com.ixvito.base.zk.zul.Messagebox.warn(Labels
                        .getLabel("eip.setting.msg.existSameParentScope",new Object[]{msg}));
                event.setContinuable(false);
                return ;
            }
        }
        String parentGroupTreePath = isRootGroupLayer ? null
                : (String) ((MLMapBean)tree.getSelectedItem().getParentItem().getValue()).get("TREE_PATH");
        // Below the root layer some ancestor must have a company scope, checked here with flag
        // false.
        if (!isRootGroupLayer) {
            String reallyParentCompScope = PermissionUtils.getExistCfgCompScopeReallyGroupId(dao,parentGroupTreePath,false);
            if (reallyParentCompScope == null) {
                com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("eip.setting.msg.parentGroupNoSetUnitScope"
                            , new Object[]{Labels.getLabel("eip.setting.label.authorizeCompRange")}));
                event.setContinuable(false);
                return;
            }
        }
        // Existing company numbers become exclusions for the pick window's query.
        final List<MapBean> authorizeCompScopeBeans = ((ListModelList) authorizeCompScopeEbox.getModel()).getInnerList();
        final String excludeCompNos = MapBeanUtils.getExcludeIds(authorizeCompScopeBeans,
                "COMP_NO","CF_SCOPE_ID");
        AddCompanyWindow addCompWin = (AddCompanyWindow) Executions.createComponent(
                "cp:com/ixvito/eip/zk/zul/setting/addCompany.zul", null,
                null);
        try
                {
            addCompWin.setMainComp(this);
            addCompWin.setReturnMethodNm("setAddEntitiesToAuthorizeCompScopeEbox");
            //授權範圍原始供選列表的說明字樣為"系統中全公司"  ; 若有上層範圍 則為 "同上層公司範圍"
            addCompWin.setCompSourceLbValue(Labels.getLabel(isRootGroupLayer ?
                    "eip.setting.infoicon.allComp"
                    : "eip.setting.infoicon.authorizeCompSource"));
            // Root groups offer all companies; deeper groups offer the scope of the group
            // PermissionUtils returns for the parent path, this time with flag true.
            String reallyScopeGroupId = isRootGroupLayer ?
                    "A" :
                    //取出是父群組的最近有設定的授權公司範圍 群組代號
                    PermissionUtils.getExistCfgCompScopeReallyGroupId(
                      dao,parentGroupTreePath,true);
            String cfGroupId = (String)((MLMapBean)groupForm.getCurrentEntity()).get("CF_GROUP_ID");
            // The listener also gets this group's id so companies it already holds are left out.
            addCompWin.addEventListener("onAddCompanyWindowQuery",
                    new OnAddCompanyWindowQueryListener(dao, isRootGroupLayer,  reallyScopeGroupId, cfGroupId
                    	,excludeCompNos));
            addCompWin.addEventListener("onBeforeMoveItemToAddListArea",
                    new BeforeMoveItemToAddListAreaListener("COMP_NO", "COMP_EN"));
            List<MapBean> iniBeans = new ArrayList();
            // Pseudo first row: COMP_NO null for display and SAVE_COMP_NO AS-PARENT for storage;
            // setAddEntitiesToAuthorizeCompScopeEbox swaps them.
            MLMapBean asSameParentScope = new MLMapBean();
            asSameParentScope.put("COMP_NO", null);
            //保存使用key為SAVE_COMP_NO 來做保存, ASPARENT 代表上層授權公司範圍
            asSameParentScope.put("SAVE_COMP_NO", ASPARENT);
            asSameParentScope.put("DISPLAY_AREA", null);
            asSameParentScope.put("COMP_EN",
                    isRootGroupLayer
                    ? Labels.getLabel(
                    "eip.setting.label.all") : Labels.getLabel(
                    "eip.setting.label.sameParentScope"));
            iniBeans.add(0, asSameParentScope);
            addCompWin.setOnCreateShowBeans(iniBeans);
            addCompWin.doModal();
            // The default add is stopped; rows come back through the named callback.
            event.setContinuable(false);
        } catch (Exception e)
                {
            throw new UiException(e);
        }
    }


    public void setAddEntitiesToAuthorizeCompScopeEbox(Event evt) {
        List<MapBean> beans = (List<MapBean>) evt.getData();
        List<MapBean> newBeans = new ArrayList();
        for (MapBean mb : beans) {
            MapBean newBean = new MapBean();
            newBean = mb.clone(mb.getColNames());
            // 授權供選範圍會使用COMP_NO 鍵當作公司代碼, 此ebox 則為授權範圍名稱, 所以換掉
            Object compNo = newBean.get("COMP_NO");
            Object saveCompNo = newBean.get("SAVE_COMP_NO");
            newBean.put("COMP_NO", null);
            // After the swap COMP_NO holds what will be saved: a picked company C1 stays C1 and
            // the pseudo row becomes AS-PARENT, while SHOW_COMP_NO keeps the window's value, null
            // for the pseudo row.
            newBean.put("COMP_NO", saveCompNo);
            newBean.putAsInitial("SHOW_COMP_NO", compNo);
            newBean.putAsInitial("SAVE_COMP_NO", null);
            newBeans.add(newBean);
        }
        authorizeCompScopeEbox.addEntities(newBeans);
    }

	/**
	 * Comma-joined CF_SCOPE_ID list of descendant AS-PARENT rows to delete up front. The company
	 * and factory handlers share it: each before-save empties it and its matching save reads it.
	 */
	private StringBuilder deleteCfScopeIds = new StringBuilder();

	@SuppressWarnings("unchecked")
	public void onBeforeSaveAllEntity$authorizeCompScopeEbox(
			ForwardEvent forwardEvent) throws SQLException {

		final BeforeSaveAllEntityEvent event =
				(BeforeSaveAllEntityEvent) forwardEvent.getOrigin();
		String groupTreePath = (String)
				((MLMapBean)groupForm.getCurrentEntity()).get("TREE_PATH");
		// Emptied at the start so rows queued by the other list's handlers or an earlier save are
		// not deleted here.
		deleteCfScopeIds.delete(0, deleteCfScopeIds.length());

		boolean isStopSave = false;
		boolean isAffectChildScope = false;
		StringBuilder recordDeleteCompNos = new StringBuilder();
		StringBuilder recordDeleteCompNms = new StringBuilder();
		StringBuilder recordDeleteCompScopeAffectChildList = new StringBuilder();
		int deleteCompAffectChildNum = 1;
		int msgNum = -1;

		List<MapBean> orgDatas = (List<MapBean>) ((ListModelList)authorizeCompScopeEbox
				.getModel()).getInnerList();
		List<DirtyEntry> dirtyDatas = event.getEntries();
		// countAdd counts new entries; an AS-PARENT addition is refused when original rows outside
		// this change remain (message 1) or when anything else is added with it (message 0).
		int countAdd = 0;
		for (DirtyEntry tempE : dirtyDatas)
			if (tempE.isNewEntity()) countAdd++;
		for (int d = 0; d < dirtyDatas.size(); d++) {
			DirtyEntry dirty = dirtyDatas.get(d);
			if (dirty.isNewEntity()) {
				MLMapBean dirtyTempBean = (MLMapBean) dirty.getEntity();
				// Only AS-PARENT additions are checked; ordinary companies were already filtered
				// by the pick window.
				if (dirtyTempBean.get("COMP_NO").equals(ASPARENT)) {
					// other scope entries exist besides the changed ones
					if (orgDatas.size() - dirtyDatas.size() > 0) {
						msgNum = 1;
						isStopSave = true;
						break;
					} else if (countAdd > 1) { // more than one new entry
						msgNum = 0;
						isStopSave = true;
						break;
					}
				}
			} else if (dirty.isDeleteEntity()) {
				MLMapBean dirtyOrgBean = (MLMapBean) dirty.getEntity();
				// to be affect group list
				String deleteCompNo = (String) dirtyOrgBean.get("COMP_NO");
				// Deleted company numbers are quoted with inner quotes doubled, so O'K becomes
				// 'O''K', because the list is pasted into a NOT IN clause below.
				recordDeleteCompNos.append(
						new StringBuilder("'").append(String.valueOf(deleteCompNo).replace("'", "''")).append("',").toString());
				recordDeleteCompNms.append(dirtyOrgBean.get("COMP*") + ", ");
				// Affected rows are descendant company rows (FACT_NO null) with the same company;
				// deleting AS-PARENT affects all of them.
				List<MLMapBean> affectListBeans = dao.query(
						"SELECT GCS.COMP_NO,G.NAME_EN,G.NAME_ZH_TW , " +
						"	CASE WHEN GCS.COMP_NO ='AS-PARENT' " +
						"		THEN '同上層範圍' ELSE C.COMP_NM " +
						"		END AS COMP_ZH_TW , " +
						"	CASE WHEN GCS.COMP_NO ='AS-PARENT' " +
						"		THEN 'The same as the parent range' ELSE C.COMP_ENG_NM " +
						"		END AS COMP_EN , " +
						"	CASE WHEN GCS.COMP_NO ='AS-PARENT' " +
						"		THEN 'Y' ELSE 'N' END AS IS_AS_PARENT, " +
						"	G.NAME_ZH_CN , G.NAME_VI_VN,G.NAME_IN_ID, " +
						"	G.NAME_JA_JP , G.NAME_KO_KR FROM FWCORE.EIP_CF_GROUP G " +
						"	INNER JOIN FWCORE.EIP_CFG_CF_SCOPE GCS " +
						"		ON G.CF_GROUP_ID = GCS.CF_GROUP_ID " +
						"	LEFT JOIN FWCORE.FA_COMP C ON GCS.COMP_NO = C.COMP_NO " +
						"WHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " +
						"	AND G.TREE_PATH <> :GROUP_TREE_PATH " +
						"	AND GCS.FACT_NO IS NULL " +
						"	AND ( :COMP_NO = 'AS-PARENT' OR GCS.COMP_NO = :COMP_NO )" +
						"ORDER BY G.TREE_PATH ",
						MapUtils.newHashMap(
								"GROUP_TREE_PATH", groupTreePath,
								"COMP_NO", deleteCompNo),
						-1, -1, true, null, MLMapBean.class);
				// Any affected descendant makes this save ask for confirmation.
				if (affectListBeans.size() > 0) {
					isAffectChildScope = true;
					// A single company gives one numbered line naming the affected groups;
					// AS-PARENT gives a nested list grouped by group.
					if (!deleteCompNo.equals(ASPARENT)) {
						StringBuilder affectGroupList = new StringBuilder();
						for (MLMapBean affectBean : affectListBeans) {
							affectGroupList.append(affectBean.get("NAME*"));
							affectGroupList.append(", ");
						}
						if (deleteCompAffectChildNum > 1)
							recordDeleteCompScopeAffectChildList.append("\n");
						recordDeleteCompScopeAffectChildList.append(Labels.getLabel(
								"eip.setting.msg.ifDeleteWillAlsoDelete2", new Object[] {
										deleteCompAffectChildNum, dirtyOrgBean.get("COMP*"),
										affectGroupList.subSequence(0, affectGroupList.length() - 2),
										dirtyOrgBean.get("COMP*")
								}));
						deleteCompAffectChildNum++;
					} else { // AS-PARENT 層層都會被影響
						int deleteAsParentCompNum = 1;
						StringBuilder affectGroupList = new StringBuilder();
						StringBuilder affectCompNms = new StringBuilder();
						String tempGroupNm = (String) affectListBeans.get(0).get("NAME*");
						int i = 0;
						int beanSize = affectListBeans.size();
						while (true) {
							MLMapBean affectBean = affectListBeans.get(i);
							if (!tempGroupNm.equals(affectBean.get("NAME*"))) {
								affectGroupList.append("\n\t");
								affectGroupList.append(Labels.getLabel(
									"eip.setting.msg.whatInWhatChileGroups", new Object[] {
										deleteAsParentCompNum,
										tempGroupNm,
										affectCompNms.substring(0, affectCompNms.length() - 2)
									}));
								tempGroupNm = (String) affectBean.get("NAME*"); // change group
								deleteAsParentCompNum++;
								affectCompNms.delete(0, affectCompNms.length());
							}
							affectCompNms.append(affectBean.get("COMP*"));
							affectCompNms.append(", ");
							if (++i == beanSize) { // last one
								affectGroupList.append("\n\t");
								affectGroupList.append(Labels.getLabel(
										"eip.setting.msg.whatInWhatChileGroups", new Object[] {
											deleteAsParentCompNum,
											tempGroupNm,
											affectCompNms.substring(0, affectCompNms.length() - 2)
										}));
							}
							if (i >= beanSize) break;
						}
						// The AS-PARENT paragraph is not numbered through
						// deleteCompAffectChildNum, unlike single-company paragraphs.
						recordDeleteCompScopeAffectChildList.append(Labels.getLabel(
								"eip.setting.msg.ifDeleteWillAlsoDelete3", new Object[]{
									dirtyOrgBean.get("COMP*"),
									affectGroupList.toString()
								}));
						affectGroupList.delete(0, affectGroupList.length());
					}
				}
			}
		}
		// Only runs when no AS-PARENT row is being deleted. Deleting an AS-PARENT row already
		// removes every child company scope (the COMP_NO condition in the queries matches all rows), so
		// the inherited-scope check would add nothing.
		if (recordDeleteCompNos.length() > 0 &&
				!recordDeleteCompNos.toString().matches(
						new StringBuilder(".*").append(ASPARENT).append(".*").toString())) {
			// check if affect AS-PARENT(same as parent) is affect no same parent scope & is asParent records first;
			recordDeleteCompNos.deleteCharAt(recordDeleteCompNos.length() - 1); // delete last comma
			// Descendant AS-PARENT rows whose parent group keeps no company rows other than the
			// deleted ones are queued for deletion as well.
			List<MLMapBean> affectListBeans = dao.query(new StringBuilder(
					"SELECT GCS.CF_SCOPE_ID , " +
					"	G.NAME_EN,G.NAME_ZH_TW , " +
					"	G.NAME_ZH_CN , G.NAME_VI_VN, " +
					"	G.NAME_JA_JP , G.NAME_KO_KR, " +
					"	G.NAME_IN_ID FROM FWCORE.EIP_CF_GROUP G " +
					"	INNER JOIN FWCORE.EIP_CFG_CF_SCOPE GCS " +
					"		ON G.CF_GROUP_ID = GCS.CF_GROUP_ID " +
					"WHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " +
					"	AND G.TREE_PATH <> :GROUP_TREE_PATH " +
					"	AND GCS.COMP_NO = 'AS-PARENT' " +
					"	AND( SELECT COUNT(PGCS.CF_SCOPE_ID) " +
					"		FROM FWCORE.EIP_CFG_CF_SCOPE PGCS " +
					"		WHERE PGCS.CF_GROUP_ID = G.PARENT_ID " +
					"	AND PGCS.COMP_NO NOT IN ( ").append(recordDeleteCompNos).append(
					" ) )=0 ").append(
					"ORDER BY G.TREE_PATH ").toString(),
					MapUtils.newHashMap(
							"GROUP_TREE_PATH", groupTreePath),
					-1, -1, true,
					MapUtils.newHashMap("CF_SCOPE_ID", Long.class),
					MLMapBean.class);
			// Each queued row also adds its group name to the message.
			if (affectListBeans.size() > 0) {
				StringBuilder affectGroupNm = new StringBuilder();
				for (MLMapBean bean : affectListBeans) {
					affectGroupNm.append(bean.get("NAME*"));
					affectGroupNm.append(", ");
					deleteCfScopeIds.append(bean.get("CF_SCOPE_ID") + ",");
				}
				// first efficient group but now just delete group we can also delete this 祖上範圍群組
				List<MLMapBean> affectListBeans2 = dao.query(
						"SELECT PGCS.CF_SCOPE_ID AS PCF_SCOPE_ID, " +
					    "	GCS.CF_SCOPE_ID ,	G.NAME_EN,G.NAME_ZH_TW , " +
					    "	G.NAME_ZH_CN , G.NAME_VI_VN, " +
					    "	G.NAME_JA_JP , G.NAME_KO_KR, " +
					    "	G.NAME_IN_ID FROM FWCORE.EIP_CF_GROUP G " +
					    "	INNER JOIN FWCORE.EIP_CFG_CF_SCOPE GCS " +
					    "		ON G.CF_GROUP_ID = GCS.CF_GROUP_ID AND GCS.COMP_NO = 'AS-PARENT' " +
					    "	INNER JOIN FWCORE.EIP_CFG_CF_SCOPE PGCS " +
					    "		ON G.PARENT_ID = PGCS.CF_GROUP_ID AND PGCS.COMP_NO = 'AS-PARENT' " +
					    "WHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " +
					    "	AND G.TREE_PATH <> :GROUP_TREE_PATH " +
					    "ORDER BY G.TREE_PATH ",
					    MapUtils.newHashMap(
					    		"GROUP_TREE_PATH", groupTreePath),
					    -1, -1, true,
					    MapUtils.newHashMap("CF_SCOPE_ID", Long.class),
					    MLMapBean.class);
				// Children that are AS-PARENT under an AS-PARENT parent join when the parent's row
				// is already queued; ORDER BY TREE_PATH lists parents first, so deeper chains are
				// followed.
				for (MLMapBean bean2 : affectListBeans2) {
					String parentCfScopeId = bean2.get("PCF_SCOPE_ID").toString();
					// whole-id match against the comma separated id list
					if (("," + deleteCfScopeIds).contains("," + parentCfScopeId + ",")) {
						deleteCfScopeIds.append(bean2.get("CF_SCOPE_ID") + ",");
						affectGroupNm.append(bean2.get("NAME*"));
						affectGroupNm.append(", ");
					}
				}
				// The trailing comma is dropped because the save pastes the list into an IN
				// clause.
				deleteCfScopeIds.deleteCharAt(deleteCfScopeIds.length() - 1);
				// With earlier paragraphs the inherited effects become one more numbered line;
				// otherwise they form the first, naming the deleted companies.
				if (isAffectChildScope) {
					recordDeleteCompScopeAffectChildList.append("\n");
					recordDeleteCompScopeAffectChildList.append(Labels.getLabel(
							"eip.setting.msg.andAlsoDeleteAsParentList", new Object[] {
								deleteCompAffectChildNum,
								affectGroupNm.substring(0, affectGroupNm.length() - 2)
							}));
				} else {
					isAffectChildScope = true;
					recordDeleteCompScopeAffectChildList.append(Labels.getLabel(
							"eip.setting.msg.ifDeleteWillAlsoDelete2", new Object[] {
								deleteCompAffectChildNum,
								recordDeleteCompNms.substring(
										0, recordDeleteCompNms.length() - 2),
								affectGroupNm.substring(0, affectGroupNm.length() - 2),
								Labels.getLabel("eip.setting.label.sameParentScope")
							}));
				}
			}
		}
		// Only messages 0 and 1 exist for this list.
		if (isStopSave) {
			String asParent = Labels.getLabel(isRootGroupLayer ? "eip.setting.label.all"
					: "eip.setting.label.sameParentScope");
			String[] msg = new String[] {
					Labels.getLabel("eip.setting.msg.existSameParentScope",
							new Object[] {
								asParent
							}),
					Labels.getLabel("eip.setting.msg.existRoleScopeNoAddAll",
							new Object[] {
								asParent
							})
			};
			com.ixvito.base.zk.zul.Messagebox.warn(msg[msgNum]);
			event.setContinuable(false);
		} else if (isAffectChildScope) {
			// The confirm is asked only when no blocking problem was found.
			event.setConfirmListener(
					Labels.getLabel("eip.setting.msg.autoDelAffectChildGroup",
							new Object[] {
								recordDeleteCompScopeAffectChildList.toString()
							}),
					new Messagebox.Button[] { Messagebox.Button.OK, Messagebox.Button.CANCEL },new String[] { Labels
							.getLabel("base.btn.delete") }, Messagebox.Button.CANCEL, BeforeActionListener.INSTANCE);
		}
	}

	public void onSaveAllEntity$authorizeCompScopeEbox(ForwardEvent forwardEvent) {
		try {
			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			MLMapBean groupBean = (MLMapBean)groupForm.getCurrentEntity();
			String cfGroupId = (String) groupBean.get("CF_GROUP_ID");
			String groupTreePath = (String) groupBean.get("TREE_PATH");
			Date nowDate = new Date();
			// Queued AS-PARENT rows are deleted first, by id.
			if (deleteCfScopeIds.length() > 0)
				dao.execute(new StringBuilder(
						"DELETE FROM FWCORE.EIP_CFG_CF_SCOPE GCS ")
						.append("WHERE GCS.CF_SCOPE_ID IN ( ").append(
								deleteCfScopeIds).append(" ) ")
						.toString(), null);
			for (DirtyEntry entry : entries) {
				MapBean bean = (MapBean) entry.getEntity();
				// New rows get a sequence id, this group's id and audit columns.
				if (entry.isNewEntity()) {
					long id = dao.getNextSequence("FWCORE.EIP_CFG_CF_SCOPE$ID");
					bean.put("CF_SCOPE_ID", id);
					bean.put("CF_GROUP_ID", cfGroupId);
					bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
					bean.put("UPDATE_DATE", nowDate);
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
					dao.create("FWCORE.EIP_CFG_CF_SCOPE", bean);
				} else {
					// Before a scope row is removed, every matching scope in descendant groups is
					// removed too. An AS-PARENT row matches all descendant company scopes, while any other
					// company matches only rows for that company.
					dao.execute(
							"DELETE FROM FWCORE.EIP_CFG_CF_SCOPE GCS2 " +
							"WHERE EXISTS ( " +
							"	SELECT G.* FROM FWCORE.EIP_CF_GROUP G " +
							"		INNER JOIN FWCORE.EIP_CFG_CF_SCOPE GCS ON G.CF_GROUP_ID = GCS.CF_GROUP_ID " +
							"	WHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " +
							"		AND G.TREE_PATH <> :GROUP_TREE_PATH " +
							"		AND ( :COMP_NO = 'AS-PARENT' OR GCS.COMP_NO = :COMP_NO ) " +
							"		AND GCS.FACT_NO IS NULL " +
							"		AND GCS2.CF_SCOPE_ID = GCS.CF_SCOPE_ID ) ",
							MapUtils.newHashMap(
									"GROUP_TREE_PATH", groupTreePath,
									"COMP_NO", bean.get("COMP_NO")));
					dao.delete("FWCORE.EIP_CFG_CF_SCOPE", bean, new String[] {"CF_SCOPE_ID"});
				}
			}
			dao.commit();
		} catch (Exception e) {
			dao.rollback();
			throw new UiException(e);
		}
	}

	public void onRenderEntity$authorizeCompScopeEbox(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		try {
			MapBean bean = (MapBean) event.getEntity();
			String compNo = (String) bean.get("COMP_NO");
			// AS-PARENT rows show the layer label in COMP_EN and no company number.
			if (compNo.equals(ASPARENT)) {
				bean.putAsInitial("COMP_EN", isRootGroupLayer ?
						Labels.getLabel("eip.setting.label.all") :
						Labels.getLabel("eip.setting.label.sameParentScope"));
				bean.putAsInitial("SHOW_COMP_NO", null);
			}
		} catch (Exception e) {
			throw new UiException(e);
		}
	}
	
	public void onBeforeAddEntity$authorizeFactScopeEbox( final ForwardEvent evt ) throws SQLException {
		BeforeAddEntityEvent e = (BeforeAddEntityEvent) evt.getOrigin();
		boolean isStopAdd = false;
		List<MapBean> datas = ((ListModelList<MapBean>) authorizeFactScopeEbox.getModel()).getInnerList();
		// An existing AS-PARENT row blocks any further factory on this list.
		for( MapBean bean : datas ) {
			if( bean.get("FACT_NO").equals(ASPARENT) ) {
				String msg = Labels.getLabel( isRootGroupLayer ? "eip.setting.label.all" : "eip.setting.label.sameParentScope" );
				com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("eip.setting.msg.existSameParentScope", new Object[]{msg}) );
				e.setContinuable(false);
				return;
			}
		}
		
		String parentGroupTreePath = isRootGroupLayer ? null : (String) ((MLMapBean)tree.getSelectedItem().getParentItem().getValue()).get("TREE_PATH");
		//取得父階群組是否有權限範圍對象設定
		if( !isRootGroupLayer ) {
			// Below the root layer some ancestor must have a factory scope, checked here with flag
			// false.
			String reallyParentUnitScope =
					PermissionUtils.getExistCfgFactScopeReallyGroupId(dao, parentGroupTreePath, false);
			if( reallyParentUnitScope == null ) {
				com.ixvito.base.zk.zul.Messagebox.warn(
						Labels.getLabel("eip.setting.msg.parentGroupNoSetUnitScope",
								new Object[]{Labels.getLabel("eip.setting.label.authorizeFactRange")}));
				e.setContinuable(false);
				return;
			}
		}

		List<MapBean> authorizeFactScopeBeans = ((ListModelList<MapBean>) authorizeFactScopeEbox.getModel()).getInnerList();
		String excludeFactNos = MapBeanUtils.getExcludeIds( authorizeFactScopeBeans, "FACT_NO", "CF_SCOPE_ID" );
		AddFactoryWindow addFactWin = (AddFactoryWindow)Executions.createComponent(
				"cp:com/ixvito/eip/zk/zul/setting/addFactory.zul", null, null);
		
		addFactWin.setMainComp(this);
		addFactWin.setReturnMethodNm("setAddEntitiesToAuthorizeFactScopeEbox");
		
		addFactWin.setFactSourceLbValue( Labels.getLabel( isRootGroupLayer ?
				"eip.setting.infoicon.allFact" : "eip.setting.infoicon.authorizeFactSource") );

		// Root groups offer all factories; deeper groups the scope of the group returned for the
		// parent path with flag true.
		final String reallyScopeGroupId = isRootGroupLayer ? "A" : PermissionUtils.getExistCfgFactScopeReallyGroupId(
				dao, parentGroupTreePath, true );
		
		String cfGroupId = (String) ((MLMapBean)groupForm.getCurrentEntity()).get("CF_GROUP_ID");
		addFactWin.addEventListener("onAddFactoryWindowQuery",
				new OnAddFactoryWindowQueryListener( dao, isRootGroupLayer, reallyScopeGroupId,
															cfGroupId, excludeFactNos ));
		addFactWin.addEventListener("onBeforeMoveItemToAddListArea",
				new BeforeMoveItemToAddListAreaListener("FACT_NO","FACT_EN"));
		
		List<MapBean> iniBeans = new ArrayList<MapBean>();
		// Pseudo first row: FACT_NO null for display and SAVE_FACT_NO AS-PARENT for storage,
		// swapped on return.
		MLMapBean asSameParentScope = new MLMapBean();
		asSameParentScope.put( "FACT_NO", null);
		asSameParentScope.put( "SAVE_FACT_NO", ASPARENT);
		asSameParentScope.put( "DISPLAY_AREA",null );
		if( isRootGroupLayer ) {
			asSameParentScope.put( "FACT_EN",Labels.getLabel("eip.setting.label.all"));
		} else {
			asSameParentScope.put( "FACT_EN",Labels.getLabel("eip.setting.label.sameParentScope"));
		}
		iniBeans.add( 0 , asSameParentScope );
		
		addFactWin.setOnCreateShowBeans( iniBeans );
		addFactWin.doModal();
		e.setContinuable(false);
	}

	public void setAddEntitiesToAuthorizeFactScopeEbox( Event event ) {
		List<MapBean> beans = (List<MapBean>)event.getData();
		List<MapBean> newBeans = new ArrayList<MapBean>();
		for( MapBean bean : beans ) {
			MapBean newBean = new MapBean();
			newBean = (MapBean)bean.clone( bean.getColNames() );
			Object factNo = newBean.get("FACT_NO");
			Object saveFactNo = newBean.get("SAVE_FACT_NO");
			newBean.put( "FACT_NO", null);
			// After the swap FACT_NO holds the saved value, AS-PARENT for the pseudo row, and
			// SHOW_FACT_NO keeps the window's value.
			newBean.put( "FACT_NO", saveFactNo);
			newBean.putAsInitial( "SAVE_FACT_NO", null);
			newBean.putAsInitial( "SHOW_FACT_NO", factNo);
			newBeans.add( newBean );
		}
		authorizeFactScopeEbox.addEntities( newBeans );
	}
	public void onBeforeSaveAllEntity$authorizeFactScopeEbox( final ForwardEvent evt ) throws SQLException {
		BeforeSaveAllEntityEvent e = (BeforeSaveAllEntityEvent) evt.getOrigin();
		String groupTreePath = (String) ((MLMapBean)groupForm.getCurrentEntity()).get("TREE_PATH");
		// Emptied first because the company handlers share this buffer.
		deleteCfScopeIds.delete(0, deleteCfScopeIds.length() );
		boolean isStopSave = false;
		String[] msg = null;
		boolean isAffectChildScope = false;
		StringBuilder recordDeleteFactNos = new StringBuilder();
		StringBuilder recordDeleteFactNms = new StringBuilder();
		StringBuilder recordDeleteCompScopeAffectChildList = new StringBuilder();
		int deleteFactAffectChildNum = 1;
		int msgNum = -1;
		List<MapBean> orgDatas = ((ListModelList<MapBean>) authorizeFactScopeEbox.getModel()).getInnerList();
		List<DirtyEntry> dirtyDatas = e.getEntries();
		// countAdd feeds the same AS-PARENT rules as in the company list.
		int countAdd = 0;
		for( DirtyEntry tempE : dirtyDatas ) {
			if( tempE.isNewEntity() ) {
				countAdd++;
			}
		}
		
		//檢核  刪除表格(原DATAS),存檔表格(dirtyDatas)
		for( int d=0; d<dirtyDatas.size(); d++ ) {
			DirtyEntry dirty = dirtyDatas.get(d);
			if( dirty.isNewEntity() ) {
				MLMapBean dirtyTempBean = (MLMapBean)dirty.getEntity();
				// An AS-PARENT addition fails with message 1 when original rows outside this
				// change remain, or with message 0 alongside any other addition.
				if( dirtyTempBean.get("FACT_NO").equals(ASPARENT) ) {
					if( orgDatas.size() - dirtyDatas.size() > 0 ) {
						//有刪除其他資料
						isStopSave = true;
						msgNum = 1;
						break;
					} else if( countAdd > 1 ) {
						isStopSave = true;
						msgNum = 0;
						break;
					}
				}
			} else if( dirty.isDeleteEntity() ) {
				MLMapBean dirtyOrgBean = (MLMapBean)dirty.getEntity();
				String deleteFactNo = (String) dirtyOrgBean.get("FACT_NO");
				// quotes are doubled because the value is placed inside a SQL literal
				recordDeleteFactNos.append( "'"+(deleteFactNo == null ? null : deleteFactNo.replace("'", "''"))+"'," );
				// Names of deleted factories are kept for the message used when only inherited
				// effects are found.
				recordDeleteFactNms.append( dirtyOrgBean.get( "FACT*" )+ ", " );

				//AS PARENT群組
				List<MLMapBean> affectListBeans = dao.query(
						"SELECT GCS.FACT_NO,G.NAME_EN,G.NAME_ZH_TW , " +
						"	CASE WHEN GCS.FACT_NO ='AS-PARENT' " +
						"		THEN 'The same as the parent range' ELSE F.FACT_ENG_NAME " +
						"		END AS FACT_EN , " +
						"	CASE WHEN GCS.FACT_NO ='AS-PARENT' " +
						"		THEN '同上層範圍 ' ELSE F.FACT_NAME " +
						"		END AS FACT_ZH_TW , " +
						"	G.NAME_ZH_CN , G.NAME_VI_VN,G.NAME_IN_ID, " +
						"	G.NAME_JA_JP , G.NAME_KO_KR FROM FWCORE.EIP_CF_GROUP G " +
						"	INNER JOIN FWCORE.EIP_CFG_CF_SCOPE GCS " +
						"		ON G.CF_GROUP_ID = GCS.CF_GROUP_ID " +
						"	LEFT JOIN FWCORE.FA_FACT F ON GCS.FACT_NO = F.FACT_NO " +
						"WHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " +
						"	AND G.TREE_PATH <> :GROUP_TREE_PATH " +
						"	AND GCS.COMP_NO IS NULL " +
						"	AND ( :FACT_NO = 'AS-PARENT' OR GCS.FACT_NO = :FACT_NO )" +
						"ORDER BY G.TREE_PATH " ,
						MapUtils.newHashMap( new Object[]{
							"GROUP_TREE_PATH", groupTreePath,
							"FACT_NO", deleteFactNo
						}) ,-1, -1, true, null, MLMapBean.class);

				// Affected rows are descendant factory rows (COMP_NO null) for the same factory,
				// or all of them when AS-PARENT is deleted.
				if( affectListBeans.size() > 0 ) {
					
					isAffectChildScope = true;  //刪除群組狀況檢核 一起用confirm
					// A single factory gives one numbered line; AS-PARENT gives a nested list
					// grouped by descendant group.
					if( !deleteFactNo.equals( ASPARENT ) ) {
						//預顯示會刪的子範圍
							StringBuilder affectGroupList = new StringBuilder();
							for( MLMapBean affectBean : affectListBeans ) {
								affectGroupList.append( affectBean.get("NAME*") );
								affectGroupList.append( ", " );
							}
							if( deleteFactAffectChildNum > 1 ) {
								recordDeleteCompScopeAffectChildList.append( "\n" );
							}
							recordDeleteCompScopeAffectChildList.append(
									Labels.getLabel( "eip.setting.msg.ifDeleteWillAlsoDelete2",
											new Object[]{ deleteFactAffectChildNum,
														dirtyOrgBean.get("FACT*"),
														affectGroupList.subSequence(0, affectGroupList.length()-2),
														dirtyOrgBean.get("FACT*") }));
							deleteFactAffectChildNum++;
					} else {

						int deleteAsParentFactNum=1;
						StringBuilder affectGroupList = new StringBuilder();
						StringBuilder affectFactNms = new StringBuilder();
						String tempGroupNm = (String) affectListBeans.get(0).get("NAME*");
						int i = 0;int beanSize = affectListBeans.size();
						// Same grouping as the company branch, written as a do-while; the list is
						// non-empty here, so the body runs at least once.
						do {
							MLMapBean affectBean = affectListBeans.get(i);
							if( !tempGroupNm.equals( affectBean.get("NAME*")) ) {
								affectGroupList.append( "\n\t" );
								affectGroupList.append(
										Labels.getLabel("eip.setting.msg.whatInWhatChileGroups",
												new Object[]{ deleteAsParentFactNum, tempGroupNm,
														affectFactNms.substring(0 , affectFactNms.length()-2)
													})
										);
								tempGroupNm = (String) affectBean.get("NAME*");
								deleteAsParentFactNum++;
								affectFactNms.delete(0, affectFactNms.length() );
							}
							affectFactNms.append( affectBean.get("FACT*") );
							affectFactNms.append( ", " );

							i++;
							if( i==beanSize ) {
								affectGroupList.append( "\n\t" );
								affectGroupList.append(
									Labels.getLabel("eip.setting.msg.whatInWhatChileGroups",
											new Object[]{ deleteAsParentFactNum, tempGroupNm,
													affectFactNms.substring(0 , affectFactNms.length()-2)
												})
									);
							}
						} while( i<beanSize );

						recordDeleteCompScopeAffectChildList.append(
								Labels.getLabel( "eip.setting.msg.ifDeleteWillAlsoDelete3",
										new Object[]{ dirtyOrgBean.get("FACT*"),
													affectGroupList.toString() }));
						affectGroupList.delete(0, affectGroupList.length() );
					}
				}
				
				
			}
		}

		// Skipped when an AS-PARENT row is deleted, as in the company handler; the regex looks for
		// the literal anywhere in the quoted list.
		if( recordDeleteFactNos.length() > 0 &&
				!recordDeleteFactNos.toString().matches( ".*"+ASPARENT+".*" ) ) {
			recordDeleteFactNos.deleteCharAt( recordDeleteFactNos.length()-1 );
			// Descendant AS-PARENT factory rows whose parent keeps no factory rows besides the
			// deleted ones are queued for deletion.
			List<MLMapBean> affectListBeans = dao.query(
					"SELECT GCS.CF_SCOPE_ID , " +
					"	G.NAME_EN,G.NAME_ZH_TW , " +
					"	G.NAME_ZH_CN , G.NAME_VI_VN, " +
					"	G.NAME_JA_JP , G.NAME_KO_KR, " +
					"	G.NAME_IN_ID FROM FWCORE.EIP_CF_GROUP G " +
					"	INNER JOIN FWCORE.EIP_CFG_CF_SCOPE GCS " +
					"		ON G.CF_GROUP_ID = GCS.CF_GROUP_ID " +
					"WHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " +
					"	AND G.TREE_PATH <> :GROUP_TREE_PATH " +
					"	AND GCS.FACT_NO = 'AS-PARENT' " +
					"	AND( SELECT COUNT(PGCS.CF_SCOPE_ID) " +
					"		FROM FWCORE.EIP_CFG_CF_SCOPE PGCS " +
					"		WHERE PGCS.CF_GROUP_ID = G.PARENT_ID " +
					"	AND PGCS.FACT_NO NOT IN ( " + recordDeleteFactNos + " ) )=0 " +
					"ORDER BY G.TREE_PATH " ,
					MapUtils.newHashMap( new Object[]{
						"GROUP_TREE_PATH", groupTreePath
					}), -1, -1, true,
					MapUtils.newHashMap( new Object[]{ "CF_SCOPE_ID", Long.class }),
					MLMapBean.class);

			// Each queued row adds its group name to the message.
			if( affectListBeans.size() > 0 ) {
				StringBuilder affectGroupNm = new StringBuilder();
				for( MLMapBean bean :affectListBeans ) {
					affectGroupNm.append( bean.get("NAME*") );
					affectGroupNm.append( ", " );
					deleteCfScopeIds.append( bean.get("CF_SCOPE_ID")+","  );
				}

				// Child AS-PARENT rows under an AS-PARENT parent are fetched so whole chains can
				// be followed in the loop below.
				List<MLMapBean> affectListBeans2 = dao.query(
							"SELECT PGCS.CF_SCOPE_ID AS PCF_SCOPE_ID, " +
							"	GCS.CF_SCOPE_ID ," +
							"	G.NAME_EN,G.NAME_ZH_TW , " +
							"	G.NAME_ZH_CN , G.NAME_VI_VN, " +
							"	G.NAME_JA_JP , G.NAME_KO_KR, " +
							"	G.NAME_IN_ID FROM FWCORE.EIP_CF_GROUP G " +
							"	INNER JOIN FWCORE.EIP_CFG_CF_SCOPE GCS " +
							"		ON G.CF_GROUP_ID = GCS.CF_GROUP_ID AND GCS.FACT_NO = 'AS-PARENT' " +
							"	INNER JOIN FWCORE.EIP_CFG_CF_SCOPE PGCS " +
							"		ON G.PARENT_ID = PGCS.CF_GROUP_ID AND PGCS.FACT_NO = 'AS-PARENT' " +
							"WHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " +
							"	AND G.TREE_PATH <> :GROUP_TREE_PATH " +
							"ORDER BY G.TREE_PATH " ,
							MapUtils.newHashMap( new Object[]{
								"GROUP_TREE_PATH", groupTreePath
							}), -1, -1, true,
							MapUtils.newHashMap( new Object[]{ "CF_SCOPE_ID", Long.class }),
							MLMapBean.class);
				// This second pass adds grandchildren whose AS-PARENT row hangs under an already
				// collected parent AS-PARENT row. It relies on ORDER BY TREE_PATH so parents are
				// seen before children. The match compares whole ids in the comma list.
				for( MLMapBean bean2 : affectListBeans2 ) {
					String parentCfScopeId = bean2.get("PCF_SCOPE_ID").toString();
					if( ("," + deleteCfScopeIds).contains("," + parentCfScopeId + ",") ) {
						deleteCfScopeIds.append( bean2.get("CF_SCOPE_ID")+","  );
						affectGroupNm.append( bean2.get("NAME*") );
						affectGroupNm.append( ", " );
					}
				}
				// The trailing comma is dropped because the save pastes the list into an IN
				// clause.
				deleteCfScopeIds.deleteCharAt( deleteCfScopeIds.length()-1 );
				
				if( isAffectChildScope ) {
					recordDeleteCompScopeAffectChildList.append( "\n" );
					recordDeleteCompScopeAffectChildList.append(
								Labels.getLabel("eip.setting.msg.andAlsoDeleteAsParentList",
										new Object[]{ deleteFactAffectChildNum,
												affectGroupNm.substring(0 , affectGroupNm.length()-2) }));
				} else {
					isAffectChildScope = true;
						recordDeleteCompScopeAffectChildList.append(
								Labels.getLabel( "eip.setting.msg.ifDeleteWillAlsoDelete2",
										new Object[]{ deleteFactAffectChildNum ,
												recordDeleteFactNms.substring(0 ,
														recordDeleteFactNms.length()-2),
												affectGroupNm.substring(0 ,
														affectGroupNm.length()-2),
												Labels.getLabel("eip.setting.label.sameParentScope") }
									));
				}
			}
		}

		// Only messages 0 and 1 exist for this list.
		if( isStopSave ) {
			String asParent = Labels.getLabel( isRootGroupLayer ? "eip.setting.label.all" : "eip.setting.label.sameParentScope" );
			msg = new String[]{ Labels.getLabel("eip.setting.msg.existSameParentScope", new Object[]{asParent}) ,
								Labels.getLabel("eip.setting.msg.existRoleScopeNoAddAll", new Object[]{asParent}) };
			com.ixvito.base.zk.zul.Messagebox.warn( msg[ msgNum ] );
			e.setContinuable(false);
			return;
		}

		if( isAffectChildScope ) {
			e.setConfirmListener(
					Labels.getLabel("eip.setting.msg.autoDelAffectChildGroup",
							new Object[]{ recordDeleteCompScopeAffectChildList.toString() }),
					new Messagebox.Button[]{ Messagebox.Button.OK, Messagebox.Button.CANCEL },
					new String[]{ Labels.getLabel("base.btn.delete") },
					Messagebox.Button.CANCEL ,BeforeActionListener.INSTANCE );
		}
	}

	public void onSaveAllEntity$authorizeFactScopeEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event = (SaveAllEntityEvent)forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();			
			MLMapBean groupBean =  (MLMapBean)groupForm.getCurrentEntity();
			String cfGroupId = (String)groupBean.get("CF_GROUP_ID");
			String groupTreePath = (String)groupBean.get("TREE_PATH");

			Date nowDate = new Date();
			// Queued AS-PARENT rows are deleted first, by id.
			if(deleteCfScopeIds.length()>0){
				dao.execute(new StringBuilder("DELETE FROM ")
				.append("FWCORE").append(".").append("EIP_CFG_CF_SCOPE GCS")
				.append(" WHERE GCS.CF_SCOPE_ID IN ( ").append(deleteCfScopeIds).append(" ) ").toString(), null);
			}

			for (DirtyEntry entry : entries) {                    
				MapBean bean = (MapBean)entry.getEntity();
				
				// new entries are inserted
				if(entry.isNewEntity()){
					// New rows get the same sequence, table and audit columns as in the company
					// handler.
					long id = dao.getNextSequence(new StringBuilder("FWCORE").append(".").append("EIP_CFG_CF_SCOPE").append("$").append("ID").toString());
					bean.put("CF_SCOPE_ID", id);
					

					bean.put("CF_GROUP_ID", cfGroupId);
					bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
					bean.put("UPDATE_DATE", nowDate);

					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
					dao.create(new StringBuilder("FWCORE").append(".").append("EIP_CFG_CF_SCOPE").toString(), bean);
				}else{
					
					/*
					 * Removed entries: first delete the scopes of all descendant groups
					 * that cover the same fact, or all of their factory scopes when the removed
					 * fact is 'AS-PARENT', then delete the entry itself.
					 */
					dao.execute(new StringBuilder("DELETE FROM ").append("FWCORE").append(".").append("EIP_CFG_CF_SCOPE GCS2").append(" WHERE EXISTS (").append(" \tSELECT G.* FROM ").append("FWCORE").append(".").append("EIP_CF_GROUP G")
					.append(" \t\tINNER JOIN ").append("FWCORE").append(".").append("EIP_CFG_CF_SCOPE GCS ON G.CF_GROUP_ID = GCS.CF_GROUP_ID")
					.append(" \tWHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%'")
					.append(" \t\tAND G.TREE_PATH <> :GROUP_TREE_PATH")
					.append(" \t\tAND ( :FACT_NO = 'AS-PARENT' OR GCS.FACT_NO = :FACT_NO )")
					.append(" \t\tAND GCS.COMP_NO IS NULL")
					.append(" \t\tAND GCS2.CF_SCOPE_ID = GCS.CF_SCOPE_ID ) ").toString(), MapUtils.newHashMap(
							"GROUP_TREE_PATH", groupTreePath, "FACT_NO", bean.get("FACT_NO")));

					// The row itself goes last, after its descendants.
					dao.delete(new StringBuilder("FWCORE").append(".").append("EIP_CFG_CF_SCOPE").toString(), bean, "CF_SCOPE_ID");
				}
			}
			dao.commit();
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	public void onRenderEntity$authorizeFactScopeEbox(ForwardEvent forwardEvent){
		RenderEntityEvent event = (RenderEntityEvent)forwardEvent.getOrigin();
		try{
			MapBean bean = (MapBean)event.getEntity();
			String factNo = (String)bean.get("FACT_NO");			
			// AS-PARENT rows show the layer label in FACT_EN and no factory number.
			if(factNo.equals(ASPARENT)){
				bean.putAsInitial("FACT_EN",isRootGroupLayer ? Labels.getLabel("eip.setting.label.all") : Labels.getLabel("eip.setting.label.sameParentScope"));
				bean.putAsInitial("SHOW_FACT_NO", null);
			}
		}catch(Exception e){
			throw new UiException(e);
		}
	}

	public String getSQL(String eboxNm){
		// A fresh map of all five statements is built on every call and one is returned by list
		// name; an unknown name gives null. Every statement binds :CF_GROUP_ID.
		Map<String, String> querySql = new HashMap<String, String>();

		// Manager rows are CFMgr assignments whose MGR_CFG_ID is the group, joined to the user,
		// the updater and the user's factory, sorted by factory, department, branch and
		// stroke-order name.
		querySql.put("managerEbox", new StringBuilder("SELECT U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO,")
				.append(" \tCASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME")
				.append(" \t\tWHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME")
				.append(" \t\tELSE '' END AS DISPLAY_FACT,")
				.append(" \tCASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']'")
				.append(" \t\tWHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']'")
				.append(" \t\tELSE '' END AS DISPLAY_DEPT,")
				.append(" \tU.LO_BRANCH_NO AS BRANCH_NO,")
				.append(" \tCASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']'")
				.append(" \t\tELSE '' END AS DISPLAY_BRANCH,")
				.append(" \tU.LOGIN_ID, U.EMAIL, U.NAME,") 
				.append(" \tRU.MAIN_MGR, UP.NAME AS UPDATE_NM, RU.UPDATE_DATE,")
				.append(" \tRU.ROLE_USER_ID,U.USER_ID FROM ").append("FWCORE").append(".").append("EIP_ROLE_USER RU")  
				.append(" \tINNER JOIN ").append("FWCORE").append(".").append("EIP_USER U ON RU.USER_ID = U.USER_ID")
				.append(" \tINNER JOIN ").append("FWCORE").append(".").append("EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID")
				.append(" \tINNER JOIN ").append("FWCORE").append(".").append("FA_FACT F ON U.FACT_NO = F.FACT_NO ")
				.append("WHERE RU.ROLE_ID=\'CFMgr\' AND RU.MGR_CFG_ID = :CF_GROUP_ID ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,NLSSORT(NAME,\'NLS_SORT=TCHINESE_STROKE_M\') ").toString());
		
		// Person rows are EIP_CFG_USER_SCOPE rows of the group that have a user and no unit
		// columns.
		querySql.put("mgrablePerScopeEbox", new StringBuilder("SELECT U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO,")
				.append(" \tCASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME")
				.append(" \t\tWHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME")
				.append(" \t\tELSE '' END AS DISPLAY_FACT,")
				.append(" \tCASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']'")
				.append(" \t\tWHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']'")
				.append(" \t\tELSE '' END AS DISPLAY_DEPT,")
				.append(" \tU.LO_BRANCH_NO AS BRANCH_NO,")
				.append(" \tCASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']'")
				.append(" \t\tELSE '' END AS DISPLAY_BRANCH,")
				.append(" \tU.LOGIN_ID, U.EMAIL, U.NAME,") 
				.append(" \tUP.NAME AS UPDATE_NM, US.UPDATE_DATE,")
				.append(" \tUS.CF_USER_SCOPE_ID,U.USER_ID FROM ").append("FWCORE").append(".").append("EIP_CFG_USER_SCOPE US")  
				.append(" \tINNER JOIN ").append("FWCORE").append(".").append("EIP_USER U ON US.USER_ID = U.USER_ID")
				.append(" \tINNER JOIN ").append("FWCORE").append(".").append("EIP_USER UP ON US.UPDATE_USER_ID = UP.USER_ID")
				.append(" \tINNER JOIN ").append("FWCORE").append(".").append("FA_FACT F ON U.FACT_NO = F.FACT_NO ")
				.append("WHERE US.CF_GROUP_ID=:CF_GROUP_ID AND US.FACT_NO IS NULL")
				.append(" \tAND US.DEPT_NO IS NULL AND US.BRANCH_NO IS NULL ")				
				.append("ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,NLSSORT(NAME,\'NLS_SORT=TCHINESE_STROKE_M\') ").toString());			

		// Unit rows are rows of the group without a user; the factory, department and branch joins
		// are outer, so a row with no factory still appears.
		querySql.put("mgrableUnitScopeEbox", new StringBuilder("SELECT GUS.FACT_NO, GUS.DEPT_NO,")
				.append(" \tCASE WHEN F.FACT_NAME IS NOT NULL")
				.append(" \t\tTHEN '['||GUS.FACT_NO||'] '||F.FACT_NAME")
				.append(" \t\tELSE '['||GUS.FACT_NO||'] '||F.FACT_ENG_NAME END AS DISPLAY_FACT,")
				.append(" \tCASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['||GUS.DEPT_NO||']'")
				.append(" \t\tWHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['||GUS.DEPT_NO||']'")
				.append(" \t\tWHEN GUS.DEPT_NO IS NOT NULL THEN '['||GUS.DEPT_NO||']'")
				.append(" \t\tELSE '' END AS DISPLAY_DEPT,")
				.append(" \tGUS.BRANCH_NO ,")
				.append(" \tCASE WHEN B.LO_BRANCH_NM IS NOT NULL THEN B.LO_BRANCH_NM||' ['|| GUS.BRANCH_NO||']'")
				.append(" \t\tWHEN GUS.BRANCH_NO IS NOT NULL THEN '['|| GUS.BRANCH_NO||']'")
				.append(" \t\tELSE '' END AS DISPLAY_BRANCH,")
				.append(" \tUP.NAME AS UPDATE_NM, GUS.UPDATE_DATE,")
				.append(" \tGUS.CF_USER_SCOPE_ID FROM ").append("FWCORE").append(".").append("EIP_CFG_USER_SCOPE GUS")
				.append(" \tLEFT JOIN ").append("FWCORE").append(".").append("FA_FACT F ON GUS.FACT_NO = F.FACT_NO")
				.append(" \tLEFT JOIN ").append("FWCORE").append(".").append("HRDC_DEPT D")
				.append(" \t\tON GUS.FACT_NO = D.FACT_NO AND GUS.DEPT_NO = D.LO_DEPT_NO")
				.append(" \tLEFT JOIN ").append("FWCORE").append(".").append("HRDC_BRANCH B")
				.append(" \t\tON GUS.FACT_NO = B.FACT_NO AND GUS.BRANCH_NO = B.LO_BRANCH_NO")
				.append(" \tINNER JOIN  ").append("FWCORE").append(".").append("EIP_USER UP ON GUS.UPDATE_USER_ID = UP.USER_ID ")
				.append("WHERE GUS.CF_GROUP_ID=:CF_GROUP_ID AND GUS.USER_ID IS NULL ")
				.append("ORDER BY F.FACT_NO,DEPT_NO,BRANCH_NO ").toString());

		// Company rows have COMP_NO set; AS-PARENT finds no FA_COMP match and is labelled later in
		// onRenderEntity$authorizeCompScopeEbox.
		querySql.put("authorizeCompScopeEbox", new StringBuilder("SELECT GCS.COMP_NO,GCS.COMP_NO AS SHOW_COMP_NO,")
				.append(" \tCASE WHEN C.AREA_NM IS NOT NULL")
				.append(" \t\tTHEN C.AREA_NM||' ['||C.AREA_NO||']'")
				.append(" \t\tELSE '' END AS DISPLAY_AREA,")
				.append(" \tC.COMP_NM AS COMP_ZH_TW,C.COMP_ENG_NM AS COMP_EN,")
				.append(" \tUP.NAME AS UPDATE_NM, GCS.UPDATE_DATE, GCS.CF_SCOPE_ID FROM ").append("FWCORE").append(".").append("EIP_CFG_CF_SCOPE GCS")
				.append(" \tLEFT JOIN ").append("FWCORE").append(".").append("FA_COMP C ON GCS.COMP_NO = C.COMP_NO")
				.append(" \tINNER JOIN ").append("FWCORE").append(".").append("EIP_USER UP ON GCS.UPDATE_USER_ID = UP.USER_ID ")
				.append("WHERE GCS.CF_GROUP_ID = :CF_GROUP_ID AND GCS.COMP_NO IS NOT NULL ").append("ORDER BY C.AREA_NM,SHOW_COMP_NO ").toString());

		// Factory rows have FACT_NO set, with the same AS-PARENT handling in
		// onRenderEntity$authorizeFactScopeEbox.
		querySql.put("authorizeFactScopeEbox", new StringBuilder("SELECT GCS.FACT_NO, GCS.FACT_NO AS SHOW_FACT_NO ,")
				.append("\tCASE WHEN F.AREA_NM IS NOT NULL")
				.append(" \t\tTHEN F.AREA_NM||' ['||F.AREA_NO||']'")
				.append(" \t\tELSE '' END AS DISPLAY_AREA,")
				.append(" \tF.FACT_NAME AS FACT_ZH_TW ,F.FACT_ENG_NAME AS FACT_EN,")
				.append(" \tUP.NAME AS UPDATE_NM, GCS.UPDATE_DATE, GCS.CF_SCOPE_ID FROM ").append("FWCORE").append(".").append("EIP_CFG_CF_SCOPE GCS")
				.append(" \tLEFT JOIN ").append("FWCORE").append(".").append("FA_FACT F ON GCS.FACT_NO = F.FACT_NO")
				.append(" \tINNER JOIN ").append("FWCORE").append(".").append("EIP_USER UP ON GCS.UPDATE_USER_ID = UP.USER_ID ")
				.append("WHERE GCS.CF_GROUP_ID = :CF_GROUP_ID AND GCS.FACT_NO IS NOT NULL ").append("ORDER BY F.AREA_NM,SHOW_FACT_NO ").toString());
		// The other four statements are built and dropped on each call.
		return querySql.get(eboxNm);
	}

	public void setCFGroupTreePath(MapBean bean) throws SQLException{
		String parentPath = null;
		// isRootGroupLayer from the current selection decides the base: root groups hang under
		// "/"+SYS_ID+"/", others under the parent's stored TREE_PATH.
		if(isRootGroupLayer){
			parentPath = new StringBuilder("/").append(bean.get("SYS_ID").toString()).append("/").toString();
		} else{
			parentPath=(String)dao.queryUnique(new StringBuilder("SELECT G.TREE_PATH FROM ").append("FWCORE").append(".").append("EIP_CF_GROUP G ")
					.append("WHERE G.CF_GROUP_ID=:PRENT_CF_GROUP_ID ").toString(), MapUtils.newHashMap("PRENT_CF_GROUP_ID", bean.get("PARENT_ID")),true, MapUtils.newHashMap("TREE_PATH", String.class));
		}
		// The new id and a slash are appended, so parent "/S1/G1/" and id G9 give "/S1/G1/G9/";
		// the closing slash lets other code test "/id/" segments.
		String newPath = parentPath+bean.get("CF_GROUP_ID")+"/";
		bean.put("TREE_PATH", newPath);				
	}

	public String getExistCfgUserScopeReallyGroupId(String groupTreePath) throws SQLException{
		// Always asks with flag true, the same variant as the unit-scope add.
		return PermissionUtils.getExistCfgUserScopeReallyGroupId(dao, groupTreePath, true);
	}
	
	/**
	 * Answers the pick window's request for department and branch choices of one factory; caseNum
	 * picks the source, and value1 and value2 carry the ids that case needs.
	 */
	private class OnAddMemberWinSeletedFactBboxQListener implements EventListener {
		private final Logger log = LoggerFactory.getLogger(OnAddMemberWinSeletedFactBboxQListener.class);
		
		private DAO dao;
		private String value1;
		private String value2;
		private int caseNum = 0;
		public OnAddMemberWinSeletedFactBboxQListener(DAO dao, int caseNum, String value1, String value2) {
			this.dao = dao;
			this.caseNum = caseNum;
			this.value1 = value1;
			this.value2 = value2;
		}
		public void onEvent(Event rawEvent) throws Exception {
			AddMemberWinSeletedFactBboxQEvent memberEvent = 
					(AddMemberWinSeletedFactBboxQEvent)rawEvent;
			String factNo = memberEvent.getFactNo();
			
			List<MapBean> deptBeans = new ArrayList<MapBean>();
			List<MapBean> branchBeans = new ArrayList<MapBean>();
			Map args = MapUtils.newHashMap(new Object[]{"FACT_NO", factNo});
			
			// A caseNum outside 1 to 3 runs no query.
			switch(caseNum){
				// Case 1: departments and branches where some user in an enabled role of system
				// value1, directly or as role manager, works in that factory with no or the same
				// department, or branch.
				case 1:
					{
						args.put("SYS_ID", value1);
						deptBeans = dao.query(
							"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
							"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' "+
							"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' "+
							"		ELSE '' END AS DISPLAY_DEPT "+
							"FROM FWCORE.HRDC_DEPT D "+
							"WHERE D.FACT_NO=:FACT_NO " +	
							"	AND EXISTS( " +	
							"		SELECT R1.* FROM FWCORE.EIP_ROLE R1 " +		
							"			INNER JOIN FWCORE.EIP_ROLE_USER RU1 " +
							"				ON (R1.ROLE_ID = RU1.ROLE_ID) OR (R1.ROLE_ID=RU1.MGR_ROLE_ID) " +
							"			LEFT JOIN FWCORE.EIP_USER U1 ON RU1.USER_ID=U1.USER_ID " +
							"		WHERE R1.SYS_ID=:SYS_ID AND R1.IS_DISABLED = 'N' " +
							"			AND ( (U1.FACT_NO = :FACT_NO " +				
							"					AND ( U1.LO_DEPT_NO IS NULL OR U1.LO_DEPT_NO = D.LO_DEPT_NO) )"+
							"				 ) " +
							") ORDER BY DISPLAY_DEPT ",args);
						branchBeans = dao.query(
							"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO , " +
							"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL " +
							"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
							"		ELSE '' END AS DISPLAY_BRANCH " +
							"FROM FWCORE.HRDC_BRANCH B " +
							"WHERE B.FACT_NO=:FACT_NO " +	
							"	AND EXISTS( " +	
							"		SELECT R1.* FROM FWCORE.EIP_ROLE R1 " +		
							"			INNER JOIN FWCORE.EIP_ROLE_USER RU1 " +
							"				ON (R1.ROLE_ID = RU1.ROLE_ID) OR (R1.ROLE_ID=RU1.MGR_ROLE_ID)  " +
							"			LEFT JOIN FWCORE.EIP_USER U1 ON RU1.USER_ID=U1.USER_ID " +
							"		WHERE R1.SYS_ID=:SYS_ID AND R1.IS_DISABLED = 'N' " +
							"			AND ( (U1.FACT_NO = :FACT_NO " +				
							"					AND (U1.LO_BRANCH_NO IS NULL OR U1.LO_BRANCH_NO = B.LO_BRANCH_NO ) )" +
							"			) " +
							") ORDER BY DISPLAY_BRANCH ",args);
					}
					break;
				// Case 2: every department and branch of the factory.
				case 2:
					deptBeans = dao.query(
						"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
						"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' "+
						"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' "+
						"		ELSE '' END AS DISPLAY_DEPT "+
						"FROM FWCORE.HRDC_DEPT D "+
						"WHERE D.FACT_NO=:FACT_NO ORDER BY DISPLAY_DEPT ",args);
					branchBeans = dao.query(
						"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO , " +
						"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL " +
						"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
						"		ELSE '' END AS DISPLAY_BRANCH " +
						"FROM FWCORE.HRDC_BRANCH B " +
						"WHERE B.FACT_NO=:FACT_NO ORDER BY DISPLAY_BRANCH ",args);
					break;
				// Case 3: those reached by a person of group value1 or a unit row of group value2;
				// a unit row counts for departments only when it has no branch, and for branches
				// only when it has no department.
				case 3:
					{
						args.put("USER_SCOPE_GROUP_ID", value1);
						args.put("UNIT_SCOPE_GROUP_ID", value2);
						deptBeans = dao.query(
							"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
							"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' "+
							"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' "+
							"		ELSE '' END AS DISPLAY_DEPT "+
							"FROM FWCORE.HRDC_DEPT D " +
							"WHERE D.FACT_NO=:FACT_NO " +	
							"	AND EXISTS( " +	
							"		SELECT GUS1.* " +		
							"		FROM FWCORE.EIP_CFG_USER_SCOPE GUS1 " +
							"			LEFT JOIN FWCORE.EIP_USER U1 ON GUS1.USER_ID = U1.USER_ID " +
							"		WHERE ( GUS1.CF_GROUP_ID=:USER_SCOPE_GROUP_ID " +
							"				AND U1.FACT_NO = :FACT_NO " +				
							"				AND ( U1.LO_DEPT_NO IS NULL OR U1.LO_DEPT_NO = D.LO_DEPT_NO ) " +
							") " +
							"			OR ( GUS1.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID " +
							"				AND GUS1.FACT_NO=:FACT_NO " +
							"				AND ( GUS1.DEPT_NO IS NULL OR GUS1.DEPT_NO=D.LO_DEPT_NO )"+
							"				AND GUS1.BRANCH_NO IS NULL  ) " +
							") ORDER BY DISPLAY_DEPT ",args);
						branchBeans = dao.query(
							"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO, " +
							"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL " +
							"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
							"		ELSE '' END AS DISPLAY_BRANCH " +
							"FROM FWCORE.HRDC_BRANCH B " +
							"WHERE B.FACT_NO=:FACT_NO " +	
							"	AND EXISTS( " +	
							"		SELECT GUS1.* " +		
							"		FROM FWCORE.EIP_CFG_USER_SCOPE GUS1 " +
							"			LEFT JOIN FWCORE.EIP_USER U1 ON GUS1.USER_ID = U1.USER_ID " +
							"		WHERE ( GUS1.CF_GROUP_ID=:USER_SCOPE_GROUP_ID " +
							"				AND U1.FACT_NO = :FACT_NO " +				
							"				AND (U1.LO_BRANCH_NO IS NULL OR U1.LO_BRANCH_NO = B.LO_BRANCH_NO ) " +
							") " +
							"			OR (GUS1.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID " +
							"				AND GUS1.FACT_NO=:FACT_NO " +
							"				AND ( GUS1.BRANCH_NO IS NULL OR GUS1.BRANCH_NO=B.LO_BRANCH_NO ) " +
							"				AND GUS1.DEPT_NO IS NULL  ) " +														
							") ORDER BY DISPLAY_BRANCH ",args);
					}
					break;
			}
			
			//add empty data into list
			MapBean blankDeptBean = new MapBean();
			// A blank first entry is always prepended to both lists, even for an unknown caseNum,
			// which leaves only the blanks.
			blankDeptBean.put("FACT_NO",null);
			blankDeptBean.put("DEPT_NO",null);
			blankDeptBean.put("DISPLAY_DEPT", "");
			deptBeans.add(0, blankDeptBean);
			MapBean blankBranchBean = new MapBean();
			blankBranchBean.put("FACT_NO",null);
			blankBranchBean.put("BRANCH_NO",null);
			blankBranchBean.put("DISPLAY_BRANCH", "");
			branchBeans.add(0, blankBranchBean);
			
			memberEvent.setResultDeptSelectEntities(deptBeans);
			memberEvent.setResultBranchSelectEntities(branchBeans);
		}
	}
	
	/**
	 * Answers the pick window's factory search; caseNum and value1, value2 follow the same scheme
	 * as the department and branch listener.
	 */
	private class OnAddMemberWinFactBboxQueryListener implements EventListener {
		
		private DAO dao;
		private String value1;
		private String value2;
		private int caseNum = 0;
		public OnAddMemberWinFactBboxQueryListener(DAO dao, int caseNum, String value1, String value2) {
			this.dao = dao;
			this.caseNum = caseNum;
			this.value1 = value1;
			this.value2 = value2;
		}
		public void onEvent(Event rawEvent) throws Exception {			
			AddMemberWindowFactBandboxQueryEvent memberEvent = 
					(AddMemberWindowFactBandboxQueryEvent)rawEvent;
			FactBandboxQueryEvent event = memberEvent.getFactBboxQueryEventEvent();
			
			List<MapBean> datas = new ArrayList<MapBean>();
			Map args = new HashMap();
			// Search fields are upper-cased and used as substring matches in every case.
			args.put("FACT_NO",event.getFactNo().toUpperCase());		
			args.put("FACT_NM",event.getFactNm().toUpperCase());		
			args.put("AREA_NM",event.getAreaNm().toUpperCase());		
			args.put("AREA_NO",event.getAreaNo().toUpperCase());		
			switch(caseNum){
				// Case 1: enabled factories with at least one user in an enabled role of system
				// value1.
				case 1:
					args.put("SYS_ID", value1);
					datas = dao.query(
						"SELECT DISTINCT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +	
						"	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, " +
						"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME " +
						"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME " +
						"		ELSE '' END AS DISPLAY_FACT " +
						"FROM FWCORE.FA_FACT F " +
						"WHERE F.IS_DISABLED='N' " +
						"	AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " +
						"	AND UPPER(F.FACT_NAME||F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%' " +
						"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' " +
						"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' " +
						"	AND ( " +
						"		EXISTS ( SELECT R1.* " +
						"			FROM FWCORE.EIP_ROLE R1 " + 
						"				INNER JOIN FWCORE.EIP_ROLE_USER RU1 " +
						"					ON (R1.ROLE_ID = RU1.ROLE_ID) OR (R1.ROLE_ID=RU1.MGR_ROLE_ID) " +
						"				LEFT JOIN FWCORE.EIP_USER U1 ON RU1.USER_ID=U1.USER_ID " +
						"			WHERE R1.SYS_ID=:SYS_ID AND R1.IS_DISABLED = 'N' " +
						"				AND ( U1.FACT_NO = F.FACT_NO " +
						"				) ) " +										
						") ORDER BY F.AREA_NO,F.AREA_NM,F.FACT_NO,DISPLAY_FACT ",args);	
					break;
				// Case 2: every enabled factory matching the search.
				case 2:
					datas = dao.query(
						"SELECT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +	
						"	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, " +
						"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME " +
						"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME " +
						"		ELSE '' END AS DISPLAY_FACT " +
						"FROM FWCORE.FA_FACT F " +
						"WHERE F.IS_DISABLED = 'N' " +
						"	AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " +
						"	AND UPPER(F.FACT_NAME||F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%' " +
						"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' " +
						"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' " +																			
						"ORDER BY F.AREA_NO,F.AREA_NM,F.FACT_NO,DISPLAY_FACT ",args);					
					break;
				// Case 3: enabled factories of persons in group value1 or of unit rows in group
				// value2.
				case 3:
					args.put("USER_SCOPE_GROUP_ID", value1);
					args.put("UNIT_SCOPE_GROUP_ID", value2);
					datas = dao.query(
						"SELECT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +	
						"	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, " +
						"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME " +
						"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME " +
						"		ELSE '' END AS DISPLAY_FACT " +
						"FROM FWCORE.FA_FACT F " +
						"WHERE F.IS_DISABLED='N' AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " +
						"	AND UPPER(F.FACT_NAME||F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%' " +
						"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' " +
						"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' " +
						"	AND EXISTS ( " +
						"		SELECT GS1.* FROM FWCORE.EIP_CFG_USER_SCOPE GS1 " +
						"			LEFT JOIN FWCORE.EIP_USER U1 ON GS1.USER_ID = U1.USER_ID " +
						"		WHERE ( GS1.CF_GROUP_ID=:USER_SCOPE_GROUP_ID " +
						"				AND U1.FACT_NO = F.FACT_NO ) " +
						"			OR (GS1.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID " +
						"				AND GS1.FACT_NO=F.FACT_NO ) " +															
						") ORDER BY F.AREA_NO,F.AREA_NM,F.FACT_NO,DISPLAY_FACT ",args);
					break;
			}
			
			memberEvent.setResultEntities(datas);
		}
	}

	/**
	 * Turns a comma-joined id string into named bind parameters added to args and returns their
	 * placeholder list. Example: "'A''B',null,12" with prefix P_ gives ":P_0,:P_1,:P_2" and binds
	 * P_0 to A'B, P_1 to null and P_2 to BigDecimal 12.
	 */
	private static String toBindList(String values, String prefix, Map args) {

		StringBuilder names = new StringBuilder();
		// The lookahead splits only at commas followed by an even number of quotes, so commas
		// inside quoted text stay; limit -1 keeps trailing empty tokens.
		String[] tokens = String.valueOf(values).split(",(?=(?:[^']*'[^']*')*[^']*$)", -1);

		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i].trim();
			Object value;
			// An unquoted null, in any case, binds a real null; a null values argument becomes the
			// string "null" and so one null bind.
			if (token.equalsIgnoreCase("null")) {
				value = null;
			} else if (token.length() >= 2 && token.startsWith("'") && token.endsWith("'")) {
				// Quoted tokens lose their outer quotes and have doubled inner quotes collapsed.
				value = token.substring(1, token.length() - 1).replace("''", "'");
			} else if (token.matches("-?\\d+(\\.\\d+)?")) {
				// Plain numbers, with or without a decimal part, are bound as BigDecimal.
				value = new BigDecimal(token);
			} else {
				// Anything else, an empty token included, is bound as the raw text.
				value = token;
			}
			// Names are prefix plus position, so callers must use distinct prefixes when merging
			// several lists into one args map.
			String name = prefix + i;
			args.put(name, value);
			if (i > 0) {
				names.append(",");
			}
			names.append(":").append(name);
		}
		return names.toString();
	}

	/**
	 * Answers the member search of the add-member window with one of three user queries, adding
	 * the fixed parameters given at construction.
	 */
	private class OnAddMemberWindowQueryListener implements EventListener {

		private DAO dao;
		//selects which of the member queries below is run
		private int queryCase=-1;
		private Map parameters;
		private String excludeUserIds;

		public OnAddMemberWindowQueryListener(DAO dao,int queryCase,Map parameters,
				String excludeUserIds){

			this.dao=dao;
			this.queryCase=queryCase;
			this.parameters=parameters;
			this.excludeUserIds=excludeUserIds;
		}


		public void onEvent(Event event) throws Exception {

			String sql;
			AddMemberWindowQueryEvent e=(AddMemberWindowQueryEvent) event;

			List<MapBean> datas=new ArrayList<MapBean>();

			Map args=new HashMap();
			args.put("FACT_NO", e.getFactNo());
			args.put("DEPT_NO", e.getDeptNo());
			args.put("BRANCH_NO", e.getBranchNo());
			args.put("NAME", e.getMemberName());
			args.put("EMAIL", e.getEmail());
			args.put("LOGIN_ID", e.getLoginId());

			// Constructor parameters are copied over the event's values, so a key present in both
			// takes the constructor's value.
			for(Object key:parameters.keySet().toArray()){

				args.put(key,parameters.get(key));
			}

			String sqlExpress="";
			String tempSelectedUserIds=e.getRightLboxUserIds();

			// Users already chosen in the right list and those already on the tab are both
			// excluded; whichever lists are non-blank are merged into one NOT IN.
			if(!StringUtils.isBlank(tempSelectedUserIds)
					&& !StringUtils.isBlank(excludeUserIds) ) {

				sqlExpress=new StringBuilder(" AND U.USER_ID NOT IN (").
						append(toBindList(tempSelectedUserIds + "," + excludeUserIds, "EXCLUDE_USER_ID_", args))
						.append(") ").toString();

			}else if(!StringUtils.isBlank(tempSelectedUserIds)) {

				sqlExpress=new StringBuilder(" AND U.USER_ID NOT IN (").
						append(toBindList(tempSelectedUserIds, "EXCLUDE_USER_ID_", args)).append(") ").toString();

			}else if(!StringUtils.isBlank(excludeUserIds)) {

				sqlExpress=new StringBuilder(" AND U.USER_ID NOT IN (").
						append(toBindList(excludeUserIds, "EXCLUDE_USER_ID_", args)).append(") ").toString();
			}

			switch(queryCase){

		    	case 1:
		    		// The family id list is removed from args and rebound as EXCLUDE_CFG_ID_n
		    		// parameters, so "'G1','G9'" becomes :EXCLUDE_CFG_ID_0,:EXCLUDE_CFG_ID_1.
		    		String excludeFamilyGroupIds=(String)args.get("EXCLUDE_FAMILY_GROUP_IDS");
		    		args.remove("EXCLUDE_FAMILY_GROUP_IDS");

		    		// Case 1: active users in an enabled role of SYS_ID, directly or as role
		    		// manager, who are not already CFMgr of any listed family group.
		    		sql=new StringBuilder(
		    				"SELECT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, " +
		    				"	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
		    				"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
		    				"		WHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
		    				"		ELSE '' END AS DISPLAY_FACT, " +
		    				"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
		    				"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
		    				"		ELSE '' END AS DISPLAY_DEPT, " +
		    				"	U.LO_BRANCH_NO AS BRANCH_NO, " +
		    				"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
		    				"		ELSE '' END AS DISPLAY_BRANCH " +
		    				"FROM FWCORE.EIP_USER U " +
		    				"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO " +
		    				"WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' " +
		    				"	AND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) " +
		    				"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) " +
		    				"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) " +
		    				"	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' " +
		    				"		OR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') " +
		    				"	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' " +
		    				"	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' " +
		    				"	AND EXISTS " +
		    				"		( SELECT R1.* FROM FWCORE.EIP_ROLE R1 " +
		    				"			INNER JOIN FWCORE.EIP_ROLE_USER RU1 " +
		    				"				ON (R1.ROLE_ID = RU1.ROLE_ID) OR (R1.ROLE_ID = RU1.MGR_ROLE_ID) " +
		    				"		WHERE R1.SYS_ID=:SYS_ID AND R1.IS_DISABLED = 'N' " +
		    				"			AND ( RU1.USER_ID=U.USER_ID " ).toString();

		    		// The exclusion and ordering are appended after the role test is closed.
		    		sql=new StringBuilder(sql).
		    				append("				) ) " +
		    				"	AND NOT EXISTS ( " +
		    				"		SELECT RU2.* FROM FWCORE.EIP_ROLE_USER RU2 " +
		    				"			INNER JOIN FWCORE.EIP_USER U2 ON RU2.USER_ID=U2.USER_ID " +
		    				"		WHERE RU2.ROLE_ID='CFMgr' " +
		    				"			AND RU2.MGR_CFG_ID IN (")
		    				.append(toBindList(excludeFamilyGroupIds, "EXCLUDE_CFG_ID_", args)).append(" ) ")
		    				.append("			AND U2.USER_ID=U.USER_ID ) ")
		    				.append(sqlExpress)
		    				.append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO, ")
		    				.append("		NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString();

		    		datas=dao.query(sql,args);
		    		break;

		    	case 2:

		    		// Case 2: active users not already in this group's persons and not inside the
		    		// group's own unit scope. When SELF_UNIT_SCOPE_GROUP_ID is "A" the subquery's
		    		// OR matches any scope row, so no user is returned while EIP_CFG_USER_SCOPE
		    		// holds a row.
		    		sql=new StringBuilder(
		    				"SELECT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, " +
		    				"	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
		    				"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
		    				"		WHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
		    				"		ELSE '' END AS DISPLAY_FACT, " +
		    				"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
		    				"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
		    				"		ELSE '' END AS DISPLAY_DEPT, " +
		    				"	U.LO_BRANCH_NO AS BRANCH_NO, " +
		    				"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
		    				"		ELSE '' END AS DISPLAY_BRANCH " +
		    				"FROM FWCORE.EIP_USER U " +
		    				"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO " +
		    				"WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' " +
		    				"	AND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) " +
		    				"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) " +
		    				"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) " +
		    				"	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' " +
		    				"		OR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') " +
		    				"	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' " +
		    				"	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' " +
		    				"	AND NOT EXISTS ( " +
		    				"		SELECT GUS2.* FROM FWCORE.EIP_CFG_USER_SCOPE GUS2 " +
		    				"		WHERE (GUS2.CF_GROUP_ID=:EXCLUDE_GROUP_ID AND GUS2.USER_ID=U.USER_ID ) " +
		    				"			OR :SELF_UNIT_SCOPE_GROUP_ID = 'A' " +
		    				"			OR (GUS2.CF_GROUP_ID= :SELF_UNIT_SCOPE_GROUP_ID " +
		    				"				AND GUS2.USER_ID IS NULL " +
		    				"				AND ( GUS2.FACT_NO IS NULL "+
		    				"					OR ( U.FACT_NO = GUS2.FACT_NO " +
		    				"						AND ( GUS2.DEPT_NO IS NULL OR GUS2.DEPT_NO = U.LO_DEPT_NO ) " +
		    				"						AND ( GUS2.BRANCH_NO IS NULL OR GUS2.BRANCH_NO = U.LO_BRANCH_NO ) ) ) ) ) ")
		    				.append(sqlExpress)
		    				.append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,")
		    				.append("	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString();

		    		datas=dao.query(sql,args);
		    		break;

		    	case 3:

		    		// Case 3: users within the parent's persons or the source group's unit rows,
		    		// minus those already in this group's persons or own unit scope.
		    		sql=new StringBuilder(
		    				"SELECT DISTINCT U.USER_ID, U.NAME, U.LOGIN_ID, U.EMAIL, " +
		    				"	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
		    				"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
		    				"		WHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
		    				"		ELSE '' END AS DISPLAY_FACT, " +
		    				"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
		    				"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
		    				"		ELSE '' END AS DISPLAY_DEPT, " +
		    				"	U.LO_BRANCH_NO AS BRANCH_NO, " +
		    				"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
		    				"		ELSE '' END AS DISPLAY_BRANCH " +
		    				"FROM FWCORE.EIP_USER U " +
		    				"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO " +
		    				"WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' " +
		    				"	AND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) " +
		    				"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) " +
		    				"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) " +
		    				"	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' " +
		    				"		OR UPPER(U.NAME_EN) LIKE '%'||UPPER(:NAME)||'%') " +
		    				"	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' " +
		    				"	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' " +
		    				"	AND EXISTS( " +
		    				"		SELECT GUS1.* FROM FWCORE.EIP_CFG_USER_SCOPE GUS1 " +
		    				"		WHERE ( GUS1.CF_GROUP_ID = :USER_SCOPE_GROUP_ID AND GUS1.USER_ID=U.USER_ID ) " +
		    				"			OR (GUS1.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID " +
		    				"			AND (GUS1.FACT_NO=U.FACT_NO " +
		    				"			AND (GUS1.DEPT_NO IS NULL OR GUS1.DEPT_NO=U.LO_DEPT_NO ) " +
		    				"			AND (GUS1.BRANCH_NO IS NULL OR GUS1.BRANCH_NO=U.LO_BRANCH_NO ) ) ) ) " +
		    				"	AND NOT EXISTS ( " +
		    				"		SELECT GUS2.* FROM FWCORE.EIP_CFG_USER_SCOPE GUS2 " +
		    				"		WHERE (GUS2.CF_GROUP_ID=:EXCLUDE_GROUP_ID AND GUS2.USER_ID=U.USER_ID ) " +
		    				"			OR ( GUS2.CF_GROUP_ID=:SELF_UNIT_SCOPE_GROUP_ID " +
		    				"			AND GUS2.FACT_NO = U.FACT_NO " +
		    				"			AND ( GUS2.DEPT_NO IS NULL OR GUS2.DEPT_NO = U.LO_DEPT_NO ) " +
		    				"			AND ( GUS2.BRANCH_NO IS NULL OR GUS2.BRANCH_NO = U.LO_BRANCH_NO ) ) ) ")
		    				.append(sqlExpress)
		    				.append(" ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,")
		    				.append("	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString();

		    		datas=dao.query(sql,args);
		    		break;
		    }

			e.setResultEntities(datas);
		}
	}

	/**
	 * Answers the company search of the add-company window and may put the AS-PARENT pseudo row in
	 * front of the results.
	 */
	private class OnAddCompanyWindowQueryListener implements EventListener {

		private DAO dao;
		private boolean isRootGroupLayer;
		/**
		 * Starts true and turns false for good once a query sees "null" in the selected company
		 * numbers, which hides the AS-PARENT row for this window from then on.
		 */
		private boolean isAbleToShowSameParentScope=true;
		private String scopeGroupId;
		private String groupId;
		private String excludeCompNos;
		private String ASPARENT="AS-PARENT";

		public OnAddCompanyWindowQueryListener(DAO dao,boolean isRootGroupLayer,String scopeGroupId,
				String groupId,String excludeCompNos){

			this.dao=dao;
			this.scopeGroupId=scopeGroupId;
			this.groupId=groupId;
			this.isRootGroupLayer=isRootGroupLayer;
			this.excludeCompNos=excludeCompNos;
		}

		public void onEvent(Event event) throws Exception {

			String sql=null;
			AddCompanyWindowQueryEvent e=(AddCompanyWindowQueryEvent) event;

			List<MLMapBean> datas=new ArrayList<MLMapBean>();

			Map args=new HashMap();
			args.put("AREA_NM",e.getAreaNm().toUpperCase());
			args.put("AREA_NO",e.getAreaNo().toUpperCase());
			args.put("COMP_NO",e.getCompNo().toUpperCase());
			args.put("COMP_NM",e.getCompNm().toUpperCase());
			args.put("GROUP_ID", groupId);

			// A CFG scope id limits choices to that group's company rows; any other id, "A"
			// included, offers every enabled company. Both exclude companies this group already
			// has.
			if(scopeGroupId.startsWith("CFG")){
				args.put("SCOPE_GROUP_ID",scopeGroupId);

				sql=new StringBuilder(
						"SELECT C.COMP_NO ,C.COMP_NO AS SAVE_COMP_NO , ")
						.append("	C.AREA_NM, C.AREA_NO, ")
						.append("	CASE WHEN C.AREA_NM IS NOT NULL ")
						.append("		THEN C.AREA_NM||' ['||C.AREA_NO||']' ")
						.append("		ELSE '' END AS DISPLAY_AREA, ")
						.append("	C.COMP_NM AS COMP_ZH_TW,C.COMP_ENG_NM AS COMP_EN ")
						.append("FROM FWCORE.EIP_CFG_CF_SCOPE GCS ")
						.append("	INNER JOIN FWCORE.FA_COMP C ON GCS.COMP_NO = C.COMP_NO ")
						.append("WHERE GCS.CF_GROUP_ID = :SCOPE_GROUP_ID ")
						.append("	AND C.IS_DISABLED = 'N' ")
						.append("	AND UPPER(C.AREA_NM || C.AREA_ENG_NM ) LIKE '%'|| :AREA_NM ||'%' ")
						.append("	AND UPPER(C.AREA_NO ) LIKE '%'|| :AREA_NO ||'%' ")
						.append("	AND UPPER(C.COMP_NO) LIKE '%'|| :COMP_NO ||'%' ")
						.append("	AND (UPPER(C.COMP_NM) LIKE '%'|| :COMP_NM ||'%' ")
						.append("		OR UPPER(C.COMP_ENG_NM) LIKE '%'|| :COMP_NM ||'%' ) ")
						.append("	AND NOT EXISTS ( ")
						.append("		SELECT GCS1.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS1 ")
						.append("		WHERE GCS1.CF_GROUP_ID = :GROUP_ID ")
						.append("			AND GCS1.COMP_NO = GCS.COMP_NO ) ").toString();

			}else{
				sql=new StringBuilder(
						"SELECT C.COMP_NO ,C.COMP_NO AS SAVE_COMP_NO, ")
						.append("	C.AREA_NM, C.AREA_NO, ")
						.append("	CASE WHEN C.AREA_NM IS NOT NULL ")
						.append("		THEN C.AREA_NM||' ['||C.AREA_NO||']' ")
						.append("		ELSE '' END AS DISPLAY_AREA, ")
						.append("	C.COMP_NM AS COMP_ZH_TW,C.COMP_ENG_NM AS COMP_EN ")
						.append("FROM FWCORE.FA_COMP C ")
						.append("WHERE C.IS_DISABLED = 'N' ")
						.append("	AND UPPER(C.AREA_NM || C.AREA_ENG_NM ) LIKE '%'|| :AREA_NM ||'%' ")
						.append("	AND UPPER(C.AREA_NO ) LIKE '%'|| :AREA_NO ||'%' ")
						.append("	AND UPPER(C.COMP_NO) LIKE '%'|| :COMP_NO ||'%' ")
						.append("	AND ( UPPER(C.COMP_NM) LIKE '%'|| :COMP_NM ||'%' ")
						.append("		OR UPPER(C.COMP_ENG_NM) LIKE '%'|| :COMP_NM ||'%' ) ")
						.append("	AND NOT EXISTS ( ")
						.append("		SELECT GCS1.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS1 ")
						.append("		WHERE GCS1.CF_GROUP_ID = :GROUP_ID ")
						.append("			AND GCS1.COMP_NO = C.COMP_NO ) ").toString();
			}

			String sqlExpress="";
			String tempSelectedCompNos=e.getRightLboxCompNos();

			// Selected and excluded numbers are merged into one NOT IN when both are present;
			// otherwise the non-blank one is used.
			if(!StringUtils.isBlank(tempSelectedCompNos)
					&& !StringUtils.isBlank(excludeCompNos) ) {

				// The substring test matches "null" anywhere in the selected string.
				isAbleToShowSameParentScope= !tempSelectedCompNos.matches(".*null.*");

				sqlExpress=new StringBuilder(" AND C.COMP_NO NOT IN (").
						append(toBindList(tempSelectedCompNos + "," + excludeCompNos, "EXCLUDE_COMP_NO_", args))
						.append(") ").toString();

			}else if(!StringUtils.isBlank(excludeCompNos)){

				sqlExpress= new StringBuilder(" AND C.COMP_NO NOT IN (").
						append(toBindList(excludeCompNos, "EXCLUDE_COMP_NO_", args)).append(") ").toString();

			}else if(!StringUtils.isBlank(tempSelectedCompNos)) {

				isAbleToShowSameParentScope= !tempSelectedCompNos.matches(".*null.*");

				sqlExpress=new StringBuilder(" AND C.COMP_NO NOT IN (").
						append(toBindList(tempSelectedCompNos, "EXCLUDE_COMP_NO_", args)).append(") ").toString();

			}


			// Results sort by area number, area name and company number.
			datas=dao.query(new StringBuilder(sql).append(sqlExpress)
					.append(" ORDER BY C.AREA_NO,C.AREA_NM,COMP_NO ").toString(),args,-1,-1,true,null,MLMapBean.class);

			//put an entry standing for the parent's scope (or all, at the root layer) in front
			if( datas.size()>0 && isAbleToShowSameParentScope) {

				// The AS-PARENT row is offered first only when the search found companies and the
				// flag is still set.
				MLMapBean asSameParentScope=new MLMapBean();

				asSameParentScope.put("COMP_NO", null);
				asSameParentScope.put("SAVE_COMP_NO", ASPARENT);

				asSameParentScope.put("AREA_NM", null);
				asSameParentScope.put("AREA_NO", null);
				asSameParentScope.put("DISPLAY_AREA", null);

				asSameParentScope.put("COMP_EN",isRootGroupLayer? Labels.getLabel("eip.setting.label.all") :
					Labels.getLabel("eip.setting.label.sameParentScope"));

				datas.add(0, asSameParentScope);
			}

			e.setResultEntities(datas);
		}
	}

	/**
	 * Keeps a whole-scope entry (blank key column) alone in the right list. Example: with the
	 * right list empty, moving only the whole-scope entry passes; moving it together with F1 (2
	 * selected) is refused, as is any move once the right list holds a whole-scope entry.
	 */
	private static class BeforeMoveItemToAddListAreaListener implements EventListener {

		private String colNm;
		private String showAllColNm;

		public BeforeMoveItemToAddListAreaListener(String checkColNm, String showAllColNm) {
			this.colNm = checkColNm;
			this.showAllColNm = showAllColNm;
		}

		@Override
		public void onEvent(Event baseEvent) throws Exception {
			BeforeMoveItemToAddListAreaEvent event = (BeforeMoveItemToAddListAreaEvent) baseEvent;
			List<MapBean> leftSeletedBeans = (List<MapBean>) event.getLeftSeletedEntity();
			List<MapBean> rightBeans = (List<MapBean>) event.getRightEntity();
			boolean isRBeanExistAll = false;
			boolean isLBeanExistAll = false;
			String asParentScopeNm = new String();
			// Check rightLbox
			for (MapBean rBean : rightBeans) {
				// The right list is scanned first; the left selection is checked only when the
				// right list has no whole-scope entry.
				String factNo = (String) rBean.get(colNm);
				if (StringUtils.isBlank(factNo)) {
					isRBeanExistAll = true;
					asParentScopeNm = (String) rBean.get(showAllColNm);
					break;
				}
			}
			// Check leftLbox
			if (!isRBeanExistAll) {
				for (MapBean lBean : leftSeletedBeans) {
					String factNo = (String) lBean.get(colNm);
					if (StringUtils.isBlank(factNo)) {
						isLBeanExistAll = true;
						asParentScopeNm = (String) lBean.get(showAllColNm);
						break;
					}
				}
			}
			// The warning names the whole-scope entry's label and stops the move.
			if (isRBeanExistAll || (isLBeanExistAll && (rightBeans.size() > 0 || leftSeletedBeans.size() > 1))) {
				com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("eip.setting.msg.unitScopeLimitWay", new Object[] { asParentScopeNm }));
				// stop this event
				event.setContinuable(false);
			}
		}
	}

	/**
	 * Answers the factory search of the add-factory window, mirroring the company listener.
	 */
	private class OnAddFactoryWindowQueryListener implements EventListener {

		private DAO dao;
		private boolean isRootGroupLayer;
		/**
		 * Starts true and turns false for good once a query sees "null" in the selected factory
		 * numbers.
		 */
		private boolean isAbleToShowSameParentScope = true;
		private String scopeGroupId;
		private String groupId;
		private String excludeFactNos;
		private String ASPARENT = "AS-PARENT";

		public OnAddFactoryWindowQueryListener(DAO dao, boolean isRootGroupLayer, String scopeGroupId, String groupId, String excludeFactNos) {
			this.dao = dao;
			this.scopeGroupId = scopeGroupId;
			this.groupId = groupId;
			this.isRootGroupLayer = isRootGroupLayer;
			this.excludeFactNos = excludeFactNos;

		}

		@Override
		public void onEvent(Event baseEvent) throws Exception {
			AddFactoryWindowQueryEvent event = (AddFactoryWindowQueryEvent) baseEvent;
			List<MLMapBean> datas = new ArrayList<MLMapBean>();
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("AREA_NM", event.getAreaNm().toUpperCase());
			args.put("AREA_NO", event.getAreaNo().toUpperCase());
			args.put("FACT_NO", event.getFactNo().toUpperCase());
			args.put("FACT_NM", event.getFactNm().toUpperCase());
			args.put("GROUP_ID", this.groupId);
			String sql = null;
			// A CFG scope id limits choices to that group's factory rows; any other id offers
			// every enabled factory. Both exclude factories this group already has.
			if (this.scopeGroupId.startsWith("CFG")) {
				args.put("SCOPE_GROUP_ID", this.scopeGroupId);
				sql = "SELECT F.FACT_NO,F.FACT_NO AS SAVE_FACT_NO , \tF.AREA_NM,F.AREA_NO, \tCASE WHEN F.AREA_NM IS NOT NULL \t\tTHEN F.AREA_NM||' ['||F.AREA_NO||']' \t\tELSE '' END AS DISPLAY_AREA, \tF.FACT_NAME AS FACT_ZH_TW, F.FACT_ENG_NAME AS FACT_EN FROM FWCORE.EIP_CFG_CF_SCOPE GCS \tINNER JOIN FWCORE.FA_FACT F ON GCS.FACT_NO = F.FACT_NO WHERE GCS.CF_GROUP_ID = :SCOPE_GROUP_ID \tAND F.IS_DISABLED = 'N' \tAND UPPER(F.AREA_NM || F.AREA_ENG_NM ) LIKE '%'|| :AREA_NM ||'%' \tAND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' \tAND UPPER(F.FACT_NO) LIKE '%'|| :FACT_NO ||'%' \tAND ( UPPER(F.FACT_NAME) LIKE '%'|| :FACT_NM ||'%' \t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'|| :FACT_NM ||'%' ) \tAND NOT EXISTS ( \t\tSELECT GCS1.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS1 \t\tWHERE GCS1.CF_GROUP_ID = :GROUP_ID \t\t\tAND GCS1.FACT_NO = GCS.FACT_NO ) ";
			} else {
				sql = "SELECT F.FACT_NO ,F.FACT_NO AS SAVE_FACT_NO , \tF.AREA_NM , F.AREA_NO, \tCASE WHEN F.AREA_NM IS NOT NULL \t\tTHEN F.AREA_NM||' ['||F.AREA_NO||']' \t\tELSE '' END AS DISPLAY_AREA, \tF.FACT_NAME AS FACT_ZH_TW, F.FACT_ENG_NAME AS FACT_EN FROM FWCORE.FA_FACT F WHERE F.IS_DISABLED = 'N' \tAND UPPER(F.AREA_NM || F.AREA_ENG_NM ) LIKE '%'|| :AREA_NM ||'%' \tAND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' \tAND UPPER(F.FACT_NO) LIKE '%'|| :FACT_NO ||'%' \tAND ( UPPER(F.FACT_NAME) LIKE '%'|| :FACT_NM ||'%' \t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'|| :FACT_NM ||'%' ) \tAND NOT EXISTS ( \t\tSELECT GCS1.* FROM FWCORE.EIP_CFG_CF_SCOPE GCS1 \t\tWHERE GCS1.CF_GROUP_ID = :GROUP_ID \t\t\tAND GCS1.FACT_NO = F.FACT_NO ) ";
			}

			String sqlExpress = "";
			String tempSelectedFactNos = event.getRightLboxFactNos();
			// Four cases: both lists blank adds no filter; only the selected list or only the
			// exclusions filter by that list; both filter by the two together. Only paths that
			// read the selected list update isAbleToShowSameParentScope.
			if (StringUtils.isBlank(tempSelectedFactNos) || StringUtils.isBlank(this.excludeFactNos)) {
				if (StringUtils.isBlank(this.excludeFactNos)) {
					if (StringUtils.isBlank(tempSelectedFactNos)) {

					} else {
						this.isAbleToShowSameParentScope = !tempSelectedFactNos.matches(".*null.*");

						sqlExpress = buildFactNoNotInExpress(args, tempSelectedFactNos);

					}
				} else {
					sqlExpress = buildFactNoNotInExpress(args, this.excludeFactNos);
				}
			} else {
				this.isAbleToShowSameParentScope = !tempSelectedFactNos.matches(".*null.*");
				sqlExpress = buildFactNoNotInExpress(args, tempSelectedFactNos, this.excludeFactNos);

			}

			// Results sort by area number, area name and factory number.
			datas = this.dao.query(new StringBuilder(sql).append(sqlExpress).append(" ORDER BY AREA_NO,AREA_NM,FACT_NO ").toString(), args, -1, -1, true, null, MLMapBean.class);
			if (datas.size() > 0) {
				// 如果有資料且可顯示同上層範圍
				if (this.isAbleToShowSameParentScope) {
					MLMapBean asSameParentScope = new MLMapBean();
					asSameParentScope.put("FACT_NO", null);
					asSameParentScope.put("SAVE_FACT_NO", this.ASPARENT);
					asSameParentScope.put("AREA_NM", null);
					asSameParentScope.put("AREA_NO", null);
					asSameParentScope.put("DISPLAY_AREA", null);
					asSameParentScope.put("FACT_EN", (this.isRootGroupLayer ? Labels.getLabel("eip.setting.label.all") : Labels.getLabel("eip.setting.label.sameParentScope")));
					datas.add(0, asSameParentScope);
				}
			}
			event.setResultEntities(datas);
		}

		/**
		 * Builds one NOT IN over all lists with a running index, so names stay unique. Example:
		 * lists "'F1'" and "null,'F2'" give (:EXCLUDE_FACT_NO_0,NULL,:EXCLUDE_FACT_NO_2) with F1
		 * and F2 bound.
		 */
		private String buildFactNoNotInExpress(Map<String, Object> args, String... factNoLists) {
			StringBuilder express = new StringBuilder(" AND F.FACT_NO NOT IN (");
			int index = 0;
			for (String factNoList : factNoLists) {
				for (String factNo : splitFactNos(factNoList)) {
					if (index > 0) {
						express.append(",");
					}
					// A null entry is written as the NULL keyword and uses no bind name, though it
					// still advances the index.
					if (factNo == null) {
						express.append("NULL");
					} else {
						String key = "EXCLUDE_FACT_NO_" + index;
						args.put(key, factNo);
						express.append(":").append(key);
					}
					index++;
				}
			}
			return express.append(") ").toString();
		}

		/**
		 * Parses a comma list honouring single quotes: quoted values keep inner spaces and turn ''
		 * into ', unquoted ones are trimmed, empty unquoted tokens are dropped and an unquoted
		 * null becomes a Java null. Example: "'F1', null ,'O''K'" gives [F1, null, O'K].
		 */
		private List<String> splitFactNos(String factNos) {
			List<String> result = new ArrayList<String>();
			int i = 0;
			int len = factNos.length();
			while (i < len) {
				while (i < len && Character.isWhitespace(factNos.charAt(i))) {
					i++;
				}
				StringBuilder token = new StringBuilder();
				boolean quoted = false;
				// A leading quote starts a quoted value that ends at the first single quote not
				// followed by another.
				if (i < len && factNos.charAt(i) == '\'') {
					quoted = true;
					i++;
					while (i < len) {
						char c = factNos.charAt(i++);
						if (c == '\'') {
							// Two quotes in a row stand for one literal quote and do not end the
							// value.
							if (i < len && factNos.charAt(i) == '\'') {
								token.append('\'');
								i++;
							} else {
								break;
							}
						} else {
							token.append(c);
						}
					}
					// Text after a closing quote up to the next comma is skipped.
					while (i < len && factNos.charAt(i) != ',') {
						i++;
					}
				} else {
					while (i < len && factNos.charAt(i) != ',') {
						token.append(factNos.charAt(i++));
					}
				}
				// Steps past the comma, or past the end, before the next token.
				i++;
				String value = quoted ? token.toString() : token.toString().trim();
				// A quoted empty value '' is kept as an empty string, while an empty unquoted
				// token is dropped.
				if (!quoted && value.length() == 0) {
					continue;
				}
				result.add(!quoted && "null".equalsIgnoreCase(value) ? null : value);
			}
			return result;
		}
	}

	/**
	 * Answers the unit search of the add-unit window, listing factory, department and branch
	 * combinations not yet chosen or held.
	 */
	private class OnAddUnitWindowQueryListener implements EventListener {
		private DAO dao;
		private Boolean isRootGroupLayer;
		private boolean isAddAsParentScope;
		private String reallyScopeGroupId;
		/**
		 * Current rows of the unit list, compared with each candidate so units already held are
		 * not offered again.
		 */
		private List<MapBean> excludeUnits = new ArrayList<MapBean>();

		public OnAddUnitWindowQueryListener(DAO dao, Boolean isRootGroupLayer, boolean isAddAsParentScope, List<MapBean> excludeUnit, String reallyScopeGroupId) {
			this.dao = dao;
			this.reallyScopeGroupId = reallyScopeGroupId;
			this.isAddAsParentScope = isAddAsParentScope;
			this.isRootGroupLayer = isRootGroupLayer;
			this.excludeUnits = excludeUnit;
		}

		@Override
		public void onEvent(Event baseEvent) throws Exception {

			AddUnitWindowQueryEvent event = (AddUnitWindowQueryEvent) baseEvent;
			List<MapBean> datas = new ArrayList<MapBean>();
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("FACT_NO", event.getFactNo().toUpperCase());
			args.put("FACT_NM", event.getFactNm().toUpperCase());
			args.put("AREA_NM", event.getAreaNm().toUpperCase());
			args.put("AREA_NO", event.getAreaNo().toUpperCase());
			args.put("DATA_FILTER", event.getDataFilter());
			String sql = null;
			// A CFG id reads the factories of that group's unit rows, with IS_SHOW_ALL 'Y' when a
			// row has no department or branch; any other id reads every enabled factory, always
			// 'Y'. With DATA_FILTER 0 only whole-factory unit rows are read.
			if (this.reallyScopeGroupId.startsWith("CFG")) {
				args.put("UNIT_SCOPE_GROUP_ID", this.reallyScopeGroupId);
				sql = "SELECT DISTINCT F.FACT_NO , F.AREA_NM||' ['||F.AREA_NO||']' AS DISPLAY_AREA , \tCASE WHEN F.FACT_NAME IS NOT NULL \t\tTHEN '['||F.FACT_NO||'] '||F.FACT_NAME \t\tELSE '['||F.FACT_NO||'] '||F.FACT_ENG_NAME END AS DISPLAY_FACT, \tCASE WHEN GUS.DEPT_NO IS NULL AND GUS.BRANCH_NO IS NULL THEN 'Y' \t\tELSE 'N' END AS IS_SHOW_ALL FROM FWCORE.EIP_CFG_USER_SCOPE GUS \tINNER JOIN FWCORE.FA_FACT F ON GUS.FACT_NO = F.FACT_NO WHERE GUS.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID \tAND ( :DATA_FILTER <>0 OR ( GUS.DEPT_NO IS NULL AND GUS.BRANCH_NO IS NULL) ) \tAND F.IS_DISABLED='N' \tAND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' \tAND ( UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' \t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%') \tAND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'||:AREA_NM||'%' \tAND UPPER(F.AREA_NO) LIKE '%'||:AREA_NO||'%' ORDER BY DISPLAY_AREA,FACT_NO ";
			} else {
				sql = "SELECT F.FACT_NO , F.AREA_NM||' ['||F.AREA_NO||']' AS DISPLAY_AREA , \tCASE WHEN F.FACT_NAME IS NOT NULL \t\tTHEN '['||F.FACT_NO||'] '||F.FACT_NAME \t\tELSE '['||F.FACT_NO||'] '||F.FACT_ENG_NAME END AS DISPLAY_FACT, \t'Y' AS IS_SHOW_ALL FROM FWCORE.FA_FACT F WHERE F.IS_DISABLED = 'N' \tAND UPPER(F.FACT_NO) LIKE '%'|| :FACT_NO ||'%' \tAND ( UPPER(F.FACT_NAME) LIKE '%'|| :FACT_NM ||'%' \t\tOR UPPER(F.FACT_ENG_NAME) LIKE '%'|| :FACT_NM ||'%' ) \tAND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' \tAND UPPER(F.AREA_NO) LIKE '%'||:AREA_NO||'%' ORDER BY DISPLAY_AREA,FACT_NO ";
			}
			List<MapBean> factBeans = this.dao.query(sql, args);
			List<MapBean> tempSelectedUnitBean = event.getRightLboxUnits();
			String factNo;
			List<MapBean> deptBeans;
			List<MapBean> branchBeans;
			boolean isNotAdd;
			boolean[] compareValue;
			for (MapBean factBean : factBeans) {
				factNo = (String) factBean.get("FACT_NO");
				deptBeans = new ArrayList<MapBean>();
				branchBeans = new ArrayList<MapBean>();
				// IS_SHOW_ALL decides whether the factory may be offered whole at the department
				// or branch level.
				boolean isShowALlDB = (Boolean) factBean.get("IS_SHOW_ALL");
				// The filter picks the level: 0 offers each factory whole, 1 lists departments, 2
				// lists branches, each limited to the source group's unit rows for a CFG id. A
				// blank entry is added at the listed level only when the factory may be taken
				// whole.
				switch (event.getDataFilter()) {
				case 0: {
					deptBeans.add(0, getBlankDeptBean());
					branchBeans.add(0, getBlankBranchBean());
					break;
				}
				case 1: {
					if (this.reallyScopeGroupId.startsWith("CFG")) {
						deptBeans = dao.query("SELECT D.LO_DEPT_NO AS DEPT_NO , \tCASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['||D.LO_DEPT_NO||']' \t\tWHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['||D.LO_DEPT_NO||']'\t\tELSE '' END AS DISPLAY_DEPT FROM FWCORE.HRDC_DEPT D WHERE D.FACT_NO=:FACT_NO  AND D.LO_DEPT_NM LIKE '%'||:DEPT_NM||'%' \tAND EXISTS ( \t\tSELECT GUS1.* FROM FWCORE.EIP_CFG_USER_SCOPE GUS1 \t\tWHERE GUS1.USER_ID IS NULL \t\t\tAND GUS1.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID \t\t\tAND GUS1.FACT_NO= :FACT_NO \t\t\tAND ( GUS1.DEPT_NO IS NULL OR GUS1.DEPT_NO=D.LO_DEPT_NO ) \t\t\tAND GUS1.BRANCH_NO IS NULL ) ORDER BY DISPLAY_DEPT ", MapUtils.newHashMap(new Object[] { "FACT_NO", factNo, "DEPT_NM", event.getDeptNm(), "UNIT_SCOPE_GROUP_ID", this.reallyScopeGroupId }));
					} else {
						deptBeans = dao.query("SELECT D.LO_DEPT_NO AS DEPT_NO ,\tCASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['||D.LO_DEPT_NO||']' \t\tWHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['||D.LO_DEPT_NO||']'\t\tELSE '' END AS DISPLAY_DEPT FROM FWCORE.HRDC_DEPT D WHERE D.FACT_NO=:FACT_NO AND D.LO_DEPT_NM LIKE '%'||:DEPT_NM||'%' ORDER BY DISPLAY_DEPT ", MapUtils.newHashMap(new Object[] { "FACT_NO", factNo, "DEPT_NM", event.getDeptNm() }));
					}
					// Without IS_SHOW_ALL the blank department, standing for the whole factory, is
					// left out.
					if (isShowALlDB) {
						deptBeans.add(0, getBlankDeptBean());
					}
					branchBeans.add(0, getBlankBranchBean());
					break;
				}
				case 2: {
					if (this.reallyScopeGroupId.startsWith("CFG")) {
						branchBeans = dao.query("SELECT B.LO_BRANCH_NO AS BRANCH_NO ,\tCASE WHEN B.LO_BRANCH_NM IS NOT NULL \t\tTHEN B.LO_BRANCH_NM||' ['||B.LO_BRANCH_NO||']' \t\tELSE '' END AS DISPLAY_BRANCH FROM FWCORE.HRDC_BRANCH B WHERE B.FACT_NO=:FACT_NO AND B.LO_BRANCH_NM LIKE '%'||:BRANCH_NM||'%' \tAND EXISTS ( \t\tSELECT GUS1.* FROM FWCORE.EIP_CFG_USER_SCOPE GUS1 \t\tWHERE GUS1.USER_ID IS NULL \t\t\tAND GUS1.CF_GROUP_ID=:UNIT_SCOPE_GROUP_ID \t\t\tAND GUS1.FACT_NO= :FACT_NO \t\t\tAND ( GUS1.BRANCH_NO IS NULL OR GUS1.BRANCH_NO=B.LO_BRANCH_NO ) \t\t\tAND GUS1.DEPT_NO IS NULL ) ORDER BY DISPLAY_BRANCH ", MapUtils.newHashMap(new Object[] { "FACT_NO", factNo, "BRANCH_NM", event.getBranchNm(), "UNIT_SCOPE_GROUP_ID", this.reallyScopeGroupId }));
					} else {
						branchBeans = dao.query("SELECT B.LO_BRANCH_NO AS BRANCH_NO ,\tCASE WHEN B.LO_BRANCH_NM IS NOT NULL \t\tTHEN B.LO_BRANCH_NM||' ['||B.LO_BRANCH_NO||']' \t\tELSE '' END AS DISPLAY_BRANCH FROM FWCORE.HRDC_BRANCH B WHERE B.FACT_NO=:FACT_NO AND B.LO_BRANCH_NM LIKE '%'||:BRANCH_NM||'%' ORDER BY DISPLAY_BRANCH ", MapUtils.newHashMap(new Object[] { "FACT_NO", factNo, "BRANCH_NM", event.getBranchNm() }));
					}
					if (isShowALlDB) {
						branchBeans.add(0, getBlankBranchBean());
					}
					deptBeans.add(0, getBlankDeptBean());
				}
				default:
					break;
				}
				// Each department is paired with each branch, so 3 departments and 1 blank branch
				// give 3 rows, each merged into a clone of the factory row.
				for (MapBean deptBean : deptBeans) {
					for (MapBean branchBean : branchBeans) {
						MapBean showBean = factBean.clone(factBean.getColNames());

						for (String deptColNm : deptBean.getColNames()) {
							showBean.put(deptColNm, deptBean.get(deptColNm));
						}
						for (String branckColNm : branchBean.getColNames()) {
							showBean.put(branckColNm, branchBean.get(branckColNm));
						}
						// A candidate is dropped when it matches a right-list unit with the first
						// flag set and the second clear.
						isNotAdd = false;
						// rightLbox
						for (MapBean atModalWinSeletedBean : tempSelectedUnitBean) {
							compareValue = MapBeanUtils.compareFactDeptBranchScope(showBean, atModalWinSeletedBean);
							if (compareValue[0]) {
								if (!compareValue[1]) {
									isNotAdd = true;
									break;
								}
							}
						}
						// excluded units
						if (!isNotAdd) {
							// The same rule then runs against the units already on the tab.
							for (MapBean atRoleScopeEboxBean : excludeUnits) {
								compareValue = MapBeanUtils.compareFactDeptBranchScope(showBean, atRoleScopeEboxBean);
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

			// The whole-scope row goes first only when requested and when the right list holds no
			// row without FACT_NO.
			if (this.isAddAsParentScope) {
				// 右側清單已有不分廠別的項目時不再加入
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
					blankBean.put("DISPLAY_FACT", (this.isRootGroupLayer.booleanValue() ? Labels.getLabel("eip.setting.label.all") : Labels.getLabel("eip.setting.label.sameParentScope")));
					blankBean.put("DEPT_NO", null);
					blankBean.put("BRANCH_NO", null);

					datas.add(0, blankBean);
				}
			}
			event.setResultEntities(datas);
		}

		/**
		 * Blank entries carry null keys and labels so the merge above clears the department or
		 * branch columns.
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

}
