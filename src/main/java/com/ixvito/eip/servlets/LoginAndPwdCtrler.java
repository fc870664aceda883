/*
 * Drives the login and password-policy steps around container form authentication. login renders a
 * page that re-posts the entered credentials to j_security_check, but first demands a matching
 * captcha once the session's failCount reaches two. handleLoginError raises that session counter,
 * updates the user row's consecutive and accumulated error counts, locks the account at configured
 * limits and logs the attempt, while handleLoginSuccess clears the consecutive count and stamps
 * login dates. The password helpers read SysConf limits and the password history table to decide
 * expiry, minimum age and reuse, and skip accounts listed in eip_pol_exce. The session attribute
 * failCount is the state these paths share, and it survives resetSession.
 */
package com.ixvito.eip.servlets;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.conf.BaseConf;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.DateUtils;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.NetUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.Tools;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

public class LoginAndPwdCtrler {
	private final static Logger log = LoggerFactory.getLogger(LoginAndPwdCtrler.class);
	
	/**
	 * Prefers the locale already set for the current thread; only when none is set does it map the
	 * browser's preferred locale to the closest supported one and record it in the session under
	 * requestLocale.
	 */
	public static Locale getRequestLocale(HttpServletRequest request){
		HttpSession session = request.getSession();
		Locale locale = LocaleUtils.getCurrent();
		if(locale==null){
			locale = request.getLocale();
			locale = LocaleUtils.getClosestLocale(locale);
			session.setAttribute("requestLocale", locale);
		}
		return locale;
	}
	/**
	 * Builds a user-facing error text that hides database detail: any SQLException becomes a fixed
	 * sentence, and the chosen message is wrapped in the base.msg.defaultErrorMsg label.
	 */
	private static String getSafeMsg(Locale locale,Throwable e){
		String msg;
		if(e instanceof SQLException)
			msg = "Error occured when access database.";
		else 
			msg = e.getLocalizedMessage();
		// Falls back to getMessage and then to toString when the localized message is null.
		if(msg==null)msg = e.getMessage();
		if(msg==null)msg = e.toString();
		
		// A message containing hql or sql after its first character is replaced; for example "bad
		// sql grammar" has indexOf("sql") of 4 and is masked, while a message starting with "sql"
		// gives 0 and is kept.
		if(msg==null) msg = "Error occured.";
		else if(msg.indexOf("hql")>0 || msg.indexOf("sql")>0)
			msg = "Error occured when retrieve or update data!";
		return Labels.getLabel(locale,"base.msg.defaultErrorMsg",new Object[]{msg});
		
	}
	/**
	 * Reports whether the user has a row in the policy exception table, which lets the password
	 * and lockout rules below skip that user; any query failure is logged and treated as not
	 * excluded.
	 */
	private static boolean isExcluded(DAO dao,String userId){
		try{
			Integer count = (Integer)dao.queryUnique(
					"select count(*) c from fwcore.eip_pol_exce where user_id=:userId", 
					MapUtils.newHashMap("userId",userId), true, 
					MapUtils.newHashMap("c",Integer.class));
			log.debug("count={}",count);
			if(count>0) return true;
			else return false;
		}catch(Exception e){
			log.error(e);
			return false;
		}
	}
	/**
	 * Clears every session attribute but carries failCount over, so the captcha requirement earned
	 * by earlier failures is not lost when the session is emptied.
	 */
	@SuppressWarnings("unchecked")
	public static void resetSession(HttpSession session){
		final Integer failCount = (Integer)session.getAttribute("failCount");
		Enumeration<String> keys = session.getAttributeNames();
		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			session.removeAttribute(key);
		}
		session.setAttribute("failCount",failCount);
	}
	/**
	 * Number of failures recorded in the session before the captcha is demanded.
	 */
	private static final int FAIL_COUNT_FOR_CAPTCHA = 2;
	/**
	 * A missing counter means no failures; with the threshold of 2, counts 0 and 1 return false
	 * and 2 or more return true.
	 */
	public static boolean isNeedCaptcha(HttpSession session){
		final Integer failCount = (Integer)session.getAttribute("failCount");
		if(failCount!=null && failCount>=FAIL_COUNT_FOR_CAPTCHA) return true;
		else return false;
	}
	/**
	 * Escapes a value for use inside HTML text or a quoted attribute.
	 */
	private static String escapeHtml(String value){
		// Null stays null; the ampersand is replaced first so the entities produced by the later
		// replacements are not escaped twice.
		if(value==null) return null;
		return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
				.replace("'","&#39;").replace("\"","&quot;");
	}
	/**
	 * Entry point of the login page: it stores the login id and target url in the session,
	 * validates the captcha when required, and writes either a refresh back to url or a page that
	 * posts the credentials to j_security_check.
	 */
	public static void login(HttpServletRequest request, JspWriter out) throws IOException{
		Locale locale = getRequestLocale(request);
		
		String login = request.getParameter("j_username");
		String password = request.getParameter("j_password");
		String url = request.getParameter("url");
		// A url that JSecurityCheckServlet does not accept as local is replaced by the context
		// root, so the later redirect stays inside the application.
		if(url!=null && !JSecurityCheckServlet.isLocalUrl(url, request)) url = request.getContextPath()+"/";
		HttpSession session = request.getSession();
		if(login!=null)session.setAttribute("loginId",login);
		if(url!=null)session.setAttribute("url",url);
		log.debug("loginId={},url={}",login,url);
		
		boolean useCaptcha = isNeedCaptcha(session);
		if(useCaptcha){
			String captcha = (String)session.getAttribute("captcha");
			String userCode = request.getParameter("captcha");
			String errMsg = null;

			// The stored captcha is removed before comparing, so each generated value can be
			// checked once and a retry needs a new one.
			session.removeAttribute("captcha");
			
			// A missing session captcha and a mismatch both fail; the comparison is case-sensitive
			// and a missing parameter never matches.
			if(captcha==null) errMsg = "Cannot found captcha";
			else if(!captcha.equals(userCode)) 
				errMsg = Labels.getLabelWithKeyArgs(locale,
						"eip.login.msg.wrongValue",
						new String[]{"eip.login.label.captcha"});
			
			// On failure the error is left in the session for the login page and the browser is
			// sent back to url by an immediate meta refresh.
			if(errMsg!=null){
				session.setAttribute("login_errmsg",errMsg);
				log.debug("captcha wrong,redirect to {}",url);
				out.print(new StringBuilder("<html><head><meta http-equiv='refresh' content='0;url=")
						.append(escapeHtml(url)).append("'/>")
					.append("</head></html>")
						.toString());
				return ; //Don't need to forward to login file
			}
		}
		
		// Marks the session as having passed the captcha step, also when no captcha was required.
		session.setAttribute("captchaOK",true);
		// The page submits the hidden form on load and resubmits every second until the browser
		// leaves it; every value placed in an attribute goes through escapeHtml.
		out.print(new StringBuilder("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">")
			.append("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'></meta><title>")
			.append(Labels.getLabel(locale,"eip.home.title.eip")).append("</title>")
			.append("<script type='text/javascript'>\r\n")
				.append("<!--\r\n")
				.append("function id(id){")
					.append("\treturn document.getElementById(id);")
				.append("}")
				.append("function bodyOnLoad(){")
					.append("\tid('form').submit();")
					.append("\tsetInterval(bodyOnLoad,1000);")
				.append("}\r\n")
				.append("//-->\r\n")
			.append("</script>")
			.append("</head>")
			.append("<body onload='bodyOnLoad()'>")
			.append("<form id='form' action='j_security_check' method='post'>")
		.append("\t<input id='j_username' name='j_username' value='").append(escapeHtml(login)).append("' type='hidden'/>")
		.append("\t<input id='j_password' name='j_password' value='").append(escapeHtml(password)).append("' type='hidden'/>")
		.append("\t<input id='url' name='url' value='").append(escapeHtml(url)).append("' type='hidden'/>")
			.append("</form>")
			.append("</body>")
			.append("</html>")
			.toString());
	}
	/**
	 * True only when this request was forwarded from a servlet path ending in /j_security_check
	 * and the session still holds the url saved by login.
	 */
	public static boolean checkResetURL(HttpServletRequest request){
		HttpSession session = request.getSession();
		String url = (String)session.getAttribute("url");
		String uri = (String)request.getAttribute(RequestDispatcher.FORWARD_SERVLET_PATH);
		if(uri!=null){
			if(uri.endsWith("/j_security_check") && url!=null)
				return true;
		}
		return false;
	}
	/**
	 * Called after a failed authentication and returns the message to show. It counts the failure
	 * in the session, then checks the account row in a fixed order (unknown, disabled, inactive,
	 * excluded, locked) before applying the lockout limits, so excluded and already locked users
	 * never have their error counters raised.
	 */
	@SuppressWarnings("unchecked")
	public static String handleLoginError(HttpServletRequest request) throws SQLException{
		DAO dao = DaoUtils.getDAD(null);
		Locale locale = getRequestLocale(request);
		String login = request.getParameter("j_username");
		if(StringUtils.isBlank(login))login = request.getParameter("j_username");
		// With no login id there is no account to update, so only the generic failure text is
		// returned.
		if(StringUtils.isBlank(login)) return Labels.getLabel(locale,"eip.login.msg.loginFail");//Only has password
		try{
			HttpSession session = request.getSession();
			// The session counter starts at 1 on the first failure and drives the captcha decision
			// for the next attempt.
			Integer failCount = (Integer)session.getAttribute("failCount");
			if(failCount==null)failCount=1;
			else failCount++;
			session.setAttribute("failCount",failCount);
			log.debug("failCount={}",failCount);
			
			boolean useCaptcha = isNeedCaptcha(session);
			session.setAttribute("useCaptcha",useCaptcha);
			
			MapBean bean = (MapBean)dao.queryUnique(
					"select * from fwcore.eip_user where login_id=:login_id",
					MapUtils.newHashMap("login_id",(Object)login));
			// Unknown login ids get the same generic text as a wrong password.
			if(bean==null) return Labels.getLabel(locale,"eip.login.msg.loginFail");
			if((Boolean)bean.get("is_disabled"))
				return Labels.getLabel(locale,"eip.login.msg.accountDisabled");
			// The password column doubles as a status: the literal values inactive and locked mark
			// accounts that cannot sign in.
			if("inactive".equals(bean.get("password")))
				return Labels.getLabel(locale,"eip.login.msg.accountInactive");
			if(isExcluded(dao,(String)bean.get("user_id")))
				return Labels.getLabel(locale,"eip.login.msg.loginFail");
			
			if("locked".equals(bean.get("password")))
				return Labels.getLabel(locale,"eip.login.msg.accountLocked",
						new Object[]{Labels.getLabel(locale,"eip.login.btn.forgotPwd")});
			int maxErrTime = SysConf.getPwdMaxWrongTimes();
			int maxTotalErrTime = SysConf.getPwdMaxTotalWrongTimes();
			String msg = null;
			// Lockout bookkeeping runs only when at least one limit is configured; a limit of 0
			// disables that rule and zeroes its counter before it is stored.
			if(maxErrTime>0 || maxTotalErrTime>0){
				int errTimes = (Integer)bean.get("CONSECUTIVE_LOGIN_ERR");
				errTimes++;
				int totalErrTimes = (Integer)bean.get("ACCUMULATED_LOGIN_ERR");
				totalErrTimes++;
				if(maxErrTime==0) errTimes=0;
				if(maxTotalErrTime==0) totalErrTimes=0;
				//check if go to a locked status
				if(maxErrTime>0 && errTimes>=maxErrTime){
					// Example: with a limit of 5 and CONSECUTIVE_LOGIN_ERR of 4, errTimes becomes
					// 5 and the account is locked; the consecutive limit is checked before the
					// accumulated one, so only one lock message is produced.
					bean.put("password","locked");
					msg = Labels.getLabel(locale,"eip.login.msg.loginFailAndLockDueToMaxErr",
							new Object[]{maxErrTime,
							Labels.getLabel(locale,"eip.login.btn.forgotPwd")});
				}else if(maxTotalErrTime>0 && totalErrTimes>=maxTotalErrTime){
					bean.put("password","locked");
					msg = Labels.getLabel(locale,"eip.login.msg.loginFailAndLockDueToMaxTotalErr",
							new Object[]{maxTotalErrTime,
							Labels.getLabel(locale,"eip.login.btn.forgotPwd")});
				}
				// Counters are stored capped at 99.
				if(errTimes>99)errTimes=99;
				if(totalErrTimes>99)totalErrTimes=99;
				bean.put("CONSECUTIVE_LOGIN_ERR",errTimes);
				bean.put("ACCUMULATED_LOGIN_ERR",totalErrTimes);
				// The updated counters and any locked status are committed before the mail and the
				// visit log entry, so a later failure in those steps does not undo the lock.
				dao.update("fwcore.eip_user",bean,"user_id");
				dao.commit();
				// A lock sends a notification mail; otherwise the message lists the generic
				// failure, a notice, and for each active limit that limit and its current count,
				// separated by a newline when both apply.
				if("locked".equals(bean.get("password"))){
					Tools.sendLockedMail(bean,locale.toString(),request);
				}else{
					StringBuilder msgSB = new StringBuilder();
					msgSB.append(Labels.getLabel(locale,"eip.login.msg.loginFail"));
					msgSB.append(Labels.getLabel(locale,"eip.login.msg.loginFailNotice"));
					if(maxErrTime>0){
						msgSB.append(Labels.getLabel(locale,
								"eip.home.msg.pwdWillLockedByTimes",
								new Object[]{SysConf.getPwdMaxWrongTimes()}));
						msgSB.append(Labels.getLabel(locale,"eip.login.msg.loginFailTimes",
								new Object[]{errTimes}));
					}
					if(maxTotalErrTime>0){
						if(maxErrTime>0) msgSB.append("\n");
						msgSB.append(Labels.getLabel(locale,
								"eip.home.msg.pwdWillLockedByTotalTimes",
								new Object[]{SysConf.getPwdMaxTotalWrongTimes()}));
						msgSB.append(Labels.getLabel(locale,"eip.login.msg.loginFailTimes",
								new Object[]{totalErrTimes}));
					}
					msg = msgSB.toString();
				}

				//*************************
				//Visit URL Log
				
				//Get context path from configuration
				String contextPath = BaseConf.getEipContextPath();
				
				// The attempt is recorded in the visit log under the system found for the
				// configured context path, with the counters and limits written into the url text.
				MapBean system = DaoUtils.getSystemByContextPath(dao,contextPath);
				String url = StringUtils.format("Login password is wrong."
						+"(errTimes={},totalErrTimes={},PwdMaxWrongTimes={},PwdMaxTotalWrongTimes={})",
						errTimes,totalErrTimes,maxErrTime,maxTotalErrTime);
				
				// The log row id comes from its own sequence, and the row is committed separately
				// from the user update.
				Long logId = dao.getNextSequence("fwcore.eip_user_visit_url_log$id");
				MapBean urllog = new MapBean();
				urllog.put("URL_LOG_ID", logId);
				urllog.put("url",url);
				urllog.put("sys_id",system.get("sys_id"));
				urllog.put("user_id",bean.get("user_id"));
				urllog.put("VISIT_DATE",new Date());
				urllog.put("ip",NetUtils.getRemoteIP(request).toString());
				urllog.put("SESSION_ID",request.getSession().getId());
				dao.create("fwcore.EIP_USER_VISIT_URL_LOG",urllog);
				dao.commit();
			}
			// msg stays null only when no limit is configured, which falls back to the generic
			// failure text.
			if(msg != null)
				return msg;
			return Labels.getLabel(locale,"eip.login.msg.loginFail");
		}catch(Exception e){
			// Any failure rolls back uncommitted work and returns a masked message instead of the
			// raw exception.
			dao.rollback();
			log.error(e);
			return getSafeMsg(locale,e);
		}
	}
	/**
	 * Records a successful login on the user row and flags the session with hadSetLoginDate;
	 * errors are logged and rolled back rather than thrown.
	 */
	public static void handleLoginSuccess(DAO dao,MapBean bean,HttpSession httpSession){
		try{
			//************************
			//update last login date
			Date oldInD = (Date)bean.get("LAST_LOGIN_DATE");
			Date oldOutD = (Date)bean.get("LAST_LOGOUT_DATE");
			// When the last login is newer than the last logout, the previous session ended
			// without a recorded logout, so a logout time one second before now is filled in to
			// keep it before the new login.
			if(oldInD!=null && (oldOutD==null || oldInD.after(oldOutD))){
				Date logoutDate = new Date();//1 second early
				DateUtils.addSecond(logoutDate,-1);
				bean.put("LAST_LOGOUT_DATE",logoutDate);
			}
			bean.put("LAST_LOGIN_DATE",new Date());
			bean.put("LAST_SESSIONID",httpSession.getId());
			// Success resets only the consecutive counter; the accumulated counter is kept.
			bean.put("CONSECUTIVE_LOGIN_ERR", 0);
			dao.update("fwcore.eip_user",bean,"user_id");
			dao.commit();
			
			httpSession.setAttribute("hadSetLoginDate",true);
		}catch(Exception e){
			dao.rollback();
			log.error(e);
		}
	}
	/**
	 * Finds when the password was last set: the newest history entry, else the newest 'Modify
	 * Personal Password' visit log entry, else defDate; query errors are logged and also lead to
	 * defDate.
	 */
	@SuppressWarnings("unchecked")
	private static Date getLastPwdDate(DAO dao,String userId,Date defDate){
		Date lastDate = null;
		try{
			Map args = MapUtils.newHashMap("user_id",userId);
			lastDate = (Date)dao.queryUnique(
					"select max(update_date) from fwcore.eip_password_history where user_id=:user_id", 
					args);
			if(lastDate==null){
				lastDate = (Date)dao.queryUnique(
						"select max(visit_date) from fwcore.eip_user_visit_url_log "
						+"where url='Modify Personal Password' and user_id=:user_id", 
						args);
			}
		}catch(Exception e){
			log.error(e);
		}
		//No password history found, fall back to the given default
		if(lastDate==null)lastDate = defDate;
		return lastDate;
	}
	/**
	 * Check need modify password
	 */
	public static Map<String,Object> checkNeedModifyPwd(DAO dao,MapBean bean){
		// Returns a map with isMustModifyPwd and, when a change is due, msg. A change is required
		// when the row flag is set, when the stored password equals the MD5 hex of the configured
		// default, or, for non-excluded users with a positive maximum age, when the password is
		// older than that many days.
		String userId = (String)bean.get("user_id");
		Map<String,Object> map = new HashMap<String,Object>();
		boolean isMustModifyPwd = (Boolean)bean.get("MUST_MODIFY_PWD");
		if(!isMustModifyPwd){
			String pwd = (String)bean.get("password");
			String defaultPwd = StringUtils.toMD5Hex(SysConf.getPasswordDefaultvalue());
			isMustModifyPwd = pwd.equals(defaultPwd);
		}
		if(isMustModifyPwd)
			map.put("msg",Labels.getLabel("eip.home.msg.mustSetNewPwd"));
		// The expiry check runs only when no change is already required, so the must-set message
		// is not overwritten.
		if(!isMustModifyPwd && !isExcluded(dao,userId)){
			long maxEffectiveDays = SysConf.getPwdMaxEffectiveDays();
			if(maxEffectiveDays>0){
				// Users with no recorded change are measured from a fixed default date, so they
				// count as expired once maxEffectiveDays have passed since it.
				Date lastDate = getLastPwdDate(dao,userId,new GregorianCalendar(2012,10,1).getTime());
				DateUtils.removeTimePart(lastDate);
				// The long literals keep the day span from overflowing; for example 90 days gives
				// 7,776,000,000 ms, beyond the int range.
				if((DateUtils.getToday().getTime()-lastDate.getTime())>maxEffectiveDays*24l*60l*60l*1000l){
					isMustModifyPwd = true;
					map.put("msg",Labels.getLabel("eip.home.msg.mustSetNewPwdDueToExpired",
							new Object[]{maxEffectiveDays}));
				}
			}
		}
		map.put("isMustModifyPwd", isMustModifyPwd);
		return map;
	}
	
	/**
	 * @param dao
	 * @param userId
	 * @return msg if cannot, null if can
	 */
	public static String canModifyPwd(DAO dao,String userId){
		// Returns a message while the password is younger than the minimum age; null when the rule
		// is off, the user is excluded, or no previous change is known.
		long minEffectiveDays = SysConf.getPwdMinEffectiveDays();
		if(minEffectiveDays>0 && !isExcluded(dao,userId)){
			Date lastDate = getLastPwdDate(dao,userId,null);
			if(lastDate==null) return null;
			DateUtils.removeTimePart(lastDate);
			// Example: with a minimum of 1 day and a change made earlier today, the time part is
			// removed from the change date and the difference stays below 86,400,000 ms, so the
			// change is refused.
			if((DateUtils.getToday().getTime()-lastDate.getTime())<minEffectiveDays*24l*60l*60l*1000l){
				return Labels.getLabel("eip.home.msg.pwdMinEffectiveDays",new Object[]{minEffectiveDays});
			}else return null;
		}else return null;
	}
	
	/**
	 * @param dao
	 * @param userId
	 * @param newPwd
	 * @param currPwd
	 * @return msg if cannot,null if can
	 * @throws SQLException 
	 */
	@SuppressWarnings("unchecked")
	public static String canSavePwd(DAO dao,String userId,String newPwd,String currPwd) throws SQLException{
		// Returns a message when newPwd repeats a recent password, null otherwise; both rules are
		// skipped for excluded users. newPwd is compared as given with the stored values, so the
		// caller must pass it in the form the history stores.
		int unrepeatableCount = SysConf.getPwdUnrepeatableCount();
		int unrepeatableDays = SysConf.getPwdUnrepeatableDays();
		boolean isExcluded = isExcluded(dao,userId);
		List<MapBean> datas = null;
		
		// Count rule: the history is read newest first with 0 and unrepeatableCount passed to the
		// query, and newPwd must match none of the returned rows.
		if(unrepeatableCount>0 && !isExcluded){
			datas = dao.query(
					"select * from fwcore.eip_password_history where user_id=:user_id order by update_date desc", 
					MapUtils.newHashMap("user_id",userId), 
					0, unrepeatableCount);
			
			if(datas.size()>0){
				for(MapBean his:datas){
					if(newPwd.equals(his.get("password")))
						return Labels.getLabel("eip.home.msg.pwdCannotRepeatByCount",
								new Object[]{unrepeatableCount});
				}
			}else{
				// With no history yet, only the current password counts as a previous one.
				if(newPwd.equals(currPwd))
					return Labels.getLabel("eip.home.msg.pwdCannotRepeatByCount",
							new Object[]{unrepeatableCount});
			}
		}
		// Day rule: any history entry updated within the last unrepeatableDays days, counted back
		// from today, blocks reuse.
		if(unrepeatableDays>0 && !isExcluded){
			Date date = DateUtils.getToday();
			DateUtils.addDate(date,unrepeatableDays*-1);
			datas = dao.query(
					"select * from fwcore.eip_password_history where user_id=:user_id and update_date>=:date", 
					MapUtils.newHashMap("user_id",userId,"date",date));
			for(MapBean his:datas){
				if(newPwd.equals(his.get("password")))
					return Labels.getLabel("eip.home.msg.pwdCannotRepeatByDays",
							new Object[]{unrepeatableDays});
			}
		}
		return null;
	}
	
	/**
	 * save password history
	 * @param dao
	 * @param user
	 * @throws SQLException 
	 */
	public static void savePwdHis(DAO dao,MapBean user) throws SQLException{
		// Appends the user's currently stored password with the present time to the history; no
		// commit is made here, so the caller commits.
		Long logId = dao.getNextSequence("fwcore.eip_password_history$id");
		MapBean bean = new MapBean();
		bean.put("PWD_HIS_ID",logId);
		bean.put("USER_ID",user.get("user_id"));
		bean.put("password",user.get("password"));
		bean.put("update_date",new Date());
		dao.create("fwcore.eip_password_history", bean);
	}
	
	/**
	 * return URL that this request map to.
	 * @throws MBeanException 
	 * @throws ReflectionException 
	 * @throws InstanceNotFoundException 
	 * @throws AttributeNotFoundException 
	 * @throws NullPointerException 
	 * @throws MalformedObjectNameException 
	 * @throws IOException 
	 */
	public static String getRedirectURL(HttpServletRequest request) 
			throws IOException, MalformedObjectNameException, NullPointerException, 
			AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
		if(BaseConf.isForceHttps());
		// Builds the absolute URL of the originally requested resource: a configured forced HTTP
		// or HTTPS wins over the request's own scheme, and the default port is left out.
		StringBuilder urlSB = new StringBuilder();
		if(BaseConf.isForceHttp()){
			int port = BaseConf.getHttpPort();
			urlSB.append("http://")
				.append(request.getServerName());
			if(port!=80) urlSB.append(':').append(port);
		}else if(BaseConf.isForceHttps()){
			int port = BaseConf.getHttpsPort();
			urlSB.append("https://")
				.append(request.getServerName());
			if(port!=443) urlSB.append(':').append(port);
		}else{
			//same with request
			String scheme = request.getScheme();
			int port = request.getServerPort();
			urlSB.append(request.getScheme()).append("://")
				.append(request.getServerName());
			if(("http".equals(scheme) && port!=80)
				|| ("https".equals(scheme) && port!=443))
				urlSB.append(':').append(port);
		}
		// The forward attributes hold the URI and query string from before the request was
		// forwarded; without a forward only the context path is used.
		String reqURI = (String)request.getAttribute(
				"javax.servlet.forward.request_uri");
		if(reqURI==null)reqURI=request.getContextPath();
		urlSB.append(reqURI);
		String qs = (String)request.getAttribute("javax.servlet.forward.query_string");
		if(qs!=null){
			urlSB.append('?').append(qs);
		}
		return urlSB.toString();
	}
	/**
	 * @param request
	 * @param out
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static void printInfo(HttpServletRequest request, JspWriter out) throws IOException {
		// Writes session attributes, request attributes and request headers as HTML lines with
		// names and values escaped; a null attribute value is printed as null.
		HttpSession session = request.getSession();
		out.println("Session Attributes:<BR/>");
		Enumeration<String> sessionAttrNames = session.getAttributeNames();
		while(sessionAttrNames.hasMoreElements()){
			String key = sessionAttrNames.nextElement();
			out.println(" . "+escapeHtml(key)+"="+escapeHtml(String.valueOf(session.getAttribute(key)))+"<BR/>");
		}
		out.println("Request Attributes:<BR/>");
		Enumeration<String> requestAttrNames = request.getAttributeNames();
		while(requestAttrNames.hasMoreElements()){
			String key = requestAttrNames.nextElement();
			out.println(" . "+escapeHtml(key)+"="+escapeHtml(String.valueOf(request.getAttribute(key)))+"<BR/>");
		}
		out.println("Request Headers:<BR/>");
		Enumeration<String> headerNames = request.getHeaderNames();
		while(headerNames.hasMoreElements()){
			String key = headerNames.nextElement();
			out.println(" . "+escapeHtml(key)+"="+escapeHtml(request.getHeader(key))+"<BR/>");
		}
	}
}
