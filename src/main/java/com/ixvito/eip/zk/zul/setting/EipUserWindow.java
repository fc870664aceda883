/*
 * Backs a user-maintenance screen where query fields filter a list of FWCORE.EIP_USER rows, and
 * the selected row is shown in a form to edit, save or have its password reset. onInit creates the
 * DAO that every later handler queries through, so it must run first. Choosing a factory in
 * factBboxQ reloads the department and branch selects, whose values then feed onQuery together
 * with the text filters and checkboxes. For operators who are not super managers, role queries
 * decide which users are listed, whether the form offers modify buttons and whether the email
 * field is editable. Saving checks login-id uniqueness first, then updates and commits.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.BeforeSaveEntityEvent;
import com.ixvito.base.zk.ui.event.QueryEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.ui.event.SaveEntityEvent;
import com.ixvito.base.zk.util.BaseLabels;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.Checkbox;
import com.ixvito.base.zk.zul.Form;
import com.ixvito.base.zk.zul.Formcell;
import com.ixvito.base.zk.zul.Formrow;
import com.ixvito.base.zk.zul.IndexAndFormWindow;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.Tools;
import com.ixvito.eip.zk.ui.event.FactBandboxQueryEvent;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;

public class EipUserWindow extends IndexAndFormWindow {
	private static Logger log=LoggerFactory.getLogger(EipUserWindow.class);
	/**
	 * Assigned only in onInit; every other handler uses it.
	 */
	private DAO dao;
	private Textbox loginIdTboxQ;
	private Textbox nameTboxQ;
	private Textbox nameEnTboxQ;
	private Textbox pnlNoTboxQ;
	private Textbox emailTboxQ;
	private Textbox loginIdTbox;
	private Textbox emailTbox;
	private FactBandbox factBboxQ;
	private Select deptSelQ;
	private Select branchSelQ;
	private Checkbox superMgrChekbox;
	private Checkbox disabledChekbox;
	private Checkbox stopPayChekbox;
	private Listbox indexLbox;
	private Form form;
	private Button resetPwdBtn;
	private Label userSourceLb;
	private Formcell loginIdFormcell;
	private Formcell emailFormcell;
	
	public void onInit() throws SQLException{
		dao=new DAO(SysConf.getDsName());
		try {
			// Climbs three parents from the checkbox to reach its Formrow, so the zul layout must
			// keep that nesting depth; any failure here surfaces as a UiException.
			Formrow superManagerFormrow=(Formrow)superMgrChekbox.getParent().getParent().getParent();
			superManagerFormrow.setVisible(this.isSuperManager);
			// The info label tells the operator which users the list can contain, either all users
			// or those reachable through the operator's manageable systems and roles.
			userSourceLb.setValue(Labels.getLabel(this.isSuperManager?"eip.setting.infoicon.allUser":"eip.setting.infoicon.byMgrableSysAllCanUseRoleMgrAndMembers"));
		} catch (Exception e) {
			throw new UiException(e);
		}
	}
	
	/**
	 * Refuses with a warning when nothing is selected, when IS_DISABLED is true, or when PASSWORD
	 * still holds 'inactive'; otherwise it asks for confirmation before resetting.
	 */
	public void onClick$resetPwdBtn(){
		MapBean bean=(MapBean)form.getCurrentEntity();
		if(bean==null){
			Messagebox.warn(BaseLabels.getMsgOfMustSelectOne());
			return;
		}
		if((Boolean)bean.get("IS_DISABLED")){
			Messagebox.warn(Labels.getLabel("eip.login.msg.accountDisabled"));
			return;
		}
		if("inactive".equals(bean.get("PASSWORD"))){
			Messagebox.warn(Labels.getLabel("eip.setting.msg.accountInactivedYet"));
			return;
		}
		EventListener listener=new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// The confirm dialog passes its answer as an Integer, and only a result of 1 goes
				// on to reset.
				int result=(Integer)event.getData();
				if(result==1){
					try {
						// Reads the current entity again when the dialog answers instead of
						// reusing the outer bean.
						MapBean bean=(MapBean)form.getCurrentEntity();
						// Passes the operator's login_id, the target user bean, null and the
						// native servlet request; any failure is shown as an error rather than
						// thrown.
						Tools.resetUserPwd((String)userMB.get("login_id"),bean,null,(HttpServletRequest)Executions.getCurrent().getNativeRequest());
						Messagebox.info(Labels.getLabel("eip.setting.msg.sendResetMailSuccess"));
					} catch (Exception e) {
						Messagebox.error(log,e);
					}
				}
			}
		};
		Messagebox.confirm(Labels.getLabel("eip.setting.msg.resetPassword"), listener);
	}
	
	/**
	 * All four text filters are upper-cased and wrapped in '%' wildcards, so they match anywhere
	 * in the column; an empty filter leaves '%%', which matches any non-null value. Disabled
	 * factories appear only when the SHOW_DISABLED flag compares equal to 'Y'.
	 */
	public void onFactBandboxQuery$factBboxQ(ForwardEvent forwardEvent) throws SQLException {
		FactBandboxQueryEvent event = (FactBandboxQueryEvent) forwardEvent.getOrigin();
		Map args = new HashMap();
		args.put("FACT_NO",event.getFactNo().toUpperCase());
		args.put("FACT_NM",event.getFactNm().toUpperCase());
		args.put("AREA_NM",event.getAreaNm().toUpperCase());
		args.put("AREA_NO",event.getAreaNo().toUpperCase());
		args.put("SHOW_DISABLED",event.isShowDisabled());
		// DISPLAY_FACT prefers the local name and falls back to the English name, so factory F01
		// named Plant shows as "[F01] Plant". The area filter is matched against AREA_NM and
		// AREA_ENG_NM joined together, so a term can hit either of them.
		List<MapBean> datas = dao.query("" +
				"SELECT F.FACT_NO, " +
				"	F.FACT_NAME AS FACT_NM, F.FACT_ENG_NAME AS FACT_ENM, " +
				"	F.AREA_NO , F.AREA_NM, F.AREA_ENG_NM AS AREA_ENM , F.IS_DISABLED, " +
				"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_NAME " +
				"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| F.FACT_NO || '] ' || F.FACT_ENG_NAME " +
				"		ELSE '' END AS DISPLAY_FACT " +
				"FROM FWCORE.FA_FACT F " +
				"WHERE ( F.IS_DISABLED = 'N' OR :SHOW_DISABLED = 'Y' ) " +
				"	AND UPPER(F.FACT_NO) LIKE '%'||:FACT_NO||'%' " +
				"	AND ( UPPER(F.FACT_NAME) LIKE '%'||:FACT_NM||'%' " +
				"		OR UPPER(F.FACT_ENG_NAME) LIKE '%'||:FACT_NM||'%') " +
				"	AND UPPER(F.AREA_NM || F.AREA_ENG_NM) LIKE '%'|| :AREA_NM ||'%' " +
				"	AND UPPER(F.AREA_NO) LIKE '%'|| :AREA_NO ||'%' " +
				"ORDER BY F.AREA_NO,F.AREA_NM,F.FACT_NO,DISPLAY_FACT " +
				"",args);
		// Results go back through the event for the bandbox to list.
		event.setResultEntities(datas);
	}

	public void onSelectedData$factBboxQ() throws SQLException{
		MapBean factBboxData = (MapBean)factBboxQ.getSelectedValue();
		String factNo = (String)factBboxData.get("FACT_NO");
		// A blank factory code empties both selects, so no stale departments or branches from an
		// earlier factory remain.
		if(StringUtils.isBlank(factNo)){
			deptSelQ.setModel(new ListModelList());
			branchSelQ.setModel(new ListModelList());	
		}else{
			List<MapBean> deptDate = dao.query("" +
					"SELECT D.FACT_NO, D.LO_DEPT_NO AS DEPT_NO, " +
					"	CASE WHEN D.LO_DEPT_NM IS NOT NULL THEN D.LO_DEPT_NM||' ['|| D.LO_DEPT_NO||']' " +
					"		WHEN D.LO_DEPT_ENM IS NOT NULL THEN D.LO_DEPT_ENM||' ['|| D.LO_DEPT_NO||']' " +
					"		ELSE '' END AS DISPLAY_DEPT " +
					"FROM FWCORE.HRDC_DEPT D " +
					"WHERE D.FACT_NO=:FACT_NO " +
					"ORDER BY DISPLAY_DEPT " +
					"",MapUtils.newHashMap(new Object[]{"FACT_NO",factNo}));
			List<MapBean> branchDate = dao.query("" +
					"SELECT B.FACT_NO, B.LO_BRANCH_NO AS BRANCH_NO, " +
					"	CASE WHEN B.LO_BRANCH_NM IS NOT NULL "+
					"		THEN B.LO_BRANCH_NM||' ['|| B.LO_BRANCH_NO||']' " +
					"		ELSE '' END AS DISPLAY_BRANCH " +
					"FROM FWCORE.HRDC_BRANCH B " +
					"WHERE B.FACT_NO=:FACT_NO " +
					"ORDER BY DISPLAY_BRANCH " +
					"",MapUtils.newHashMap(new Object[]{"FACT_NO",factNo}));
			// A blank first entry with null codes lets the user choose no department or branch.
			MapBean deptBlankBean = new MapBean();
			deptBlankBean.put("FACT_NO", null);
			deptBlankBean.put("DEPT_NO", null);
			deptBlankBean.put("DISPLAY_DEPT", "");
			// Inserting at index 0 keeps the blank entry ahead of the sorted rows.
			deptDate.add(0,deptBlankBean);
			MapBean brankBlankBean = new MapBean();
			brankBlankBean.put("FACT_NO", null);
			brankBlankBean.put("BRANCH_NO", null);
			brankBlankBean.put("DISPLAY_BRANCH", "");
			branchDate.add(0,brankBlankBean);
			
			deptSelQ.setModel(new ListModelList(deptDate));
			branchSelQ.setModel(new ListModelList(branchDate));
		}
	}
	
	public void onQuery(QueryEvent event) {
		String factNo;
		
		// With no factory chosen the code stays null, and the "OR :FACT_NO IS NULL" condition
		// drops the factory filter.
		if (factBboxQ.getSelectedValue() != null){
			MapBean factBean = (MapBean)factBboxQ.getSelectedValue();
			factNo = (String) factBean.get("FACT_NO");
		} else {
			factNo = null;
		}
		
		// A null department or branch likewise switches off its filter through the matching IS
		// NULL condition.
		String deptNo = (String) deptSelQ.getSelectedValue();
		String branchNo = (String) branchSelQ.getSelectedValue();
		
		try {
			Map args=new HashMap();
			// Text filters are upper-cased to match the UPPER() applied to the columns, so the
			// search ignores case.
			args.put("LOGIN_ID",loginIdTboxQ.getValue().toUpperCase());
			
			args.put("PNL_NO",pnlNoTboxQ.getValue().toUpperCase());
			args.put("NAME",nameTboxQ.getValue().toUpperCase());
			args.put("NAME_EN",nameEnTboxQ.getValue().toUpperCase());
			args.put("EMAIL",emailTboxQ.getValue().toUpperCase());
			
			args.put("FACT_NO", factNo);
			args.put("DEPT_NO", deptNo);
			args.put("BRANCH_NO", branchNo);
			
			// The checkboxes select one exact state and are not "include" switches: checked lists
			// only disabled (or stop-pay) users, unchecked lists only the others.
			args.put("IS_DISABLED",disabledChekbox.isChecked());
			args.put("IS_STOPPAY",stopPayChekbox.isChecked());

			// A super manager satisfies the 'Y' test and sees every user that matches the filters.
			args.put("IS_SUPER_ADM",isSuperManager);
			// Identifies the operator for the role subquery below.
			args.put("USER_ID",userMB.get("USER_ID"));// 用于关联查询当前登录用户是否还为允许使用的角色

			// Other operators see a user only if the user holds, or manages, a role in a system
			// where the operator is SysAdm, SuperUsr or SysCtc. Systems where the operator has an
			// unconfirmed SYS_USER_DISABLE entry are skipped. An empty English-name filter is NULL
			// in Oracle, so it also admits users with no English name. Rows are ordered by
			// factory, department, branch, then by name in stroke order.
			List<MapBean> datas=dao.query("" +
					"SELECT U.USER_ID, U.ID_GHR, U.NAME, U.NAME_EN, " +
					"	U.LOGIN_ID, U.EMAIL, U.TEL,U.SEX, U.PASSWORD," +
					"	U.FACT_NO, U.LO_DEPT_NO AS DEPT_NO, " +
					"	CASE WHEN F.FACT_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_NAME " +
					"		WHEN F.FACT_ENG_NAME IS NOT NULL THEN '['|| U.FACT_NO ||'] '|| F.FACT_ENG_NAME " +
					"		ELSE '' END AS DISPLAY_FACT, " +
					"	CASE WHEN U.LO_DEPT_NM IS NOT NULL THEN U.LO_DEPT_NM||' ['|| U.LO_DEPT_NO ||']' " +
					"		WHEN U.LO_DEPT_ENM IS NOT NULL THEN U.LO_DEPT_ENM||' ['|| U.LO_DEPT_NO ||']' " +
					"		ELSE '' END AS DISPLAY_DEPT, " +
					"	U.LO_BRANCH_NO AS BRANCH_NO, " +
					"	CASE WHEN U.LO_BRANCH_NM IS NOT NULL THEN U.LO_BRANCH_NM ||' ['|| U.LO_BRANCH_NO ||']' " +
					"		ELSE '' END AS DISPLAY_BRANCH, " +
					"	U.PNL_NO,U.IS_DISABLED,U.IS_STOPPAY,U.SUPER_MANAGER " +
					"FROM FWCORE.EIP_USER U " +
					"	INNER JOIN FWCORE.FA_FACT F ON U.FACT_NO=F.FACT_NO " +
					"WHERE U.IS_DISABLED=:IS_DISABLED " +
					"	AND U.IS_STOPPAY = :IS_STOPPAY " +
					"	AND (F.FACT_NO =:FACT_NO OR :FACT_NO IS NULL) " +
					"	AND (U.LO_DEPT_NO=:DEPT_NO OR :DEPT_NO IS NULL) " +
					"	AND (U.LO_BRANCH_NO = :BRANCH_NO OR :BRANCH_NO IS NULL) " +
					"	AND UPPER(U.NAME) LIKE '%'||:NAME||'%' " +
					"	AND (UPPER(U.NAME_EN)LIKE '%'||:NAME_EN||'%' " +
					"		OR (U.NAME_EN IS NULL AND :NAME_EN IS NULL ) )"+
					"	AND UPPER(U.EMAIL) LIKE '%'||:EMAIL||'%' " +
					"	AND UPPER(U.LOGIN_ID) LIKE '%'||:LOGIN_ID||'%' " +
					"	AND U.PNL_NO LIKE '%'||:PNL_NO||'%' " +
					"	AND (:IS_SUPER_ADM='Y' " +
					"		OR EXISTS ( " +
					"			SELECT RU.* FROM FWCORE.EIP_ROLE_USER RU " +
					"				INNER JOIN FWCORE.EIP_ROLE R " +
					"					ON ( RU.ADM_SYS_ID = R.SYS_ID OR RU.MGR_SYS_ID = R.SYS_ID OR RU.CTC_SYS_ID=R.SYS_ID ) " +
					"				INNER JOIN FWCORE.EIP_ROLE_USER RU2 " +
					"					ON (RU2.ROLE_ID =R.ROLE_ID OR RU2.MGR_ROLE_ID = R.ROLE_ID ) " +
					"			WHERE RU.USER_ID = :USER_ID " +
					"				AND (RU.ROLE_ID = 'SysAdm' OR RU.ROLE_ID = 'SuperUsr' OR RU.ROLE_ID = 'SysCtc' ) " +
					"				AND NOT EXISTS ( " +
					"					SELECT * FROM FWCORE.SYS_USER_DISABLE UD" +
					"					WHERE UD.CONFIRM_ACTION IS NULL " +
					"						AND ( RU.ADM_SYS_ID=UD.SYS_ID OR RU.MGR_SYS_ID = UD.SYS_ID ) " +
					"						AND UD.USER_ID=:USER_ID"+
					"				)"+
					"				AND ( RU2.USER_ID = U.USER_ID " +
					"				) " +
					"		) " +
					"	) " +
					"ORDER BY U.FACT_NO,DEPT_NO,BRANCH_NO, " +
					"	NLSSORT(U.NAME,'NLS_SORT=TCHINESE_STROKE_M') " +
					"",args);

			// Replaces the whole list model; any failure is rethrown as UiException.
			indexLbox.setModel(new ListModelList(datas));
		} catch (Exception e) {
			throw new UiException(e);
		}
	}
	
	/**
	 * Super managers keep the form's buttons unchanged. For other operators, the query collects
	 * each SysAdm, SuperUsr or SysCtc role row linking the operator to the selected user.
	 */
	public void onSelect$indexLbox() throws SQLException{
		if(!this.isSuperManager){
			MapBean bean=(MapBean)indexLbox.getSelectedItem().getValue();
			List<MapBean> checkEditPermission=dao.query("" +
					"SELECT RU.ROLE_ID AS IDENTITY FROM FWCORE.EIP_ROLE_USER RU " +
					"	INNER JOIN FWCORE.EIP_ROLE R " +
					"		ON ( RU.ADM_SYS_ID = R.SYS_ID OR RU.MGR_SYS_ID = R.SYS_ID OR RU.CTC_SYS_ID = R.SYS_ID ) " +
					"	INNER JOIN FWCORE.EIP_ROLE_USER RU2 " +
					"		ON (RU2.ROLE_ID =R.ROLE_ID OR RU2.MGR_ROLE_ID = R.ROLE_ID ) " +
					"WHERE RU.USER_ID = :USER_ID " +
					"	AND (RU.ROLE_ID = 'SysAdm' OR RU.ROLE_ID = 'SuperUsr' OR RU.ROLE_ID = 'SysCtc' ) " +
					"	AND RU2.USER_ID = :SHOW_USER_ID " +
					"",MapUtils.newHashMap(new Object[]{"SHOW_USER_ID",bean.get("USER_ID"),"USER_ID",userMB.get("USER_ID")}));
			MapBean identityBean = (MapBean)checkEditPermission.get(0);
			// A single matching row with the role SysCtc removes the form buttons, and any other
			// result gives modify ("M") buttons. For example [SysCtc] gives no buttons, while
			// [SysCtc, SysAdm] or [SuperUsr] gives "M".
			if(checkEditPermission.size()<2 && "SysCtc".equalsIgnoreCase((String)identityBean.get("IDENTITY"))){
				form.setBtns(null);
			}else{
				form.setBtns("M");
			}
		}
	}
	
	public void onRenderEntity$form(ForwardEvent forwardEvent) throws SQLException {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		MapBean bean = (MapBean) event.getEntity();
		// A user counts as active only with a USER_ID and a PASSWORD other than 'inactive'. The
		// reset button is shown only for such users when SSO is off, and it is disabled while the
		// form is editing.
		boolean isActived=bean!=null && bean.get("USER_ID")!=null && !"inactive".equals(bean.get("PASSWORD"));
		resetPwdBtn.setVisible(isActived && !SysConf.isSSOAuth());
		resetPwdBtn.setDisabled(event.isEditableMode());
		if(event.isEditableMode()){//编辑状态
			if(!isSuperManager){
				// SuperUsr rows carry CAN_EDIT_MAIL, while SysAdm rows always yield 'Y'. SysCtc is
				// not in this query, so an operator who is only a contact gets no rows and the
				// email field stays disabled.
				List<MapBean> checkEditPermission=dao.query("" +
						"SELECT CASE WHEN RU.ROLE_ID = 'SuperUsr' " +
						"	THEN RU.CAN_EDIT_MAIL ELSE 'Y' END AS IS_CAN_EDIT FROM FWCORE.EIP_ROLE_USER RU " +
						"	INNER JOIN FWCORE.EIP_ROLE R " +
						"		ON ( RU.ADM_SYS_ID = R.SYS_ID OR RU.MGR_SYS_ID = R.SYS_ID ) " +
						"	INNER JOIN FWCORE.EIP_ROLE_USER RU2 " +
						"		ON (RU2.ROLE_ID =R.ROLE_ID OR RU2.MGR_ROLE_ID = R.ROLE_ID ) " +
						"WHERE RU.USER_ID = :USER_ID " +
						"	AND (RU.ROLE_ID = 'SysAdm' OR RU.ROLE_ID = 'SuperUsr') " +
						"	AND RU2.USER_ID = :SHOW_USER_ID " +
						"",MapUtils.newHashMap(new Object[]{"SHOW_USER_ID",bean.get("USER_ID"),"USER_ID",userMB.get("USER_ID")}));
				
				boolean isCanEdit=false;
				// One permitting row is enough: [SuperUsr with CAN_EDIT_MAIL N, SysAdm] still
				// allows editing, and an empty result leaves it disabled.
				for(MapBean checkBean:checkEditPermission){//满足允许修改邮箱其中一个条件即可
					if((Boolean)checkBean.get("IS_CAN_EDIT")){
						isCanEdit=true;
						break;
					}
				}
				
				emailTbox.setDisabled(!isCanEdit);
			}else{
				emailTbox.setDisabled(false);
			}
			// Under SSO the login id is always read-only, and the email is read-only unless
			// configuration allows changing it.
			if(SysConf.isSSOAuth()){
				loginIdFormcell.doReadOnlyMode();
				if(!SysConf.isEmailModifiable()) emailFormcell.doReadOnlyMode();
			}
		}
	}
	
	public void onBeforeSaveEntity$form(ForwardEvent forwardEvent) {
		BeforeSaveEntityEvent event = (BeforeSaveEntityEvent)forwardEvent.getOrigin();
		MapBean bean=(MapBean)event.getEntity();
		try {
			// Under SSO the uniqueness check is skipped and the save goes ahead.
			if (SysConf.isSSOAuth()) {
				return;
			}
			// Counts other enabled users with the same login id regardless of case. Saving "abc"
			// while another enabled user has "ABC" gives 1 and stops the save. Excluding the
			// bean's own USER_ID keeps a user from clashing with itself, and a null USER_ID
			// compares against every enabled user.
			int countRepeatLoginId=(Integer) dao.queryUnique("" +
					"SELECT COUNT(USER_ID) AS C FROM FWCORE.EIP_USER WHERE IS_DISABLED = 'N' AND "+
					" UPPER(LOGIN_ID) =:LOGIN_ID " +
					"	AND ( USER_ID<>:USER_ID OR :USER_ID IS NULL ) " +
					"",MapUtils.newHashMap(new Object[]{"LOGIN_ID",loginIdTbox.getValue().toUpperCase(),"USER_ID",bean.get("USER_ID")}), true, MapUtils.newHashMap(new Object[]{"C",Integer.class}));
			if(countRepeatLoginId>0){
				String msg=Labels.getLabel("eip.setting.msg.loginIdExisted",new Object[]{loginIdTbox.getValue()});
				Messagebox.warn(msg);
				event.setContinuable(false);
				return;
			}
		} catch (Exception e) {
			// A failed check also blocks the save, so no save proceeds on an unverified login id.
			Messagebox.error(log,e);
			event.setContinuable(false);
		}
		
	}
	public void onSaveEntity$form(ForwardEvent forwardEvent) {
		SaveEntityEvent event = (SaveEntityEvent) forwardEvent.getOrigin();
		try {
			MapBean bean=(MapBean)event.getEntity();
			// Stamps the update time and the operator before writing, so these values override
			// whatever the form supplied.
			bean.put("UPDATE_DATE", new Date());
			bean.put("UPDATE_USER_ID",userMB.get("USER_ID"));
			// Writes the bean to EIP_USER keyed by USER_ID and commits. On SQLException it rolls
			// back, shows the error and rethrows so the form sees the failure.
			dao.update("FWCORE.EIP_USER", bean, new String[]{"USER_ID"});
			dao.commit();
		} catch (SQLException e) {
			dao.rollback();
			Messagebox.error(log,e);
			throw new UiException(e);
		}
	}
	

}
