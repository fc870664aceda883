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
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.eip.bean.MLMapBean;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.Messagebox;

public class CFMgrWindow extends FormMasterAndTabDetailWindow {

	private DAO dao;

	private Form groupForm;

	private Elistbox authorizeCompScopeEbox;

	private boolean isRootGroupLayer = false;

	private String ASPARENT = "AS-PARENT";

	private StringBuilder deleteCfScopeIds = new StringBuilder();

	private static class BeforeActionListener implements EventListener {

		public static BeforeActionListener INSTANCE = new BeforeActionListener();

		public void onEvent(Event baseEvent) throws Exception {
			ConfirmEvent event = (ConfirmEvent) baseEvent;
			Messagebox.Button rtn = event.getResultButton();
			Event fromEvent = event.getFromEvent();
			// not confirmed: stop the pending action
			if (rtn != Messagebox.Button.OK) {
				if (fromEvent instanceof BeforeDeleteEntityEvent) {
					((BeforeDeleteEntityEvent)fromEvent).setContinuable(false);
				} else if (fromEvent instanceof BeforeSaveAllEntityEvent) {
					((BeforeSaveAllEntityEvent)fromEvent).setContinuable(false);
				}
				return;
			}
		}

	}

	@SuppressWarnings("unchecked")
	public void onBeforeSaveAllEntity$authorizeCompScopeEbox(
			ForwardEvent forwardEvent) throws SQLException {

		final BeforeSaveAllEntityEvent event =
				(BeforeSaveAllEntityEvent) forwardEvent.getOrigin();
		String groupTreePath = (String)
				((MLMapBean)groupForm.getCurrentEntity()).get("TREE_PATH");
		// Cleared on every before-save pass because onSaveAllEntity deletes whatever ids are left
		// here. Stale ids from an earlier cancelled or stopped save would otherwise be deleted
		// too.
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
		int countAdd = 0;
		for (DirtyEntry tempE : dirtyDatas)
			if (tempE.isNewEntity()) countAdd++;
		for (int d = 0; d < dirtyDatas.size(); d++) {
			DirtyEntry dirty = dirtyDatas.get(d);
			if (dirty.isNewEntity()) {
				MLMapBean dirtyTempBean = (MLMapBean) dirty.getEntity();
				// Precondition: every new entry carries a non-null COMP_NO, since equals is called
				// on it directly.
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
				recordDeleteCompNos.append(
						new StringBuilder("'").append(String.valueOf(deleteCompNo).replace("'", "''")).append("',").toString());
				// The trailing ", " is trimmed with length() - 2 when the text goes into the
				// message.
				recordDeleteCompNms.append(dirtyOrgBean.get("COMP*") + ", ");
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
				if (affectListBeans.size() > 0) {
					isAffectChildScope = true;
					if (!deleteCompNo.equals(ASPARENT)) {
						StringBuilder affectGroupList = new StringBuilder();
						for (MLMapBean affectBean : affectListBeans) {
							affectGroupList.append(affectBean.get("NAME*"));
							affectGroupList.append(", ");
						}
						// The message entries are numbered from 1, with a line break only between
						// entries. The same counter numbers the AS-PARENT summary line added
						// later.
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
						// Groups the rows by group name. The rows are ordered by TREE_PATH, so
						// rows for one group are next to each other. A line is emitted each time
						// the name changes, and once more after the last row. The list is never
						// empty here because the size is checked above.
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
							// Increments first, so a single row is both the first and the last
							// one. It produces exactly one line before the loop exits.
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
		// removes every child scope (the COMP_NO condition in the queries matches all rows), so
		// the inherited-scope check would add nothing.
		if (recordDeleteCompNos.length() > 0 &&
				!recordDeleteCompNos.toString().matches(
						new StringBuilder(".*").append(ASPARENT).append(".*").toString())) {
			// check if affect AS-PARENT(same as parent) is affect no same parent scope & is asParent records first;
			recordDeleteCompNos.deleteCharAt(recordDeleteCompNos.length() - 1); // delete last comma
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
			if (affectListBeans.size() > 0) {
				StringBuilder affectGroupNm = new StringBuilder();
				for (MLMapBean bean : affectListBeans) {
					affectGroupNm.append(bean.get("NAME*"));
					affectGroupNm.append(", ");
					// Each id is appended with a trailing comma. The comma lets ids be matched as
					// whole values below and is removed once all ids are collected.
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
				// Rows come in TREE_PATH order, so a parent's id is already in deleteCfScopeIds
				// before its children are tested. That lets one pass carry the deletion down a
				// chain of AS-PARENT groups.
				for (MLMapBean bean2 : affectListBeans2) {
					String parentCfScopeId = bean2.get("PCF_SCOPE_ID").toString();
					// whole-id match against the comma separated id list
					if (("," + deleteCfScopeIds).contains("," + parentCfScopeId + ",")) {
						deleteCfScopeIds.append(bean2.get("CF_SCOPE_ID") + ",");
						affectGroupNm.append(bean2.get("NAME*"));
						affectGroupNm.append(", ");
					}
				}
				// Strips the trailing comma so the list can be used directly in an IN ( ... )
				// clause at save time.
				deleteCfScopeIds.deleteCharAt(deleteCfScopeIds.length() - 1);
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
			// msgNum is 0 or 1 whenever isStopSave is true, because both branches set it just
			// before the break.
			com.ixvito.base.zk.zul.Messagebox.warn(msg[msgNum]);
			event.setContinuable(false);
		} else if (isAffectChildScope) {
			// The save goes ahead only if the user presses OK. Any other button makes
			// BeforeActionListener mark the event as not continuable.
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
			// Inherited AS-PARENT scopes found in the before-save pass are deleted first, in the
			// same transaction as the entry changes below.
			if (deleteCfScopeIds.length() > 0)
				dao.execute(new StringBuilder(
						"DELETE FROM FWCORE.EIP_CFG_CF_SCOPE GCS ")
						.append("WHERE GCS.CF_SCOPE_ID IN ( ").append(
								deleteCfScopeIds).append(" ) ")
						.toString(), null);
			for (DirtyEntry entry : entries) {
				MapBean bean = (MapBean) entry.getEntity();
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
					// removed too. An AS-PARENT row matches all descendant scopes, while any other
					// company matches only rows for that company.
					dao.execute(
							"DELETE FROM FWCORE.EIP_CFG_CF_SCOPE GCS2 " +
							"WHERE EXISTS ( " +
							"	SELECT G.* FROM FWCORE.EIP_CF_GROUP G " +
							"		INNER JOIN FWCORE.EIP_CFG_CF_SCOPE GCS ON G.CF_GROUP_ID = GCS.CF_GROUP_ID " +
							"	WHERE G.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " +
							"		AND G.TREE_PATH <> :GROUP_TREE_PATH " +
							"		AND ( :COMP_NO = 'AS-PARENT' OR GCS.COMP_NO = :COMP_NO ) " +
							"		AND GCS2.CF_SCOPE_ID = GCS.CF_SCOPE_ID ) ",
							MapUtils.newHashMap(
									"GROUP_TREE_PATH", groupTreePath,
									"COMP_NO", bean.get("COMP_NO")));
					dao.delete("FWCORE.EIP_CFG_CF_SCOPE", bean, new String[] {"CF_SCOPE_ID"});
				}
			}
			// One commit covers all deletes and inserts. Any failure rolls back the whole batch
			// and is rethrown to the UI.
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
			// AS-PARENT rows show "all" at the root layer and "same as parent scope" elsewhere.
			// Their company number column is blanked.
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

}
