/*
 * Hooks a ZK application's lifecycle. At startup it stores an empty user list under the app
 * attribute "users" and sets up background files. At shutdown it stamps a logout time for each
 * listed user, clears the list and deletes every CF_SYS- setting. When a session ends it saves
 * that session's opened-window string per server name and drops the user's CF_SYS settings. After
 * each page is composed it adds a favicon link once. Every database step runs inside its own
 * Scope, commits on success, and rolls back and logs on failure.
 */
package com.ixvito.eip.zk.listener;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.sql.Scope;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.zk.util.BgUtils;

import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.sys.PageCtrl;
import org.zkoss.zk.ui.util.Initiator;
import org.zkoss.zk.ui.util.InitiatorExt;
import org.zkoss.zk.ui.util.RequestInterceptor;
import org.zkoss.zk.ui.util.SessionCleanup;
import org.zkoss.zk.ui.util.WebAppCleanup;
import org.zkoss.zk.ui.util.WebAppInit;

/**
 * Do some initialization once for application
 * 
 * 
 */
public class EIPListener implements WebAppInit, WebAppCleanup, SessionCleanup, RequestInterceptor, Initiator, InitiatorExt {
	private static final Logger log = LoggerFactory.getLogger(EIPListener.class);
	/**
	 * Session attribute key whose string value is saved to eip_user_setting when the session ends.
	 */
	private static final String OPENED_WINS = "com.ixvito.eip.HomePageV2.openedWins";

	/**
	 * App Init
	 */
	public void init(WebApp app) throws Exception {
		initWebApp(app);
	}
	
	/**
	 * WebApp Init
	 * @param app
	 * @throws Exception
	 */
	private void initWebApp(WebApp app) throws Exception {
		log.debug("Web App Init");
		// Vector methods are synchronized; cleanupWebApp later walks this list to stamp logout
		// times.
		app.setAttribute("users", new Vector<MapBean>());
		BgUtils.initBgFile(app.getServletContext());
	}
	
	/**
	 * App Clean
	 */
	public void cleanup(WebApp app) throws Exception {
		cleanupWebApp(app);
	}
	
	/**
	 * WebApp Clean
	 * @param app
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void cleanupWebApp(WebApp app) throws Exception {						
		// The Scope owns the DAO's resources; the finally block releases it even when a step
		// throws.
		Scope scope = new Scope();
		try {
			DAO dao = DaoUtils.getDAD(scope);
			try {
				Vector<MapBean> users = (Vector<MapBean>) app.getAttribute("users");
				// If init never stored the list, an empty one is stored so the loop simply does
				// nothing.
				if (users == null) {
					users = new Vector<MapBean>();
					app.setAttribute("users", users);
				}
				for (MapBean user : users) {						
					// Runs one update per user, and all of them are committed together; any
					// failure rolls back every stamp and skips the clear, leaving the list intact.
					dao.execute("update fwcore.eip_user set last_logout_date=:now where user_id=:userId", MapUtils.newHashMap(
							"userId", user.get("user_id"), 
							"now", new Date()));					
				}
				dao.commit();
				// Cleared only after a successful commit.
				users.clear();
			} catch (Exception e) {
				if (dao != null) dao.rollback();
				log.error(e);
			}
						
			try {			
				// A separate transaction, so it runs even if the logout stamps failed; it removes
				// rows for all users whose names begin with CF_SYS-.
				final String SQL = "delete from fwcore.eip_user_setting where var_name like 'CF_SYS-%'";			
				int count = (int) dao.execute(SQL, null);
				log.debug("delete cf count:{}", count);
				dao.commit();
			} catch (Exception e) {
				dao.rollback();
				log.error(e);
			}
		} finally {
			scope.finalize();
			scope = null;
		}
	}
		
	/**
	 * on session clean up
	 */
	public void cleanup(Session session) throws Exception {
		cleanupSession(session);
	}
	
