/*
 * Floating, sizable window that shows one menu entry's page inside an Iframe. loadMenuPage
 * resolves the entry's URL against its system's context path and appends the query string.
 * loadPage then stores the final URL in the session under a fresh numeric key and points the frame
 * at a redirector with that key. Window events (maximize, minimize, size, move, z-index, close,
 * page loaded) are reposted as onXxxEipWindow events to the HomePageV2Window set through
 * setMainWin. Whether the window was maximized before a minimize is tracked through the isMax
 * attribute and isMaxedBeforeMined, so restoreVisible can put it back.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.Div;
import com.ixvito.base.zk.zul.Iframe;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.util.DaoUtils;

import java.sql.SQLException;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.MaximizeEvent;
import org.zkoss.zk.ui.event.MinimizeEvent;
import org.zkoss.zk.ui.event.ZIndexEvent;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zk.ui.util.ConventionWires;
import org.zkoss.zul.Window;

public class EipWindow extends Window implements AfterCompose {
	private static final Logger log = LoggerFactory.getLogger(EipWindow.class);
	/**
	 * The default winType 0 is TYPE_HELP, which makes loadMenuPage use help_path and skip the
	 * program toolbar.
	 */
	static final int TYPE_HELP = 0;
	static final int TYPE_PROG = 1;
	static final int TYPE_SYS_ACCORDION = 2;
	static final int TYPE_SYS_TREE1 = 3;
	static final int TYPE_SYS_TREE2 = 4;
	int winType;
	/** 窗口初始大小 */
	private String w;
	private String h;
	/**
	 * Read by restoreVisible to decide whether a restored window becomes maximized again; set by
	 * onMinimize, and by onMaximize while minimized.
	 */
	private boolean isMaxedBeforeMined = true;
	/**
	 * While true, loadPage does nothing until loadDeferedPage clears the flag on a focused
	 * restore.
	 */
	private boolean isDefer = false;
	private MLMapBean menu;
	private MLMapBean entity;
	private String entityId;
	private String qString;
	boolean isEmailWin = false;
	private HomePageV2Window mainWin;
	String uri;
	/**
	 * Pages load only while frm has a parent; APWindow attaches one in its constructor.
	 */
	Iframe frm;
	Div progCodeDiv;
	Div progHelpDiv;
	Div progContactDiv;
	Div refreshDiv;
	Label progCodeLbl;
	Session session;
	private MapBean user;
	String userId;
	DAO dao;

	public EipWindow() {
		try {
			// A failure to obtain the DAO surfaces as a UiException, which aborts construction.
			dao = DaoUtils.getDAD(null);
		} catch (SQLException e) {
			throw new UiException(e);
		}
		session = Executions.getCurrent().getSession();
		// Requires a current execution whose session holds userMB with a user_id; without it
		// construction throws.
		user = (MapBean) session.getAttribute("userMB");
		userId = (String) user.get("user_id");
		setBorder("normal");
		setMaximizable(true);
		setMinimizable(true);
		setSizable(true);
		setClosable(true);
		doOverlapped();
	}

	@Override
	public void afterCompose() {
		// Wires child components whose ids match fields such as progCodeLbl into those fields, and
		// binds the onClick$xxx handlers; non-help windows depend on this in loadMenuPage.
		ConventionWires.wireVariables(this, this);
		ConventionWires.addForwards(this, this);
	}

	public void onCreate() {
		// Captures the initial width and height for getW and getH.
		setWH();
	}

	public void setDefer(boolean isDefer) {
		this.isDefer = isDefer;
	}

	private void setWH() {
		log.debug("w={},h={}", getWidth(), getHeight());
		w = getWidth();
		h = getHeight();
	}

	String getW() {
		return w;
	}

	String getH() {
		return h;
	}

	MLMapBean getCurrMenu() {
		return menu;
	}

	String getQueryString() {
		return qString;
	}

	void loadMenuPage(MLMapBean menu, String qString, boolean deferCloseWest) throws SQLException {
		loadMenuPage(menu, qString);
	}

	void loadMenuPage(MLMapBean menu, String qString) throws SQLException {
		this.menu = menu;
		this.qString = qString;
		// Help windows skip the program toolbar, so their divs and label need not be wired.
		if (winType != TYPE_HELP) {
			String progCode = (String) menu.get("prog_code");
			if (StringUtils.isBlank(progCode)) {
				progCodeLbl.setValue(null);
			} else {
				progCodeLbl.setValue('#' + progCode);
			}
			log.debug(new StringBuilder("loadMenuPage progCode:").append(progCode).toString());
			// The help div is shown only when the entry has a help_path.
			progHelpDiv.setVisible(!StringUtils.isBlank((String) menu.get("help_path")));
			progContactDiv.setVisible(true);
			refreshDiv.setVisible(true);
		}
		// Without an attached frame, only the fields and toolbar are updated: no URL, title or
		// load event.
		if (frm.getParent() != null) {
			if (winType == TYPE_HELP) {
				this.uri = (String) menu.get("help_path");
			} else {
				this.uri = (String) menu.get("url");
			}
			MLMapBean system = (MLMapBean) dao.queryUnique("select * from fwcore.eip_system where sys_id=:sys_id", menu, true, null, MLMapBean.class);
			// Relative paths get the system context path, and a context path starting with '/' is
			// prefixed with '/..'. Example: context_path /hr and url /a.zul give /../hr/a.zul.
			if (uri.startsWith("/") || uri.startsWith(".")) {
				String menuContextPath = (String) system.get("context_path");
				StringBuilder url = new StringBuilder();
				if (menuContextPath.startsWith("/")) {
					url.append("/..");
				}
				url.append(menuContextPath).append(uri);
				uri = url.toString();
			}
			if (qString != null) {
				// If the URL already has a query, every '?' in qString becomes '&': /a.zul?x=1
				// plus ?y=2 gives /a.zul?x=1&y=2. A '?' at index 0 does not count.
				if (uri.indexOf("?") > 0) {
					qString = qString.replace('?', '&');
				}
				uri += qString;
			}
			loadPage();
			StringBuilder titleSB = new StringBuilder();
			if (winType == TYPE_HELP) {
				titleSB.append('[').append(Labels.getLabel("eip.home.btn.progHelp")).append(']').append(' ');
			}
			// The title is the system name, " - ", then the menu name, e.g. HR - Leave; help
			// windows prefix the bracketed help label.
			titleSB.append(system.get("name*")).append(new char[] { ' ', '-', ' ' }).append(this.menu.get("name*"));
			String title = titleSB.toString();
			setCaptionLabel(title);
			// If a btnInIndex button is set as an attribute on this window, its label follows the
			// title.
			Button btnInIndex = (Button) getAttribute("btnInIndex");
			if (btnInIndex != null) {
				btnInIndex.setLabel(title);
			}
			// 发布窗口加载完成事件
			Events.postEvent("onEipWindowLoadPage", mainWin, this);
		}
	}

	void loadPage() {
		// Nothing loads without a uri, while deferred, or before the window is attached to a
		// desktop.
		if (uri == null) {
			return;
		}
		if (isDefer) {
			return;
		}
		Desktop desktop = getDesktop();
		if (desktop == null) {
			return;
		}
		String newUri;
		// desktopId is inserted as the first parameter: /x.zul?a=1 on desktop d5 becomes
		// /x.zul?desktopId=d5&a=1.
		int pos = uri.indexOf('?');
		if (pos < 0) {
			newUri = new StringBuilder(uri).append("?desktopId=").append(desktop.getId()).toString();
		} else {
			newUri = new StringBuilder(uri.substring(0, pos)).append("?desktopId=").append(desktop.getId()).append('&').append(uri.substring(pos + 1)).toString();
		}
		long key = System.currentTimeMillis();
		String keyStr = null;
		// Starting from the current millis, subtracts this object's identity hash until the key is
		// unused in the session, so another window's stored URL is not overwritten.
		do {
			key -= System.identityHashCode(this);
			keyStr = String.valueOf(key);
		} while (session.hasAttribute(keyStr));
		// The full URL stays in the session on the server; the frame only receives the key.
		session.setAttribute(keyStr, newUri);
		log.debug("newUri={}", newUri);
		frm.setSrc(new StringBuilder("/eip/home/redirector.jsp?v=").append(keyStr).toString());
	}

	private void loadDeferedPage() {
		// The flag is cleared before loading, so a deferral leads to at most one load.
		if (isDefer) {
			isDefer = false;
			loadPage();
		}
	}

	public MLMapBean getEntity() {
		return entity;
	}

	/** 取得 EipWindow 的唯一 ID */
	public String getEntityId() {
		return entityId;
	}

	public void setEntity(MLMapBean entity) {
		this.entity = entity;
		// The id falls back from sys_menu_id to mod_id to sys_id, and is null when all three are
		// absent.
		String entityId = (String) entity.get("sys_menu_id");
		if (entityId == null) {
			entityId = (String) entity.get("mod_id");
		}
		if (entityId == null) {
			entityId = (String) entity.get("sys_id");
		}
		this.entityId = entityId;
	}

	MLMapBean getMenu() {
		return menu;
	}

	void setMainWin(HomePageV2Window mainWin) {
		this.mainWin = mainWin;
	}

	HomePageV2Window getMainWin() {
		return mainWin;
	}

	void setCaptionLabel(String label) {
		log.debug(label);
		getCaption().setLabel(label);
	}

	public void onClick$progCodeDiv() {
		// Each toolbar click forwards the clicked div and the current menu to the main window, and
		// does nothing before a menu is loaded.
		if (menu != null) {
			Events.postEvent("onShowProgCode", mainWin, new Object[] { progCodeDiv, menu });
		}
	}

	public void onClick$progHelpDiv() {
		if (menu != null) {
			Events.postEvent("onShowProgHelp", mainWin, new Object[] { progHelpDiv, menu });
		}
	}

	public void onClick$progContactDiv() {
		if (menu != null) {
			Events.postEvent("onShowProgContact", mainWin, new Object[] { progContactDiv, menu });
		}
	}

	public void onClick$refreshDiv() {
		// Refresh reruns loadPage, which stores a new session key and reloads the frame.
		loadPage();
	}

	public void onMaximize(MaximizeEvent event) {
		log.debug("onMaximize max={},min={},visible={}", isMaximized(), isMinimized(), isVisible());
		log.debug("w={},h={},ew={},eh={}", getWidth(), getHeight(), event.getWidth(), event.getHeight());
		// A maximize while minimized only records the state for restoreVisible; otherwise isMax is
		// set when isMaximized still reports false.
		if (isMinimized()) {
			isMaxedBeforeMined = true;
		} else {
			if (!isMaximized()) {
				setAttribute("isMax", true);
			}
		}
		Events.postEvent("onMaximizeEipWindow", mainWin, this);
	}

	public void onMinimize(MinimizeEvent event) {
		log.debug("onMinimize max={},min={},visible={},getWidth={}", isMaximized(), isMinimized(), isVisible(), (getWidth()));
		Boolean isMaxInThread = (Boolean) getAttribute("isMax");
		// True only when onMaximize set isMax since the last restore.
		isMaxedBeforeMined = isMaxInThread != null && isMaxInThread;
		Events.postEvent("onMinimizeEipWindow", mainWin, this);
	}

	void restoreVisible(boolean focus) {
		// Clears the flag so that a later minimize starts from the restored state.
		removeAttribute("isMax");
		if (isMinimized()) {
			setMinimized(false);
			// Maximized state is restored once: the flag is reset before setMaximized.
			if (isMaxedBeforeMined) {
				log.debug("before setMaximized");
				isMaxedBeforeMined = false;
				setMaximized(true);
			}
		}
		// Only a focused restore loads a deferred page and brings the window to the front.
		if (focus) {
			loadDeferedPage();
			setTopmost();
		}
	}

	public void onSize() {
		// Size and move clamp the position first, so the main window receives the corrected
		// geometry.
		fixPosition();
		setWH();
		log.debug("onSize");
		Events.postEvent("onSizeEipWindow", mainWin, this);
	}

	public void onMove() {
		fixPosition();
		log.debug("onMove");
		Events.postEvent("onMoveEipWindow", mainWin, this);
	}

	/**
	 * 設置窗口位置
	 */
	private void fixPosition() {
		// Maximized windows are pinned to the origin.
		if (isMaximized()) {
			setTop("0px");
			setLeft("0px");
			return;
		}
		// 移动时保持在范围内
		try {
			// A top or left without px reads as 0; the width may be a percentage of the desktop's
			// w attribute.
			int newTop = getPxSize(getTop(), null);
			int newLeft = getPxSize(getLeft(), null);
			int desktopW = getDesktopSize("w");
			int desktopH = getDesktopSize("h");
			int width = getPxSize(getWidth(), "w");
			if (newTop < 0) {
				setTop("0px");
			}
			// Example: on a 1200x800 desktop with a width of 300, top is kept at or below 760 and
			// left between -250 and 1170, so part of the window stays reachable.
			if (newTop > desktopH - 40) {
				setTop(new StringBuilder(String.valueOf(desktopH - 40)).append("px").toString());
			}
			if (newLeft < 50 - width) {
				setLeft(new StringBuilder(String.valueOf(50 - width)).append("px").toString());
			}
			if (newLeft > desktopW - 30) {
				setLeft(new StringBuilder(String.valueOf(desktopW - 30)).append("px").toString());
			}
		} catch (NumberFormatException ex) {
			String msg = StringUtils.format("fixPosition occured error, top:{}, left:{}, width:{}, height:{}, desktopW:{}, desktopH:{}", getTop(), getLeft(), getWidth(), getHeight(), getDesktop().getAttribute("w"), getDesktop().getAttribute("h"));
			log.error(ex, msg);
		}
	}

	/** 依桌面(calculation)屬性 w 或 h 值 */
	private int getDesktopSize(String key) {
		// The desktop's w and h attributes must be Integers; an absent one counts as 0.
		if (getDesktop().getAttribute(key) != null) {
			return (Integer) getDesktop().getAttribute(key);
		} else {
			return 0;
		}
	}

	/** 依桌面(w/h)尺寸換算 px 值 */
	private int getPxSize(String length, String key) {
		// Example: 300px gives 300; with key w and a desktop width of 1200, 50% gives 600. A value
		// without px gives 0 when key is null or the desktop size is unknown.
		if (length.indexOf("px") > 0) {
			return Integer.parseInt(length.replaceAll("px", ""));
		} else if (key == null) {
			return 0;
		} else {
			int desktopPx = getDesktopSize(key);
			if (desktopPx > 0) {
				double percent = Double.parseDouble(length.replaceAll("%", ""));
				return (int) (desktopPx * percent / 100);
			} else {
				return 0;
			}
		}
	}

	public void onClose() {
		// The main window is notified before detaching; detach runs only while the window is still
		// on a page.
		Events.postEvent("onCloseEipWindow", mainWin, this);
		if (getPage() != null) {
			this.detach();
		}
	}

	@Override
	protected void setWidthDirectly(String width) {
		// 忽略 0px 的寬度
		if (!"0px".equals(width)) {
			super.setWidthDirectly(width);
		}
	}

	@Override
	protected void setHeightDirectly(String height) {
		if (!"0px".equals(height)) {
			super.setHeightDirectly(height);
		}
	}

	public void onZIndex(ZIndexEvent event) {
		log.debug("onZIndex");
		Events.postEvent("onZIndexEipWindow", mainWin, this);
	}
}
