/*
 * Runs the first step of a password reset for a login account. An "account" request parameter
 * pre-fills the account box and queues onChange, which loads that user's custom question into the
 * radio label. The radio group picks the check: value "1" checks pnlNo and "2" checks the custom
 * answer, and switchValidateWayTboxStatus makes the other box read-only. onSubmit validates fields
 * in a fixed order, matches and consumes the session "captcha", then checks the user row. On
 * failure it alerts and focuses the failing field; on success it mails a reset check and swaps
 * stepOneDiv and linksDiv for stepTwoDiv.
 */
package com.ixvito.eip.zk.zul.login;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.ObjectUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Div;
import com.ixvito.base.zk.zul.Radio;
import com.ixvito.base.zk.zul.Radiogroup;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.util.Tools;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.zkoss.lang.Strings;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.Clients;

public class ForgotPwdWindow extends BaseWindow {
	private static final Logger log = LoggerFactory.getLogger(LoginWindow.class);

	private Textbox accountTbox;
	private Textbox pnlNoTbox;
	private Textbox customQATbox;
	private Textbox captchaTbox;
	private Radiogroup validateWayRGrp;
	private Radio customQARdio;
	private Div stepOneDiv;
	private Div linksDiv;
	private Div stepTwoDiv;

	@Override
	public void onCreate() throws Exception {
		super.onCreate();
		HttpServletRequest request = Executions.getCurrentHttpServletRequest();
		String account = request.getParameter("account");
		if (account != null) {
			accountTbox.setValue(account);
			// A programmatic setValue does not raise onChange in ZK, so the event is posted
			// explicitly to refresh the question label for the pre-filled account.
			Events.postEvent("onChange", accountTbox, null);
		}
		switchValidateWayTboxStatus();
	}

	/**
	 * The radio is disabled up front and is re-enabled only for an existing user with a non-blank
	 * aux_question. In that case the label becomes "[", the localized label, "]", the question,
	 * then "：". For example, a question of "Pet?" gives "[" + label + "]Pet?：".
	 */
	public void onChange$accountTbox() throws SQLException {
		String account = accountTbox.getValue();
		String radioLabel = Labels.getLabel(currentLocale, "eip.login.label.customQA");
		customQARdio.setDisabled(true);
		if (!StringUtils.isBlank(account)) {
			MapBean loginUserMB = (MapBean) dao.queryUnique("SELECT * FROM fwcore.eip_user u WHERE u.login_id= :loginId", MapUtils.newHashMap("loginId", account), true, MapUtils.newHashMap());
			if (loginUserMB != null) {
				String pq = (String) loginUserMB.get("aux_question");
				if (StringUtils.isBlank(pq)) {
					radioLabel = Labels.getLabel(currentLocale, "eip.login.label.noCustomQA");
				} else {
					radioLabel = new StringBuilder("[").append(Labels.getLabel(currentLocale, "eip.login.label.customQA")).append("]").append(pq).append("：").toString();
					customQARdio.setDisabled(false);
				}
			} else {
				radioLabel = Labels.getLabel(currentLocale, "eip.login.label.noCustomQA");
			}
		}
		customQARdio.setLabel(radioLabel);
	}
	
	/**
	 * With no selection, "1" is set as the default. Then "1" leaves only pnlNo editable, and "2"
	 * leaves only the custom answer editable.
	 */
	private void switchValidateWayTboxStatus() {
		String rdo = validateWayRGrp.getSelectedValue();
		if(rdo == null) {
			rdo = "1";
			validateWayRGrp.setSelectedValue(rdo);
		}
		pnlNoTbox.setReadonly("2".equals(rdo));
		customQATbox.setReadonly("1".equals(rdo));
	}
	
	public void onCheck$validateWayRGrp() {
		switchValidateWayTboxStatus();
	}

