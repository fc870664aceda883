package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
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
import com.ixvito.eip.util.MapBeanUtils;
import com.ixvito.eip.util.PermissionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

/**
 * 專屬群組維護物件定義
 */
@SuppressWarnings("unchecked")
public class CFMgrWindow extends FormMasterAndTabDetailWindow {

    private DAO dao;
    private Tree tree;
    private Form groupForm;
    private Elistbox mgrablePerScopeEbox;
    private Elistbox authorizeCompScopeEbox;
    private boolean isRootGroupLayer = false;
    private String ASPARENT = "AS-PARENT";

    private StringBuilder togetherDeleteCFUserScopeIds = new StringBuilder();
    private StringBuilder excludeDeleteCFUserScopeIds = new StringBuilder();

    public void onSaveAllEntity$mgrableUnitScopeEbox(ForwardEvent evt) {
        try {
        SaveAllEntityEvent saevt = (SaveAllEntityEvent)evt.getOrigin();
        List<DirtyEntry> des =  saevt.getEntries();
        Date nowDate = new Date();
        MLMapBean mmb = (MLMapBean)groupForm.getCurrentEntity();
        String cfGroupId = (String) mmb.get("CF_GROUP_ID");
        String groupTreePath = (String) mmb.get("TREE_PATH");
        boolean isNeedReflashstDeleteEntities = false ;
        if(togetherDeleteCFUserScopeIds.length() > 0){
            // Runs before the dirty entries are handled, so rows queued for removal together with
            // their parent scope are deleted even when no entry in this save refers to them.
            dao.execute(new StringBuilder("DELETE FROM FWCORE.EIP_CFG_USER_SCOPE GUS WHERE GUS.CF_USER_SCOPE_ID IN ( ")
                .append(togetherDeleteCFUserScopeIds).append(" ) ").toString(), null);
        }
        for(DirtyEntry de : des){
            MapBean mb = (MapBean) de.getEntity();
            if(de.isNewEntity() ){
                // New rows get their key from the sequence and are bound to the group currently
                // shown in the form; UPDATE_NM is set as initial so it is not itself treated as a
                // change.
                long id = dao.getNextSequence("FWCORE.EIP_CFG_USER_SCOPE$ID");
                mb.put("CF_USER_SCOPE_ID", id);
                mb.put("CF_GROUP_ID", cfGroupId);
                mb.put("UPDATE_USER_ID",userMB.get("USER_ID"));
                mb.put("UPDATE_DATE", nowDate);
                mb.putAsInitial("UPDATE_NM", userMB.get("NAME"));
                dao.create("FWCORE.EIP_CFG_USER_SCOPE", mb);
            }else{
                // The match test is a substring test: the id, rendered as text, is treated as a
                // regex and matched anywhere in the comma-joined list, so an id that appears
                // inside a longer listed id also counts as excluded.
                if(! excludeDeleteCFUserScopeIds.toString().matches(new StringBuilder(".*").append(mb.get("CF_USER_SCOPE_ID")).append(".*").toString())){
                    isNeedReflashstDeleteEntities = true;
                    // Removing a scope here also removes every matching user scope held by
                    // descendant groups: rows whose group TREE_PATH begins with this group's path
                    // but is not equal to it, and whose factory, department and branch fall inside
                    // the removed scope, either directly or through the user's own factory,
                    // department and branch. A null FACT_NO matches every row of the descendants.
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
                // The entry itself is deleted by its key after the cascade, whether or not the
                // cascade ran.
                dao.delete("FWCORE.EIP_CFG_USER_SCOPE", mb, new String[]{"CF_USER_SCOPE_ID"});
            }
          }
        // One commit covers the bulk delete, the creates and every delete, so any failure rolls
        // the whole save back in the catch block.
        dao.commit();
        // The personal scope list is reloaded only when a cascade delete may have removed rows it
        // shows; the event is posted, so the reload runs after this handler returns.
        if(isNeedReflashstDeleteEntities)
            Events.postEvent("refreshMgrablePerScopeEbox", this, null);
        } catch (Exception e) {
                dao.rollback();
                throw new UiException(e);
        }
    }

    public void refreshMgrablePerScopeEbox() throws SQLException{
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
                // A saved row with a blank FACT_NO stands for the inherited scope: the whole
                // system at the root layer, the parent's scope below it.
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
        for (MapBean mb : datas) {
            // Only one inherited-scope row may exist, so adding is stopped when the list already
            // holds it.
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
        // A child group can only narrow its parent, so adding is refused while no ancestor has an
        // authorised company scope yet.
        if (!isRootGroupLayer) {
            String reallyParentCompScope = PermissionUtils.getExistCfgCompScopeReallyGroupId(dao,parentGroupTreePath,false);
            if (reallyParentCompScope == null) {
                com.ixvito.base.zk.zul.Messagebox.warn(Labels.getLabel("eip.setting.msg.parentGroupNoSetUnitScope"
                            , new Object[]{Labels.getLabel("eip.setting.label.authorizeCompRange")}));
                event.setContinuable(false);
                return;
            }
        }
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
            // At the root layer the query is keyed by "A"; otherwise by the nearest ancestor group
            // that has an authorised company scope.
            String reallyScopeGroupId = isRootGroupLayer ?
                    "A" :
                    //取出是父群組的最近有設定的授權公司範圍 群組代號
                    PermissionUtils.getExistCfgCompScopeReallyGroupId(
                      dao,parentGroupTreePath,true);
            String cfGroupId = (String)((MLMapBean)groupForm.getCurrentEntity()).get("CF_GROUP_ID");
            addCompWin.addEventListener("onAddCompanyWindowQuery",
                    new OnAddCompanyWindowQueryListener(dao, isRootGroupLayer,  reallyScopeGroupId, cfGroupId
                    	,excludeCompNos));
            addCompWin.addEventListener("onBeforeMoveItemToAddListArea",
                    new BeforeMoveItemToAddListAreaListener("COMP_NO", "COMP_EN"));
            List<MapBean> iniBeans = new ArrayList();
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
            // The inherited-scope choice is placed first in the list offered by the dialog.
            iniBeans.add(0, asSameParentScope);
            addCompWin.setOnCreateShowBeans(iniBeans);
            addCompWin.doModal();
            // The default add is always cancelled; entries are added only through
            // setAddEntitiesToAuthorizeCompScopeEbox, which the dialog calls back by name.
            event.setContinuable(false);
        } catch (Exception e)
                {
            throw new UiException(e);
        }
    }


    /**
     * Callback from the company dialog. Each chosen bean is cloned so the dialog's beans stay
     * unchanged, and its keys are swapped: SAVE_COMP_NO, which holds AS-PARENT for the inherited
     * choice, becomes COMP_NO, the value that is stored, while the company code is kept only for
     * display as SHOW_COMP_NO.
     */
    public void setAddEntitiesToAuthorizeCompScopeEbox(Event evt) {
        List<MapBean> beans = (List<MapBean>) evt.getData();
        List<MapBean> newBeans = new ArrayList();
        for (MapBean mb : beans) {
            MapBean newBean = new MapBean();
            newBean = mb.clone(mb.getColNames());
            // 授權供選範圍會使用COMP_NO 鍵當作公司代碼, 此ebox 則為授權範圍名稱, 所以換掉
            Object compNo = newBean.get("COMP_NO");
            Object saveCompNo = newBean.get("SAVE_COMP_NO");
            // Setting COMP_NO to null first, then to the saved value, keeps the change recorded
            // against the bean's initial value.
            newBean.put("COMP_NO", null);
            newBean.put("COMP_NO", saveCompNo);
            newBean.putAsInitial("SHOW_COMP_NO", compNo);
            newBean.putAsInitial("SAVE_COMP_NO", null);
            newBeans.add(newBean);
        }
        authorizeCompScopeEbox.addEntities(newBeans);
    }

}
