/*
 * Lets a user set a new password in a modal window, as a normal change, a forced change or a reset
 * after a forgotten password, chosen by the isForgotPwd and isMustModifyPwd creation arguments.
 * onCreate loads the user row into bean, attaches the pattern constraint to pwdTextbox and lists
 * the active password rules from SysConf in auditOl. onSave, also reached through onOK, checks
 * both entries match, hashes the password with MD5 and lets LoginAndPwdCtrler refuse it. It then
 * updates the user row, writes password history, the reset-request setting and a visit-log row on
 * the shared dao, committing once at the end or rolling back on any exception. After a forced
 * change, closing the message box invalidates the session and redirects to url.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.NetUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.util.BaseLabels;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Basebutton;
import com.ixvito.base.zk.zul.Constraint;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.ModalWindow;
import com.ixvito.base.zk.zul.Textbox;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.servlets.LoginAndPwdCtrler;
import com.ixvito.eip.util.DaoUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.zkoss.zhtml.Li;
import org.zkoss.zhtml.Ol;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.CreateEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

/**
 * 修改密碼視窗：一般修改、強制修改或忘記密碼後重設密碼。
 */
public class ModifyPasswordModalWindow extends ModalWindow {
	private static final Logger log = LoggerFactory
			.getLogger(ModifyPasswordModalWindow.class);

	public void onCreate(CreateEvent event) throws SQLException {
		this.dao = DaoUtils.getDAD(null);
		Map<String, Object> args = (Map) event.getArg();
		// A missing or null isForgotPwd argument counts as false; any other non-Boolean value
		// fails the cast.
		this.isForgotPwd = (Boolean) (args.get("isForgotPwd")==null?false:args.get("isForgotPwd"));
		if(this.isForgotPwd){
			this.userId = (String)args.get("userId");
		}else{
			// Outside the forgot-password path the window always acts on the logged-in user from
			// userMB, not on a passed id.
			this.userId = (String) super.userMB.get("user_id");
		}
		// bean stays null when no user row is found; onSave checks for this before doing anything.
		bean = DaoUtils.getUser(dao, userId);
		
		Boolean isMustModifyPwd = null;
		if(args!=null){
			isMustModifyPwd = (Boolean) args.get("isMustModifyPwd");		
		}
		if (isMustModifyPwd != null)
			this.isMustModifyPwd = isMustModifyPwd;
		else
			this.isMustModifyPwd = false;
		url = (String) args.get("url");
		log.debug("isMustModifyPwd={}", this.isMustModifyPwd);
		// A forced change shows the caller's message and removes both the cancel button and the
		// close icon, so saving is the only way out.
		if (this.isMustModifyPwd) {
			msgLabel.setVisible(true);
			msgLabel.setValue(args.get("msg"));
			this.cancelButton.setVisible(false);
			this.setClosable(false);
		} else {
			// A non-null message means the change is refused for this user now; the warning is
			// shown and the window detached.
			String msg = LoginAndPwdCtrler.canModifyPwd(dao, userId);
			if (msg != null) {
				Messagebox.warn(msg);
				this.detach();
			}
		}
		// 依据编码规则对输入的新密码进行校验
		pwdTextbox.setConstraint(new PwdConstraint());
		//对此前的密码规则逐条显示。
		auditOl.appendChild(new Li());
		// The format rule is always listed; each rule below gets its own list item only when its
		// SysConf value is above zero, so a zero disables that line.
		auditOl.getLastChild().appendChild(
				new Label(Labels.getLabel("eip.home.msg.pwdFormat", // 新密码应符合规则
						new Object[] { SysConf.getPasswordMinlength() })));
		if (SysConf.getPwdMaxEffectiveDays() > 0) {
			auditOl.appendChild(new Li());
			auditOl.getLastChild().appendChild(
					new Label(Labels.getLabel(
							"eip.home.msg.pwdMaxEffectiveDays", new Object[] { SysConf
									.getPwdMaxEffectiveDays() }))); // 密码有效期最长为{0}天
		}

		if (SysConf.getPwdMinEffectiveDays() > 0) {
			auditOl.appendChild(new Li());
			auditOl.getLastChild()
					.appendChild(
							new Label( // 密码有效期最短为{0}天
									Labels.getLabel(
											"eip.home.msg.pwdMinEffectiveDays",
											new Object[] { SysConf
													.getPwdMinEffectiveDays() })));
		}
		if (SysConf.getPwdUnrepeatableCount() > 0) {
			auditOl.appendChild(new Li());
			auditOl.getLastChild().appendChild(
					new Label(Labels.getLabel(
							"eip.home.msg.pwdCannotRepeatByCount", // 密码不能重复使用最近{0}次密码
							new Object[] { SysConf.getPwdUnrepeatableCount() })));
		}
		if (SysConf.getPwdUnrepeatableDays() > 0) {
			auditOl.appendChild(new Li());
			auditOl.getLastChild().appendChild(
					new Label(Labels.getLabel(
							"eip.home.msg.pwdCannotRepeatByDays",// 密码不能重复使用最近{0}天内的密码
							new Object[] { SysConf.getPwdUnrepeatableDays() })));
		}
		if (SysConf.getPwdMaxWrongTimes() > 0) {
			auditOl.appendChild(new Li());
			auditOl.getLastChild().appendChild(
					new Label(Labels.getLabel(
							"eip.home.msg.pwdWillLockedByTimes",// {0}次密码错误，您的账号将被锁定
							new Object[] { SysConf.getPwdMaxWrongTimes() })));
		}
		if (SysConf.getPwdMaxTotalWrongTimes() > 0) {
			auditOl.appendChild(new Li());
			auditOl.getLastChild()
					.appendChild(
							new Label(Labels
									.getLabel(
											"eip.home.msg.pwdWillLockedByTotalTimes",// {0}次累积密码错误，您的账号将被锁定
											new Object[] { SysConf
													.getPwdMaxTotalWrongTimes() })));
		}
	}