	/**
	 * on session clean up
	 * @param session
	 * @throws Exception
	 */
	private void cleanupSession(Session session) throws Exception {
		// Sessions without userMB, or whose user has no user_id, write nothing.
		MapBean user = (MapBean) session.getAttribute("userMB");
		if (user != null) {
			String userId = (String) user.get("user_id");
			if (userId == null) {
				return;
			}
			// Keyed by host, e.g. server name eip.local gives OPENED_WINS_eip.local, so each host
			// name keeps its own saved windows per user.
			final String domainVarNm = new StringBuilder()
					.append("OPENED_WINS_")
					.append(session.getServerName())
					.toString();
			Map args = MapUtils.newHashMap(
					"user_id", userId, 
					"domainVarNm", domainVarNm);		
			Scope scope = new Scope();
			try {
				DAO dao = DaoUtils.getDAD(scope);
				try {
					String openedWins = (String) session.getAttribute(OPENED_WINS);
					log.debug("on session clean up - openedWins=" + openedWins);
					if (openedWins != null) {
						// Strips every literal ,"EW":1, e.g. {"a":1,"EW":1} becomes {"a":1}.
						openedWins = openedWins.replaceAll(",\"EW\":1", "");
						// Creates a non-public row when none exists; otherwise it reuses the
						// queried row, so other columns keep their values, and updates it by
						// USER_ID and VAR_NAME.
						MapBean bean = (MapBean) dao.queryUnique(
								"select * from fwcore.eip_user_setting where user_id=:user_id and var_name=:domainVarNm", args);
						if (bean == null) {
							bean = new MapBean();
							bean.put("USER_ID", userId);
							bean.put("VAR_NAME", domainVarNm);
							bean.put("VALUE", openedWins);
							bean.put("IS_PUBLIC", false);
							dao.create("fwcore.eip_user_setting", bean);
						} else {
							bean.put("VALUE", openedWins);
							dao.update("fwcore.eip_user_setting", bean, new String[]{"USER_ID", "VAR_NAME"});
						}
					}
					
					// Runs even when no window string exists; the pattern CF_SYS% has no hyphen,
					// so it matches more names than the shutdown delete. The upsert and this
					// delete commit or roll back together.
					dao.execute("delete fwcore.eip_user_setting where user_id=:userId \tand var_name like 'CF_SYS%' ", 
							MapUtils.newHashMap("userId", userId));
					dao.commit();
				} catch (Exception e) {
					dao.rollback();
					log.error(e);
				}
			} finally {
				scope.finalize();
				scope = null;
			}
		}
	}
			
	/**
	 * This method is invoke when the request is to be processed.
	 */
	public void request(Session session, Object request, Object response) {
	}

	@Override
	public void doInit(Page page, Map<String, Object> arg) throws Exception { }

	/**
	 * With context path /eip it adds <link rel='icon' href='/eip/login/img/logo/favicon.ico' />,
	 * but skips the link when the head tags already mention favicon.ico, so repeated calls add no
	 * duplicates.
	 */
	@Override
	public void doAfterCompose(Page page, Component[] comps) throws Exception {
		final String FAVICON_ICO = "favicon.ico";
		PageCtrl ctrl = (PageCtrl) page;		
		if (ctrl != null) {
			String beforeHeadTags = ctrl.getBeforeHeadTags();
			if (!beforeHeadTags.contains(FAVICON_ICO)) {
				String contextPath = Executions.getCurrentHttpServletRequest().getContextPath();
				ctrl.addBeforeHeadTags(new StringBuilder()
						.append("<link rel='icon' href='")
						.append(contextPath)
						.append("/login/img/logo/")
						.append(FAVICON_ICO)
						.append("' />")
						.toString());
			}
		}
	}

	/**
	 * Returns false, so the exception is not swallowed here.
	 */
	@Override
	public boolean doCatch(Throwable ex) throws Exception {		
		return false;
	}

	@Override
	public void doFinally() throws Exception { }
}
