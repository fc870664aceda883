package com.ixvito.base.servlets;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.common.bean.User;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipal;

/**
 * 入口過濾器.
 * <p>
 * Every request gets the session's locale (attribute {@link #CURR_LOCALE}, else
 * {@link #LOGIN_LOCALE}) as the current locale of {@link LocaleUtils} while it runs. For a request
 * of a logged-in user whose URI matches no ignore pattern, the session is filled from the user's
 * FWCORE.EIP_USER row: "userMB" (the row's columns the pages read), "user" ({@link User}) and
 * "isSuperManager" (SUPER_MANAGER, may be null).
 * <p>
 * Init parameter dsName names the data source of FWCORE.EIP_USER (default db_eip).
 */
public class BaseFilter implements Filter {
	private static final Logger log = LoggerFactory.getLogger(BaseFilter.class);

	private static final String CURR_LOCALE = "com.ixvito.base.servlets.BaseFilter.currLocale";
	private static final String LOGIN_LOCALE = "com.ixvito.base.servlets.BaseFilter.loginLocale";

	private static final String USER_SESSION_KEY = "user";
	private static final String USERMB_SESSION_KEY = "userMB";
	private static final String USER_IS_SUPER_MANAGER_SESSION_KEY = "isSuperManager";
	/** Columns of FWCORE.EIP_USER kept in the session as userMB. */
	private static final String[] USERMB_COLUMNS = { "user_id", "login_id", "name", "name_en", "email", "fact_id",
			"fact_no", "dept_id", "pnl_no", "is_disabled", "super_manager", "tel", "id_ghr", "sex", "is_stoppay" };

	/**
	 * CopyOnWriteArrayList lets patterns be added while request threads iterate over the list.
	 */
	private static final List<Pattern> ignoreUris = new CopyOnWriteArrayList<Pattern>();

	private String dsName = "db_eip";

	/**
	 * @param regex pattern of whole request URIs (context path included, e.g. "/eip/services/.*") that
	 *            skip the user check
	 */
	public static void addIgnoreUriRegexp(String regex) {
		ignoreUris.add(Pattern.compile(regex));
	}

	private static boolean isIgnored(String uri) {
		for (Pattern p : ignoreUris) {
			// matches() requires the whole URI to match, so "/eip/services" alone does not match
			// "/eip/services/.*".
			if (p.matcher(uri).matches()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String name = filterConfig.getInitParameter("dsName");
		if (name != null) {
			dsName = name;
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		// getSession(false) reads the locale without creating a session for anonymous requests.
		HttpSession session = request.getSession(false);
		Locale locale = null;
		if (session != null) {
			locale = (Locale) session.getAttribute(CURR_LOCALE);
			if (locale == null) {
				locale = (Locale) session.getAttribute(LOGIN_LOCALE);
			}
		}
		// The locale is null when the session has none, and it applies to this thread only.
		LocaleUtils.setCurrent(locale);
		try {
			String login = request.getRemoteUser();
			if (login != null && !isIgnored(request.getRequestURI())) {
				// getSession() creates the session if the request has none yet.
				fillSession(request.getSession(), login, request.getUserPrincipal());
			}
			chain.doFilter(servletRequest, response);
		} finally {
			// The locale is cleared in finally because container threads are reused. Otherwise the
			// next request on this thread would inherit it.
			LocaleUtils.setCurrent(null);
		}
	}

	/**
	 * Loads the user into the session unless the session already holds this login.
	 */
	private void fillSession(HttpSession session, String login, Principal principal) throws ServletException {
		MapBean userMB = (MapBean) session.getAttribute(USERMB_SESSION_KEY);
		// The stored login is compared, so a different user in the same session gets the session
		// reloaded.
		if (userMB != null && login.equals(userMB.get("login_id"))) {
			return;
		}
		MapBean row;
		try {
			DAO dao = new DAO(dsName);
			// sex is read as String, so its one-character value is not turned into a Character or
			// Boolean.
			row = dao.queryUnique("select * from fwcore.eip_user where login_id=:login_id",
					MapUtils.newHashMap("login_id", login), true, MapUtils.newHashMap("sex", String.class));
		} catch (SQLException e) {
			log.error(e);
			throw new ServletException(e);
		}
		if (row == null) {
			// A user signed on elsewhere (SSO) who has no EIP account yet: no user_id; the CAS
			// server's attributes of the user (id_ghr, email, name, name_en) serve the account request.
			userMB = new MapBean("login_id", login);
			if (principal instanceof AttributePrincipal) {
				Map<String, Object> attrs = ((AttributePrincipal) principal).getAttributes();
				Object idGhr = attrs.get("id_ghr");
				// id_ghr has to be numeric text; otherwise Long.valueOf throws and the request
				// fails.
				userMB.put("id_ghr", idGhr == null ? null : Long.valueOf(idGhr.toString()));
				userMB.put("email", attrs.get("email"));
				userMB.put("name", attrs.get("name"));
				userMB.put("name_en", attrs.get("name_en"));
			}
		} else {
			// Only USERMB_COLUMNS are kept from the row.
			userMB = row.clone(USERMB_COLUMNS);
		}
		User user = new User();
		user.setId((String) userMB.get("user_id"));
		user.setLoginId((String) userMB.get("login_id"));
		user.setName((String) userMB.get("name"));
		user.setNameEn((String) userMB.get("name_en"));
		user.setEmail((String) userMB.get("email"));
		user.setFactId((String) userMB.get("fact_id"));
		user.setFactNo((String) userMB.get("fact_no"));
		user.setDeptId((String) userMB.get("dept_id"));
		user.setPnlNo((String) userMB.get("pnl_no"));
		user.setTel((String) userMB.get("tel"));
		user.setIdGhr((Long) userMB.get("id_ghr"));
		user.setSex((String) userMB.get("sex"));
		user.setDisabled((Boolean) userMB.get("is_disabled"));
		session.setAttribute(USER_SESSION_KEY, user);
		session.setAttribute(USERMB_SESSION_KEY, userMB);
		// This is null for a user without an EIP row and may be null in the row as well.
		session.setAttribute(USER_IS_SUPER_MANAGER_SESSION_KEY, userMB.get("super_manager"));
		log.debug("session {} filled for {}", session.getId(), login);
	}
}
