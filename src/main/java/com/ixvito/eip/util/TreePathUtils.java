/*
 * Turns slash-separated tree paths such as /0/2/3 into display names, quoted id lists and menu
 * sort keys. Every method splits on "/" and starts at index 2, because the split yields an empty
 * string at index 0 and the leading segment at index 1. getTreePathName runs one name query per
 * node, while getMenuBeanAfterOrder loads all of a system's menus once and then builds keys and
 * breadcrumbs for each bean before sorting the list in place.
 */
package com.ixvito.eip.util;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.comparator.MenuSeqComparator;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreePathUtils {
	private static Logger log = LoggerFactory.getLogger(TreePathUtils.class);
	
	/**
	 * Omits the last node's name.
	 */
	public static String getTreePathName(DAO dao,String treePath,String sysNm,String queryNameType) throws SQLException{
		return getTreePathName(dao, treePath, sysNm, queryNameType, false);
	}

	/**
	 * 給入TreePath產出所有名稱
	 * @param dao
	 * @param treePath
	 * @param sysNm
	 * @param queryNameType
	 * @param isShowLastNm
	 * @return
	 * @throws SQLException
	 */
	public static String getTreePathName(DAO dao,String treePath,String sysNm,String queryNameType, boolean isShowLastNm) throws SQLException{
        //sysNm由外面傳入, 可能是系統或組別(CF_GROUP)的名稱
		String[] familyIds = treePath.split("/");
		StringBuilder treePathNm=new StringBuilder();
		treePathNm.append(sysNm);
		Map<String,String> sql=new HashMap<String, String>();
		sql.put("ROLE", "SELECT NAME_EN , NAME_IN_ID , NAME_JA_JP , NAME_KO_KR, \tNAME_VI_VN , NAME_ZH_CN , NAME_ZH_TW FROM FWCORE.EIP_ROLE WHERE ROLE_ID=:ID ");
		sql.put("MENU", "SELECT NAME_EN , NAME_IN_ID , NAME_JA_JP , NAME_KO_KR, \tNAME_VI_VN , NAME_ZH_CN , NAME_ZH_TW FROM FWCORE.EIP_SYS_MENU WHERE SYS_MENU_ID=:ID ");
		sql.put("GROUP", "SELECT NAME_EN , NAME_IN_ID , NAME_JA_JP , NAME_KO_KR, \tNAME_VI_VN , NAME_ZH_CN , NAME_ZH_TW FROM FWCORE.EIP_CF_GROUP WHERE CF_GROUP_ID=:ID ");
		// "/0/2/3/5" splits to ["", "0", "2", "3", "5"], length 5; without the last name endNum is
		// 4, so ids 2 and 3 are looked up.
		int endNum = familyIds.length - ((!isShowLastNm)?1:0);	//若沒有要輸出最後一個名稱, 則將結束位置-1
		for(int i=2;i<endNum;i++){
			// The separator has no trailing space, giving for example "Sys >A >B".
			treePathNm.append(" >");
			// queryNameType picks which table the id is looked up in, and the name shown is the
			// bean's NAME* entry.
			MLMapBean roleNmBean=dao.queryUnique(sql.get(queryNameType), MapUtils.newHashMap("ID",familyIds[i]),true,null,MLMapBean.class);
			treePathNm.append(roleNmBean.get("NAME*"));
		}
		return treePathNm.toString();
	}
	
	/**
	 * 給入TreePath產出其中ID的字串 /0/2/3/5/6 ->'2','3','5','6'
	 * @param treePath
	 * @return
	 */
	public static String getIdsFromTreePath(String treePath){
		// Example: "/0/2/3" gives "'2','3'".
		String[] familyIds = treePath.split("/");
		StringBuilder sb=new StringBuilder();
		for(int i=2;i<familyIds.length;i++){
			sb.append("'");
			sb.append(familyIds[i]);
			sb.append("',");
 
		}
		// Drops the trailing comma; a path with fewer than three segments yields an empty string.
		if(sb.length() > 0)
			sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	
	/**
	 * 輔助Menu用 , 給入Menu Bean在給出SYS_ID, 給出新的 beans
	 * @throws SQLException 
	 */
	public static List<MapBean> getMenuBeanAfterOrder(DAO dao,List<MapBean> beans,String sysid) throws SQLException{
		// One query loads every menu of the system, indexed by SYS_MENU_ID for the per-bean loops
		// below.
		List<MLMapBean> menuDatas=dao.query("SELECT SYS_MENU_ID,SEQ , 	NAME_EN , NAME_IN_ID , NAME_JA_JP , NAME_KO_KR,	NAME_VI_VN , NAME_ZH_CN , NAME_ZH_TW FROM FWCORE.EIP_SYS_MENU WHERE SYS_ID=:SYS_ID "
				,MapUtils.newHashMap("SYS_ID", sysid),-1,-1,true,null,MLMapBean.class);
		Map menuSeq=new HashMap();
		Map menuNm=new HashMap();
		for(MLMapBean menuBean:menuDatas){
			menuSeq.put(menuBean.get("SYS_MENU_ID"), menuBean.get("SEQ"));
			menuNm.put(menuBean.get("SYS_MENU_ID"), menuBean.get("NAME*"));
		}
		for(MapBean bean:beans){
			//給TreePath第一碼加上順序第二碼加上順序 例如:正常排列應該如下
			//(1) /0/1/0  /0/1/1  /0/2/0  /0/3/0
			//(2) /0/1/01 /0/1/02 /0/1/03 /0/2/01 /0/3/01 /0/3/02 /0/3/03
			String treePath=(String)bean.get("TREE_PATH");
			String[] familyIds = treePath.split("/");
			StringBuilder seqStringPlus=new StringBuilder();
			// Sort key concatenates the SEQ of each id after the leading segment: SEQs 1 and 3
			// plus LIMIT_NO "02" give "1302".
			for(int i=2;i<familyIds.length;i++){			
				seqStringPlus.append(menuSeq.get(familyIds[i]));
			}
			String limitNo=(String)bean.get("LIMIT_NO");
			seqStringPlus.append((limitNo!=null)?limitNo:"");
			bean.putAsInitial("NEW_SEQ", seqStringPlus.toString());
			
			 //如果這一個節點不是LIMITITEM (LIMIT_ITEM_ID<1),那就要去查他TreePath的名稱串成 "功能管理 > 功能管理1"
			if(((Integer)bean.get("LIMIT_ITEM_ID"))<1){
				int endNum = familyIds.length - 1;	//不需顯示自己的構面名稱
				StringBuilder treePathNmPlus = new StringBuilder();
				for(int i=2;i<endNum;i++){			
					treePathNmPlus.append(menuNm.get(familyIds[i]));
					treePathNmPlus.append(" >");
				}
				// Strips the final " >"; with endNum 2 or less nothing was appended. For /0/1/4,
				// endNum is 3, so only menu 1's name remains.
				if(endNum > 2)
					treePathNmPlus.delete(treePathNmPlus.length()-2,treePathNmPlus.length());
				bean.putAsInitial("TREE_PATH_NM", treePathNmPlus.toString());
			}
		}
		// Sorts the caller's list itself, and the same list object is returned.
		Collections.sort(beans, new MenuSeqComparator());

	return beans;
	}

}
