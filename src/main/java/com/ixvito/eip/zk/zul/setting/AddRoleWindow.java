/*
 * Shows a modal tree of one system's roles, lets the user tick roles and hands the ticked ones
 * back to the calling component. The tree asks for children on demand. The top level comes from
 * one query that works out both the scope flag and the can-add flag in SQL. Deeper levels get
 * can-add from SQL and the scope flag from an extra count per child. Rendering combines those
 * flags with the excluded id list and the login identities to disable rows, and the OK button
 * posts the ticked beans to the caller before closing. The system id, unit and identity setters
 * must be filled before the tree first asks for children.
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
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.PermissionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

/**
 * 新增授權角色視窗
 */
public class AddRoleWindow extends ModalWindow{
	private static final Logger log = LoggerFactory.getLogger(AddRoleWindow.class);
	private Tree roleTree ;
	private DAO dao;
	private Component mainComp; //呼叫此dialog來源的view
	private String sysId;
	private boolean isSysAdm = false; //登入者是否為系統管理員
	private List<MapBean>userRoleMgrIdentities; //登入者授權角色管理身份清單
	private String userFactNo; //代授權人廠別
	private String userDeptNo; //代授權人部門
	private String userBranchNo; //代授權人輔助單位
	/**
	 * Comma-separated role ids, each followed by a comma, e.g. "R1,R2,", as the contains test in
	 * rendering expects.
	 */
	private String excluedAddedRoleId; //排除已加入之權限名稱代碼
	private String returnEntitiesMethodNm; //回傳新增角色清單方法名稱
	/**
	 * Ticked roles keyed by ROLE_ID, so ticking the same role twice keeps one entry and unticking
	 * removes it.
	 */
	private Map<String,MLMapBean> chooseBean = new HashMap<String,MLMapBean>();

	public void onCreate() throws SQLException{
		dao = new DAO(SysConf.getDsName());
		// The deferred model makes the tree fire load-children events, handled below, instead of
		// loading the whole hierarchy at once.
		roleTree.setModel(new DeferredTreeModel());
	}

