package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.event.BeforeDeleteEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.ConfirmEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Tree;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.MapBeanUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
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

    private String sysId;
    
    private StringBuilder togetherDeleteCFUserScopeIds = new StringBuilder();
    private StringBuilder excludeDeleteCFUserScopeIds = new StringBuilder();
    
    @SuppressWarnings("rawtypes")
    private static class BeforeActionListener implements EventListener {
        public static BeforeActionListener INSTANCE = new BeforeActionListener();

        @Override
        @SuppressWarnings({"unchecked"})
        public void onEvent(Event evt) throws Exception {
            ConfirmEvent event = (ConfirmEvent)evt;
            Messagebox.Button rtn = event.getResultButton();
            Event fromEvent = (Event)event.getFromEvent();

            // Any result other than OK cancels the original delete or save event. An OK result
            // leaves the event unchanged, so it proceeds.
            if (rtn != Messagebox.Button.OK) {
                if (fromEvent instanceof BeforeDeleteEntityEvent) {
                	((BeforeDeleteEntityEvent) fromEvent).setContinuable(false);
                } else if(fromEvent instanceof BeforeSaveAllEntityEvent) {
                	((BeforeSaveAllEntityEvent) fromEvent).setContinuable(false);
                }
                return;
            }
        }
    }
    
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
        
        StringBuilder recordDeleteCFUserScopeIds = new StringBuilder();
        StringBuilder recordDeleteFactDeptBranchNms = new StringBuilder();
        
        List<MapBean> orgDatas = ((ListModelList)mgrableUnitScopeEbox.getModel()).getInnerList();
        //本組所有可管理人員所屬單位範圍的快取值
        List<MapBean> mgrablePersonListUnitScopeBeans = new ArrayList<MapBean>();
        //是否需要執行提取值
        boolean isNeedQueryMgrablePersonListUnitScope = true;
        // The selected tree item must have a parent item whenever the group is not at the root
        // layer.
        String parentGroupTreePath = isRootGroupLayer ? null : (String)((MLMapBean)tree.getSelectedItem().getParentItem().getValue()).get("TREE_PATH");
        
        MLMapBean groupBean = (MLMapBean)groupForm.getCurrentEntity();        
        String cfGroupId = (String)groupBean.get("CF_GROUP_ID");
        String groupTreePath = (String)groupBean.get("TREE_PATH");
        List<DirtyEntry> dirtyDatas = event.getEntries();
        
        //統計本次有異動的總新增數量
        int countAdd = 0;
        for(DirtyEntry tempE : dirtyDatas){
        	if(tempE.isNewEntity()){
        		countAdd++;
        	}
        }
        
        for(int d=0; d<dirtyDatas.size(); d++){
            DirtyEntry dirty = dirtyDatas.get(d);
            if(dirty.isNewEntity()){
            	MapBean dirtyTempBean = (MapBean)dirty.getEntity();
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
                if(dirtyTempBean.get("FACT_NO") != null){
	                //檢查本次新增的是否與本組可管理人員所屬單位範圍重複
	                for(MapBean mgrablePersonBeans : mgrablePersonListUnitScopeBeans){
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
	                    MapBean orgBean = (MapBean)orgDatas.get(i);
	                    boolean[] compareValue = MapBeanUtils.compareFactDeptBranchScope(dirtyTempBean, orgBean);
	                    if(compareValue[0]){
	                        //原有項目已被本次新增的相同範圍取代(列於排除清單)時不視為重複
	                        if(compareValue[1] && compareValue[2] && 
	                        excludeDeleteCFUserScopeIds.toString().matches(".*"+orgBean.get("CF_USER_SCOPE_ID")+".*")){
	                            isStopSave = false;
	                        }else{
	                            isStopSave = compareValue[0];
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
                        msgNum = 1;
                        isStopSave = true;
                        break;
                	}
                	// A full scope cannot be added together with any other new row, including a
                	// second full scope.
                	if(countAdd > 1){
                		msgNum = 0;
                		isStopSave = true;
                		break;
                	}
                	// The cached member query runs once, on the first new entry, so this list is
                	// already filled when the full-scope branch is reached. With no members there
                	// is nothing to compare against.
                	if(mgrablePersonListUnitScopeBeans.size() > 0){
                        //取得父群組實際生效的範圍來源：CFG 開頭者以該群組的單位範圍比對，否則以系統角色範圍比對
                    	String reallyParentUnitScope = isRootGroupLayer ? "A" : this.getExistCfgUserScopeReallyGroupId(parentGroupTreePath);
                    	List<MapBean> sameParentRellayScopeBeans = new ArrayList<MapBean>();
                    	if(reallyParentUnitScope.startsWith("CFG")){
                            sameParentRellayScopeBeans = dao.query(
                            		"SELECT GUS.FACT_NO,GUS.DEPT_NO,GUS.BRANCH_NO " +
                            		"FROM FWCORE.EIP_CFG_USER_SCOPE GUS " +
                            		"WHERE GUS.CF_GROUP_ID = :CF_GROUP_ID " +
                            		"\tAND GUS.USER_ID IS NULL ", 
                            		MapUtils.newHashMap(new Object[]{"CF_GROUP_ID", reallyParentUnitScope}));                    		
                    	}else{
	                        // When a role user has a linked user record, that user's own factory,
	                        // department and branch take precedence over the values stored on the
	                        // role-user row.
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
                    // Replaced ids are kept so the duplicate check for new rows can ignore the row
                    // being replaced. They are also left out of the child-impact lookup and the
                    // delete list built below.
                    excludeDeleteCFUserScopeIds.append(dirtyOrgBean.get("CF_USER_SCOPE_ID")+",");
                    continue;
                }
                recordDeleteCFUserScopeIds.append(dirtyOrgBean.get("CF_USER_SCOPE_ID") + ",");
                String factNO = (String)dirtyOrgBean.get("FACT_NO");
                // Deleting a full-scope row sets isDeleteAsParent, which skips the later search
                // for child full scopes that lose their parent.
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
                if(affectListBeans.size() > 0){
                	isAffectChildScope = true;
                    StringBuilder affectChildList = new StringBuilder();
                    StringBuilder affectNms = new StringBuilder();
                    // Rows are sorted by IS_UNIT descending, then TREE_PATH, then user name, so
                    // the first row seeds the running group name and unit/person type, and rows of
                    // one group and type arrive together.
                    String tempGroupNm = (String)affectListBeans.get(0).get("NAME*");
                    boolean tempIsUnit = (Boolean)((MapBean)affectListBeans.get(0)).get("IS_UNIT");
                    for(int i=0, beanSize=affectListBeans.size(); i<beanSize; i++){
                        MLMapBean groupUnitScopeBean = affectListBeans.get(i);
                        // Every affected child row id is added to the delete list so the
                        // parent-count query below treats those rows as gone as well.
                        recordDeleteCFUserScopeIds.append(groupUnitScopeBean.get("CF_USER_SCOPE_ID")+",");
                        //群組或單位/人員類型改變時，先輸出前一段累積的名稱
                        if(!tempGroupNm.equals(groupUnitScopeBean.get("NAME*")) || 
                           (tempIsUnit != (Boolean)groupUnitScopeBean.get("IS_UNIT"))){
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
                        // The last row never triggers the change check for itself, so the open run
                        // is flushed here; without this the final group's names would be lost.
                        if(i+1 == affectListBeans.size()){
                            affectChildList.append("\t");
                            affectChildList.append(Labels.getLabel("eip.setting.msg.whatUnitScopeInMemberOfWhichChileGroup", 
                            		new Object[] {tempGroupNm, Labels.getLabel(tempIsUnit ? "eip.setting.label.canBeMgrUnitScope" : "eip.setting.label.canBeMgrPersonScope"),
                            		affectNms.substring(0, affectNms.length() - 2)}));
                        }
                    }
                    
                    StringBuilder deleteFactDeptBranch = new StringBuilder();
                    MapBeanUtils.setFactDeptBranchIntoRecordArea(dirtyOrgBean, deleteFactDeptBranch);
                    recordDeleteUnitScopeAffectChildList.append(Labels.getLabel("eip.setting.msg.ifDeleteWillAlsoDelete", 
                    		new Object[] {deleteUnitScopeAffectChildCount, deleteFactDeptBranch, affectChildList.toString()}));
                    recordDeleteUnitScopeAffectChildList.append("\n");
                    // Each affected deletion gets its own numbered paragraph; the counter starts
                    // at 1 and also numbers the trailing parent-scope paragraph added later.
                    deleteUnitScopeAffectChildCount++;
                }
            }
        }
        // The id list is concatenated straight into NOT IN, so it must not be empty and must not
        // end with a comma. The length check and the deleteCharAt below both ensure this.
        if(recordDeleteCFUserScopeIds.length() > 0 && !isDeleteAsParent){
            //去除最後的","
            recordDeleteCFUserScopeIds.deleteCharAt(recordDeleteCFUserScopeIds.length()-1);
            // This picks child full-scope rows whose parent group has no unit-scope row left once
            // the listed ids are deleted. Such rows would be removed together with the deletion.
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
            if(affectListBeans.size() > 0){
            	StringBuilder affectGroupNm = new StringBuilder();
                for(MLMapBean bean : affectListBeans){
                	affectGroupNm.append(bean.get("NAME*"));
                	affectGroupNm.append(", ");
                	togetherDeleteCFUserScopeIds.append(bean.get("CF_USER_SCOPE_ID")+",");
                }
                // All parent/child full-scope pairs under this group, ordered by TREE_PATH, so a
                // parent is seen before its deeper descendants and the cascade can spread down in
                // a single pass.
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
                	// This is a substring match on the joined id list. A child is added when its
                	// parent's full scope is already in the together-delete list.
                	if(togetherDeleteCFUserScopeIds.toString().matches(".*" + parentCFUserScopeId + ".*")){
                    	togetherDeleteCFUserScopeIds.append(bean.get("CF_USER_SCOPE_ID")+",");
                    	affectGroupNm.append(bean.get("NAME*"));
                    	affectGroupNm.append(", ");
                	}
                }
                // This removes the trailing comma. The list is non-empty here because the first
                // result set had at least one row.
                togetherDeleteCFUserScopeIds.deleteCharAt(togetherDeleteCFUserScopeIds.length()-1);
                // When earlier numbered paragraphs exist, a continuation paragraph is appended.
                // Otherwise a first paragraph is built that lists the deleted ranges and the
                // affected group names.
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
        String sameParent = Labels.getLabel(isRootGroupLayer ? "eip.setting.label.all" : "eip.setting.label.sameParentScope");
        // The order of entries must match the msgNum codes 0 to 4 listed at the top of the method.
        // msgNum stays -1 only when isStopSave is false, so the array is never read with -1.
        String[] msg = {
        		Labels.getLabel("eip.setting.msg.existSameParentScope", new Object[]{sameParent}), 
        		Labels.getLabel("eip.setting.msg.existRoleScopeNoAddAll", new Object[]{sameParent}), 
        		Labels.getLabel("eip.setting.msg.repeatMemberScope"), 
        		Labels.getLabel("eip.setting.msg.memberScopeOverlap"), 
        		Labels.getLabel("eip.setting.msg.existsRepeatScope", new Object[]{recordExistUnitScope})};
        // Blocking save errors take precedence: a warning is shown and the save is cancelled
        // before any cascade confirmation is offered.
        if(isStopSave){
            com.ixvito.base.zk.zul.Messagebox.warn(msg[msgNum]);
            event.setContinuable(false);
            return;
        }
        if(isAffectChildScope){
        	// Saving continues only when the user presses OK. The listener marks any other button
        	// as not continuable. CANCEL is the default button.
        	event.setConfirmListener(
            		Labels.getLabel("eip.setting.msg.autoDelAffectChildGroup", new Object[] {recordDeleteUnitScopeAffectChildList.toString()}),
            		new Messagebox.Button[] {Messagebox.Button.OK, Messagebox.Button.CANCEL }, 
            		new String[] { Labels.getLabel("base.btn.delete")}, 
            		Messagebox.Button.CANCEL, 
            		BeforeActionListener.INSTANCE);
        }
    }
}
