package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.MapBeanUtils;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import org.zkoss.zk.ui.event.ForwardEvent;

public class EipRoleWindow extends FormMasterAndTabDetailWindow {
    private DAO dao;
    private Tree tree;
    private Elistbox memberScopeEbox;

    /**
     * 是否為根角色階層
     */
    private boolean isRootRoleLayer = false;

    /**
     * The shared id buffers are reset on every save, so values from a previous attempt do not leak
     * into this one.
     */
    public void onBeforeSaveAllEntity$memberScopeEbox(ForwardEvent forwardEvent) throws SQLException {
        //角色成員範圍 一併刪除成員範圍
        togetherDeleteRoleUserScopeIds.delete(0, togetherDeleteRoleUserScopeIds.length());
        //角色成員範圍 排除刪除成員範圍
        excludeDeleteRoleUserScopeIds.delete(0, excludeDeleteRoleUserScopeIds.length());
        BeforeSaveAllEntityEvent event = (BeforeSaveAllEntityEvent) forwardEvent.getOrigin();

        // Assumes a role is selected in the tree. Its TREE_PATH is the prefix used to find
        // descendant roles.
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
                if (dirtyTempBean.get("FACT_NO") != null) {
                    // Bounded by size minus countAdd because the model's inner list is taken to
                    // hold the rows already saved first and the new rows last. The count of new
                    // entries must therefore match what sits at the end of the list, or saved rows
                    // would be skipped or new rows compared against themselves.
                    for (int i = 0; i < orgDatas.size() - countAdd; i++) {
                        MapBean orgBean = orgDatas.get(i);
                        boolean[] compareValue = MapBeanUtils.compareFactDeptBranchScope(dirtyTempBean, orgBean);
                        // compareValue[0] marks any match between the two scopes. Index 1 picks
                        // which message applies: 3 for overlap, 2 for a repeated scope. Indexes 1
                        // and 2 together mean the two scopes are the same.
                        if (compareValue[0]) {
                            //*有重複成員範圍
                            if (compareValue[1] && compareValue[2] && excludeDeleteRoleUserScopeIds.toString().matches(new StringBuilder(
                                    ".*").append(orgBean.get("ROLE_USER_SCOPE_ID")).append(".*").toString())) {
                                isStopSave = false;
                            } else {
                                isStopSave = compareValue[0];
                                msgNum = compareValue[1] ? 3 : 2;
                            }
                            break;
                        }
                    }
                    if (isStopSave) break dirtyDatas;
                    // New rows are also checked against each other. Every pair is visited in both
                    // orders, and the first hit stops the whole save.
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
                recordDeleteRoleUserScopeIds.append(
                        new StringBuilder("'").append(dirtyOrgBean.get("ROLE_USER_SCOPE_ID")).append("',").toString());
                String factNO = (String) dirtyOrgBean.get("FACT_NO");
                if (StringUtils.isBlank(factNO)) {
                    // Deleting an empty-factory scope, meaning the parent-inherited scope, skips
                    // the follow-up query after the loop.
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
                // This finds scope rows of descendant roles, excluding this role itself, that fall
                // inside the deleted scope. A null FACT_NO matches every descendant scope. Null
                // DEPT_NO or BRANCH_NO act as wildcards.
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
                // This finds member rows, unit rows or user rows, in this role and its descendants
                // that fall inside the deleted scope. It matches either the member row's own unit
                // or the user's unit. Unit rows (IS_UNIT 'Y') sort first.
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

                if (affectRoleScopeListBeans.size() > 0 || affectMemberListBeans.size() > 0) {
                    isAffectChildScope = true;
                    StringBuilder affectRoleList = new StringBuilder();
                    StringBuilder affectNms = new StringBuilder();
                    if (affectRoleScopeListBeans.size() > 0) {
                        // Rows arrive ordered by TREE_PATH, so each role's rows are consecutive. A
                        // line is written each time the localized name changes, and a last one
                        // after the final row. The substring removes the trailing ", ".
                        String tempScopeRoleNm = (String) affectRoleScopeListBeans.get(0).get("NAME*");
                        for (int i = 0, beanSize = affectRoleScopeListBeans.size(); i < beanSize; i++) {
                            MLMapBean scopeBean = affectRoleScopeListBeans.get(i);
                            // Descendant scope ids are added to the delete list, so the later
                            // query treats them as deleted too.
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
                    // affectNms is cleared here so the member section starts fresh after the scope
                    // section.
                    affectNms.delete(0, affectNms.length());
                    if (affectMemberListBeans.size() > 0) {
                        if (affectRoleList.length() > 0) {
                            affectRoleList.append("\n");
                        }
                        String tempMemberRoleNm = (String) affectMemberListBeans.get(0).get("NAME*");
                        // Assumes the mapper turns the 'Y'/'N' IS_UNIT column into a Boolean. A
                        // null value would fail on unboxing.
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
                            // The unit/user label written at a role change uses the flag of the
                            // previous row, and this line updates it afterwards. IS_UNIT DESC only
                            // orders rows within the whole result, not within each role.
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
                    // Each deleted scope that affects descendants gets a numbered paragraph,
                    // counting up from 1.
                    recordDeleteScopeAffectList.append(Labels.getLabel("eip.setting.msg.ifDeleteWillAlsoDelete",
                            new Object[]
                                    {deleteScopeAffectCount, deleteFactDeptBranch, affectRoleList.toString()}));
                    recordDeleteScopeAffectList.append("\n");
                    deleteScopeAffectCount++;
                }
            }
        }
        // The trailing comma is removed so the quoted id list can be inlined into NOT IN. It runs
        // only when no parent-inherited scope was deleted.
        if (recordDeleteRoleUserScopeIds.length() > 0 && !isDeleteAsParent) {
            recordDeleteRoleUserScopeIds.deleteCharAt(recordDeleteRoleUserScopeIds.length() - 1);
            // This finds descendant roles whose "same as parent" scope (FACT_NO null) would be
            // left with no scopes on their direct parent once the listed ids are gone. Those
            // scopes must be removed as well.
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
            if (affectListBeans.size() > 0) {
                StringBuilder affectRoleNm = new StringBuilder();
                for (MLMapBean bean : affectListBeans) {
                    affectRoleNm.append(bean.get("NAME*"));
                    affectRoleNm.append(", ");
                    togetherDeleteRoleUserScopeIds.append(bean.get("ROLE_USER_SCOPE_ID") + ",");
                }
                // This cascades down the tree. A child's parent-inherited scope joins the removal
                // list when its parent's inherited scope is already listed. It depends on ORDER BY
                // TREE_PATH putting parents before children, and it uses the same substring regex
                // match as above.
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
                for (MLMapBean bean2 : affectListBeans2) {
                    String parentRoleUserScopeId = bean2.get("PARENT_SCOPE_ID").toString();
                    if (togetherDeleteRoleUserScopeIds.toString().matches(new StringBuilder(".*").append(parentRoleUserScopeId).append(".*").toString())) {
                        togetherDeleteRoleUserScopeIds.append(bean2.get("ROLE_USER_SCOPE_ID") + ",");
                        affectRoleNm.append(bean2.get("NAME*"));
                        affectRoleNm.append(", ");
                    }
                }
                // The trailing comma is removed from the ids kept for the save step.
                togetherDeleteRoleUserScopeIds.deleteCharAt(
                        togetherDeleteRoleUserScopeIds.length() - 1);
                // If per-scope paragraphs already exist, this adds a closing numbered item.
                // Otherwise it builds the only paragraph from the combined names of the deleted
                // scopes.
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
        if (isStopSave) {
            // Messages 2 and 3 are hard stops. Messages 0 and 1 let the user confirm with a button
            // that replaces or cancels the other units.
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
        // This can run after the isStopSave confirm was already set. Which listener ends up in
        // effect depends on how setConfirmListener handles a second call.
        if (isAffectChildScope) {
            event.setConfirmListener(Labels.getLabel("eip.setting.msg.autoDelAffectChildRole",
                    new Object[]{recordDeleteScopeAffectList.toString()}),
                    new org.zkoss.zul.Messagebox.Button[]{org.zkoss.zul.Messagebox.Button.OK,
                            org.zkoss.zul.Messagebox.Button.CANCEL},
                    new String[]{Labels.getLabel("base.btn.delete")}, org.zkoss.zul.Messagebox.Button.CANCEL,
                    BeforeActionListener.INSTANCE);
        }
    }

    /** 一併刪除的角色成員範圍  */
    private StringBuilder togetherDeleteRoleUserScopeIds
            = new StringBuilder();

    /** 排除刪除的 成員範圍 如新增已刪除 */
    private StringBuilder excludeDeleteRoleUserScopeIds
            = new StringBuilder();

    // 標示是否有要Replase來自Unit的Scope
    private boolean isToRunSaveAllScopeReplaceOrgScope = false;
}
