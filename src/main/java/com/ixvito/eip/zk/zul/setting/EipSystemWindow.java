/*
 * Administers registered systems. It loads the systems the current user may manage into indexLbox
 * and edits the selected system's master record in form. It also keeps three role grids, the
 * SysAdm, SuperUsr and SysCtc rows of FWCORE.EIP_ROLE_USER, and two per-system rows of
 * FWCORE.SYSTEM_VARS. onInit builds the shared DAO and posts a QueryEvent, onQuery fills
 * indexLbox, and selecting a row there reloads every grid for that SYS_ID. Adding members opens an
 * addMember.zul dialog; the three inner listener classes answer its queries, and its picked rows
 * come back through a setAddEntitiesTo method named by string. Each grid save writes its dirty
 * entries through the one dao and commits or rolls back the whole batch.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.AddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeAddEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeRenderEntityEvent;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.DirtyEntry;
import com.ixvito.base.zk.ui.event.EditModeChangeEvent;
import com.ixvito.base.zk.ui.event.QueryEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveAllEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Bandbox;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Elistbox;
import com.ixvito.base.zk.zul.Elistcell;
import com.ixvito.base.zk.zul.Elistitem;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;
import com.ixvito.base.zk.zul.Infoicon;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Tab;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.MapBeanUtils;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.zk.ui.event.AddMemberWinSeletedFactBboxQEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWindowFactBandboxQueryEvent;
import com.ixvito.eip.zk.ui.event.AddMemberWindowQueryEvent;
import com.ixvito.eip.zk.ui.event.FactBandboxQueryEvent;
import com.ixvito.eip.zk.zul.EipMultiLangTextbox;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

public class EipSystemWindow extends FormMasterAndTabDetailWindow {
	private static final Logger log = LoggerFactory.getLogger(EipSystemWindow.class);
	/**
	 * Created in onInit and shared by every handler and passed to each dialog listener, so all
	 * commits and rollbacks in this window go through this one object; nothing can query before
	 * onInit has run.
	 */
	private DAO dao;
	private Checkbox showDisableCheckbox;
	private Textbox systemName;
	private Textbox contextPathTextbox;
	private Form form;
	/**
	 * The manager, contact and super-user grids below are all reloaded by onSelect$indexLbox for
	 * the row picked in indexLbox.
	 */
	private Elistbox managerEbox;
	private Elistbox contactEbox;
	private Elistbox userEbox;
	/**
	 * After a selection it always holds exactly two rows: SEQ 0 for MAIL_WHEN_USER_DISABLED, then
	 * SEQ 1 for WS_URL_CLEAN_USER_PERMISSION.
	 */
	private Elistbox otherSettingEbox;
	/**
	 * Domain picker inside siteDomainBbox; onEditModeChange$form fills it only when the form
	 * becomes editable.
	 */
	private Listbox siteDomainlbox;
	private Bandbox siteDomainBbox;
	private Tab otherSettingTab;
	private Listbox indexLbox;
	private EipMultiLangTextbox systemEipMultiLangTextbox;
	/**
	 * Shows a fixed mask when the system has an MQ_PWD; the stored value itself is never put on
	 * it.
	 */
	private Label pwdLbl;
	
	/**
	 * isSuperManager and userMB are not declared in this class, so they come from the superclass
	 * and must be set before this runs.
	 */
	public void onInit() throws SQLException{
		
		// Every later handler uses this DAO, so it must be built before the QueryEvent below is
		// handled.
		dao  = new DAO(SysConf.getDsName());
		// Stays hidden until onQuery finds at least one system.
		otherSettingTab.setVisible(false);
		// Super managers get a different button string on both the form and the manager grid; the
		// letters are passed through as they stand.
		if(isSuperManager){
			form.setBtns("AM");
			managerEbox.setBtns("AMD");
		}else{
			form.setBtns("M");
			managerEbox.setBtns("AD");
		}
		// postEvent queues the query rather than calling onQuery directly, so the list is filled
		// after initialisation has finished.
		QueryEvent event = new QueryEvent(this);
		Events.postEvent(event);
	}
	
	/**
	 * Re-run whenever a QueryEvent reaches this window; it replaces the whole index model, so any
	 * earlier selection in indexLbox is lost.
	 */
	public void onQuery(QueryEvent event){	
		try{
			String name = systemName.getValue();			
			// The filter combines the current user's USER_ID, the show-disabled checkbox and the
			// typed name; the list may be null, which the check below allows for.
			List<MLMapBean> datas =  (List<MLMapBean>)PermissionUtils.getSystemsForSysAdmAndSuperAdm(dao,(String)userMB.get("USER_ID"),showDisableCheckbox.isChecked(),name);
			
			indexLbox.setModel(new ListModelList(datas,true));
			
			// Example: an empty result or a null list hides the other-settings tab, and one or
			// more systems shows it.
			if((datas != null) && (datas.size() != 0)){
				otherSettingTab.setVisible(true);
			}else{
				otherSettingTab.setVisible(false);
			}
		}catch(SQLException e){
			throw new UiException(e);
		}
		
	}
	
	/**
	 * Loads every detail grid for the picked system, so selecting a row is required before any add
	 * dialog can open. The three role queries differ only in the role column (ADM_SYS_ID,
	 * MGR_SYS_ID, CTC_SYS_ID) and ROLE_ID. Because they use inner joins, a role row whose user,
	 * updater or factory row is missing is not shown. The DISPLAY columns build labels such as
	 * FACT_NO F01 with FACT_NAME Plant giving "[F01] Plant" and dept D10 named Sales giving "Sales
	 * [D10]". Names are ordered with Oracle NLSSORT.
	 */
	public void onSelect$indexLbox() throws SQLException{
		// Throws if nothing is selected; ZK only raises onSelect with a selection, so in practice
		// a row is present.
		MLMapBean sysBean = (MLMapBean) indexLbox.getSelectedItem().getValue();
		String sysId = (String) sysBean.get("SYS_ID");
		
		Map args = MapUtils.newHashMap("SYS_ID",sysId);

		//管理人員
		String sql ="SELECT U.USER_ID,U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
				"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
				"		WHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
				"		ELSE '' END AS DISPLAY_FACT, " +
				"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
				"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
				"		ELSE '' END AS DISPLAY_DEPT, " +
				"	U.LO_BRANCH_NO AS BRANCH_NO, " +
				"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
				"		ELSE '' END AS DISPLAY_BRANCH, " +
				"	U.LOGIN_ID, U.EMAIL, U.NAME, " +
				"	RU.MAIN_MGR , UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, " +
				"	RU.ROLE_USER_ID FROM FWCORE.EIP_ROLE_USER RU " +
				"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID " +
				"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID " +
				"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO" +
				" WHERE RU.ADM_SYS_ID=:SYS_ID " +
				"	AND RU.ROLE_ID='SysAdm' ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
				"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ";
		
		List<MapBean> sysAdmDatas = dao.query(sql,args);
		// Only the SysAdm query returns USER_ID and MAIN_MGR, which
		// onBeforeRenderEntity$managerEbox reads for each row.
		managerEbox.setModel(new ListModelList(sysAdmDatas,true));
		
		//超級用戶
		sql = "SELECT U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
				"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
				"		WHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
				"		ELSE '' END AS DISPLAY_FACT, " +
				"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
				"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
				"		ELSE '' END AS DISPLAY_DEPT, " +
				"	U.LO_BRANCH_NO AS BRANCH_NO, " +
				"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
				"		ELSE '' END AS DISPLAY_BRANCH, " +
				"	U.LOGIN_ID, U.EMAIL, U.NAME, " +
				"	RU.CAN_EDIT_MAIL , UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, " +
				"	RU.ROLE_USER_ID FROM FWCORE.EIP_ROLE_USER RU " +
				"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID " +
				"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID " +
				"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO WHERE RU.MGR_SYS_ID=:SYS_ID " +
				"	AND RU.ROLE_ID='SuperUsr' ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
				"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ";
						
		List<MapBean> superUsrDatas = dao.query(sql,args);
		// The SuperUsr rows carry CAN_EDIT_MAIL instead of MAIN_MGR.
		userEbox.setModel(new ListModelList(superUsrDatas,true));
		
		//系統聯絡人
		sql = "SELECT U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
				"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
				"		WHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
				"		ELSE '' END AS DISPLAY_FACT, " +
				"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
				"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
				"		ELSE '' END AS DISPLAY_DEPT, " +
				"	U.LO_BRANCH_NO AS BRANCH_NO, " +
				"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
				"		ELSE '' END AS DISPLAY_BRANCH, " +
				"	U.LOGIN_ID, U.EMAIL, U.NAME, " +
				"	UP.NAME AS UPDATE_NM, RU.UPDATE_DATE, " +
				"	RU.ROLE_USER_ID FROM FWCORE.EIP_ROLE_USER RU " +
				"	INNER JOIN FWCORE.EIP_USER U ON RU.USER_ID = U.USER_ID " +
				"	INNER JOIN  FWCORE.EIP_USER UP ON RU.UPDATE_USER_ID = UP.USER_ID " +
				"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO = F.FACT_NO" +
				" WHERE RU.CTC_SYS_ID=:SYS_ID " +
				"	AND RU.ROLE_ID='SysCtc' ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO," +
				"	NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ";
						
		List<MapBean> sysCtcDatas = dao.query(sql,args);
		contactEbox.setModel(new ListModelList(sysCtcDatas,true));
		
		
		//其它設定項
		Map<String,Integer> otherSettingItems = MapUtils.newHashMap(
									"MAIL_WHEN_USER_DISABLED",0
									,"WS_URL_CLEAN_USER_PERMISSION",1
									);
										 
		// Indexed by the SEQ values in otherSettingItems, so element 0 labels the mail flag and
		// element 1 the web-service row; the map and this array must stay in step.
		String [] otherSettingItemNm = new String [] {  Labels.getLabel("eip.scheduling.label.disableUserClearPermissNotify"),
														Labels.getLabel("eip.scheduling.label.apWebService")
													 } ;
		// One slot per setting, placed by SEQ so the final list order does not depend on the order
		// the database returns rows.
		MapBean [] seqDatas = new MapBean [2];							
		sql = "SELECT SYS_ID,VAR_NAME,VAR_VALUE FROM FWCORE.SYSTEM_VARS WHERE SYS_ID=:SYS_ID " +
				"	AND ( " +
				"		VAR_NAME = 'MAIL_WHEN_USER_DISABLED' " +
				"		OR VAR_NAME ='WS_URL_CLEAN_USER_PERMISSION' " +
				") ";
		List<MapBean> otherSettingDatas = dao.query(sql, args);
		String colNm;
		int seq;
		MapBean bean;
		// Each row found in SYSTEM_VARS becomes a clone marked EXIST_DB true and leaves
		// otherSettingItems. Whatever keys remain afterwards had no row and get a default. The
		// loop expects at most one row per VAR_NAME, because the map entry is removed after its
		// first match.
		for(MapBean queryOutData : otherSettingDatas){ 
			bean = new MapBean();
			bean =queryOutData.clone(queryOutData.getColNames());
			colNm  = (String)queryOutData.get("VAR_NAME");			
			seq = otherSettingItems.get(colNm);
			// Only SEQ 0 is a boolean flag. Its text is turned into true unless it equals "N" in
			// any case, so "n" gives false and a null value gives true. SEQ 1 keeps its text
			// unchanged.
			if(seq < 1){
				String varValue = (String) queryOutData.get("VAR_VALUE");
				bean.putAsInitial("VAR_VALUE",!"N".equalsIgnoreCase(varValue));
			}
			bean.putAsInitial("SEQ",seq);
			
			bean.putAsInitial("ITEM_NAME",otherSettingItemNm[seq]);
			
			// EXIST_DB later tells onSaveAllEntity$otherSettingEbox to update instead of insert.
			bean.putAsInitial("EXIST_DB",true);
			otherSettingItems.remove(colNm);
			seqDatas[seq]=bean;
		} 
		
		// Defaults for settings with no database row: SEQ 0 starts checked, SEQ 1 starts empty.
		// Both are marked EXIST_DB false so their first save inserts.
		if(otherSettingItems.size()>0){
			for(Object key : otherSettingItems.keySet().toArray()){
				bean = new MapBean();
				bean.putAsInitial("SYS_ID",sysId);
				bean.putAsInitial("VAR_NAME", key);
				seq = otherSettingItems.get(key);
				bean.putAsInitial("SEQ",seq);
				bean.putAsInitial("VAR_VALUE",seq < 1 ? true : null);									
				bean.putAsInitial("EXIST_DB",false);
				bean.putAsInitial("ITEM_NAME",otherSettingItemNm[seq]);								
				seqDatas[seq] = bean;						
			}
		}
		// The query result list is reused as the model: cleared, then refilled from seqDatas in
		// SEQ order. Example: if only WS_URL_CLEAN_USER_PERMISSION exists in the database, slot 0
		// is a default mail row and slot 1 the database row.
		otherSettingDatas.clear();
		for(int i=0;i< 2;i++){
			otherSettingDatas.add(i,seqDatas[i]);
		} 
		otherSettingEbox.setModel(new ListModelList(otherSettingDatas));
	}
	
	/**
	 * Copies the double-clicked domain row into the bandbox and closes its drop-down, so a
	 * double-click both picks and confirms.
	 */
	public void onDoubleClick$siteDomainlbox(ForwardEvent forwardEvent){
		Listitem item = (Listitem) siteDomainlbox.getSelectedItem();
		
		MapBean bean  = (MapBean) item.getValue();
		siteDomainBbox.setSelectedValue(bean);
		siteDomainBbox.close();
	}
	
	/**
	 * A new system starts not disabled; every other field is left for the user.
	 */
	public void onAddEntity$form(ForwardEvent forwardEvent){
		AddEntityEvent event = (AddEntityEvent) forwardEvent.getOrigin();
		MLMapBean bean = new MLMapBean();
		bean.put("IS_DISABLED",false);
		event.setNewEntity(bean);
		
	}
	
	/**
	 * In edit mode the multi-language textbox is loaded from the entity using SYS_ID. In view mode
	 * only the password label is touched, and a null entity leaves it empty.
	 */
	public void onRenderEntity$form(ForwardEvent forwardEvent){
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MLMapBean system = (MLMapBean) event.getEntity();
		if(event.isEditableMode()){
			systemEipMultiLangTextbox.setValues(system,"SYS_ID");
		}else{		
			pwdLbl.setValue(((system!=null) && (!StringUtils.isBlank((String)system.get("MQ_PWD")))) ? "********" : null);
			
		}

	}
	
	/**
	 * Runs before the form saves, and cancels the save with setContinuable(false) on the first
	 * failed check. The checks run in order: a name in at least the main box or NAME_EN; no clash
	 * of any locale's name with another enabled system's name in any language column; a context
	 * path starting with "/"; and no other system whose path ends with it. Any exception,
	 * including SQL errors, is rethrown as UiException.
	 */
	public void onBeforeSaveEntity$form(ForwardEvent forwardEvent){
		BeforeSaveEntityEvent event = (BeforeSaveEntityEvent) forwardEvent.getOrigin();
		MLMapBean eipSystemBean = (MLMapBean) event.getEntity();
		try{
			// Null for a system not yet saved; the ":SYS_ID IS NULL" tests below then compare
			// against every system instead of excluding itself.
			String sysId = (String) eipSystemBean.get("SYS_ID");
			String systemNameEn = (String) systemEipMultiLangTextbox.getTempDatas().get("NAME_EN");
			if(StringUtils.isEmpty(systemEipMultiLangTextbox.getValue()) && StringUtils.isEmpty(systemNameEn)){
				Messagebox.warn(Labels.getLabel("base.msg.required",new Object []{ Labels.getLabel("eip.setting.label.systemName")}));
				event.setContinuable(false);
				return;
			}else{
				// The local String systemName here hides the Textbox field of the same name for
				// the rest of the loop body.
				for(int i=0; i < EipMultiLangTextbox.getLocalesIndex().length; i++){
					int index = EipMultiLangTextbox.getLocalesIndex()[i];
					String propertyName = EipMultiLangTextbox.getPropertyNames("NAME")[index];
					String systemName = (String)systemEipMultiLangTextbox.getTempDatas().get(propertyName);
					// Matching ignores case and checks the candidate against all seven NAME_
					// columns of enabled systems, so "ERP" in one locale clashes with "erp" stored
					// as another system's Japanese name. A null locale name never matches, so
					// blank locales are not reported.
					int repeatSysNmNum = ((Integer) dao.queryUnique("SELECT COUNT(S.SYS_ID) AS C FROM FWCORE.EIP_SYSTEM S WHERE " +
							"(UPPER(S.NAME_EN)=UPPER(:SYS_NM) OR UPPER(S.NAME_ZH_TW)=UPPER(:SYS_NM) " +
							"		OR UPPER(S.NAME_ZH_CN)=UPPER(:SYS_NM) OR UPPER(S.NAME_VI_VN)=UPPER(:SYS_NM) " +
							"		OR UPPER(S.NAME_IN_ID)=UPPER(:SYS_NM) OR UPPER(S.NAME_JA_JP)=UPPER(:SYS_NM) " +
							"		OR UPPER(S.NAME_KO_KR)=UPPER(:SYS_NM) ) " +
							"	AND (:SYS_ID IS NULL OR S.SYS_ID!=:SYS_ID ) " +
							"	AND S.IS_DISABLED='N' ", 
							MapUtils.newHashMap("SYS_NM",systemName, "SYS_ID",sysId),true,
							MapUtils.newHashMap("C",Integer.class))).intValue();
					if(repeatSysNmNum>0){
						String label = Labels.getLabel("eip.setting.label.systemName") +"["+systemName+"]";
						Messagebox.warn(
								Labels.getLabel("base.msg.dataExisted",new Object []{ label}));
						event.setContinuable(false);
						return;
					}
				}
			}
			
			String contextPath = null;
			// Example: "hr" fails this test and warns; "/hr" goes on to the duplicate check.
			if(contextPathTextbox.getValue().startsWith("/")){
				contextPath = contextPathTextbox.getValue();
				// The LIKE '%'||path pattern finds paths that end with the given one. "/hr" counts
				// a stored "/hr" and also "/app/hr", while "/hr2" does not count. Unlike the name
				// check, disabled systems are included.
				int existedContextPathNum = ((Integer)dao.queryUnique("SELECT COUNT(S.SYS_ID) AS C FROM FWCORE.EIP_SYSTEM S WHERE S.CONTEXT_PATH LIKE '%'|| :CONTEXT_PATH " +
						"	AND ( :SYS_ID IS NULL OR S.SYS_ID !=:SYS_ID )",
						MapUtils.newHashMap("CONTEXT_PATH",contextPath, "SYS_ID",sysId),true,
						MapUtils.newHashMap("C",Integer.class))).intValue();
				if(existedContextPathNum > 0){
					Messagebox.warn(Labels.getLabel("eip.setting.msg.contextPathExisted",new Object[]{contextPath}));
					// No return is needed after cancelling, because nothing follows in this
					// method.
					event.setContinuable(false);
				}				
				
			}else{
				Messagebox.warn("Context Path： "+Labels.getLabel("eip.setting.msg.ccontextPathChecked"));
				event.setContinuable(false);
			}
				
		}catch(Exception e){
			throw new UiException(e);
		}	
	}
	
	/**
	 * Runs only after onBeforeSaveEntity$form let the save continue. The multi-language values are
	 * copied into the bean first, so the insert or update includes every locale name.
	 */
	public void onSaveEntity$form(ForwardEvent forwardEvent){
		SaveEntityEvent event = (SaveEntityEvent) forwardEvent.getOrigin();
		MLMapBean eipSystemBean = (MLMapBean) event.getEntity();
		try{
			
			systemEipMultiLangTextbox.resetTextboxValueToBean(eipSystemBean);
			
			eipSystemBean.put("UPDATE_USER_ID",userMB.get("USER_ID"));
			eipSystemBean.put("UPDATE_DATE", new Date());
			
			String siteDomain = (String) eipSystemBean.get("SITE_DOMAIN");
			
			// One leading and one trailing comma are stripped after trimming: ",a.com,b.com,"
			// becomes "a.com,b.com" and ",,a.com" becomes ",a.com". The trimmed text is written
			// back only when a comma was removed; otherwise the original value stays.
			if(!StringUtils.isBlank(siteDomain)){
				siteDomain = siteDomain.trim();
				boolean lastChar = ",".equals(siteDomain.substring(siteDomain.length()-1));
				boolean firstChar = ",".equals(siteDomain.substring(0, 1));
				if(firstChar && lastChar){
					eipSystemBean.put("SITE_DOMAIN",siteDomain.substring(1, siteDomain.length()-1));		
				}else if(lastChar){
					eipSystemBean.put("SITE_DOMAIN",siteDomain.substring(0,siteDomain.length()-1));
				}else if(firstChar){
					eipSystemBean.put("SITE_DOMAIN",siteDomain.substring(1,siteDomain.length()));
				}
			}
			
			// New systems get a generated SYS_ID and SEQ 0 before the insert; existing ones are
			// updated by SYS_ID.
			if(event.isNewEntity()){
				//產生系統ID
				eipSystemBean.put("SYS_ID", DaoUtils.generateId("EIP_SYSTEM", "SYS_ID", SysConf.getIdEncodeVer()));			
				eipSystemBean.put("SEQ",0);
				dao.create("FWCORE.EIP_SYSTEM", eipSystemBean);
			}else{
				dao.update("FWCORE.EIP_SYSTEM",eipSystemBean,new String [] {"SYS_ID"});
			}
			
			// One commit covers the insert or update; any failure rolls back, is logged and
			// reaches the user as UiException.
			dao.commit();
		}catch(Exception e){
			dao.rollback();
			log.error(e);
			throw new UiException(e);
		}
		
	}
	
	/**
	 * The domain list is loaded only on entering edit mode, so it shows domains as they were when
	 * editing began.
	 */
	public void onEditModeChange$form(ForwardEvent forwardEvent)throws SQLException{
		EditModeChangeEvent event = (EditModeChangeEvent) forwardEvent.getOrigin();
		if(event.isEditableMode()){
			// UNION removes duplicates across both tables, so a domain used by a system and also
			// listed in DOMAIN_SETTING appears once.
			List <MapBean> siteDomainDatas = dao.query("SELECT DISTINCT SITE_DOMAIN FROM FWCORE.EIP_SYSTEM WHERE SITE_DOMAIN IS NOT NULL " +
					"UNION SELECT DISTINCT DOMAIN " +
					"AS SITE_DOMAIN FROM FWCORE.DOMAIN_SETTING ",null);
			siteDomainlbox.setModel(new ListModelList(siteDomainDatas));
		}
	}
	
	/******************************管理人員****************************************/
	public void onBeforeAddEntity$managerEbox(ForwardEvent forwardEvent){
		// Replaces the grid's own add with a modal member picker for the SysAdm role. Users
		// already in the grid are passed as an exclusion list, and the dialog's three query events
		// are answered by the inner listeners with this dao. The picked rows come back through
		// setAddEntitiesToManagerEbox, which is named by string, so renaming that method needs
		// this string changed too.
		BeforeAddEntityEvent event = (BeforeAddEntityEvent) forwardEvent.getOrigin();
		// Requires a row selected in indexLbox; its SYS_ID is what the member query excludes
		// existing SysAdm holders against.
		MLMapBean seletedSysBean = (MLMapBean) indexLbox.getSelectedItem().getValue();
		List<MapBean> beans = ((ListModelList)managerEbox.getModel()).getInnerList();
		String excludeUserIds = MapBeanUtils.getExcludeIds(beans, "USER_ID", "ROLE_USER_ID");
		
		AddMemberWindow addManagerWin = (AddMemberWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/addMember.zul", null, null);		
		addManagerWin.setMainComp(this);
		addManagerWin.setReturnDataMethodNm("setAddEntitiesToManagerEbox");
		addManagerWin.setTitle(Labels.getLabel("eip.setting.label.addSystemManager"));
		
		addManagerWin.addEventListener("onAddMemberWinFactBboxQueryEvent", new OnAddMemberWinFactBboxQueryListener(dao));
		addManagerWin.addEventListener("onAddMemberWinSeletedFactBboxQEvent", new OnAddMemberWinSeletedFactBboxQListener(dao));
		addManagerWin.addEventListener("onAddMemberWindowQuery", new OnAddMemberWindowQueryListener(dao,"SysAdm", (String) seletedSysBean.get("SYS_ID"), excludeUserIds));
		
		addManagerWin.setUserSourceLbValue(Labels.getLabel("eip.setting.infoicon.allUser"));		
		addManagerWin.doModal();
		// Cancelling the default add is needed because rows enter the grid only through the
		// dialog's callback.
		event.setContinuable(false);
	}
	
	/**
	 * Callback from the member dialog. Each picked row is cloned, so the grid never shares beans
	 * with the dialog, and starts with MAIN_MGR false. addEntities adds them as unsaved rows, and
	 * onSaveAllEntity$managerEbox inserts them later.
	 */
	public void setAddEntitiesToManagerEbox(Event event){	
		List<MapBean> addManagerEboxBeans = (List<MapBean>) event.getData();
		List<MapBean> newBeans = new ArrayList<MapBean>();
		Object userId;
		MapBean newBean;
		
		for(MapBean bean:addManagerEboxBeans){
			newBean = bean.clone(bean.getColNames());
			newBean.put("MAIN_MGR",false);
			// 先將 USER_ID 清空再重新設定
			userId = newBean.get("USER_ID");
			newBean.put("USER_ID",null);
			newBean.put("USER_ID",userId);						
			newBeans.add(newBean);
		}
		
		managerEbox.addEntities(newBeans);
	}
	
	/**
	 * Saves every dirty manager row in one transaction. SYS_ID comes from the form's current
	 * entity rather than indexLbox. Deleted rows go through the DPRO_EIP_ROLE_USER procedure with
	 * the acting user's id and are skipped for the rest of the loop. New rows get a sequence id,
	 * ROLE_ID SysAdm and ADM_SYS_ID, and modified rows are updated by ROLE_USER_ID. All rows share
	 * one timestamp.
	 */
	public void onSaveAllEntity$managerEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			MapBean seletedSysBean = (MapBean) form.getCurrentEntity();
			String sysId = (String) seletedSysBean.get("SYS_ID");
			MapBean bean;
			Date nowDate = new Date();
			long id;
			String userId = (String) userMB.get("USER_ID");
			String userNm = (String) userMB.get("NAME");
			for(DirtyEntry entry : entries){
				bean = (MapBean)entry.getEntity();
				if(entry.isDeleteEntity()){					
					dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}", 
							MapUtils.newHashMap("USER_ID",userId,"ROLE_USER_ID",bean.get("ROLE_USER_ID")));
					continue;
				}
				bean.put("UPDATE_USER_ID",userId);
				bean.put("UPDATE_DATE",nowDate);
				// UPDATE_NM is set with putAsInitial, unlike the columns above, so the grid can
				// show the acting user's name after the save.
				bean.putAsInitial("UPDATE_NM",userNm);
				
				if(entry.isNewEntity()){
					id = dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID");
					bean.put("ROLE_USER_ID", id);
					bean.put("ROLE_ID","SysAdm");
					bean.put("ADM_SYS_ID",sysId);					
					
					dao.create("FWCORE.EIP_ROLE_USER", bean);
				}else if (entry.isModifyEntity()){
					dao.update("FWCORE.EIP_ROLE_USER", bean, new String [] {"ROLE_USER_ID"});
				}
			}
			
			dao.commit();
		}catch(SQLException e){
			// Only SQLException triggers the rollback; the whole batch is undone, not just the
			// failing row.
			dao.rollback();
			log.error(e);
			throw new UiException(e);
		}
	}
	
	/**
	 * For users who are not super managers, a row cannot be deleted if it is a main manager or is
	 * the current user's own row. Super managers may delete any row.
	 */
	public void onBeforeRenderEntity$managerEbox(ForwardEvent forwardEvent){
		BeforeRenderEntityEvent event = (BeforeRenderEntityEvent) forwardEvent.getOrigin();
		Elistitem item = (Elistitem) event.getContainer();
		MapBean bean = (MapBean) event.getEntity();
		
		if(!isSuperManager && (((Boolean) bean.get("MAIN_MGR")) || bean.get("USER_ID").equals(userMB.get("USER_ID")))){
			item.setDeletable(false);
		}
			
	}
	
	/**
	 * In edit mode, users who are not super managers see the main-manager checkbox disabled, so
	 * only super managers can change MAIN_MGR.
	 */
	public void onRenderEntity$managerEbox(ForwardEvent forwardEvent){
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		try{
			MapBean bean = (MapBean) event.getEntity();
			Elistitem item = (Elistitem) event.getContainer();			
			if(event.isEditableMode() && !isSuperManager){
				Checkbox mainMgrChkbox = (Checkbox) item.getComponent("mainMgrChkbox");
				mainMgrChkbox.setDisabled(true);
				}
			}catch(Exception e){
				throw new UiException(e);
			}

		}

	/************************************超級用戶**************************************/
	public void onBeforeAddEntity$userEbox(ForwardEvent forwardEvent){
		// Same flow as the manager add, but for the SuperUsr role: results come back through
		// setAddEntitiesToSuperUsrEbox and the query excludes existing SuperUsr holders of the
		// selected system.
		BeforeAddEntityEvent event = (BeforeAddEntityEvent) forwardEvent.getOrigin();
		MLMapBean seletedSysBean = (MLMapBean) indexLbox.getSelectedItem().getValue();
		List<MapBean> superUsrBeans = ((ListModelList)userEbox.getModel()).getInnerList();
		String excludeUserIds = MapBeanUtils.getExcludeIds(superUsrBeans, "USER_ID", "ROLE_USER_ID");
		
		AddMemberWindow addSuperUsrWin = (AddMemberWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/addMember.zul", null, null);		
		addSuperUsrWin.setMainComp(this);
		addSuperUsrWin.setReturnDataMethodNm("setAddEntitiesToSuperUsrEbox");
		addSuperUsrWin.setTitle(Labels.getLabel("eip.setting.label.addSuperUser"));
		
		addSuperUsrWin.addEventListener("onAddMemberWinFactBboxQueryEvent", new OnAddMemberWinFactBboxQueryListener(dao));
		addSuperUsrWin.addEventListener("onAddMemberWinSeletedFactBboxQEvent", new OnAddMemberWinSeletedFactBboxQListener(dao));
		addSuperUsrWin.addEventListener("onAddMemberWindowQuery", new OnAddMemberWindowQueryListener(dao,"SuperUsr", (String) seletedSysBean.get("SYS_ID"), excludeUserIds));
		addSuperUsrWin.setUserSourceLbValue(Labels.getLabel("eip.setting.infoicon.allUser"));
		
		addSuperUsrWin.doModal();
		event.setContinuable(false);
	}
	
	/**
	 * Like the manager callback, but each new super-user row starts with CAN_EDIT_MAIL true
	 * instead of setting MAIN_MGR.
	 */
	public void setAddEntitiesToSuperUsrEbox(Event event){
		List<MapBean> addManagerEboxBeans = (List<MapBean>) event.getData();
		List<MapBean> newBeans = new ArrayList<MapBean>();
		Object userId;
		MapBean newBean;
		
		for(MapBean bean:addManagerEboxBeans){
			newBean = bean.clone(bean.getColNames());
			newBean.put("CAN_EDIT_MAIL",true);
			// 先將 USER_ID 清空再重新設定
			userId = newBean.get("USER_ID");
			newBean.put("USER_ID",null);
			newBean.put("USER_ID",userId);
			newBeans.add(newBean);
		}
		
		userEbox.addEntities(newBeans);
	}
	
	/**
	 * Same save pattern as the manager grid, but new rows get ROLE_ID SuperUsr and MGR_SYS_ID.
	 * UPDATE_NM is read from userMB for each row instead of once before the loop.
	 */
	public void onSaveAllEntity$userEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			MapBean seletedSysBean = (MapBean) form.getCurrentEntity();
			String sysId = (String) seletedSysBean.get("SYS_ID");
			MapBean bean;
			long id;
			Date nowDate = new Date();
			String userId = (String) userMB.get("USER_ID");
			
			for(DirtyEntry entry : entries){
				bean = (MapBean)entry.getEntity();
				if(entry.isDeleteEntity()){					
					dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}", 
							MapUtils.newHashMap("USER_ID",userId,"ROLE_USER_ID",bean.get("ROLE_USER_ID")));
					continue;
				}
				bean.put("UPDATE_USER_ID", userId);
				bean.put("UPDATE_DATE", nowDate);				
				bean.putAsInitial("UPDATE_NM",userMB.get("NAME"));
				
				if(entry.isNewEntity()){
					id = dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID");
					bean.put("ROLE_USER_ID", id);
					bean.put("ROLE_ID","SuperUsr");
					bean.put("MGR_SYS_ID",sysId);
					
					dao.create("FWCORE.EIP_ROLE_USER", bean);
				}else if (entry.isModifyEntity()){
					dao.update("FWCORE.EIP_ROLE_USER", bean, new String [] {"ROLE_USER_ID"});
				}
			}
			
			dao.commit();
		}catch(SQLException e){
			dao.rollback();
			log.error(e);
			throw new UiException(e);
		}
	}
	
	/************************************************系統聯絡人************************************************************/
	public void onBeforeAddEntity$contactEbox(ForwardEvent forwardEvent){
		
		// Same flow as the other add handlers, for the SysCtc role, with results returned through
		// setAddEntitiesToSysCtcEbox.
		BeforeAddEntityEvent event = (BeforeAddEntityEvent) forwardEvent.getOrigin();		
		MLMapBean seletedSysBean = (MLMapBean) indexLbox.getSelectedItem().getValue();
		List<MapBean> sysCtcBeans = ((ListModelList)contactEbox.getModel()).getInnerList();
		String excludeUserIds = MapBeanUtils.getExcludeIds(sysCtcBeans, "USER_ID", "ROLE_USER_ID");
		
		AddMemberWindow addSysCtcWin = (AddMemberWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/setting/addMember.zul", null, null);		
		addSysCtcWin.setMainComp(this);
		addSysCtcWin.setReturnDataMethodNm("setAddEntitiesToSysCtcEbox");
		addSysCtcWin.setTitle(Labels.getLabel("eip.setting.label.addSystemContact"));
		addSysCtcWin.addEventListener("onAddMemberWinFactBboxQueryEvent", new OnAddMemberWinFactBboxQueryListener(dao));
		addSysCtcWin.addEventListener("onAddMemberWinSeletedFactBboxQEvent", new OnAddMemberWinSeletedFactBboxQListener(dao));
		addSysCtcWin.addEventListener("onAddMemberWindowQuery", new OnAddMemberWindowQueryListener(dao,"SysCtc", (String) seletedSysBean.get("SYS_ID"), excludeUserIds));
		addSysCtcWin.setUserSourceLbValue(Labels.getLabel("eip.setting.infoicon.allUser"));
		
		addSysCtcWin.doModal();
		event.setContinuable(false);
	}
	
	/**
	 * Contact rows get no extra default column; only the clone and the USER_ID reset are applied.
	 */
	public void setAddEntitiesToSysCtcEbox(Event event){
		List<MapBean> addManagerEboxBeans = (List<MapBean>) event.getData();
		List<MapBean> newBeans = new ArrayList<MapBean>();
		Object userId;	
		MapBean newBean;

		for(MapBean bean:addManagerEboxBeans){
			newBean = bean.clone(bean.getColNames());
			// 先將 USER_ID 清空再重新設定
			userId = newBean.get("USER_ID");
			newBean.put("USER_ID",null);
			newBean.put("USER_ID",userId);
			newBeans.add(newBean);
		}
		
		contactEbox.addEntities(newBeans);
	}
	
	/**
	 * Contact rows are only ever inserted or deleted. A modified entry matches neither branch and
	 * is not written. Update stamps are set only on new rows.
	 */
	public void onSaveAllEntity$contactEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			MapBean seletedSysBean = (MapBean) form.getCurrentEntity();
			String sysId = (String) seletedSysBean.get("SYS_ID");
			MapBean bean;
			long id;
			Date nowDate = new Date();
			String userId = (String) userMB.get("USER_ID");
			for(DirtyEntry entry : entries){
				bean = (MapBean)entry.getEntity();
				if(entry.isNewEntity()){
					id = dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID");
					bean.put("ROLE_USER_ID", id);
					bean.put("ROLE_ID","SysCtc");
					bean.put("CTC_SYS_ID",sysId);
					bean.put("UPDATE_USER_ID",userId);
					bean.put("UPDATE_DATE", nowDate);				
					bean.putAsInitial("UPDATE_NM",userMB.get("NAME"));
						
					dao.create("FWCORE.EIP_ROLE_USER", bean);
				}else if(entry.isDeleteEntity()){					
					dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}", 
							MapUtils.newHashMap("USER_ID",userId,"ROLE_USER_ID",bean.get("ROLE_USER_ID")));
				}
			}
			
			dao.commit();
		}catch(SQLException e){
			dao.rollback();
			log.error(e);
			throw new UiException(e);
		}
	}
	/*****************************************其它設定項***************************************************/
	
	public String getInfoValue(int seq){
		// Help text for the info icon of each other-settings row; any SEQ other than 0 or 1 gives
		// an empty string.
		String msg = new String();
		switch(seq){
		   case 0:
				msg = Labels.getLabel("eip.setting.infoicon.userDisableStopPayNotifySysCtc");
				break;
			case 1:
				msg = Labels.getLabel("eip.setting.infoicon.callAPWebSeviceToRemovePermission");			
				break;
		}	
		return msg;
	}
	
	/**
	 * Row 1's value is free text, not the boolean of row 0. So in edit mode the last component of
	 * its last cell is swapped for a Textbox bound to VAR_VALUE at 80% width, and row 0 keeps the
	 * editor from the page.
	 */
	public void onRenderEntity$otherSettingEbox(ForwardEvent forwardEvent){
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		
		try{
			Elistitem item = (Elistitem) event.getContainer();
			MapBean bean = (MapBean) event.getEntity();
			// SEQ was set by onSelect$indexLbox on every row, so the unboxing here has a value.
			int seq = (Integer) bean.get("SEQ");
			Infoicon descInfo = (Infoicon) item.getComponent("descInfo");
			descInfo.setInfo(getInfoValue(seq));
			
			if(event.isEditableMode() && seq == 1){
				Elistcell cell = (Elistcell) item.getLastChild();
				Component lastChild = cell.getLastChild();
				cell.removeChild(lastChild);
				Textbox wbTbox = new Textbox();
				wbTbox.setFld("VAR_VALUE");
				wbTbox.setWidth("80%");
				wbTbox.setParent(cell);				
			}
		}catch(Exception e){
			throw new UiException(e);
		}
		
	}
	
	/**
	 * EXIST_DB chooses the write: rows that came from SYSTEM_VARS are updated by SYS_ID and
	 * VAR_NAME, and default rows are inserted. Setting EXIST_DB true after the insert makes a
	 * later save in the same view update instead of inserting again.
	 */
	public void onSaveAllEntity$otherSettingEbox(ForwardEvent forwardEvent){
		try{
			SaveAllEntityEvent event = (SaveAllEntityEvent) forwardEvent.getOrigin();
			List<DirtyEntry> entries = event.getEntries();
			MapBean bean;
			boolean isUpadate;	        
	        for(DirtyEntry entry : entries){
				bean = (MapBean)entry.getEntity();
				isUpadate = (Boolean)bean.get("EXIST_DB");
				
				if(isUpadate){
					dao.update("FWCORE.SYSTEM_VARS", bean,new String [] {"SYS_ID","VAR_NAME"});
				}else{
					// 先將主鍵欄位清空再重新設定
					Object sysId = bean.get("SYS_ID");
					Object varName = bean.get("VAR_NAME");
					
					bean.put("SYS_ID", null);
					bean.put("VAR_NAME", null);
					
					bean.put("SYS_ID", sysId);
					bean.put("VAR_NAME", varName);
					
					bean.putAsInitial("EXIST_DB",true);
					dao.create("FWCORE.SYSTEM_VARS", bean); 
				}
			}
	        
	        // Both settings rows are committed together; an SQLException rolls back both.
	        dao.commit();
		}catch(SQLException e){
			dao.rollback();
			log.error(e);
			throw new UiException(e);
		}
	}
	
	/**
	 * Answers the dialog's factory-selected event. It loads the departments and branches of that
	 * factory and hands both lists back through setters on the event itself.
	 */
	private class OnAddMemberWinSeletedFactBboxQListener implements EventListener {
		private final Logger log = LoggerFactory.getLogger(OnAddMemberWinSeletedFactBboxQListener.class);
		private DAO dao;
		
		public OnAddMemberWinSeletedFactBboxQListener(DAO dao){
			this.dao = dao;
		}

		public void onEvent(Event baseEvent) throws Exception {
			AddMemberWinSeletedFactBboxQEvent selectedFactEvent =(AddMemberWinSeletedFactBboxQEvent)baseEvent;
			
			String factNo = selectedFactEvent.getFactNo();
			List<MapBean> deptBeans = new ArrayList<MapBean>();
			List<MapBean> branchBeans = new ArrayList<MapBean>();
			Map args = MapUtils.newHashMap("FACT_NO",factNo);
			
			String sql = "SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
					"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' " +
					"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' " +
					"		ELSE '' END AS DISPLAY_DEPT FROM FWCORE.HRDC_DEPT D " +
					"WHERE D.FACT_NO=:FACT_NO " +
					"ORDER BY DISPLAY_DEPT ";
			deptBeans = dao.query(sql , args);
			
			sql = "SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO, " +
					"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL " +
					"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
					"		ELSE '' END AS DISPLAY_BRANCH FROM FWCORE.HRDC_BRANCH B " +
					"WHERE B.FACT_NO=:FACT_NO " +
					"ORDER BY DISPLAY_BRANCH ";
			branchBeans = dao.query(sql, args);
			
			// A blank entry with null keys and an empty label goes first in each list, so the user
			// can clear the department or branch filter. Example: a factory with two departments
			// yields three entries.
			MapBean blankDeptBean = new MapBean();
			blankDeptBean.put("FACT_NO", null);
			blankDeptBean.put("DEPT_NO", null);
			blankDeptBean.put("DISPLAY_DEPT", "");
			deptBeans.add(0,blankDeptBean);
			
			MapBean blankBranchBean = new MapBean();
			blankBranchBean.put("FACT_NO", null);
			blankBranchBean.put("BRANCH_NO", null);
			blankBranchBean.put("DISPLAY_BRANCH", "");
			branchBeans.add(0,blankBranchBean);
			
			selectedFactEvent.setResultDeptSelectEntities(deptBeans);
			selectedFactEvent.setResultBranchSelectEntities(branchBeans);
		}		
	}
	
	
	/**
	 * Answers the dialog's factory search. Each text filter is upper-cased and matched as a
	 * contained substring. Example: "f0" matches FACT_NO "XF01". The name filter accepts either
	 * the native or the English name, and the area name filter searches the two area names joined
	 * together. The SHOW_DISABLED flag is compared with 'Y' in the SQL.
	 */
	private class OnAddMemberWinFactBboxQueryListener implements EventListener{
		private final Logger log = LoggerFactory.getLogger(OnAddMemberWinFactBboxQueryListener.class);
		private DAO dao;
		
		public OnAddMemberWinFactBboxQueryListener(DAO dao){
			this.dao = dao;
		}

		public void onEvent(Event baseEvent) throws Exception {
			AddMemberWindowFactBandboxQueryEvent windowEvent = (AddMemberWindowFactBandboxQueryEvent) baseEvent;
			FactBandboxQueryEvent factBboxEvent = windowEvent.getFactBboxQueryEventEvent();
			List<MapBean> datas =  new ArrayList<MapBean>();
			Map args = MapUtils.newHashMap("FACT_NO",factBboxEvent.getFactNo().toUpperCase(),
			    		"FACT_NM",factBboxEvent.getFactNm().toUpperCase(),
			    		"AREA_NM",factBboxEvent.getAreaNm().toUpperCase(),
			    		"AREA_NO",factBboxEvent.getAreaNo().toUpperCase(),
			    		"SHOW_DISABLED",factBboxEvent.isShowDisabled()
		    		);
			    
			    String sql = 
			    	"SELECT F.FACT_NO, F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +
			    	"	F.AREA_NO , F.AREA_NM,F.AREA_ENG_NM AS AREA_ENM, F.IS_DISABLED, " +
			    	"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME " +
			    	"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME " +
			    	"		ELSE '' END AS DISPLAY_FACT FROM FWCORE.FA_FACT F " +
			    	"WHERE ( F.IS_DISABLED = 'N' OR :SHOW_DISABLED = 'Y' ) " +
			    	"	AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " +
			    	"	AND ( UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' " +
			    	"		OR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%') " +
			    	"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' " +
			    	"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' " +
			    	"ORDER BY F.AREA_NO, F.AREA_NM, F.FACT_NO, DISPLAY_FACT ";
			    datas = dao.query(sql,args);
			    
			    windowEvent.setResultEntities(datas);
		}
	}
	
	/**
	 * Answers the dialog's member search for one role. queryType must be SysAdm, SuperUsr or
	 * SysCtc, which are the keys getSql knows. excludeUserIds is the grid's list taken when the
	 * dialog opened, so rows added to the grid later are not in it.
	 */
	private class OnAddMemberWindowQueryListener implements EventListener{
		private final Logger log = LoggerFactory.getLogger(OnAddMemberWindowQueryListener.class);
		private DAO dao;
		private String queryType;
		private String excludeSysId;
		private String excludeUserIds;
		
		public OnAddMemberWindowQueryListener(DAO dao,String queryType,String excludeSysId,String excludeUserIds){
			this.dao = dao;
			this.queryType = queryType;
			this.excludeSysId = excludeSysId;
			this.excludeUserIds = excludeUserIds;
		}

		public void onEvent(Event baseEvent) throws Exception {
			AddMemberWindowQueryEvent event = (AddMemberWindowQueryEvent) baseEvent;
			Map args = new HashMap();
			args.put("FACT_NO",event.getFactNo());
			args.put("DEPT_NO",event.getDeptNo());
			args.put("BRANCH_NO",event.getBranchNo());
			args.put("NAME",event.getMemberName());
			args.put("EMAIL",event.getEmail());
			args.put("LOGIN_ID",event.getLoginId());
			// Used by the NOT EXISTS clause in getSql to hide users who already hold this role for
			// this system in the database.
			args.put("EXCLUDE_SYS_ID",excludeSysId);

			String sqlExpress = "";
			String tempSelectedUserIds = event.getRightLboxUserIds();
			
			// Users picked in the dialog and users already in the grid are both excluded. Each id
			// gets its own bind parameter rather than being put into the SQL text. Example: ids
			// U1, U2 give " AND U.USER_ID NOT IN (:EXCLUDE_USER_ID_0,:EXCLUDE_USER_ID_1) ". With
			// no ids the clause is left out.
			List<String> ids = new ArrayList<String>();
			addUserIds(ids, tempSelectedUserIds);
			addUserIds(ids, excludeUserIds);
			if(!ids.isEmpty()){
				StringBuilder sb = new StringBuilder(" AND U.USER_ID NOT IN (");
				for(int i = 0; i < ids.size(); i++){
					String key = "EXCLUDE_USER_ID_" + i;
					if(i > 0){
						sb.append(",");
					}
					sb.append(":").append(key);
					args.put(key, ids.get(i));
				}
				sb.append(") ");
				sqlExpress = sb.toString();
			}
			
			// The exclusion clause must come before ORDER BY, which is why it is added between
			// getSql() and the sort.
			List<MapBean> datas = dao.query(getSql() + sqlExpress + " ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO,"+
			    "NLSSORT(NAME,'NLS_SORT=TCHINESE_STROKE_M') ", args);
		    event.setResultEntities(datas);
		}
		
		/**
		 * Splits a comma list into bare ids. Each part is trimmed and surrounding single quotes
		 * are removed with doubled quotes undone. Example: "'U1', 'O''B', " gives U1 and O'B, and
		 * the empty last part is dropped. A blank or null list adds nothing.
		 */
		private void addUserIds(List<String> ids, String idList){
			if(StringUtils.isBlank(idList)){
				return;
			}
			for(String part : idList.split(",")){
				String id = part.trim();
				if(id.length() >= 2 && id.startsWith("'") && id.endsWith("'")){
					id = id.substring(1, id.length() - 1).replace("''", "'");
				}
				if(id.length() > 0){
					ids.add(id);
				}
			}
		}
		
		/**
		 * Builds the role's base query on each call. The three texts differ only in the NOT EXISTS
		 * role columns, and SysAdm candidates must also have IS_STOPPAY 'N'. A null filter value
		 * for factory, dept or branch disables that filter.
		 */
		public String getSql(){
			Map<String,String> args = new HashMap<String,String>();
			args.put("SysAdm", "SELECT U.USER_ID,U.NAME,U.LOGIN_ID,U.EMAIL, " +
					"	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
					"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
					"		WHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
					"		ELSE '' END AS DISPLAY_FACT, " +
					"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
					"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
					"		ELSE '' END AS DISPLAY_DEPT, " +
					"	U.LO_BRANCH_NO AS BRANCH_NO, " +
					"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
					"		ELSE '' END AS DISPLAY_BRANCH FROM FWCORE.EIP_USER U " +
					"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO " +
					"WHERE U.IS_DISABLED='N' AND U.IS_STOPPAY='N' " +
					"	AND (U.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) " +
					"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) " +
					"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) " +
					"	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' " +
					"		OR UPPER(U.NAME_EN)LIKE '%'||UPPER(:NAME)||'%') " +
					"	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' " +
					"	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' " +
					"	AND NOT EXISTS " +
					"		(SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
					"		 WHERE RU.ROLE_ID='SysAdm' AND ADM_SYS_ID=:EXCLUDE_SYS_ID " +
					"			AND RU.USER_ID = U.USER_ID ) ");
			args.put("SuperUsr", 
					"SELECT U.USER_ID,U.NAME,U.LOGIN_ID,U.EMAIL, " +
					"	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
					"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
					"		WHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
					"		ELSE '' END AS DISPLAY_FACT, " +
					"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
					"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
					"		ELSE '' END AS DISPLAY_DEPT, " +
					"	U.LO_BRANCH_NO AS BRANCH_NO, " +
					"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
					"		ELSE '' END AS DISPLAY_BRANCH FROM FWCORE.EIP_USER U " +
					"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO WHERE U.IS_DISABLED='N' " +
					"	AND (U.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) " +
					"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) " +
					"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) " +
					"	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' " +
					"		OR UPPER(U.NAME_EN)LIKE '%'||UPPER(:NAME)||'%') " +
					"	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' " +
					"	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' " +
					"	AND NOT EXISTS " +
					"		(SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
					"		 WHERE RU.ROLE_ID='SuperUsr' AND MGR_SYS_ID=:EXCLUDE_SYS_ID " +
					"			AND RU.USER_ID = U.USER_ID ) ");
			args.put("SysCtc", "SELECT U.USER_ID,U.NAME,U.LOGIN_ID,U.EMAIL, " +
					"	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
					"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
					"		WHEN F.FACT_ENG_NAME  IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
					"		ELSE '' END AS DISPLAY_FACT, " +
					"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
					"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
					"		ELSE '' END AS DISPLAY_DEPT, " +
					"	U.LO_BRANCH_NO AS BRANCH_NO, " +
					"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
					"		ELSE '' END AS DISPLAY_BRANCH FROM FWCORE.EIP_USER U " +
					"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO WHERE U.IS_DISABLED='N' " +
					"	AND (U.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) " +
					"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) " +
					"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) " +
					"	AND (UPPER(U.NAME) LIKE '%'||UPPER(:NAME)||'%' " +
					"		OR UPPER(U.NAME_EN)LIKE '%'||UPPER(:NAME)||'%') " +
					"	AND UPPER(U.EMAIL) LIKE '%'||UPPER(:EMAIL)||'%' " +
					"	AND UPPER(U.LOGIN_ID) LIKE '%'||UPPER(:LOGIN_ID)||'%' " +
					"	AND NOT EXISTS " +
					"		(SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
					"		 WHERE RU.ROLE_ID='SysCtc' AND CTC_SYS_ID=:EXCLUDE_SYS_ID " +
					"			AND RU.USER_ID = U.USER_ID ) ");			
			return args.get(queryType);
		}
	}
}
