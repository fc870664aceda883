package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.ConfirmEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.PermissionUtils;

import java.sql.SQLException;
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
	private Form groupForm ;
	private boolean isRootGroupLayer = false;
	private String ASPARENT="AS-PARENT";

	private StringBuilder deleteCfScopeIds = new StringBuilder();

	/**
	 * Saves the fact scopes of the group currently shown in groupForm, using its CF_GROUP_ID and
	 * TREE_PATH. An entry that is not new is treated as a removal.
	 */
	public void onSaveAllEntity$authorizeFactScopeEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event = (SaveAllEntityEvent)forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();			
			MLMapBean groupBean =  (MLMapBean)groupForm.getCurrentEntity();
			String cfGroupId = (String)groupBean.get("CF_GROUP_ID");
			String groupTreePath = (String)groupBean.get("TREE_PATH");

			Date nowDate = new Date();
			// Rows queued in deleteCfScopeIds are deleted first, in one statement, before the
			// dirty entries are applied. The buffer's content is spliced into the IN list as raw
			// SQL text, so it must hold a comma-separated list of ids.
			if(deleteCfScopeIds.length()>0){
				dao.execute(new StringBuilder("DELETE FROM ")
				.append("FWCORE").append(".").append("EIP_CFG_CF_SCOPE GCS")
				.append(" WHERE GCS.CF_SCOPE_ID IN ( ").append(deleteCfScopeIds).append(" ) ").toString(), null);
			}

			for (DirtyEntry entry : entries) {                    
				MapBean bean = (MapBean)entry.getEntity();
				
				// new entries are inserted
				if(entry.isNewEntity()){
					// A new scope row takes its id from the EIP_CFG_CF_SCOPE$ID sequence, then
					// gets the current group, user and save time.
					long id = dao.getNextSequence(new StringBuilder("FWCORE").append(".").append("EIP_CFG_CF_SCOPE").append("$").append("ID").toString());
					bean.put("CF_SCOPE_ID", id);
					

					bean.put("CF_GROUP_ID", cfGroupId);
					bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
					bean.put("UPDATE_DATE", nowDate);

					// putAsInitial sets the updater's display name without marking the bean dirty,
					// so the grid can show it after the insert.
					bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
					dao.create(new StringBuilder("FWCORE").append(".").append("EIP_CFG_CF_SCOPE").toString(), bean);
				}else{
					
					/*
					 * Removed entries: first delete the scopes of all descendant groups
					 * that cover the same fact, or all of their scopes when the removed
					 * fact is 'AS-PARENT', then delete the entry itself.
					 */
					dao.execute(new StringBuilder("DELETE FROM ").append("FWCORE").append(".").append("EIP_CFG_CF_SCOPE GCS2").append(" WHERE EXISTS (").append(" \tSELECT G.* FROM ").append("FWCORE").append(".").append("EIP_CF_GROUP G")
					.append(" \t\tINNER JOIN ").append("FWCORE").append(".").append("EIP_CFG_CF_SCOPE GCS ON G.CF_GROUP_ID = GCS.CF_GROUP_ID")
					.append(" \tWHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%'")
					.append(" \t\tAND G.TREE_PATH <> :GROUP_TREE_PATH")
					.append(" \t\tAND ( :FACT_NO = 'AS-PARENT' OR GCS.FACT_NO = :FACT_NO )")
					.append(" \t\tAND GCS2.CF_SCOPE_ID = GCS.CF_SCOPE_ID ) ").toString(), MapUtils.newHashMap(
							"GROUP_TREE_PATH", groupTreePath, "FACT_NO", bean.get("FACT_NO")));

					dao.delete(new StringBuilder("FWCORE").append(".").append("EIP_CFG_CF_SCOPE").toString(), bean, "CF_SCOPE_ID");
				}
			}
			// All deletes, inserts and descendant cleanups share one transaction. Any exception
			// rolls back the whole save and is rethrown as a UiException.
			dao.commit();
		}catch(Exception e){
			dao.rollback();
			throw new UiException(e);
		}
	}

	/**
	 * An 'AS-PARENT' row has no real fact to show. At the root layer it is labelled as covering
	 * all facts, otherwise as sharing the parent's scope. A null FACT_NO makes equals throw, which
	 * is rethrown as a UiException.
	 */
	public void onRenderEntity$authorizeFactScopeEbox(ForwardEvent forwardEvent){
		RenderEntityEvent event = (RenderEntityEvent)forwardEvent.getOrigin();
		try{
			MapBean bean = (MapBean)event.getEntity();
			String factNo = (String)bean.get("FACT_NO");			
			if(factNo.equals(ASPARENT)){
				// putAsInitial keeps these display-only changes from marking the row dirty.
				bean.putAsInitial("FACT_EN",isRootGroupLayer ? Labels.getLabel("eip.setting.label.all") : Labels.getLabel("eip.setting.label.sameParentScope"));
				bean.putAsInitial("SHOW_FACT_NO", null);
			}
		}catch(Exception e){
			throw new UiException(e);
		}
	}

	/**
	 * Returns the list query for the named ebox, or null for an unknown name. Every query is bound
	 * on :CF_GROUP_ID.
	 */
	public String getSQL(String eboxNm){
		Map<String, String> querySql = new HashMap<String, String>();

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
		
		// Per-user scopes are the user-scope rows that carry no FACT_NO, DEPT_NO or BRANCH_NO.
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

		// Unit scopes are the user-scope rows without a USER_ID. Left joins keep a row even when
		// its fact, dept or branch has no master record.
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

		// Company and fact scopes share EIP_CFG_CF_SCOPE and are told apart by which of COMP_NO or
		// FACT_NO is set.
		querySql.put("authorizeCompScopeEbox", new StringBuilder("SELECT GCS.COMP_NO,GCS.COMP_NO AS SHOW_COMP_NO,")
				.append(" \tCASE WHEN C.AREA_NM IS NOT NULL")
				.append(" \t\tTHEN C.AREA_NM||' ['||C.AREA_NO||']'")
				.append(" \t\tELSE '' END AS DISPLAY_AREA,")
				.append(" \tC.COMP_NM AS COMP_ZH_TW,C.COMP_ENG_NM AS COMP_EN,")
				.append(" \tUP.NAME AS UPDATE_NM, GCS.UPDATE_DATE, GCS.CF_SCOPE_ID FROM ").append("FWCORE").append(".").append("EIP_CFG_CF_SCOPE GCS")
				.append(" \tLEFT JOIN ").append("FWCORE").append(".").append("FA_COMP C ON GCS.COMP_NO = C.COMP_NO")
				.append(" \tINNER JOIN ").append("FWCORE").append(".").append("EIP_USER UP ON GCS.UPDATE_USER_ID = UP.USER_ID ")
				.append("WHERE GCS.CF_GROUP_ID = :CF_GROUP_ID AND GCS.COMP_NO IS NOT NULL ").append("ORDER BY C.AREA_NM,SHOW_COMP_NO ").toString());

		// The inner join to EIP_USER on UPDATE_USER_ID drops scope rows whose updater has no user
		// row.
		querySql.put("authorizeFactScopeEbox", new StringBuilder("SELECT GCS.FACT_NO, GCS.FACT_NO AS SHOW_FACT_NO ,")
				.append("\tCASE WHEN F.AREA_NM IS NOT NULL")
				.append(" \t\tTHEN F.AREA_NM||' ['||F.AREA_NO||']'")
				.append(" \t\tELSE '' END AS DISPLAY_AREA,")
				.append(" \tF.FACT_NAME AS FACT_ZH_TW ,F.FACT_ENG_NAME AS FACT_EN,")
				.append(" \tUP.NAME AS UPDATE_NM, GCS.UPDATE_DATE, GCS.CF_SCOPE_ID FROM ").append("FWCORE").append(".").append("EIP_CFG_CF_SCOPE GCS")
				.append(" \tLEFT JOIN ").append("FWCORE").append(".").append("FA_FACT F ON GCS.FACT_NO = F.FACT_NO")
				.append(" \tINNER JOIN ").append("FWCORE").append(".").append("EIP_USER UP ON GCS.UPDATE_USER_ID = UP.USER_ID ")
				.append("WHERE GCS.CF_GROUP_ID = :CF_GROUP_ID AND GCS.FACT_NO IS NOT NULL ").append("ORDER BY F.AREA_NM,SHOW_FACT_NO ").toString());
		return querySql.get(eboxNm);
	}

	public void setCFGroupTreePath(MapBean bean) throws SQLException{
		String parentPath = null;
		// Root-layer groups take their parent path from SYS_ID and not from a parent group row. A
		// null SYS_ID here throws NullPointerException.
		if(isRootGroupLayer){
			parentPath = new StringBuilder("/").append(bean.get("SYS_ID").toString()).append("/").toString();
		} else{
			// queryUnique fetches the parent's TREE_PATH by PARENT_ID. If nothing comes back,
			// parentPath stays null and the concatenation below builds a path beginning "null".
			parentPath=(String)dao.queryUnique(new StringBuilder("SELECT G.TREE_PATH FROM ").append("FWCORE").append(".").append("EIP_CF_GROUP G ")
					.append("WHERE G.CF_GROUP_ID=:PRENT_CF_GROUP_ID ").toString(), MapUtils.newHashMap("PRENT_CF_GROUP_ID", bean.get("PARENT_ID")),true, MapUtils.newHashMap("TREE_PATH", String.class));
		}
		// Paths are slash-delimited and end in '/', so a prefix match on a path selects only its
		// descendants. For example, parent "/5/12/" and group 30 give "/5/12/30/". A root-layer
		// group gets "/SYS_ID/" as its parent path.
		String newPath = parentPath+bean.get("CF_GROUP_ID")+"/";
		bean.put("TREE_PATH", newPath);				
	}

	public String getExistCfgUserScopeReallyGroupId(String groupTreePath) throws SQLException{
		return PermissionUtils.getExistCfgUserScopeReallyGroupId(dao, groupTreePath, true);
	}
	
	/**
	 * Stateless confirm handler shared through INSTANCE. Any answer other than OK stops the
	 * pending delete or save-all.
	 */
	private static class BeforeActionListener implements EventListener {
		public static BeforeActionListener INSTANCE = new BeforeActionListener();

		public void onEvent(Event sourceEvent) throws Exception {
			ConfirmEvent event = (ConfirmEvent) sourceEvent;

			Messagebox.Button rtn = (Messagebox.Button)event.getResultButton();
			Event fromEvent = event.getFromEvent();
			// Events other than BeforeDelete or BeforeSaveAll are left untouched even when the
			// answer is not OK.
			if (rtn != Messagebox.Button.OK)  {
				if (fromEvent instanceof BeforeDeleteEntityEvent) {
					((BeforeDeleteEntityEvent)fromEvent).setContinuable(false);
				} else if(fromEvent instanceof BeforeSaveAllEntityEvent) {
					((BeforeSaveAllEntityEvent)fromEvent).setContinuable(false);
				} 
			}
		}
	}
}