	public void onSubmit() throws Exception {
		String account = accountTbox.getValue();
		String rdo = validateWayRGrp.getSelectedValue();
		String pnlNo = pnlNoTbox.getValue();
		String pqAnswer = customQATbox.getValue();
		String captchaCode = captchaTbox.getValue();
		String alertMsg = null;
		// errCode tells the failure branch which field to focus: 1 means account, 2 pnlNo, 3
		// custom answer, and 4 captcha.
		int errCode = 0;
		boolean captchaConsumed = false;
		MapBean loginUserMB = null;
		if (StringUtils.isBlank(account)) {
			alertMsg = Labels.getLabelWithKeyArgs(currentLocale, "eip.login.msg.required", new String[] { "eip.login.label.account" });
			errCode = 1;
		} else if("1".equals(rdo) && StringUtils.isBlank(pnlNo)) {
			alertMsg = Labels.getLabelWithKeyArgs(currentLocale, "eip.login.msg.required", new String[] { "eip.setting.label.pnlNo" });
			errCode = 2;
		} else if("2".equals(rdo) && StringUtils.isBlank(pqAnswer)) {
			// Unlike the other checks, this passes the radio's current label text as the message
			// argument, not a label key.
			alertMsg = Labels.getLabel(currentLocale, "eip.login.msg.required", new String[] { customQARdio.getLabel() });
			errCode = 3;
		} else if (StringUtils.isBlank(captchaCode)) {
			alertMsg = Labels.getLabelWithKeyArgs(currentLocale, "eip.login.msg.required", new String[] { "eip.login.label.captcha" });
			errCode = 4;
		} else {
			String captcha = (String) session.getAttribute("captcha");
			if(StringUtils.isBlank(captcha)) {
				alertMsg = "Cannot found captcha";
				errCode = 4;
			} else if (!captchaCode.equals(captcha)) {
				alertMsg = Labels.getLabelWithKeyArgs(currentLocale, "eip.login.msg.wrongValue", new String[] { "eip.login.label.captcha" });
				errCode = 4;
			} else {
				// The captcha is removed only after it matches, so a matched code cannot be
				// reused. From here on, captchaConsumed makes any failure issue a new captcha.
				session.removeAttribute("captcha");
				captchaConsumed = true;
				loginUserMB = (MapBean) dao.queryUnique("SELECT * FROM fwcore.eip_user u WHERE u.login_id= :loginId", MapUtils.newHashMap("loginId", account), true, MapUtils.newHashMap());
				if (loginUserMB == null) {
					alertMsg = Labels.getLabelWithKeyArgs(currentLocale, "eip.login.msg.wrongValue", new String[] { "eip.login.label.account" });
					errCode = 1;
				} else if ("Y".equals(loginUserMB.get("is_disabled"))) {
					alertMsg = Labels.getLabel(currentLocale, "eip.login.msg.accountDisabled");
					errCode = 1;
				} else {
					String userPnlNo = (String) loginUserMB.get("pnl_no");
					String pqa = (String) loginUserMB.get("question_anser");
					// Any selected value other than "2" is checked against the stored pnl_no.
					if("2".equals(rdo)) {
						if(!ObjectUtils.equals(pqAnswer, pqa)) {
							alertMsg = Labels.getLabelWithKeyArgs(currentLocale, "eip.login.msg.wrongValue", new String[] { "eip.login.label.customQA" });
							errCode = 3;
						}
					} else {
						if(!ObjectUtils.equals(pnlNo, userPnlNo)) {
							alertMsg = Labels.getLabelWithKeyArgs(currentLocale, "eip.login.msg.wrongValue", new String[] { "eip.setting.label.pnlNo" });
							errCode = 2;
						}
					}
				}
			}
		}
		if (alertMsg != null) {
			Clients.evalJavaScript(new StringBuilder("alert('").append(Strings.escape(alertMsg, Strings.ESCAPE_JAVASCRIPT)).append("');").toString());
			// Every errCode 4 case happens before the captcha is consumed. So this branch runs
			// only for codes 1 to 3, and the captcha is never regenerated twice in one submit.
			if (captchaConsumed) {
				generateCaptcha();
				captchaTbox.setValue(null);
			}
			if (errCode == 1) {
				accountTbox.focus();
			} else if (errCode == 2) {
				pnlNoTbox.focus();
			} else if (errCode == 3) {
				customQATbox.focus();
			} else if (errCode == 4) {
				generateCaptcha();
				captchaTbox.setValue(null);
				captchaTbox.focus();
			}
		} else {
			// If sending the mail fails, the DAO transaction is rolled back and the exception is
			// rethrown. The step divs switch only after the mail call returns.
			try {
				HttpServletRequest request = Executions.getCurrentHttpServletRequest();
				Tools.sendResetCheckMail(loginUserMB, currentLocale.toString(), request);
				stepOneDiv.setVisible(false);
				linksDiv.setVisible(false);
				stepTwoDiv.setVisible(true);
			} catch (Exception e) {
				DAOHelper.getDAOF().rollback();
				throw e;
			}
		}
	}
}