	public void onLoadChildren$roleTree(ForwardEvent forwardEvent) throws SQLException{

		LoadChildrenEvent event = (LoadChildrenEvent)forwardEvent.getOrigin();
		Object parent = event.getParentEntity(); //當前節點
		Object root = roleTree.getModel().getRoot(); //顯示在討上的根節點

		List<MLMapBean> datas = new ArrayList<MLMapBean>();
		// Top-level roles are those whose PARENT_ROLE_ID equals their SYS_ID. IS_EXSIST_SCOPE is
		// 'Y' when a scope row has no factory, or has the user's factory with department and
		// branch each null or equal. IS_CAN_ADD is 'N' when a unit-wide assignment (USER_ID null)
		// already exists for the user's factory.
		if(parent == root){ //父節點為根節點
			String querySql = "SELECT R.ROLE_ID, R.SYS_ID , R.PARENT_ROLE_ID, R.TREE_PATH, "
					+ "	R.NAME_EN , R.NAME_ZH_TW , R.NAME_IN_ID , R.NAME_JA_JP , "
					+ "	R.NAME_KO_KR , R.NAME_VI_VN , R.NAME_ZH_CN , "

					//判斷此角色是否在使用者角色範圍內
					+ "	CASE WHEN EXISTS ( "
					+ "		SELECT RS.* FROM FWCORE.EIP_ROLE_USER_SCOPE RS "
					+ "		WHERE RS.ROLE_ID = R.ROLE_ID "
					+ "			AND (RS.FACT_NO IS NULL OR (RS.FACT_NO = :FACT_NO "
					+ "				AND (RS.DEPT_NO IS NULL OR RS.DEPT_NO = :DEPT_NO )"
					+ "				AND (RS.BRANCH_NO IS NULL OR RS.BRANCH_NO= :BRANCH_NO ) ) ) )"
					+ "		THEN 'Y' ELSE 'N' END AS IS_EXSIST_SCOPE , "

					//判斷當前角色是否可被選取做授權角色
					+ "	CASE WHEN EXISTS("
					+ "		SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU "
					+ "		WHERE RU.ROLE_ID = R.ROLE_ID AND RU.USER_ID IS NULL "
					+ "			AND RU.FACT_NO = :FACT_NO "
					+ "			AND (RU.DEPT_NO IS NULL OR RU.DEPT_NO = :DEPT_NO ) "
					+ "			AND (RU.BRANCH_NO IS NULL OR RU.BRANCH_NO = :BRANCH_NO ) )"
					+ "		THEN 'N' ELSE 'Y' END AS IS_CAN_ADD "
					+ "FROM FWCORE.EIP_ROLE R "
					+ "WHERE R.SYS_ID = :SYS_ID AND R.PARENT_ROLE_ID = R.SYS_ID "
					+ "	AND R.IS_DISABLED = 'N' ";
			Map params = MapUtils.newHashMap("SYS_ID",sysId,
					"FACT_NO",userFactNo,"DEPT_NO",userDeptNo,"BRANCH_NO",userBranchNo);

			datas = (List<MLMapBean>)dao.query(querySql, params, -1, -1, true, null, MLMapBean.class);

		}else if(parent instanceof MLMapBean){
			MLMapBean parentBean = (MLMapBean)parent ;
			String parentRoleId = (String)parentBean.get("ROLE_ID"); //父角色
			String querySql = "SELECT R.ROLE_ID, R.SYS_ID , R.PARENT_ROLE_ID, R.TREE_PATH, "
					+ "	R.NAME_EN , R.NAME_ZH_TW , R.NAME_IN_ID , R.NAME_JA_JP , "
					+ "	R.NAME_KO_KR , R.NAME_VI_VN , R.NAME_ZH_CN, "
					//判斷當前角色是否可被選取做授權角色
					+ "	CASE WHEN EXISTS("
					+ "		SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU "
					+ "		WHERE RU.ROLE_ID = R.ROLE_ID AND RU.USER_ID IS NULL "
					+ "			AND RU.FACT_NO = :FACT_NO "
					+ "			AND (RU.DEPT_NO IS NULL OR RU.DEPT_NO = :DEPT_NO ) "
					+ "			AND (RU.BRANCH_NO IS NULL OR RU.BRANCH_NO = :BRANCH_NO ) )"
					+ "		THEN 'N' ELSE 'Y' END AS IS_CAN_ADD "
					+ "FROM FWCORE.EIP_ROLE R "
					+ "WHERE R.PARENT_ROLE_ID = :PARENT_ROLE_ID "
					+ "	AND R.IS_DISABLED = 'N' ";
			Map params = MapUtils.newHashMap("PARENT_ROLE_ID",parentRoleId,
					"FACT_NO",userFactNo,"DEPT_NO",userDeptNo,"BRANCH_NO",userBranchNo);
			datas = (List<MLMapBean>)dao.query(querySql, params, -1, -1, true, null, MLMapBean.class);

			//如果有角色範圍資料判斷當前角色是否在使用者角色範圍內,有的話設定readonly
			for(MLMapBean bean : datas){
				String treePath = (String)bean.get("TREE_PATH");
				// The helper returns, from the child's TREE_PATH, the role id that the count below
				// runs against; that count needs a scope row on the user's exact factory, with
				// department and branch each null or equal.
				String reallyUserScopeRoleId = PermissionUtils.getExistUserScopeReallyRoleId(dao,treePath, true, true);
				//如果角色範圍存在就顯示查詢cbx
				querySql = "SELECT COUNT(RS.ROLE_USER_SCOPE_ID) AS C FROM FWCORE.EIP_ROLE_USER_SCOPE RS "
						+ "WHERE RS.ROLE_ID = :ROLE_ID "
						+ "	AND RS.FACT_NO = :FACT_NO "
						+ "		AND (RS.DEPT_NO IS NULL OR RS.DEPT_NO = :DEPT_NO )"
						+ "		AND (RS.BRANCH_NO IS NULL OR RS.BRANCH_NO= :BRANCH_NO ) " ;
				params = MapUtils.newHashMap("ROLE_ID",reallyUserScopeRoleId,
						"FACT_NO",userFactNo,"DEPT_NO",userDeptNo,"BRANCH_NO",userBranchNo);
				int existScopeNum = (Integer)dao.queryUnique(querySql, params, true, MapUtils.newHashMap("C",Integer.class));
				// Stored under the same key the root query fills, so rendering reads both levels
				// alike.
				bean.putAsInitial("IS_EXSIST_SCOPE", (existScopeNum > 0 ? true : false));
			}

		}
		// A parent that is neither the root nor a role bean gets an empty list.
		event.setChildren(datas) ;
	}

