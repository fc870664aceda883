package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.ConfirmEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.PermissionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.Messagebox;

public class CFMgrWindow extends FormMasterAndTabDetailWindow {

    private DAO dao;

    private Tree tree;

    private Form groupForm;

    private Elistbox mgrableUnitScopeEbox;

    private boolean isRootGroupLayer = false;

    // Stops the pending delete or save when the confirmation is not answered with OK
    private static class BeforeActionListener implements EventListener {
        public static BeforeActionListener INSTANCE = new BeforeActionListener();

        @Override
        public void onEvent(Event event0) throws Exception {
            ConfirmEvent event = (ConfirmEvent) event0;
            Messagebox.Button rtn = event.getResultButton();
            Event fromEvent = event.getFromEvent();
            if (rtn != Messagebox.Button.OK) {
                if (fromEvent instanceof BeforeDeleteEntityEvent) {
                    ((BeforeDeleteEntityEvent) fromEvent).setContinuable(false);
                } else if (fromEvent instanceof BeforeSaveAllEntityEvent) {
                    ((BeforeSaveAllEntityEvent) fromEvent).setContinuable(false);
                }
                return;
            }
        }
    }

    /**
     * Runs before the person-scope list is saved. It asks for confirmation when deleting a person
     * would also remove that person from descendant groups.
     */
    public void onBeforeSaveAllEntity$mgrablePerScopeEbox(ForwardEvent event0) throws SQLException {
        BeforeSaveAllEntityEvent event = (BeforeSaveAllEntityEvent) event0.getOrigin();
        String groupTreePath = (String) ((MLMapBean) groupForm.getCurrentEntity()).get("TREE_PATH");
        int affectDeletCount = 0;
        StringBuilder showInConfirmList = new StringBuilder();
        List<DirtyEntry> dirtyDatas = event.getEntries();
        for (DirtyEntry dirtyDate : dirtyDatas) {
            MapBean deleteBean = (MapBean) dirtyDate.getEntity();
            if (dirtyDate.isDeleteEntity()) {
                // This uses the same descendant-group rule as the delete in onSaveAllEntity, so
                // the confirmation lists exactly the groups that will lose this user.
                List<MLMapBean> affectGroupBeans = dao.query("SELECT G.NAME_ZH_TW,G.NAME_ZH_CN,G.NAME_EN "
                        + "\t,G.NAME_VI_VN,G.NAME_IN_ID,G.NAME_JA_JP,G.NAME_KO_KR"
                        + " FROM FWCORE.EIP_CFG_USER_SCOPE GUS " + "\tINNER JOIN FWCORE.EIP_CF_GROUP G"
                        + " ON G.CF_GROUP_ID = GUS.CF_GROUP_ID " + "WHERE EXISTS ( " + "\tSELECT G1.* FROM FWCORE.EIP_CF_GROUP G1 "
                        + "\tWHERE G1.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " + "\t\tAND  G1.TREE_PATH <>:GROUP_TREE_PATH "
                        + "\t\tAND GUS.CF_GROUP_ID = G1.CF_GROUP_ID ) " + "\t\tAND GUS.USER_ID=:USER_ID ",
                        MapUtils.newHashMap(new Object[] { "USER_ID", deleteBean.get("USER_ID"), "GROUP_TREE_PATH", groupTreePath }),
                        -1, -1, true, null, MLMapBean.class);

                // Only users that also hold a scope in some descendant group are counted and
                // listed, because only those trigger the cascading delete on save.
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
        // No confirmation is set when nothing cascades, so a plain delete goes ahead without a
        // prompt.
        if (affectDeletCount > 0) {
            // CANCEL is the default button. Any answer other than OK stops the save through
            // BeforeActionListener.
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
                if (entry.isNewEntity()) {
                    // New rows take their key from the sequence and are bound to the group
                    // currently shown in groupForm, not to any group carried by the row.
                    long id = dao.getNextSequence("FWCORE.EIP_CFG_USER_SCOPE$ID");
                    bean.put("CF_USER_SCOPE_ID", Long.valueOf(id));
                    bean.put("CF_GROUP_ID", cfGroupId);
                    bean.put("UPDATE_USER_ID", userMB.get("USER_ID"));
                    bean.put("UPDATE_DATE", nowDate);
                    bean.putAsInitial("UPDATE_NM", userMB.get("NAME"));
                    dao.create("FWCORE.EIP_CFG_USER_SCOPE", bean);
                } else if (entry.isDeleteEntity()) {
                    // Before this row's own record is removed, the same user's scope rows under
                    // every descendant group are deleted too. Descendants are groups whose
                    // TREE_PATH starts with this group's path, excluding this group itself.
                    dao.execute("DELETE FROM FWCORE.EIP_CFG_USER_SCOPE GUS " + "\tWHERE GUS.USER_ID=:USER_ID "
                    // 只刪除同群組子節點的 EIP_CFG_USER_SCOPE
                            + "\t\tAND EXISTS ( " + "\t\t\tSELECT G1.* FROM FWCORE.EIP_CF_GROUP G1 "
                            + "\t\t\tWHERE G1.TREE_PATH LIKE :GROUP_TREE_PATH||'%' " + "\t\t\t\tAND  G1.TREE_PATH <>:GROUP_TREE_PATH "
                            + "\t\t\t\tAND GUS.CF_GROUP_ID = G1.CF_GROUP_ID ) ",
                            MapUtils.newHashMap(new Object[] { "USER_ID", bean.get("USER_ID"), "GROUP_TREE_PATH", groupTreePath }));
                    dao.delete("FWCORE.EIP_CFG_USER_SCOPE", bean, new String[] { "CF_USER_SCOPE_ID" });
                }
            }
            // All creates and deletes for the batch are committed together. Any SQLException rolls
            // the whole batch back and is rethrown as UiException.
            dao.commit();
        } catch (SQLException e) {
            dao.rollback();
            throw new UiException(e);
        }
    }

    /**
     * Runs before a unit scope is added. It validates the parent scope and then opens
     * AddUnitWindow in place of a direct add.
     */
    public void onBeforeAddEntity$mgrableUnitScopeEbox(ForwardEvent event0) throws SQLException {
        BeforeAddEntityEvent event = (BeforeAddEntityEvent) event0.getOrigin();
        boolean isStopAdd = false;
        // 新增前檢查是否已有「全部、同父階層範圍」
        List<MapBean> orgDatas = ((ListModelList) mgrableUnitScopeEbox.getModel()).getInnerList();
        // A row with no FACT_NO but with a DISPLAY_FACT is the "all" / "same parent scope" entry.
        // Once it exists, no other unit may be added. This check runs after the parent checks, so
        // their warnings take precedence.
        for (MapBean bean : orgDatas) {
            if (bean.get("FACT_NO") == null && bean.get("DISPLAY_FACT") != null) {
                isStopAdd = true;
                break;
            }
        }

        // The root layer uses "A" directly. Other layers resolve the effective scope group from
        // the parent tree item, so a selected item with no parent item cannot reach this call.
        String mgrableUnitScopeGroupId = isRootGroupLayer ? "A"
                : PermissionUtils.getExistCfgUserScopeReallyGroupId(dao,
                        (String) ((MLMapBean) tree.getSelectedItem().getParentItem().getValue()).get("TREE_PATH"), true);

        // A null result means the parent chain has no managed-unit scope, so adding is refused.
        if (mgrableUnitScopeGroupId == null) {
            com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("eip.setting.msg.parentGroupNoSetUnitScope",
                    new Object[] { Labels.getLabel("eip.setting.label.canBeMgrUnitScope") }));
            event.setContinuable(false);
            return;
        }

        // 沒有設超級管理者權限，檢查父階層可被管理的人員範圍是否允許新增
        if (!mgrableUnitScopeGroupId.startsWith("A")) {

            // This counts the resolved group's scope rows that match no user in this group's scope
            // on factory, and on department and branch where those are set. Fewer than one such
            // row means there is nothing left to add.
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

        if (isStopAdd) {
            String msg = Labels.getLabel(isRootGroupLayer ? "eip.setting.label.all" : "eip.setting.label.sameParentScope");
            com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("eip.setting.msg.existSameParentScope", new Object[] { msg }));
            event.setContinuable(false);
            return;
        }

        List<MapBean> mgrableUnitScopeBeans = ((ListModelList) mgrableUnitScopeEbox.getModel()).getInnerList();

        AddUnitWindow addUnitWin = (AddUnitWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/addUnit.zul", null, null);
        addUnitWin.setMainComp(this);
        // The dialog calls back into this window by method name, so renaming
        // setAddEntitiesToMemberScopeEbox breaks the return path.
        addUnitWin.setReturnMethodNm("setAddEntitiesToMemberScopeEbox");
        addUnitWin.setTitle(Labels.getLabel("eip.setting.title.addMgrableMemberByUnit"));

        addUnitWin.setUnitSourceLbValue(Labels.getLabel(isRootGroupLayer ? "eip.setting.infoicon.topCfMgrableUnitSource"
                : "eip.setting.infoicon.cfMgrableUnitSource",
                new Object[] { ((MLMapBean) tree.getSelectedItem().getValue()).get("NAME*") }));

        addUnitWin.addEventListener("onAddUnitWindowQuery",
                new OnAddUnitWindowQueryListener(dao, isRootGroupLayer, true, mgrableUnitScopeBeans, mgrableUnitScopeGroupId));
        // This listener is keyed on FACT_NO and DISPLAY_FACT, the same pair used to spot the blank
        // entry.
        addUnitWin.addEventListener("onBeforeMoveItemToAddListArea",
                new BeforeMoveItemToAddListAreaListener("FACT_NO", "DISPLAY_FACT"));

        // The dialog opens with this blank entry already offered. Its null FACT_NO is what line
        // 149 later detects.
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
        // The default add is always cancelled. Rows arrive only through the dialog callback.
        event.setContinuable(false);
    }

    /**
     * This receives the rows picked in AddUnitWindow, as a List of MapBean in the event data. Each
     * row is cloned before it is added, so the listbox does not share bean instances with the
     * dialog.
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
        mgrableUnitScopeEbox.addEntities(newBeans);
    }

	private StringBuilder togetherDeleteCFUserScopeIds = new StringBuilder();
	private StringBuilder excludeDeleteCFUserScopeIds = new StringBuilder();
}
