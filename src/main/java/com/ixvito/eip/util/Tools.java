/*
 * Builds and sends account emails: activation, password reset, reset confirmation, account lock,
 * and permission removal or re-enabling. A typical public sender gets a DAO, derives the site's
 * base URL from the request through getContextURL, and picks a locale from the user's stored
 * setting or the request. Some senders also reset the password in fwcore.eip_user. Each then fills
 * an ordered map of template variables and passes it to sendMail, which renders an HTML template
 * and queues one message. The activation, reset and permission senders call dao.rollback() and
 * rethrow when any step throws, so pending DAO work such as the password update is not left
 * behind.
 */
package com.ixvito.eip.util;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.conf.BaseConf;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.CollectionUtils;
import com.ixvito.base.util.HTMLTemplateHelper;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.NetUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.eip.bean.EipUser;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.mailmodule.util.MailUtils;

import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class Tools{

	/**
	 * 取得系統的上下文URL
	 * @param dao
	 * @param request
	 */
	private static StringBuilder getContextURL(DAO dao, HttpServletRequest request) throws SQLException{
		// Appended last, so the result ends with the application's context path and callers can
		// add a page path after it.
		String contextPath = request.getContextPath();
		
		//計算上下文URL
		StringBuilder sbUrl = new StringBuilder();

		//Host 標頭不是本機或已設定的網域時, 改用本機名稱與 Port
		String host = request.getServerName();
		// The Host-derived name and port are kept only when isKnownHost accepts them; otherwise
		// the server's own local name and port replace both, so mailed links never carry an
		// unrecognised host name.
		int port = request.getServerPort();
		if(!isKnownHost(dao, host, request)){
			host = request.getLocalName();
			port = request.getLocalPort();
		}

		String scheme = request.getScheme();
		sbUrl.append(scheme).append("://").append(host);

		//只有http非80 跟 https非443 需要輸出Port
		if("http".equals(scheme) && port != 80
			|| "https".equals(scheme) && port != 443){
			sbUrl.append(":").append(port);
		}

		sbUrl.append(contextPath);	//加上contextPath
		// Returned as a builder rather than a String so sendResetCheckMail and sendLockedMail can
		// append their page paths.
		return sbUrl;
	}

	/**
	 * @return host 是否為本機名稱、本機位址、服務網址的主機或已設定的網域
	 */
	private static boolean isKnownHost(DAO dao, String host, HttpServletRequest request) throws SQLException{
		// Checks run cheapest first and stop at the first match. The local name and the service
		// host compare case-insensitively, the local address compares exactly, and a null service
		// host skips that check. Only then is fwcore.domain_setting queried, with lower() on both
		// sides.
		String serviceHost = BaseConf.getServiceHost();
		return host.equalsIgnoreCase(request.getLocalName()) || host.equals(request.getLocalAddr())
				|| serviceHost != null && host.equalsIgnoreCase(URI.create(serviceHost).getHost())
				|| dao.queryUnique("select domain from fwcore.domain_setting where lower(domain)=lower(:domain)",
						MapUtils.newHashMap("domain", host)) != null;
	}

	/**
	 * 取得使用者的語系
	 * @param dao
	 * @param user
	 * @param requestLocale
	 * @throws SQLException
	 */
	private static Locale getUserLocale(DAO dao, MapBean user, String requestLocale) throws SQLException{
		// The user map itself supplies the bound parameters, so its keys must cover user_id and
		// var_name.
		List<MapBean> settings = dao.query("select * from fwcore.EIP_USER_SETTING where user_id=:user_id and var_name=:var_name", user);

		
		String userLocale;
		if(settings.isEmpty()){
			userLocale = requestLocale;
		}else{
			// Only the first row's value column is used when several rows match.
			userLocale = (String) settings.get(0).get("value");
		}

		//若 userLocale 為null, 則給個預設值
		if(userLocale == null)
			userLocale = "en";
		
		// For example, no setting row and a null requestLocale both end in "en" before conversion
		// here.
		Locale locale = LocaleUtils.getLocale(userLocale);
		return locale;
	}

	/**
	 * 重設user密碼, 並回傳新密碼
	 * @param dao
	 * @param user
	 * @param loginUserId
	 * @return
	 * @throws SQLException
	 */
	private static String resetUserPwd(DAO dao, MapBean user, String loginUserId) throws SQLException{
		//建立新密碼, 並更新
		final String newPwd = StringUtils.getRandomAlphanumeric(8);
		//password轉成md5
		user.put("password", StringUtils.toMD5Hex(newPwd));

		//其他更新
		user.put("MUST_MODIFY_PWD", true);		//密碼必須重新修改
		// These puts change the caller's map in place, so afterwards it holds the hashed password
		// and the reset flags.
		user.put("UPDATE_DATE", new Date());		//更新時間
		// With no logged-in user, as in a self-service reset, the user is recorded as updating
		// their own row.
		user.put("UPDATE_USER_ID", (loginUserId != null)?loginUserId:user.get("user_id"));	//若有傳入登入使用者, 則塞入登入使用者, 否則則塞入user本身資訊
		user.put("CONSECUTIVE_LOGIN_ERR", 0);		//連續登入錯誤次數歸零
		user.put("ACCUMULATED_LOGIN_ERR", 0);		//累計登入錯誤次數歸零
		// The row is matched on user_id; the plain password is never stored, only its MD5 hex.
		dao.update("fwcore.eip_user", user, new String[]{"user_id"});
		
		// The plain password goes back to the caller only so it can be placed in the mail.
		return newPwd;
	}

	/**
	 * 將EipUser 轉換成  MapBean
	 * @param bean
	 * @return
	 */
	public static MapBean toMapBean(EipUser bean){
		// Fills the four fields that sendActiveMail lists as required.
		MapBean user = new MapBean();
		user.putAsInitial("user_id", bean.getId());
		user.putAsInitial("login_id", bean.getLoginId());
		user.putAsInitial("name", bean.getName());
		user.putAsInitial("email", bean.getEmail());
		return user;
	}
	/**
	 * 寄送開通郵件
	 * @param dao
	 * @param loginUserId
	 * @param user
	 * 			<br>user的內容請至少包含下列欄位<br>
	 * 			<code>user_id</code>
	 * 			<code>login_id</code>
	 * 			<code>name</code>
	 * 			<code>email</code>
	 * @param request
	 * @throws Exception
	 */
	public static void sendActiveMail(DAO dao, final String loginUserId, MapBean user
			, String requestLocale, final HttpServletRequest request)
		throws Exception{
		// A null DAO makes the method obtain its own, and rollback later runs on that one.
		if(dao == null)
			dao = DaoUtils.getDAD(null);
		try{
			StringBuilder url = getContextURL(dao, request);
			String eipUrl = url.toString();

			//取得user語系
			Locale locale = getUserLocale(dao, user, requestLocale);

			//重設user密碼
			String newPwd = resetUserPwd(dao, user, loginUserId);

			//準備郵件變數值
			LinkedHashMap<String,String> mailData = new LinkedHashMap<String, String>();
			// Login id and the new password both go into the activation mail, which gives the user
			// what they need for a first sign-in.
			mailData.put("userName", (String)user.get("NAME"));
			mailData.put("loginId",  (String)user.get("LOGIN_ID"));
			mailData.put("newPwd", newPwd);
			mailData.put("eipUrl", eipUrl);

			//發送郵件
			sendMail(dao, request.getContextPath()
					, CollectionUtils.newArrayList(user.get("NAME")), CollectionUtils.newArrayList(user.get("EMAIL"))
					, Labels.getLabel(locale, "eip.mail.subject.activeAccount")
					, "com/ixvito/eip/conf/activateAccountMailTemplate"
					, locale, mailData);
		}catch( Exception e ){
			// Runs when the URL, locale, password update or send fails. It rolls back the DAO
			// before the original exception is rethrown.
			dao.rollback();
			throw e;
		}
	}

	/**
	 * 重設密碼, 並寄送重設密碼成功郵件
	 * @param loginUserId
	 * @param user
	 * @param request
	 * @throws Exception
	 */
	public static void resetUserPwd(final String loginUserId, MapBean user
			, String requestLocale, final HttpServletRequest request) throws Exception{
		// Always opens its own DAO, unlike sendActiveMail, which can share the caller's.
		final DAO dao = DaoUtils.getDAD(null);
		try{
			StringBuilder url = getContextURL(dao, request);
			String eipUrl = url.toString();

			//取得user語系
			Locale locale = getUserLocale(dao, user, requestLocale);

			//重設user密碼
			String newPwd = resetUserPwd(dao, user, loginUserId);

			//準備郵件變數值
			LinkedHashMap<String,String> mailData = new LinkedHashMap<String, String>();
			// The login id is left out here; only the name, new password and site URL are sent.
			mailData.put("userName", (String)user.get("NAME"));
			mailData.put("newPwd", newPwd);
			mailData.put("eipUrl", eipUrl);

			//發送郵件
			sendMail(dao, request.getContextPath()
					, CollectionUtils.newArrayList(user.get("NAME")), CollectionUtils.newArrayList(user.get("EMAIL"))
					, Labels.getLabel(locale, "eip.mail.subject.resetPwd")
					, "com/ixvito/eip/conf/resetPwdMailTemplate"
					, locale, mailData);
		}catch( Exception e ){
			dao.rollback();
			throw e;
		}
	}

	/**
	 * 取得重設密碼時，隨機產生的不重複代碼
	 * @param dao
	 * @return
	 * @throws SQLException
	 */
	private static String getResetPwdCode(DAO dao) throws SQLException{
		//先取得隨機代碼
		final String randomCode = StringUtils.getRandomAlphanumeric(20);
		// Values are stored as "code,timestamp" by sendResetCheckMail, so a LIKE on code plus ",%"
		// finds any pending request already using this code.
		String code = (String)dao.queryUnique("select value from fwcore.eip_user_setting where var_name='RequestForResetPwd' and value like :code||',%'"
						, MapUtils.newHashMap("code", randomCode));
		// A collision draws a fresh code by recursion. Only a code that matches no stored value is
		// returned.
		if(code != null)
			return getResetPwdCode(dao);
		return randomCode;		
	}
	
	/**
	 * 發送確認重設密碼郵件
	 * @param user
	 * @param requestLocale
	 * @param request
	 * @throws Exception
	 */
	public static void sendResetCheckMail(MapBean user
			, String requestLocale, final HttpServletRequest request)
				throws Exception{
		final DAO dao = DaoUtils.getDAD(null);

		// Obtained before anything is written, so the stored value and the mailed link carry the
		// same code.
		String randomCode = getResetPwdCode(dao);
		
		//產生產生時間
		final Date generateTime = new Date();
		
		//==將隨機代碼及產生時間放入user_setting==
		//先準備Value
		String value = new StringBuilder(randomCode)
				.append(",").append(generateTime.getTime())
						.toString();
		
		//在user_setting找到RequestForResetPwd此key
		MapBean setting = (MapBean)dao.queryUnique("select * from fwcore.eip_user_setting where USER_ID=:user_id and var_name='RequestForResetPwd'", user);
		// An existing row for this user is overwritten, so a new request replaces the earlier code
		// and time. The value holds the code, a comma and the epoch milliseconds: a code ABC at
		// time 1000 gives "ABC,1000".
		if(setting != null){
			setting.put("value", value);
			dao.update("fwcore.eip_user_setting", setting, new String[]{"user_id", "var_name"});
		}else{
			// First request for this user creates the row, marked non-public.
			setting = new MapBean();
			setting.put("user_id", user.get("user_id"));
			setting.put("var_name", "RequestForResetPwd");	//此key為透過信件回傳所產生的驗證
			setting.put("value", value);		//Value為隨機代碼及產生時間戳記
			setting.put("is_public", false);
			dao.create("fwcore.eip_user_setting", setting);
		}
		
		//製作resetUrl 給信中的確認重設密碼連結
		StringBuilder url = getContextURL(dao, request);
		// The code travels as query parameter a, appended to the base URL from getContextURL.
		String resetUrl = url
				.append("/login/zul/resetPwd.zul?a=").append(randomCode)
						.toString();
		
		//取得user語系
		Locale locale = getUserLocale(dao, user, requestLocale);
		
		//準備郵件變數值
		LinkedHashMap<String,String> mailData = new LinkedHashMap<String, String>();
		mailData.put("userName", (String)user.get("NAME"));
		mailData.put("account", (String)user.get("login_id"));
		mailData.put("resetUrl", resetUrl);
		// Time and requesting IP appear in the mail so the user can recognise a request they did
		// not make.
		mailData.put("generateTime", BaseConf.formatDatetime(generateTime));		//將產生時間格式化輸出
		mailData.put("requestIP", NetUtils.getRemoteIP(request).toString());		//請求裝置的IP位址
		
		
		//發送郵件
		sendMail(dao, request.getContextPath()
				, CollectionUtils.newArrayList(user.get("NAME")), CollectionUtils.newArrayList(user.get("EMAIL"))
				, Labels.getLabel(locale, "eip.mail.subject.checkResetPwd")
				, "com/ixvito/eip/conf/checkResetPwdMailTemplate"
				, locale, mailData);
	}
	
	/**
	 * 發送帳號被鎖定郵件
	 * @param user
	 * @param requestLocale
	 * @param request
	 * @throws Exception
	 */
	public static void sendLockedMail(MapBean user, String requestLocale, final HttpServletRequest request) throws Exception{
		final DAO dao = DaoUtils.getDAD(null);
		
		//製作forgotPwdUrl 給信中的忘記密碼連結
		StringBuilder url = getContextURL(dao, request);
		// The forgot-password link is prefilled with the user's login_id as the account parameter.
		String forgotPwdUrl = url
				.append("/login/zul/forgotPwd.zul?account=").append(user.get("login_id"))
						.toString();
		
		//取得user語系
		Locale locale = getUserLocale(dao, user, requestLocale);
		
		//準備郵件變數值
		LinkedHashMap<String,String> mailData = new LinkedHashMap<String, String>();
		mailData.put("userName", (String)user.get("NAME"));
		// The button label is localised here and passed as a plain template variable.
		mailData.put("forgotPwd", Labels.getLabel(locale, "eip.login.btn.forgotPwd"));
		mailData.put("forgotPwdUrl", forgotPwdUrl);
		
		//發送郵件
		sendMail(dao, request.getContextPath()
				, CollectionUtils.newArrayList(user.get("NAME")), CollectionUtils.newArrayList(user.get("EMAIL"))
				, Labels.getLabel(locale, "eip.mail.subject.accountLocked")
				, "com/ixvito/eip/conf/accountLockedMailTemplate"
				, locale, mailData);			
	}
	
	/**
	 * 發送移除帳號所有啟用的權限郵件
	 * @param user
	 * @param requestLocale
	 * @param request
	 * @throws Exception
	 */
	public static void sendRemovePermissionMail(MapBean user, String requestLocale, final HttpServletRequest request) throws Exception{
		final DAO dao = DaoUtils.getDAD(null);
		try{
			// Locale comes from the stored LOCALE setting rather than requestLocale; a blank
			// setting becomes "en".
			String localeNm = DaoUtils.getUserSetting(dao, (String)user.get("USER_ID"), "LOCALE");
			if(StringUtils.isBlank(localeNm))
				localeNm = "en";
			Locale locale = LocaleUtils.getLocale(localeNm);
			// The subject's system name is read from "NAME_" plus the locale name: "en" reads
			// NAME_en, and a blank value falls back to NAME_EN.
			String sysNm = (String)user.get("NAME_" + localeNm);
			if(StringUtils.isBlank(sysNm))
				sysNm = (String)user.get("NAME_EN");

			//準備郵件變數值
			LinkedHashMap<String,String> mailData = new LinkedHashMap<String, String>();
			mailData.put("userName", (String)user.get("NAME"));

			//發送郵件
			sendMail(dao, request.getContextPath()
					, CollectionUtils.newArrayList(user.get("NAME")), CollectionUtils.newArrayList(user.get("EMAIL"))
					, Labels.getLabel(locale, "eip.mail.subject.removePermission", new Object[]{sysNm})
					, "com/ixvito/eip/conf/removeAllPermissionMailTemplate"
					, locale, mailData);
		}catch( Exception e ){
			dao.rollback();
			throw e;
		}
	}
	
	/**
	 * 發送重新啟用移除的所有啟用權限郵件
	 * @param user
	 * @param requestLocale
	 * @param request
	 * @throws Exception
	 */
	public static void sendRestartEnablePermissionMail(MapBean user, String requestLocale, final HttpServletRequest request) throws Exception{
		final DAO dao = DaoUtils.getDAD(null);
		try{
			// Same locale and system-name lookup as sendRemovePermissionMail, differing only in
			// subject key and template.
			String localeNm = DaoUtils.getUserSetting(dao, (String)user.get("USER_ID"), "LOCALE");
			if(StringUtils.isBlank(localeNm))
				localeNm = "en";
			Locale locale = LocaleUtils.getLocale(localeNm);
			String sysNm = (String)user.get("NAME_" + localeNm);
			if(StringUtils.isBlank(sysNm))
				sysNm = (String)user.get("NAME_EN");

			//準備郵件變數值
			LinkedHashMap<String,String> mailData = new LinkedHashMap<String, String>();
			mailData.put("userName", (String)user.get("NAME"));

			//發送郵件
			sendMail(dao, request.getContextPath()
					, CollectionUtils.newArrayList(user.get("NAME")), CollectionUtils.newArrayList(user.get("EMAIL"))
					, Labels.getLabel(locale, "eip.mail.subject.restartEnablePermission", new Object[]{sysNm})
					, "com/ixvito/eip/conf/restartEnablePermissionMailTemplate"
					, locale, mailData);
		}catch( Exception e ){
			dao.rollback();
			throw e;
		}
	}

	/**
	 * 寄送郵件的共用函數
	 * @param dao
	 * @param contextPath
	 * @param userNames
	 * @param userEmails
	 * @param subject
	 * @param mailBaseName
	 * @param locale
	 * @param mailData
	 * @throws Exception
	 */
	public static void sendMail(DAO dao, final String contextPath
			, final List<String> userNames
			, final List<String> userEmails
			, String subject
			, String mailBaseName
			, Locale locale
			, LinkedHashMap<String,String> mailData
	)throws Exception{
		//產生郵件HTML內容
		String mailBody = HTMLTemplateHelper.getHTML(mailBaseName, locale, mailData);

		//準備寄信資訊
		MapBean mailMsg = new MapBean();
		// Sender name and address come from SysConf for every mail sent here.
		mailMsg.put("FROM_NAME", SysConf.getMailFromName());		//Sys Conf中的
		mailMsg.put("FROM_ADDR", SysConf.getMailFromAddr());
		mailMsg.put("SUBJECT", subject);
		mailMsg.put("CONTENT", mailBody);
		mailMsg.put("SEND_TYPE", 2);

		List<MapBean> recipients = new ArrayList<MapBean>();
		// Names and emails are paired by index, so userEmails needs at least as many entries as
		// userNames: names [A] with emails [a@x] give one recipient. An empty name list yields no
		// recipients.
		for(int i=0; i < userNames.size(); i++){
			MapBean rcpt = new MapBean();
			recipients.add(rcpt);
			rcpt.put("RECIPIENT_TYPE", "T");
			rcpt.put("TO_NAME", userNames.get(i));
			// Each recipient is typed "T" and gets its own map in the list passed to
			// MailUtils.sendNew.
			rcpt.put("TO_ADDR", userEmails.get(i));
		}

		//寄出
		MailUtils.sendNew(dao, contextPath, mailMsg, recipients, null);
	}
}