	/**
	 * Pattern.matches requires the whole entered text to match the configured pattern, not just a
	 * part of it; the error reuses the format message with the minimum length.
	 */
	private class PwdConstraint implements Constraint {
		@Override
		public void validate(Component comp, Object value0)
				throws WrongValueException {
			String value = (String) value0;
			if (!Pattern.matches(SysConf.getPasswordPattern(), value)) {
				throw new WrongValueException(comp, Labels.getLabel( // 新密码应符合规则
						"eip.home.msg.pwdFormat",
						new Object[] { SysConf.getPasswordMinlength() }));
			}
		}
	}

	public void onOK() {
		this.onSave();
	}

	public void onSave() {
		if (bean == null) {
			Messagebox.error("Cannot find your data");
			return;
		}
		String password = pwdTextbox.getValue();
		String retypePWD = rePwdTextbox.getValue();
		// Raw entries are compared before hashing; a mismatch returns before any database access.
		if (!password.equals(retypePWD)) {
			Messagebox.warn(Labels.getLabel("eip.home.msg.retypePwdNotMatch"));// 两次输入的新密码不一致
			return;
		}
		try {
			String md5Password = StringUtils.toMD5Hex(password); // 转换MD5
			// canSavePwd receives both the new hash and the currently stored hash, and any
			// non-null message stops the save before anything is written.
			String msg = LoginAndPwdCtrler.canSavePwd(dao, userId, md5Password,
					(String) bean.get("password"));
			if (msg != null) {
				Messagebox.warn(msg);
				return;
			}
			bean.put("password", md5Password);
			bean.put("must_modify_pwd", false);
			// Only the forgot-password path clears the consecutive and accumulated login error
			// counters.
			if(isForgotPwd){
				bean.put("consecutive_login_err", 0);
				bean.put("accumulated_login_err", 0);
			}
			bean.put("update_date", new Date());
			bean.put("update_user_id", userId);
			// The row is matched on user_id, so only this user's record changes.
			dao.update("fwcore.eip_user", bean, new String[] { "user_id" });
			// History is written from bean after its password field was replaced, so it records
			// the new hash.
			LoginAndPwdCtrler.savePwdHis(dao, bean);
			
			if(isForgotPwd){
				//如果是从忘记密码来的，那么启用更改密码后，需要把request for reset password的状态关闭
				String userSetting = DaoUtils.getUserSetting(dao, userId, "RequestForResetPwd");
				// The marker ",1" is appended to the stored setting text instead of replacing it.
				userSetting += ",1";
				DaoUtils.updateUserSetting(dao, userId, "RequestForResetPwd", userSetting);
			}
			
			// The system row is found from the web context path and supplies sys_id for the log
			// entry.
			MLMapBean system = DaoUtils.getSystemByContextPath(dao, Executions.getCurrent().getContextPath());
			//Logging, 写入LOG
			Long logId = dao.getNextSequence("fwcore.eip_user_visit_url_log$id");
			// This local bean shadows the user field, so the puts below fill the log row only.
			MapBean bean = new MapBean();
			bean.put("URL_LOG_ID", logId);
			bean.put("url", "Modify Personal Password");
			bean.put("sys_id", system.get("sys_id"));
			bean.put("user_id", userId);
			bean.put("VISIT_DATE", new Date());
			bean.put("ip", NetUtils.getRemoteIP(Executions.getCurrentHttpServletRequest()).toString());
			bean.put("SESSION_ID", ((HttpSession)session.getNativeSession()).getId());
			dao.create("fwcore.EIP_USER_VISIT_URL_LOG", bean);
			
			// One commit covers the user update, password history, setting change and log row; any
			// exception before it rolls all of them back.
			dao.commit();
			if (isMustModifyPwd) {				
				// Runs only after the user dismisses the message box, so the session is dropped
				// and the redirect happens after the message has been read.
				EventListener listener = new EventListener() {
					public void onEvent(Event event) throws Exception {
						session.invalidate();// 使之前的session失效
						Executions.sendRedirect(url);
					}
				};
				String key = null;
				if(isForgotPwd)
					key= "eip.login.msg.pwdHasChanged";// 您的密码已经修改，请您用新密码登录系统
				else
					key= "eip.home.msg.pwdHasChanged";// 密码修改成功。
				Messagebox.show(Labels.getLabel(key),
						Labels.getLabel("base.msg.info"), 1,
						"z-msgbox z-msgbox-information", 1,
						listener);
			} else {
				// The normal path keeps the session, reports success and closes the window.
				Messagebox.info(BaseLabels.getMsgOfSaveSuccess());
				this.onClose();
			}
		} catch (Exception e) {
			dao.rollback();
			Messagebox.error(log, e);
		}

	}

	public void onClose() {
		this.detach();
	}

	private Label msgLabel;
	private Textbox pwdTextbox;
	private Textbox rePwdTextbox;
	private Basebutton cancelButton;
	private Ol auditOl;
	private MapBean bean;
	private boolean isMustModifyPwd;
	private String url;
	private DAO dao;
	private String userId;
	private boolean isForgotPwd=false;
}
