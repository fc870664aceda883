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

/**
 * 自定义部门管理员权限设定Window视窗
 */
public class CFMgrWindow extends FormMasterAndTabDetailWindow {
	
	private static final Logger log = LoggerFactory.getLogger(CFMgrWindow.class);
	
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
	
	private boolean isSysAdm = false;//系统管理员
	private boolean isCFMgr = false;//部门管理员
	private boolean isSuperUsr = false;//超级用户
	private boolean  isInSelfLayer = false;//登录用户在自己部门管理权限
	private boolean  isInChildLayer = false;//登录用户在子部门管理权限
	private boolean  isInOtherLayer = false;//登录用户在其它部门管理权限
	private boolean isRootGroupLayer = false;//部门在根部门(即为系统)层级
	private final String AMD = "AMD";
	private final String AD = "AD";
	
	private List<MapBean> userCfMgrBeans = new ArrayList<MapBean>(); // 登录用户的部门管理员值域
	private String sysId;
	private Map sysNms = new HashMap(); // 保存系统名称
	
	private String ASPARENT="AS-PARENT";
	
	private List deleteRoleUserIds = new ArrayList();
	
	@Override
	public void onInit() throws SQLException {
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
		LoadChildrenEvent event = (LoadChildrenEvent)forwardEvent.getOrigin();
		Object parentEntity = event.getParentEntity();
		Object root = tree.getModel().getRoot();
		List<MLMapBean> datas = new ArrayList<MLMapBean>();
		
		// Root children are the systems the login user may manage. Their names are cached in
		// sysNms, keyed by SYS_ID.
		if(parentEntity == root)
		{
			//获得登录用户的系统管理的值域
			datas = (List<MLMapBean>)PermissionUtils.getSystemsForCFMgr(dao,(String)userMB.get("USER_ID"),false);
			// With no manageable systems, the tree buttons are cleared so nothing can be added.
			if(datas == null ||datas.size() == 0 )
				tree.setBtns("");
			for(MLMapBean sysbean : datas)
				sysNms.put(sysbean.get("SYS_ID"), sysbean.get("NAME*"));
		}
		else if(parentEntity instanceof MLMapBean)
		{
			MLMapBean parent = (MLMapBean)parentEntity;
			// The NAME_EN key marks a node loaded from the database. Both system and group beans
			// carry it, while unsaved new nodes do not, so their children are never queried.
			if (parent.containsKey("NAME_EN"))
			{
				Map args = MapUtils.newHashMap(
						new Object[] { "SYS_ID",parent.get("SYS_ID"),
						"PARENT_GROUP_ID", parent.containsKey("CF_GROUP_ID")?parent.get("CF_GROUP_ID"):parent.get("SYS_ID")});
				
				datas = dao.query(
						"SELECT G.* FROM FWCORE.EIP_CF_GROUP G WHERE G.SYS_ID = :SYS_ID "
						+ "AND G.PARENT_ID = :PARENT_GROUP_ID ", args, -1, -1, true, null, MLMapBean.class);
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
		MLMapBean treeSelectedBean = (MLMapBean)tree.getSelectedItem().getValue();
		// Identity and the default button set are recalculated only when the selection moves to a
		// different system. Selecting another node in the same system keeps the current identity.
		if(!treeSelectedBean.get("SYS_ID").equals(sysId))
		{
			sysId = treeSelectedBean.get("SYS_ID").toString(); 
			//获得当前登录用户在选择系统的身份
			String identity = PermissionUtils.getSystemsIdentityForCFMgr(dao,sysId,(String)userMB.get("USER_ID"));
			if("SysAdm".equalsIgnoreCase(identity))
				setIdentity(true,false,false);
			else if("CFMgr".equalsIgnoreCase(identity))
				setIdentity(false,true,false);
			else //超级用户
				setIdentity(false,false,true);
			
			// A system administrator gets full rights everywhere in the system. Every other
			// identity starts with no buttons, and department-manager rights are widened per node
			// below.
			if(isSysAdm)
				setAllBtnAmdPermiss("A","AMD","AMD","AD","AD","AD","AD");
			else
				setAllBtnAmdPermiss("","","","","","","");
		}
		
		if(treeSelectedBean.containsKey("PARENT_ID"))//部门节点
		{
			setActiveForm(groupForm);
			detailArea.setVisible(true);
			// A group whose parent is the system id sits directly under the system node.
			isRootGroupLayer=treeSelectedBean.get("PARENT_ID").equals(sysId);
			
			// A node without CF_GROUP_ID has not been saved yet. The user who added it may edit it
			// fully, so child-layer rights and all buttons are granted.
			if(treeSelectedBean.get("CF_GROUP_ID") == null)//尚未保存的部门节点
			{
				setDetailTabEboxsBlackModel();//沒有部门id信息，詳情界面所有tab资料要清空
				
				if(isCFMgr)//已对此系统存在权限的部门管理员,本身拥有(tree)树节点的添加权限。
					setInWhereLayer(false,false,true);
				
				setAllBtnAmdPermiss("A","AMD","AMD","AD","AD","AD","AD");
			}
			else//部门
			{
				String cfGroupId =(String) treeSelectedBean.get("CF_GROUP_ID");
				String groupTreePath = treeSelectedBean.get("TREE_PATH").toString();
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
				
				if(isCFMgr)//已对此系统存在权限的部门管理员,本身拥有可操作节点权限。
					toSetCFMgrPermission(groupTreePath);
			}
		}
		else//系统节点
		{
			setActiveForm(sysForm);
			detailArea.setVisible(false);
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
			userCfMgrBeans.clear();
			userCfMgrBeans = PermissionUtils.getAllCFMgrIdentiies(
					dao, sysId, (String)userMB.get("USER_ID"));
		}
		
		boolean isExistPermiss = false;
		for (MapBean userGroupBean : userCfMgrBeans) 
		{
			String cfGroupId = (String)userGroupBean.get("CF_GROUP_ID");
			// The group id is put into a regular expression as-is, so any regex metacharacters in
			// an id would change the match. This tests whether the managed group's id appears
			// anywhere in the selected node's tree path.
			if (!seletedGroupTreePath.matches(".*"+cfGroupId+".*"))
				continue;
			isExistPermiss = true;// 存在管理员权限

			// A longer tree path than the user's own managed group means the selected node lies
			// beneath it, which grants full child-layer rights. An equal-length path is the user's
			// own group, which gets only limited rights.
			if (seletedGroupTreePath.length()>
				        userGroupBean.get("TREE_PATH").toString().length())
				setInWhereLayer(false,false,true);
			else
				setInWhereLayer(false,true,false);
			break;
		}
		
		// If none of the user's managed groups appear in the selected path, the user has no rights
		// at this node and every button is cleared.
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
		AddEntityEvent event =(AddEntityEvent)forwardEvent.getOrigin();
		// The form adds a sibling, so the parent is taken from the selected item's parent tree
		// item.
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
			// Counts every group whose TREE_PATH starts with the selected group's path, and that
			// count includes the selected group itself. So a result above 1 means at least one
			// descendant group exists, and a result of exactly 1 means the group is a leaf.
			Integer subGroup = (Integer)dao.queryUnique("SELECT COUNT(P.CF_GROUP_ID) AS C FROM FWCORE.EIP_CF_GROUP P "
					+ "WHERE P.TREE_PATH LIKE :TREE_PATH|| '%' ", MapUtils.newHashMap(
					new Object[]{"TREE_PATH",bean.get("TREE_PATH")}), true,
					MapUtils.newHashMap(new Object[] { "C", Integer.class }));
			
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
			// The threshold is 1, not 0, because the count from the query above always includes
			// the group being deleted.
			if(subGroup > 1)
			{
				showConfirm = true;
				showInfo.add(Labels.getLabel("eip.setting.label.childGroup"));		
			}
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
			// All deletes are committed together. Any failure rolls back the whole subtree
			// removal.
			dao.commit();
		} 
		catch (Exception e)
		{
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
			// The name is required, but either the current-locale value or the English value is
			// enough.
			String groupNmEn = (String)groupNmEipMultiLangTextbox.getTempDatas().get("NAME_EN");
			if (StringUtils.isEmpty(groupNmEipMultiLangTextbox.getValue()) && StringUtils.isEmpty(groupNmEn)) 
			{
				com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel(
						"base.msg.required", new Object[] 
								{ Labels.getLabel("eip.setting.label.roleName") }));
				event.setContinuable(false);
				return ;
			}
			
			// A null CF_GROUP_ID means a new group, so the duplicate check compares against all
			// groups in the system. For an existing group, its own row is excluded.
			Map args = MapUtils.newHashMap(
					new Object[]{"SYS_ID",realBean.get("SYS_ID"),
							"CF_GROUP_ID",realBean.get("CF_GROUP_ID")});
			// Every configured locale's name is checked against every language column. The first
			// duplicate stops the save.
			for(int i = 0;i<EipMultiLangTextbox.getLocalesIndex().length;i++)
			{
				int index = EipMultiLangTextbox.getLocalesIndex()[i];
				String propertyName = EipMultiLangTextbox.getPropertyNames("NAME")[index];
				String groupName = (String)groupNmEipMultiLangTextbox.getTempDatas().get(propertyName);
				// A blank name for a locale is replaced with a marker that ordinary names do not
				// equal. This keeps blank locales from matching other groups' blank names.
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
	
	private static class BeforeActionListener implements EventListener 
	{
		public static BeforeActionListener INSTANCE = new BeforeActionListener();
		
		@Override
		public void onEvent(Event evt) throws Exception 
		{
			ConfirmEvent event = (ConfirmEvent)evt;
			Messagebox.Button rtn = event.getResultButton();
			Event fromEvent = event.getFromEvent();
			// Any answer other than OK cancels the pending delete or save-all. On OK the event
			// continues unchanged.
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
}
