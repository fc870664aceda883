package com.ixvito.base.zk.zul;

import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zk.ui.util.ConventionWires;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.common.bean.User;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.eip.restws.EipWS;
import com.ixvito.eip.util.DaoUtils;

/**
 * Base of the program's windows.
 * <ul>
 * <li>The constructor takes the log-in data from the session: {@link #userMB} ("userMB"),
 * {@link #user} ("user") and {@link #isSuperManager} ("isSuperManager"); all are null/false when
 * nobody is logged in (log-in pages).</li>
 * <li>A program page (the default) looks up its program: the enabled menu of EIP_SYS_MENU whose URL
 * (relative to its system's context path) is the longest prefix of the page path; it sets
 * {@link #sysId} and {@link #sysMenuId}. When one is found the page's first window asks
 * EipWS checkPermission, as a client page does: the visit is recorded, and the window is not
 * created unless the logged-in user may access the program.</li>
 * <li>{@link #afterCompose()} wires the fellows into the fields of the same name and adds the
 * forwards of the onXxx$id methods (ZK ConventionWires).</li>
 * </ul>
 */
public class Window extends org.zkoss.zul.Window implements AfterCompose {
	private static final long serialVersionUID = 1L;
	/**
	 * Desktop attribute key: once it is set, later windows of the same desktop skip the permission
	 * check.
	 */
	private static final String PROGRAM_CHECKED = Window.class.getName() + ".programChecked";

	protected Session session;
	/** The logged-in user's EIP_USER row (session "userMB"), null when nobody is logged in. */
	protected MapBean userMB;
	/** The logged-in user (session "user"). */
	protected User user;
	/** Whether the logged-in user is a super manager (session "isSuperManager"). */
	protected boolean isSuperManager;
	/** The system of this program page, null when the page is no program. */
	protected String sysId;
	/** The menu of this program page, null when the page is no program. */
	protected String sysMenuId;

	/** A program page: looks up its program and checks the permission. */
	public Window() {
		this(true, true);
	}

	/**
	 * @param programPage false for a page that is no program (nothing is looked up or checked)
	 */
	public Window(boolean programPage) {
		this(programPage, true);
	}

	/**
	 * @param programPage whether the page looks up its program (sysId, sysMenuId)
	 * @param checkPermission whether a program found must be permitted to the logged-in user
	 */
	public Window(boolean programPage, boolean checkPermission) {
		Execution exec = Executions.getCurrent();
		// Kept for canAccess, which sends the id of the native HTTP session.
		session = exec.getSession();
		userMB = (MapBean) session.getAttribute("userMB");
		user = (User) session.getAttribute("user");
		// Gives false when the attribute is missing or is not Boolean.TRUE.
		isSuperManager = Boolean.TRUE.equals(session.getAttribute("isSuperManager"));
		// With nobody logged in (log-in pages), there is no lookup or check, and sysId and
		// sysMenuId stay null.
		if (programPage && userMB != null) {
			findProgram(exec, checkPermission);
		}
	}

	private void findProgram(Execution exec, boolean checkPermission) {
		Desktop desktop = exec.getDesktop();
		String path = desktop.getRequestPath();
		// A desktop with no request path is treated as no program, so nothing is looked up.
		if (path == null || path.length() == 0) {
			return;
		}
		try {
			DAO dao = DaoUtils.getDAD(null);
			// The system's context path must end with the current context path. Ordering by URL
			// length puts the longest prefix first: for path /hr/emp/list.zul, the menu /hr/emp/
			// wins over /hr/.
			MapBean menu = dao.queryUnique("SELECT M.SYS_MENU_ID, M.SYS_ID FROM FWCORE.EIP_SYS_MENU M"
					+ " JOIN FWCORE.EIP_SYSTEM S ON S.SYS_ID=M.SYS_ID"
					+ " WHERE M.IS_DISABLED='N' AND S.CONTEXT_PATH LIKE '%'||:contextPath"
					+ " AND M.URL IS NOT NULL AND :path LIKE M.URL||'%'"
					+ " ORDER BY LENGTH(M.URL) DESC",
					MapUtils.newHashMap("contextPath", exec.getContextPath(), "path", path));
			// No enabled menu covers the path, so the page is no program and there is no check.
			if (menu == null) {
				return;
			}
			// Set before the check, so the fields hold the program even when the check is skipped.
			sysId = (String) menu.get("SYS_ID");
			sysMenuId = (String) menu.get("SYS_MENU_ID");
			// once a desktop: the page's own window, not its modals and nested windows
			if (checkPermission && desktop.setAttribute(PROGRAM_CHECKED, Boolean.TRUE) == null
					&& !canAccess(exec, exec.getContextPath() + path)) {
				// setAttribute returns the previous value, so only the first window of a desktop
				// runs canAccess. When access is refused, this throws and the window is not
				// created.
				throw new UiException(Labels.getLabel("base.msg.noPermission"));
			}
		} catch (SQLException e) {
			// A failed lookup stops the window from being created, just as a refusal does.
			throw new UiException(e);
		}
	}

	/**
	 * The permission check of the client pages (EipWS checkPermission), which also counts the visit
	 * and writes the visit log.
	 */
	private boolean canAccess(Execution exec, String url) {
		// The current locale is put back in finally, whatever the web service call does to it.
		Locale locale = LocaleUtils.getCurrent();
		try {
			// userMB is non-null here, because findProgram runs only for a logged-in user. The
			// session cast assumes a servlet container.
			JSONObject in = new JSONObject().put("userId", userMB.get("user_id")).put("url", url)
					.put("sessionId", ((HttpSession) session.getNativeSession()).getId())
					.put("remoteIpInfo", exec.getRemoteAddr()).put("writeMenuLog", true).put("writeUrlLog", true);
			// A reply without canAccess counts as refused, since optBoolean then gives false. A
			// reply that is not JSON throws JSONException.
			return new JSONObject(new EipWS().checkPermission(in.toString())).optBoolean("canAccess");
		} catch (JSONException e) {
			throw new UiException(e);
		} finally {
			LocaleUtils.setCurrent(locale);
		}
	}

	/** Wires the fellows into fields and adds the forwards of the onXxx$id methods. */
	public void afterCompose() {
		// Fellows exist by now, because afterCompose runs after the children are composed.
		ConventionWires.wireVariables(this, this);
		ConventionWires.addForwards(this, this);
	}

	/**
	 * Called by ZK when the window is created (after afterCompose); a subclass overrides it to fill
	 * the window.
	 */
	public void onCreate() throws Exception {
	}
}