	public void onRenderEntity$roleTree(ForwardEvent forwardEvent){
		RenderEntityEvent event = (RenderEntityEvent)forwardEvent.getOrigin() ;
		MLMapBean bean = (MLMapBean)event.getEntity() ;
		Treerow row = (Treerow)event.getContainer() ;
		Checkbox chooseChkbox = (Checkbox)row.getComponent("chooseChkbox");
		Label roleNmLb = (Label)row.getComponent("roleNmLb");
		String seletedroleId = (String)bean.get("ROLE_ID");
		// For a system administrator this stays false whenever the flag and exclusion test passes,
		// so any in-scope, not yet assigned role can be picked.
		boolean isCanNotAdd = false;

		//如果角色或已存在角色範圍,並且此角色未指派給該使用者,可被選為新增角色
		//追加存在判斷:屬於下屬角色的角色
		if((boolean)bean.get("IS_EXSIST_SCOPE") && (boolean)bean.get("IS_CAN_ADD")
				&& !("," + excluedAddedRoleId).contains("," + seletedroleId + ",")){
			if(!isSysAdm){
				//權限判斷:跟登入者身分比較屬於下級角色的角色
				//當角色的TREE_PATH為登入者身份之下層，且登入身份為授權經理時則可選取該角色
				String treePath = (String)bean.get("TREE_PATH");
				for(MapBean userRoleBean : userRoleMgrIdentities){
					String roleId = (String)userRoleBean.get("ROLE_ID");
					// The role is allowed when any manager role id is a whole segment of its
					// TREE_PATH; the first match stops the search.
					if(treePath.contains("/"+roleId+"/")){
						//find normal role ID
						isCanNotAdd = false;
						break;
					}else{
						// Kept only if no later identity matches, since a match resets the flag
						// and stops the loop.
						isCanNotAdd = true;
					}
				}
			}
		}else{
			isCanNotAdd = true;
		}

		// Blocked rows stay in the tree, greyed, with a disabled checkbox so no check event can
		// add them.
		if(isCanNotAdd){
			chooseChkbox.setDisabled(true);
			roleNmLb.setStyle("color:LightSlateGray;");
			chooseChkbox.setStyle("color:LightSlateGray;");
		}
	}

	/**
	 * 新增加的角色
	 * @param forwardEvent
	 */
	public void onCheck$chooseChkbox(ForwardEvent forwardEvent){
		Checkbox chooseChkbox = (Checkbox)forwardEvent.getOrigin().getTarget();
		// Walks up checkbox, cell, row, item; the checkbox must sit directly in a cell of the row
		// or this cast fails.
		Treeitem item = (Treeitem)chooseChkbox.getParent().getParent().getParent();
		MLMapBean bean = (MLMapBean)item.getValue();

		if(chooseChkbox.isChecked()){
			chooseBean.put((String)bean.get("ROLE_ID").toString(), bean) ;
		}else{
			chooseBean.remove((String)bean.get("ROLE_ID").toString());
		}
	}

	public void onClick$closeBtn(){
		detach();
	}

	public void onClick$okBtn(ForwardEvent forwardEvent) throws SQLException{
		// Nothing is sent when no role is ticked; the window closes either way.
		if(chooseBean.size() > 0 ){
			Object[] okeys = chooseBean.keySet().toArray() ;
			List<MLMapBean> returnBeans = new ArrayList<MLMapBean>();

			for(Object key : okeys){
				MLMapBean addBean = chooseBean.get(key);
				returnBeans.add(addBean);
			}
			// postEvent queues the event, so the caller's handler named by returnEntitiesMethodNm
			// runs after this handler ends, with beans in HashMap key order rather than tick
			// order.
			Events.postEvent(returnEntitiesMethodNm, mainComp, returnBeans);
		}
		this.detach();
	}

	public void setMainComp(Component mainComp) {
		this.mainComp = mainComp;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public void setReturnEntitiesMethodNm(String returnEntitiesMethodNm) {
		this.returnEntitiesMethodNm = returnEntitiesMethodNm;
	}

	public void setExcluedAddedRoleId(String excluedAddedRoleId) {
		this.excluedAddedRoleId = excluedAddedRoleId;
	}

	/**
	 * These feed the FACT_NO, DEPT_NO and BRANCH_NO parameters of every tree query.
	 */
	public void setUserUnit(String factNo,String deptNo,String branchNo) {
		this.userFactNo = factNo;
		this.userDeptNo = deptNo;
		this.userBranchNo = branchNo;
	}

	/**
	 * 紀錄登入者身份及其授權角色管理身份清單
	 * @param isSysAdm
	 * @param userRoleMgrIdentities
	 */
	public void setLoginUserIdentities(boolean isSysAdm, List<MapBean> userRoleMgrIdentities) {
		this.isSysAdm = isSysAdm;
		// Administrators skip the identity check in rendering, so their list is not kept.
		this.userRoleMgrIdentities = isSysAdm ? null : userRoleMgrIdentities ;
	}

}
