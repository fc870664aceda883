/*
 * Helpers over MapBean rows that describe factory, department and branch units. The getExcludeIds
 * pair collects values from beans lacking a marker key, either as a quoted SQL list or as per-bean
 * arrays. Two methods build display strings. isUnitEqualsOverlap feeds compareFactDeptBranchScope,
 * which decides whether two FACT_NO/DEPT_NO/BRANCH_NO scopes match, overlap or differ in width,
 * treating a null level as covering that whole level.
 */
package com.ixvito.eip.util;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.zk.util.Labels;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MapBeanUtils {

//	=======================================================================================================================================================
//	EXCLUDE ID METHOD SERIES
//	-----------------------------------------------------------------------------------------------
//	利用MapBean的屬性KEY值,排除資料
//	=======================================================================================================================================================
    /**
     * 取 beans list 內, MapBean內不包含 pkKeyNm 的 ExcludeIdNm, 組合成單一字串(以逗號區隔)
     * 
     * @param beans: list of MapBean
     * @param ExcludeIdNm:被排除的相同 column 名稱, 例如: 'DEPT_NO1', 'DEPT_NO2'
     * @param pkKeyNm: 欲使用該欄位名稱判斷資料, 例如: 'DISPLAY_D0001_DEPT'
     * @return 字串:  '99998','08030','99999'   (可直接用在SQL中)
     */
    public static String getExcludeIds(List<MapBean> beans, String ExcludeIdNm, String pkKeyNm) {
        // Only beans without the pkKeyNm key contribute. Each value is quoted with embedded quotes
        // doubled, so 99998 and O'K give '99998','O''K'. A null value becomes 'null' through
        // String.valueOf.
        StringBuilder sb = new StringBuilder();
        for(MapBean bean: beans){
            if(bean.containsKey(pkKeyNm)== false){
                sb.append("'");
                sb.append(String.valueOf(bean.get(ExcludeIdNm)).replace("'", "''"));
                sb.append("'");
                sb.append(",");
            }
        }
        // When no bean contributes, the builder is empty and an empty string is returned instead
        // of trimming a character.
        if(StringUtils.isBlank(sb.toString())) 
            return "";
        //去除掉最後一個逗號
        return sb.substring(0, sb.length()-1);
    }
    
    
    /**
     * 取 beans list 內, MapBean內不包含 pkKeyNm 的 ExcludeIdNm
     * 
     * @param beans: list of MapBean
     * @param ExcludeIdColNms:被排除的 column 名稱, 例如: 'FACT_NO', 'DEPT_NO'
     * @param pkKeyNm: 欲使用該欄位名稱判斷資料, 例如: 'DISPLAY_D0001_DEPT'
     * @return 集合[0]:  FACT_NO1,DEPT_NO1,BRANCH_NO1; 集合[1]:  FACT_NO2,DEPT_NO2,BRANCH_NO2 ...
     */
    public static List<String[]> getExcludeIds(List<MapBean> beans, String[] ExcludeIdColNms, String pkKeyNm) {
    	// Each qualifying bean yields one array whose slots follow the order of ExcludeIdColNms.
    	List<String[]> excludeUnits = new ArrayList<String[]>();
        for(MapBean bean: beans){
            if(bean.containsKey(pkKeyNm)== false){
            	String[] excludeIds = new String[ExcludeIdColNms.length];
            	for(int i=0; i<ExcludeIdColNms.length; i++){
            		String colNm = ExcludeIdColNms[i];
            		excludeIds[i] = bean.get(colNm);
                }
            	excludeUnits.add(excludeIds);
            }
        }
        return excludeUnits;
    }

	
//	=======================================================================================================================================================
//	DATA REWRITE / REPLACE METHOD SERIES
//	-----------------------------------------------------------------------------------------------
//	資料清整後, 將新資料重新寫入Bean, 或是使用原本的
//	=======================================================================================================================================================
    /**
     * 由BEAN的原始資料, 取得顯示值: [廠別代號] 廠名-部門名 [部門代號]-組別名 [組別代號]
     * 名稱優先使用 nm -> enm ; 部門或組別無名稱時, 該段不顯示
     * FACT_NO 為空時, 顯示與上層相同範圍的標籤
     */
    public static String getFactDeptBranchCombinedNm(MapBean bean) {
        //...FACT_NO 為空, 使用原始資料, 不要進入異動
        String factNo = bean.get("FACT_NO");
        // A blank FACT_NO returns the sameParentScope label instead of a built name.
        if(StringUtils.isBlank(factNo)) return Labels.getLabel("eip.setting.label.sameParentScope");
        StringBuilder sb = new StringBuilder();
        
        String factNm = bean.get("FACT_NM");
        String factEnm = bean.get("FACT_ENM");
        
        String DeptNo = bean.get("DEPT_NO");
        String DeptNm = bean.get("DEPT_NM");
        String DeptEnm = bean.get("DEPT_ENM");
        
        String BranchNo = bean.get("BRANCH_NO");
        String BranchNm = bean.get("BRANCH_NM");
        
        sb.append("["+factNo+"] ");
        
        // Example: FACT_NO F1, blank FACT_NM, FACT_ENM Plant, DEPT_NM Sales, DEPT_NO D2 and no
        // branch name give [F1] Plant-Sales [D2]. A level without a name is dropped together with
        // its number.
        if(!StringUtils.isBlank(factNm))
            sb.append(factNm);
        else if(!StringUtils.isBlank(factEnm))
            sb.append(factEnm);
        
        if(!StringUtils.isBlank(DeptNm)){
            sb.append("-"+DeptNm);
            sb.append(" ["+DeptNo+"]");
        }else if(!StringUtils.isBlank(DeptEnm)){
            sb.append("-"+DeptEnm);
            sb.append(" ["+DeptNo+"]");
        }
            
        if(!StringUtils.isBlank(BranchNm)){
            sb.append("-"+BranchNm); 
            sb.append(" ["+BranchNo+"]");
        }
            
        return sb.toString();
    }
    
    /**
     * 如果blank....代表:可以選所有資料
     */
    public static void setFactDeptBranchIntoRecordArea(MapBean fromDataBean, StringBuilder setIntoRecordArea) {
        // The Object cast selects append(Object), so a null DISPLAY_FACT is written as the text
        // null. Department and branch are appended with a hyphen only when non-null.
        setIntoRecordArea.append((Object) fromDataBean.get("DISPLAY_FACT"));
       
        if(fromDataBean.get("DISPLAY_DEPT") != null )
            setIntoRecordArea.append("-"+fromDataBean.get("DISPLAY_DEPT"));
        
        if(fromDataBean.get("DISPLAY_BRANCH") != null)
            setIntoRecordArea.append("-"+fromDataBean.get("DISPLAY_BRANCH"));
    }

    
//	=======================================================================================================================================================
//	CUSTOM METHOD SERIES
//	-----------------------------------------------------------------------------------------------
//	A.來源:程式內部安排, BeanA, 新的BeanB
//		1.SCOPE, FACT_NO, DEPT_NO, BRANCH_NO
//	=======================================================================================================================================================
    /**
     * @return 集合[0]: true 代表 兩者是相等的；集合[1]: true 代表 同層級、部份重複
     */
    public static boolean[] isUnitEqualsOverlap(String a, String b) {
        // Both null gives [true,false]. Exactly one null gives [true,true], since the null side
        // covers the whole level. Values equal ignoring case give [true,false], and two different
        // values give [false,false].
        boolean[] result = new boolean[2];
        boolean same = false,overlap=false;
        if(a == null && b == null){
            same = true;
            overlap = false;
        }else if(a == null && b != null || a != null && b == null){
            same = true;
            overlap = true;
        }else if(a.equalsIgnoreCase(b)){
            same = true;
            overlap = false;
        }
        result[0] = same;
        result[1] = overlap;
        return result;
    }
    /**
     * 比較兩個SCOPE範圍 (BeanA 為現有的範圍, BeanB 為新的範圍)
     * 
     * @param beanA
     * @param beanB
     * @return 集合[0]: 同廠別且範圍可比較; 集合[1]: 範圍有重疊衝突; 集合[2]: true 代表 A 的範圍比 B 大
     */
    public static boolean[] compareFactDeptBranchScope(MapBean beanA,MapBean beanB) {
        //現有的範圍
        String aFactNo = beanA.get("FACT_NO");
        String aDeptNo = beanA.get("DEPT_NO");
        String aBranchNo = beanA.get("BRANCH_NO");
        //新的範圍
        String bFactNo = beanB.get("FACT_NO");
        String bDeptNo = beanB.get("DEPT_NO");
        String bBranchNo = beanB.get("BRANCH_NO");
        
        // Scopes are compared further only when the factories match or are both null. One null
        // factory, or two different ones, falls through to [false,false].
        boolean[] fact = isUnitEqualsOverlap(aFactNo,bFactNo);
        if(fact[0] && !fact[1]){
            boolean[] dept = isUnitEqualsOverlap(aDeptNo,bDeptNo);
            boolean[] branch = isUnitEqualsOverlap(aBranchNo,bBranchNo);
            // Each level either matches or has one null side. When both levels match exactly, the
            // result has only two elements, [true,false].
            if(dept[0]&&branch[0]){
                // Both levels overlap. If A has neither department nor branch, A is the whole
                // factory and wider; if B has neither, B is wider. Any other mix falls through to
                // [false,false].
                if(dept[1] && branch[1]){
                    //A 為全廠 DEPT_NO=BLANK, BRANCH_NO=BLANK
                    if(aDeptNo == null && aBranchNo == null)
                        return new boolean[] { 
                                                //相等
                                                true, 
                                                //是否有衝突
                                                true,
                                                //A 是否比 B 範圍大
                                                true
                                             };
                    
                    // B為全廠
                    else if(bDeptNo == null && bBranchNo == null) 
                          return new boolean[] { 
                            true, 
                            //是否有衝突
                            true,
                            //A 沒有 B 廣
                            false
                          };
                        
                }else if(!dept[1] && !branch[1]){
                    //A與B範圍相同
                    return new boolean[]{true, false};
                }else if(!dept[1] && branch[1]){
                    // Same department, with the branch set on one side only. The third element is
                    // true when A lacks the branch and so covers B, for example A D1/null against
                    // B D1/B3 gives [true,true,true].
                    boolean A_LESSTHAN_B = StringUtils.isBlank(aBranchNo);
                    return new boolean[]{true,true,A_LESSTHAN_B};
                }else if(dept[1] && !branch[1]){
                    // Department set on one side only, with matching branches. The third element
                    // is true when A has no department, so A is the wider scope.
                    boolean A_LESSTHAN_B = StringUtils.isBlank(aDeptNo);
                    return new boolean[]{true,true,A_LESSTHAN_B};
                }
            }
        }
        // Every case not returned above ends here as the two-element [false,false].
        return new boolean[2];
    }

}
