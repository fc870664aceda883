/*
 * Lets a user signed in through SSO create their own EIP user record. onCreate looks the user up
 * in HRDC by the id_ghr from the inherited userMB map. It creates the bean that enables submitting
 * only when that record exists, has no leave date, is not stop-pay and has no eip_user row yet.
 * onClick$submitBtn fills the bean from the form and the HRDC data, inserts and commits it,
 * reloads the new row into the session and redirects to the root. The dao and hrdc fields set in
 * onCreate are shared by both later steps.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.common.bean.User;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.NetUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Emailbox;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.RESTUtils;

import java.sql.SQLException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.zkoss.zk.ui.Session;
import org.zkoss.zul.Textbox;

public class ApplyFromSSOAccountModalWindow extends ModalWindow {
	private static Logger log = LoggerFactory.getLogger(ApplyFromSSOAccountModalWindow.class);
	private Textbox telTBox;
	private Emailbox emailBox;
	private DAO dao;
	private MapBean bean;
	private MapBean hrdc;
	private static final String USER_SESSION_KEY = "user";
	private static final String USERMB_SESSION_KEY = "userMB";
	private static final String USER_IS_SUPER_MANAGER_SESSION_KEY = "isSuperManager";

	/**
	 * Stops at the first failing check and leaves bean null, so onClick$submitBtn then does
	 * nothing; each warning only informs and does not close the window.
	 */
	public void onCreate() throws SQLException {
		// The DAO opened here is reused by the submit handler and the session refresh, so
		// submitting depends on onCreate having run first.
		dao = new DAO(SysConf.getDsName());
		// Assumes userMB holds id_ghr as a Long; if the value is missing, unboxing throws.
		hrdc = getUserFromHRDC(((Long) userMB.get("id_ghr")).longValue());
		if (hrdc == null) {
			// user doesn't exists in HRDC
			Messagebox.warn(Labels.getLabel("eip.login.msg.hrdcNotFound"));
			return;
		}
		if (hrdc.get("LEAVE_DT") != null) {
			// user disabled
			Messagebox.warn(Labels.getLabel("eip.login.msg.hrdcDisabled"));
			return;
		}
		if ("Y".equals(hrdc.get("IS_STOPPAY"))) {
			Messagebox.warn(Labels.getLabel("eip.home.msg.accountIsStoppay"));
			return;
		}
		// The HRDC record supplies the EMPLOYEE_ID bind parameter, so the existing-account check
		// matches on the HRDC employee id, not on the SSO map.
		String loginId = (String) dao.queryUnique("select login_id from fwcore.eip_user where id_ghr=:EMPLOYEE_ID", hrdc);
		if (loginId != null) {
			Messagebox.warn(Labels.getLabel("eip.login.msg.alreadyHadAccount", new Object[] { loginId }));
			return;
		}
		bean = new MapBean();
		// Pre-fills the email from the SSO data; the telephone is left for the user to enter.
		emailBox.setValue((String) super.userMB.get("email"));
	}

	/**
	 * get user from HRDC
	 */
	private MapBean getUserFromHRDC(Long idGhr) {
		try {
			return RESTUtils.getPnlFromHRDC(idGhr);
		} catch (Exception e) {
			// Any lookup failure is logged and rethrown unchecked with the localized ESB error
			// label, which aborts onCreate instead of being treated as not found.
			log.error(e);
			throw new RuntimeException(Labels.getLabel("eip.login.msg.esbError"));
		}
	}

	public void onClick$submitBtn() {
		// bean is null when onCreate stopped at a check, so the button does nothing for an
		// ineligible user.
		if (bean == null) {
			return;
		}
		try {
			// Blank or missing inputs are stored as empty strings rather than null.
			String email = StringUtils.trimToEmpty(emailBox.getValue());
			bean.put("email", email);
			String tel = StringUtils.trimToEmpty(telTBox.getValue());
			bean.put("tel", tel);
			bean.put("login_id", userMB.get("login_id")); // 同 sso 保持一致
			// Matches login_id case-insensitively; the extra map types the id_ghr result as Long.
			Long existUserIdGhr = (Long) dao.queryUnique("select id_ghr from fwcore.eip_user where lower(login_id)=lower(:login_id)", bean, true, MapUtils.newHashMap("id_ghr", Long.class));
			// A clash is only logged with both employee ids; the insert below still runs.
			if (existUserIdGhr != null) {
				log.error("A SSO user register a account to EIP [account={},id_ghr={}], but this account had be used by another user [id_ghr={}]. Please check whoes account is wrong !", new Object[] { bean.get("login_id"), hrdc.get("EMPLOYEE_ID"), existUserIdGhr });
			}
			String userId = DaoUtils.generateId("EIP_USER", "USER_ID", SysConf.getIdEncodeVer());
			bean.put("USER_ID", userId);
			// One timestamp feeds both AVAIL_DATE and UPDATE_DATE, so the two match exactly.
			Date now = new Date();
			bean.put("PASSWORD", "0");
			bean.put("MUST_MODIFY_PWD", "Y");
			bean.put("NAME", hrdc.get("LOCAL_PNL_NM"));
			bean.put("NAME_EN", hrdc.get("ENGLISH_NM"));
			bean.put("ID_GHR", hrdc.get("EMPLOYEE_ID"));
			bean.put("fact_id", hrdc.get("fact_id"));
			bean.put("fact_no", hrdc.get("fact_no"));
			bean.put("lo_dept_no", hrdc.get("lo_dept_no"));
			bean.put("lo_dept_nm", hrdc.get("lo_dept_nm"));
			bean.put("lo_dept_enm", hrdc.get("lo_dept_enm"));
			bean.put("lo_branch_no", hrdc.get("lo_branch_no"));
			bean.put("lo_branch_nm", hrdc.get("lo_branch_nm"));
			bean.put("PNL_NO", hrdc.get("PNL_NO"));
			bean.put("SEX", hrdc.get("SEX"));
			bean.put("UP_TYPE", hrdc.get("UP_TYPE"));
			// 若用户从 sso 首次登陆进入 eip，领取唯一 id 后，使用相同的 id 作为修改人员 id
			bean.put("AVAIL_DATE", now);
			bean.put("UPDATE_USER_ID", userId);
			bean.put("UPDATE_DATE", now);
			bean.put("IS_PROMPT", "N");
			// 记住 ip 地址
			HttpServletRequest request = Executions.getCurrentHttpServletRequest();
			bean.put("LAST_IP", NetUtils.getRemoteIP(request).toString());
			// Insert and commit come before the session refresh so that the following query can
			// read the new row.
			dao.create("FWCORE.EIP_USER", bean);
			dao.commit();
			toUpdateSessionUserData();
			Executions.sendRedirect("/");
			detach();
		} catch (SQLException e) {
			// Only SQLExceptions are rolled back and logged; the window stays open and no message
			// is shown.
			dao.rollback();
			log.error(e);
		}
	}

	/** 更新 session */
	private void toUpdateSessionUserData() throws SQLException {
		// Reloads the row by ID_GHR so the session gets the values as stored; the type map reads
		// sex as a String.
		MapBean user = (MapBean) dao.queryUnique("select * from fwcore.eip_user  where id_ghr=:id_ghr", MapUtils.newHashMap("id_ghr", bean.get("ID_GHR")), true, MapUtils.newHashMap("sex", String.class));
		Session session = Executions.getCurrent().getSession();
		// Copies only the listed columns into the map that is stored as userMB.
		MapBean userMB = user.clone(new String[] { "user_id", "login_id", "name", "name_en", "email", "fact_id", "fact_no", "dept_id", "pnl_no", "is_disabled", "super_manager", "tel", "id_ghr", "sex", "is_stoppay" });
		User userBean = new User();
		userBean.setId((String) userMB.get("user_id"));
		userBean.setLoginId((String) userMB.get("login_id"));
		userBean.setName((String) userMB.get("name"));
		userBean.setNameEn((String) userMB.get("name_en"));
		userBean.setEmail((String) userMB.get("email"));
		userBean.setFactId((String) userMB.get("fact_id"));
		userBean.setFactNo((String) userMB.get("fact_no"));
		userBean.setDeptId((String) userMB.get("dept_id"));
		userBean.setPnlNo((String) userMB.get("pnl_no"));
		userBean.setTel((String) userMB.get("tel"));
		userBean.setIdGhr((Long) userMB.get("id_ghr"));
		userBean.setSex((String) userMB.get("sex"));
		// is_disabled must come back as a Boolean or null for this cast.
		userBean.setDisabled((Boolean) userMB.get("is_disabled"));
		// The three keys are written together, so the User object, the raw map and the super
		// manager flag describe the same row.
		session.setAttribute(USER_SESSION_KEY, userBean);
		session.setAttribute(USERMB_SESSION_KEY, userMB);
		session.setAttribute(USER_IS_SUPER_MANAGER_SESSION_KEY, userMB.get("super_manager"));
	}
}
