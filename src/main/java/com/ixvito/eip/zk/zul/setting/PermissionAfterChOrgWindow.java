/*
 * Shows users whose system access was flagged after an organisation change, and lets an
 * administrator confirm each flag by removing the user's grants for that system or by marking the
 * permissions as already adjusted. onInit loads the systems the logged-in user manages, fills the
 * system select and posts the first query. onQuery lists the pending SYS_USER_DISABLE rows that
 * match the filters. The two buttons open a confirmation whose listener updates each selected row,
 * commits it and mails the user, then fires afterSendMail, which re-queries and reports which
 * action finished. The flags and system-id lists set here are shared by all these handlers.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.CollectionUtils;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.ui.event.QueryEvent;
import com.ixvito.base.zk.ui.event.RenderEntityEvent;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.base.zk.zul.SingleGridReportWindow;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.base.zk.zul.Toolbararea;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.util.Tools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;

public class PermissionAfterChOrgWindow extends SingleGridReportWindow {
	private final static Logger log = LoggerFactory.getLogger(PermissionAfterChOrgWindow.class);

	private DAO dao;
	private Listbox lbox;
	private Select sysSelQ;
	private Textbox oldFactTboxQ;
	private Textbox oldDeptTboxQ;
	private Textbox oldBranchTboxQ;
	private Textbox userNmTboxQ;
	private Textbox newFactTboxQ;
	private Textbox newDeptTboxQ;
	private Textbox newBranchTboxQ;
	private Button hadAdjustedPermissionsBtn;
	private Button removeAllPermissionsBtn;
	private Toolbararea toolBar;
	/**
	 * Set when a remove or enable confirmation is opened and cleared by afterSendMail, which reads
	 * them to pick the success message.
	 */
	private boolean isAfterRemovePermission = false;
	private boolean isAfterEnablePermission = false;
	/**
	 * Quoted, comma-separated ids of every loaded system, built only when there is more than one
	 * system; used as the IN list when ALL is selected.
	 */
	private String sysIds;
	/**
	 * Upper-cased current locale, appended to NAME_ to pick the localized system-name column; for
	 * a locale rendered as zh_TW the query reads S.NAME_ZH_TW and falls back to NAME_EN when that
	 * is null.
	 */
	private String localeName;
	/**
	 * Ids of systems flagged CAN_NOT_EDIT; their rows cannot be checked, and they do not count
	 * toward showing the action toolbar.
	 */
	private List canNotEditSysIds = new ArrayList();
	/**
	 * Number of systems loaded in onInit, counted before the ALL entry is added.
	 */
	private int allSysNum = 0;

	/**
	 * Must run before any query, since it creates the DAO and fills the sysIds and
	 * canNotEditSysIds that onQuery reads.
	 */
	public void onInit() throws SQLException {
		this.dao = new DAO(SysConf.getDsName());

		this.localeName = LocaleUtils.getCurrentClosestLocale().toString().toUpperCase();
		List<MLMapBean> sysDatas = (List<MLMapBean>) PermissionUtils.getSystemsAndIdentitiesForSysAdmAndSuperUsrAndSuperAdm(this.dao, (String) this.userMB.get("USER_ID"), false);
		this.allSysNum = sysDatas.size();
		// With no systems the toolbar is hidden and the select gets an empty model, so no query is
		// posted.
		if (this.allSysNum < 1) {
			this.toolBar.setVisible(false);
			this.sysSelQ.setModel(new ListModelList());
		} else {
			// Only with two or more systems is an ALL entry offered and sysIds built; with exactly
			// one system, sysIds stays unset and only that entry is shown.
			if (this.allSysNum > 1) {
				StringBuilder allSysId = new StringBuilder();
				for (MLMapBean sysBean : sysDatas) {
					allSysId.append("'" + sysBean.get("SYS_ID") + "',");
					if (((Boolean) sysBean.get("CAN_NOT_EDIT")).booleanValue()) {
						this.canNotEditSysIds.add(sysBean.get("SYS_ID"));
					}
				}
				// Drops the trailing comma: for systems A, B and C the builder ends in 'C', and
				// the result is 'A','B','C'.
				this.sysIds = allSysId.subSequence(0, allSysId.length() - 1).toString();
				MLMapBean all = new MLMapBean();
				all.put("SYS_ID", "ALL");
				all.put("NAME_EN", Labels.getLabel("eip.setting.label.all"));
				// Inserting at index 0 makes ALL the entry that setSelectedIndex(0) picks below.
				sysDatas.add(0, all);
			} else if (((Boolean) ((MLMapBean) sysDatas.get(0)).get("CAN_NOT_EDIT")).booleanValue()) {
				this.canNotEditSysIds.add(((MLMapBean) sysDatas.get(0)).get("SYS_ID"));
			}

			this.sysSelQ.setModel(new ListModelList(sysDatas));
			this.sysSelQ.setSelectedIndex(0);
			// Posting rather than calling directly runs the first query after onInit returns,
			// through the same onQuery handler.
			QueryEvent event = new QueryEvent(this);
			Events.postEvent(event);
		}
	}

	/**
	 * Builds the system range and the filter parameters, runs one joined query, and shows the
	 * toolbar only when rows came back and at least one system in range is editable.
	 */
	public void onQuery(QueryEvent event) throws SQLException {
		try {
			String sysId = (String) this.sysSelQ.getSelectedValue();
			// A null selection, as with the empty model set in onInit, stops the query and marks
			// the event as not continuable.
			if (sysId == null) {
				Messagebox.info(Labels.getLabel("eip.setting.msg.noSystemCanSelect"));
				event.setContinuable(false);
				return;
			}

			// Filter values are upper-cased to match the UPPER(...) expressions they are compared
			// with in the SQL.
			Map args = new HashMap();
			args.put("OLD_FACT", this.oldFactTboxQ.getValue().toUpperCase());
			args.put("OLD_DEPT", this.oldDeptTboxQ.getValue().toUpperCase());
			args.put("OLD_BRANCH", this.oldBranchTboxQ.getValue().toUpperCase());
			args.put("NEW_FACT", this.newFactTboxQ.getValue().toUpperCase());
			args.put("NEW_DEPT", this.newDeptTboxQ.getValue().toUpperCase());
			args.put("NEW_BRANCH", this.newBranchTboxQ.getValue().toUpperCase());
			args.put("USER_NM_EMAIL", this.userNmTboxQ.getValue().toUpperCase());

			boolean isVisibleToolBar = false;
			String querySysRangeSQL;
			// The ALL entry that onInit put in the model selects the IN list built from sysIds
			// instead of a single bound SYS_ID.
			if (sysId == "ALL") {//指向常量
				querySysRangeSQL = new StringBuilder(" SUD.SYS_ID IN (").append(this.sysIds).append(" ) ").toString();
				// Example: three systems with one not editable gives 3 - 1 = 2, so the toolbar may
				// show; if every system is not editable it stays hidden.
				if (this.allSysNum - this.canNotEditSysIds.size() > 0)
					isVisibleToolBar = true;
			} else {
				args.put("SYS_ID", sysId);
				querySysRangeSQL = " SUD.SYS_ID =:SYS_ID ";
				// A single selected system shows the toolbar only if that system is editable.
				if (!this.canNotEditSysIds.contains(sysId)) {
					isVisibleToolBar = true;
				}
			}
			// Only rows with no CONFIRM_ACTION are listed, so rows confirmed through the listener
			// drop out of the next query. Each old and new organisation clause is skipped when its
			// parameter is null. Rows are ordered by system name, then new organisation codes,
			// then user name under the TCHINESE_STROKE_M sort.
			List<MapBean> userDatas = this.dao.query(new StringBuilder("SELECT SUD.DISABLE_ID,")
					.append("SUD.SYS_ID, ")
					.append("\tCASE WHEN S.NAME_").append(this.localeName).append(" IS NOT NULL THEN S.NAME_").append(this.localeName)
					.append("\t\tELSE S.NAME_EN END AS DISPLAY_SYS, ").append("\tS.NAME_EN , S.NAME_IN_ID , S.NAME_JA_JP , S.NAME_KO_KR , ")
					.append("\tS.NAME_VI_VN , S.NAME_ZH_CN , S.NAME_ZH_TW, ").append("\tSUD.USER_ID,U.NAME ,U.EMAIL, ")
					.append("\tSUD.OLD_FACT_NO, ").append("\tCASE WHEN SUD.OLD_FACT_NO IS NULL THEN ''").append("\t\tELSE '['||SUD.OLD_FACT_NO||'] '||SUD.OLD_FACT_NM END AS OLD_DISPLAY_FACT , ")
					.append("\tSUD.OLD_DEPT_NO, ").append("\tCASE WHEN SUD.OLD_DEPT_NO IS NULL THEN ''").append("\t\tELSE SUD.OLD_DEPT_NM || ' ['||SUD.OLD_DEPT_NO||']' END AS OLD_DISPLAY_DEPT , ")
					.append("\tSUD.OLD_BRANCH_NO, ").append("\tCASE WHEN SUD.OLD_BRANCH_NO IS NULL THEN ''").append("\t\tELSE SUD.OLD_BRANCH_NM || ' ['||SUD.OLD_BRANCH_NO||']' END AS OLD_DISPLAY_BRANCH , ")
					.append("\tSUD.NEW_FACT_NO, ").append("\tCASE WHEN SUD.NEW_FACT_NO IS NULL THEN ''").append("\t\tELSE '['||SUD.NEW_FACT_NO||'] '||SUD.NEW_FACT_NM END AS NEW_DISPLAY_FACT , ")
					.append("\tSUD.NEW_DEPT_NO, ").append("\tCASE WHEN SUD.NEW_DEPT_NO IS NULL THEN ''").append("\t\tELSE SUD.NEW_DEPT_NM || ' ['||SUD.NEW_DEPT_NO||']' END AS NEW_DISPLAY_DEPT , ")
					.append("\tSUD.NEW_BRANCH_NO, ").append("\tCASE WHEN SUD.NEW_BRANCH_NO IS NULL THEN ''").append("\t\tELSE SUD.NEW_BRANCH_NM || '['||SUD.NEW_BRANCH_NO||']' END AS NEW_DISPLAY_BRANCH ").append("FROM FWCORE.SYS_USER_DISABLE SUD ")
					.append("\tINNER JOIN FWCORE.EIP_USER U ON SUD.USER_ID = U.USER_ID ").append("\tINNER JOIN FWCORE.EIP_SYSTEM S ON SUD.SYS_ID = S.SYS_ID ")
					.append("WHERE ").append(querySysRangeSQL).append("\tAND CONFIRM_ACTION IS NULL ").append("\tAND UPPER(U.NAME||U.EMAIL) LIKE '%'||:USER_NM_EMAIL||'%'  ")
					.append("\tAND (:OLD_FACT is null or UPPER(SUD.OLD_FACT_NO||SUD.OLD_FACT_NM) LIKE '%'||:OLD_FACT||'%') ")
					.append("\tAND (:OLD_DEPT is null or UPPER(SUD.OLD_DEPT_NO||SUD.OLD_DEPT_NM) LIKE '%'||:OLD_DEPT||'%') ")
					.append("\tAND (:OLD_BRANCH is null or UPPER(SUD.OLD_BRANCH_NO||SUD.OLD_BRANCH_NM) LIKE '%'||:OLD_BRANCH||'%') ")
					.append("\tAND (:NEW_FACT is null or UPPER(SUD.NEW_FACT_NO||SUD.NEW_FACT_NM) LIKE '%'||:NEW_FACT||'%') ")
					.append("\tAND (:NEW_DEPT is null or UPPER(SUD.NEW_DEPT_NO||SUD.NEW_DEPT_NM) LIKE '%'||:NEW_DEPT||'%') ")
					.append("\tAND (:NEW_BRANCH is null or UPPER(SUD.NEW_BRANCH_NO||SUD.NEW_BRANCH_NM) LIKE '%'||:NEW_BRANCH||'%') ")
					.append("ORDER BY DISPLAY_SYS,NEW_FACT_NO,NEW_DEPT_NO,NEW_BRANCH_NO, ").append("\tNLSSORT(U.NAME,'NLS_SORT=TCHINESE_STROKE_M') ").toString(),
					args, -1, -1, true, MapUtils.newHashMap(new Object[] { "DISABLE_ID", java.lang.Long.class }));

			this.lbox.setModel(new ListModelList(userDatas));
			// An empty result hides the toolbar whatever the editability of the systems.
			this.toolBar.setVisible((userDatas.size() < 1) ? false : isVisibleToolBar);
		} catch (Exception e) {
			throw new UiException(e);
		}
	}

	public void onRenderEntity$lbox(ForwardEvent forwardEvent) {
		RenderEntityEvent event = (RenderEntityEvent) forwardEvent.getOrigin();
		Listitem item = (Listitem) event.getContainer();
		MapBean bean = (MapBean) event.getEntity();
		// Rows of non-editable systems cannot be checked, so they cannot be chosen for the button
		// actions.
		if (this.canNotEditSysIds.contains(bean.get("SYS_ID")))
			item.setCheckable(false);
	}

	/**
	 * Opens a confirmation whose listener is built with isRemovePermission true; nothing opens
	 * unless at least one row is selected.
	 */
	public void onClick$removeAllPermissionsBtn() {
		if (this.lbox.getSelectedCount() > 0) {
			Messagebox.confirm(Labels.getLabel("eip.setting.msg.checkRemoveAllPermissions"), new String[] { Labels.getLabel("eip.setting.btn.removeAll") }, true, new ActionListener(true, this));
			// Set right after the dialog opens so that afterSendMail reports the removal message.
			this.isAfterRemovePermission = true;
		} else {
			Messagebox.info(Labels.getLabel("eip.setting.msg.selectMustMoreThanOne"));
		}
	}

	/**
	 * Same flow as the remove button, but the listener only marks rows EDITED, and the enable flag
	 * is set instead.
	 */
	public void onClick$hadAdjustedPermissionsBtn() {
		if (this.lbox.getSelectedCount() > 0) {
			Messagebox.confirm(Labels.getLabel("eip.setting.msg.checkEnablePermission"), new String[] { Labels.getLabel("eip.setting.btn.sureToEnablePermissions") }, true, new ActionListener(false, this));
			this.isAfterEnablePermission = true;
		} else {
			Messagebox.info(Labels.getLabel("eip.setting.msg.selectMustMoreThanOne"));
		}
	}

	/**
	 * Invoked by the listener through the afterSendMail event once every selected row has been
	 * processed.
	 */
	public void afterSendMail() throws SQLException {
		// Posts a fresh query so that confirmed rows, which now carry CONFIRM_ACTION, drop out of
		// the list.
		QueryEvent event1 = new QueryEvent(this);
		Events.postEvent(event1);

		// The removal flag is checked first, so only one message is shown and only the flag it
		// reports is cleared.
		if (this.isAfterRemovePermission) {
			Messagebox.info(Labels.getLabel("eip.setting.msg.sendRemovePermissionsMailSuccess"));
			this.isAfterRemovePermission = false;
		} else if (this.isAfterEnablePermission) {
			Messagebox.info(Labels.getLabel("eip.setting.msg.sendRestartEnablePermissionsMailSuccess"));
			this.isAfterEnablePermission = false;
		}
	}

	/**
	 * Handles the confirm dialog. isRemovePermission chooses between deleting role and CF user
	 * grants (REMOVE) and marking rows as EDITED; either way the user is mailed after the commit.
	 */
	private class ActionListener implements EventListener {
		private boolean isRemovePermission;
		private Component mainComp;

		public ActionListener(boolean isRemovePermission, Component mainComp) {
			this.isRemovePermission = isRemovePermission;
			this.mainComp = mainComp;
		}

		/**
		 * Acts only when OK was pressed; any other answer leaves everything unchanged.
		 */
		public void onEvent(Event event) throws Exception {
			org.zkoss.zul.Messagebox.Button rtn = (org.zkoss.zul.Messagebox.Button) event.getData();
			if (rtn == org.zkoss.zul.Messagebox.Button.OK) {
				Set datas = PermissionAfterChOrgWindow.this.lbox.getSelectedItems();
				int dataSize = datas.size();
				// One timestamp and the logged-in user id are stamped on every selected row as
				// CONFIRM_DATE and CONFIRM_USER_ID.
				Date date = new Date();
				String loginEditUserId = (String) PermissionAfterChOrgWindow.this.userMB.get("USER_ID");
				for (int i = 0; i < dataSize; i++) {
					Listitem item = (Listitem) CollectionUtils.get(datas, i);
					MapBean bean = (MapBean) item.getValue();
					bean.put("CONFIRM_USER_ID", loginEditUserId);
					bean.put("CONFIRM_DATE", date);
					// Each row is committed on its own. If one fails, it is rolled back and the
					// UiException ends the loop, so earlier rows stay committed and mailed and
					// later rows are untouched.
					if (this.isRemovePermission) {
						bean.put("CONFIRM_ACTION", "REMOVE");

						Map args = MapUtils.newHashMap(new Object[] { "USER_ID", bean.get("USER_ID"), "SYS_ID", bean.get("SYS_ID") });
						// Collects the user's role grants tied to this system: SysAdm, SuperUsr
						// and SysCtc rows by their own system column, ROLE- and RoleMgr rows
						// through the joined role's SYS_ID, and CFMgr rows through the joined CF
						// group's SYS_ID.
						List<MapBean> eipRoleUserData = PermissionAfterChOrgWindow.this.dao.query("SELECT RU.ROLE_USER_ID "
								+ "FROM FWCORE.EIP_ROLE_USER RU "
								+ "	LEFT JOIN FWCORE.EIP_ROLE R "
								+ "		ON (RU.ROLE_ID=R.ROLE_ID AND RU.ROLE_ID LIKE 'ROLE-%')"
								+ "			OR (RU.MGR_ROLE_ID=R.ROLE_ID AND RU.ROLE_ID='RoleMgr' ) " + "	LEFT JOIN FWCORE.EIP_CF_GROUP G ON RU.ROLE_ID='CFMgr' AND RU.MGR_CFG_ID = G.CF_GROUP_ID "
								+ "WHERE RU.USER_ID=:USER_ID " + "	AND ( " + "( RU.ROLE_ID='SysAdm' AND RU.ADM_SYS_ID=:SYS_ID ) "
								+ "		OR ( RU.ROLE_ID='SuperUsr' AND RU.MGR_SYS_ID=:SYS_ID ) " + "		OR ( RU.ROLE_ID='SysCtc' AND RU.CTC_SYS_ID=:SYS_ID ) "
								+ "		OR ( R.SYS_ID=:SYS_ID ) " + "		OR ( G.SYS_ID = :SYS_ID ) )", args);

						// Also collects the user's CF user rows for the same system, using the
						// same USER_ID and SYS_ID arguments.
						List<MapBean> eipCfUserData = PermissionAfterChOrgWindow.this.dao.query("SELECT CF_USER_ID " + "FROM FWCORE.EIP_CF_USER " + "WHERE SYS_ID=:SYS_ID " + "AND USER_ID=:USER_ID ", args);
						try {
							for (MapBean eipRoleUserBean : eipRoleUserData) {
								// Each grant id is passed to a stored procedure together with the
								// confirming user's id, not the affected user's id.
								PermissionAfterChOrgWindow.this.dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}", MapUtils.newHashMap(new Object[] { "USER_ID", loginEditUserId, "ROLE_USER_ID", eipRoleUserBean.get("ROLE_USER_ID") }));
							}

							for (MapBean eipCfUserBean : eipCfUserData) {
								PermissionAfterChOrgWindow.this.dao.execute("{CALL FWCORE.DPRO_EIP_CF_USER(:USER_ID,:CF_USER_ID) }", MapUtils.newHashMap(new Object[] { "USER_ID", loginEditUserId, "CF_USER_ID", eipCfUserBean.get("CF_USER_ID") }));
							}

							// Updates the SYS_USER_DISABLE row by DISABLE_ID with the confirm
							// fields set above, in the same transaction as the grant calls.
							PermissionAfterChOrgWindow.this.dao.update("FWCORE.SYS_USER_DISABLE", bean, new String[] { "DISABLE_ID" });

							PermissionAfterChOrgWindow.this.dao.commit();
						} catch (Exception e) {
							PermissionAfterChOrgWindow.this.dao.rollback();
							throw new UiException(e);
						}
						// The mail goes out only after the commit succeeds, using the current
						// servlet request.
						Tools.sendRemovePermissionMail(bean, null, (HttpServletRequest) Executions.getCurrent().getNativeRequest());
					} else {
						try {
							// Enable path: only the disable row is updated, with CONFIRM_ACTION
							// EDITED, then it is committed and mailed like the remove path.
							bean.put("CONFIRM_ACTION", "EDITED");
							PermissionAfterChOrgWindow.this.dao.update("FWCORE.SYS_USER_DISABLE", bean, new String[] { "DISABLE_ID" });
							PermissionAfterChOrgWindow.this.dao.commit();
						} catch (Exception e) {
							PermissionAfterChOrgWindow.this.dao.rollback();
							throw new UiException(e);
						}
						Tools.sendRestartEnablePermissionMail(bean, null, (HttpServletRequest) Executions.getCurrent().getNativeRequest());
					}
				}
				// Sent synchronously to the window after the loop, so afterSendMail runs once for
				// the whole batch.
				Events.sendEvent("afterSendMail", this.mainComp, null);
			}
		}
	}
}
