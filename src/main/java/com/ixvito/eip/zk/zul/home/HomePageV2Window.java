/*
 * Runs the portal home page, a desktop that hosts EipWindow child windows inside eipWindowLayerDIV
 * and keeps a popup index with one button row per window. winZIndex holds the z-order, with index
 * 0 as the current top window. Each open, activate, minimize, move, resize or close updates that
 * list and the index. It then writes the whole layout as JSON to a session attribute. On creation
 * the constructor seeds the session from the user's stored settings, onCreate echoes
 * onEchoAfterCreate to rebuild the saved windows, and onClearBusy finishes setup. Timer, logout,
 * contact, code and help handlers share the same popups and DAO.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.conf.BaseConf;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.LocaleUtils;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.ObjectUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.util.BaseLabels;
import com.ixvito.base.zk.util.Labels;
import com.ixvito.base.zk.zul.Basebutton;
import com.ixvito.base.zk.zul.Button;
import com.ixvito.base.zk.zul.Div;
import com.ixvito.base.zk.zul.Grid;
import com.ixvito.base.zk.zul.Hlayout;
import com.ixvito.base.zk.zul.Image;
import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.Link;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Messagebox;
import com.ixvito.base.zk.zul.Popup;
import com.ixvito.base.zk.zul.Style;
import com.ixvito.base.zk.zul.Vlayout;
import com.ixvito.base.zk.zul.Window;
import com.ixvito.eip.bean.MLMapBean;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.MenuUrlEncoder;
import com.ixvito.eip.util.PermissionUtils;
import com.ixvito.eip.zk.util.BgUtils;
import com.ixvito.eip.zk.util.MenuUtils;
import com.ixvito.eip.zk.zul.admin.ShutdownNoticeWindow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.util.Clients;

public class HomePageV2Window extends Window {
	private final static Logger log = LoggerFactory.getLogger(HomePageV2Window.class);
	/**
	 * Session key for the JSON layout of open windows; written by storeWinsInfoToSession, read by
	 * restoreWinsFromSession, and seeded from the database by the constructor on the first build.
	 */
	private final static String OPENED_WINS = "com.ixvito.eip.HomePageV2.openedWins";
	/**
	 * Session key for a Boolean user setting; the constructor sets it to true when the user has no
	 * stored value.
	 */
	final static String AUTO_CLOSE_MENU = "com.ixvito.eip.HomePageV2.autoCloseMenu";
	/**
	 * Session key for a Boolean that decides whether a first build restores the saved windows; it
	 * defaults to true like the close setting.
	 */
	private final static String AUTO_RESTORE_MENU = "com.ixvito.eip.HomePageV2.autoRestoreMenu";
	/**
	 * The only id for which getHelpBean builds a bean; help windows opened from the help button
	 * carry it as sys_menu_id.
	 */
	final static String HELP_MENU_ID = "eipHelp01";
	private Button startButton;
	private Button showDeskButton;
	private Button winsIndexButton;
	private Button usersButton;
	private Button shutdownNoticeBtn;
	private Button helpButton;
	private Popup mainMenuPopup;
	private Popup winsIndexPopup;
	private Popup msgPopup;
	private Popup shutdownPopup;
	private Popup usersPopup;
	private Grid usersGrid;
	private Label usernameLabel;
	private Label shutdownNoticeLbl;
	private Label shutdownDetailLbl1;
	private Label shutdownDetailLbl2;
	private Div eipWindowLayerDIV;
	private Div noWinsDiv;
	private Vlayout winsIndexDiv;
	private Window helpWin;
	private Label maxWinMsgLbl;
	private Button serverTypeButton;
	private Label titleLbl;
	private Image bgImg;
	/**
	 * Z-order of open windows: new and activated windows go to index 0 and minimized ones move to
	 * the end. storeWinsInfoToSession saves in this order, and restore replays it.
	 */
	private final List<EipWindow> winZIndex = new ArrayList<EipWindow>();
	private DAO dao;
	/**
	 * False only between a first build and onClearBusy; while false, windows opened during a
	 * restore are deferred and minimized instead of shown.
	 */
	private boolean isNeedToShowRestoredWin = false;
	/**
	 * True only while restoreWinsFromSession runs; it stops per-window session writes and, with
	 * the flag above, forces deferred minimized windows.
	 */
	private boolean isRestoringWin = false;

	/**
	 * Reads the user's settings from the database only when the session has no saved layout yet,
	 * meaning the first build after login. Any exception is logged and the page still builds with
	 * whatever attributes were set before it.
	 */
	public HomePageV2Window() {
		super(false, false);
		try {
			dao = DaoUtils.getDAD(null);
			// 登入時(第一次建立此頁面)才從DB載入使用者設定
			String openedWins = (String) session.getAttribute(OPENED_WINS);
			log.debug("<init>openedWins={}", openedWins);
			if (openedWins == null) {
				// 有做過離開此頁面(例如切換子系統）才需要還原開啟的視窗
				isNeedToShowRestoredWin = false;// 等呼叫onEchoAfterCreate時才顯示
				String userId = (String) userMB.get("user_id");
				// Per-server layout key, e.g. server name host1 gives OPENED_WINS_host1, so each
				// domain can keep its own saved windows.
				String domainVarNm = new StringBuilder("OPENED_WINS_").append(session.getServerName()).toString();
				List<MapBean> userOtherSettingDatas = dao
						.query("SELECT us.var_name,trim(us.value) as value FROM FWCORE.eip_user_setting US WHERE US.USER_ID=:userId AND us.var_name in ('AUTO_CLOSE_MENU','AUTO_RESTORE_MENU','OPENED_WINS',:domainVarNm)",
								MapUtils.newHashMap("userId", userId, "domainVarNm", domainVarNm));
				MapBean openWinBean = null;
				MapBean openWinDomainBean = null;
				// var_name is matched ignoring case, and a value counts as true only when it is
				// exactly "Y".
				for (MapBean setting : userOtherSettingDatas) {
					if ("AUTO_CLOSE_MENU".equalsIgnoreCase((String) setting.get("var_name"))) {
						boolean b = "Y".equals(setting.get("value"));
						session.setAttribute(AUTO_CLOSE_MENU, b);
					} else if ("AUTO_RESTORE_MENU".equalsIgnoreCase((String) setting.get("var_name"))) {
						boolean b = "Y".equals(setting.get("value"));
						session.setAttribute(AUTO_RESTORE_MENU, b);
					} else if ("OPENED_WINS".equalsIgnoreCase((String) setting.get("var_name"))) {
						openWinBean = setting;
					} else if (domainVarNm
							.equalsIgnoreCase((String) setting.get("var_name"))) {
						openWinDomainBean = setting;
					}
				}
				// A missing row means the setting is on, so later unboxing of these attributes
				// finds a value.
				if (!session.hasAttribute(AUTO_CLOSE_MENU)) {
					session.setAttribute(AUTO_CLOSE_MENU, true);
				}
				if (!session.hasAttribute(AUTO_RESTORE_MENU)) {
					session.setAttribute(AUTO_RESTORE_MENU, true);
				}
				// A layout saved for this server name takes precedence over the generic
				// OPENED_WINS row; with neither, the attribute stays null.
				if (openWinDomainBean != null) {
					session.setAttribute(OPENED_WINS, openWinDomainBean.get("value"));
				} else if (openWinBean != null) {
					session.setAttribute(OPENED_WINS, openWinBean.get("value"));
				}
			} else {
				// 目前有開啟首頁所以還原開啟的視窗時會立刻顯示
				isNeedToShowRestoredWin = true;
			}

		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Without a logged-in user the page builds nothing. Otherwise it creates the main menu popup,
	 * fills the name and user count, applies the domain background and title, and defers the rest
	 * to an echo.
	 */
	public void onCreate() {
		if (super.userMB == null) {
			return;
		}
		mainMenuPopup = (Popup) Executions.createComponent("cp:com/ixvito/eip/zk/zul/home/MainIconMenuPopup.zul", this,
				null);
		resetUserName();
		resetConcurrentUsers();

		// Home page background
		String domain = Executions.getCurrent().getServerName();
		String bgStyle = BgUtils.getBgStyleInHome(domain);
		if (bgStyle != null) {
			// The default image is removed only when BgUtils returns a style for this domain; the
			// style is then attached to the page.
			bgImg.detach();
			Style style = new Style();
			style.setContent(bgStyle);
			style.setPage(getPage());
		}
		String title = (String) getRoot().getAttribute("title");
		if (title != null) {
			titleLbl.setValue(title);
		}
		// Echoing makes onEchoAfterCreate run in a following request, after this page has reached
		// the client.
		Events.echoEvent("onEchoAfterCreate", this, null);
	}

	public void onEchoAfterCreate() throws SQLException {
		setVisible(true);
		// When returning to the page the windows are always restored; on a first build they are
		// restored only if the user's auto-restore setting is on.
		if (isNeedToShowRestoredWin) {
			restoreWinsFromSession();
		} else if ((Boolean) session.getAttribute(AUTO_RESTORE_MENU)) {
			restoreWinsFromSession();
		}
		// Another echo clears the busy state only after the restored windows have been sent.
		Events.echoEvent("onClearBusy", this, null);
	}

	public void onClearBusy() {
		Clients.clearBusy();
		// 要在首頁完全顯示後，切換子系統或還原視窗才會顯示
		isNeedToShowRestoredWin = true;
		// showStartMsg gets 0 when no window is open and 1 when all are minimized; nothing is
		// called when at least one window is showing.
		if (!winZIndex.isEmpty()) {
			boolean hasVisibleWin = false;
			for (EipWindow win : winZIndex) {
				if (!win.isMinimized()) {
					hasVisibleWin = true;
					break;
				}
			}
			if (!hasVisibleWin) {
				// 有開視窗但全部最小化
				Clients.evalJavaScript("showStartMsg(1);");
			}
		} else {
			Clients.evalJavaScript("showStartMsg(0);");
		}
		checkShutdownNotice();
		// 顯示伺服器類型
		if (SysConf.getServerType() != 'F') {
			serverTypeButton.setLabel(Labels.getLabel("eip.home.title.serverType" + SysConf.getServerType()));
			serverTypeButton.setVisible(true);
		}
	}

	public void resetUserName() {
		if (usernameLabel != null) {
			usernameLabel.setValue((Object) userMB.get("name"));
		}
	}

	/**
	 * Shows the size of the application-wide "users" Vector and widens the button 9px per
	 * character plus 33, e.g. 120 users gives 3 characters and width:60px.
	 */
	public void resetConcurrentUsers() {
		if (usersButton != null) {
			WebApp app = super.session.getWebApp();
			@SuppressWarnings("unchecked")
			Vector<MapBean> users = (Vector<MapBean>) app.getAttribute("users");
			if (users != null) {
				usersButton.setLabel(String.valueOf(users.size()));
				int c = usersButton.getLabel().length();
				usersButton.setStyle(new StringBuilder("width:").append(9 * c + 33).append("px;").toString());
			}
		}
	}

	public void onClick$usersButton(ForwardEvent forwardEvent) {
		MouseEvent event = (MouseEvent) forwardEvent.getOrigin();
		log.debug("onClick$usersButton,keys={}", event.getKeys());
		// Ctrl+Alt+Shift with left click
		if (event.getKeys() == 263) {
			WebApp app = super.session.getWebApp();
			@SuppressWarnings("unchecked")
			Vector<MapBean> users = (Vector<MapBean>) app.getAttribute("users");
			if (users != null) {
				// Sorting a new list leaves the order of the shared application Vector untouched;
				// rows are ordered by login_id ignoring case.
				List<MapBean> list = new ArrayList<MapBean>(users);
				Collections.sort(list, new Comparator<MapBean>() {
					public int compare(MapBean o1, MapBean o2) {
						return ((String) o1.get("login_id")).compareToIgnoreCase((String) o2.get("login_id"));
					}
				});
				ListModelList model = new ListModelList(list);
				usersGrid.setModel(model);
				usersPopup.open(usersButton, "left_of_bottom");
			}
		}
	}

	/**
	 * The timer keeps the user count and the shutdown notice current without a page reload.
	 */
	public void onTimer$timer() {
		resetConcurrentUsers();
		checkShutdownNotice();
	}

	/**
	 * Reads the notice from the servlet context and shows the button only when beforeShutdown says
	 * so. The labels change only in that case, and the second detail is cleared when the memo is
	 * blank. Errors go to a message box.
	 */
	private void checkShutdownNotice() {
		try {
			HttpSession httpSession = (HttpSession) super.session.getNativeSession();
			ShutdownNoticeWindow.NoticeVO bean = ShutdownNoticeWindow.getNoticeVO(false,
					httpSession.getServletContext());
			boolean isShowShutdownNotice = ShutdownNoticeWindow.beforeShutdown(bean);
			if (isShowShutdownNotice) {
				String showdownPeriod = ShutdownNoticeWindow.getShutdownPeriod(bean);
				String msgTitle = Labels.getLabel("eip.home.msg.shutdownNoticeShort", showdownPeriod);
				shutdownNoticeBtn.setLabel(msgTitle);
				shutdownDetailLbl1.setValue(showdownPeriod);
				if (StringUtils.isBlank(bean.getMemo())) {
					shutdownDetailLbl2.setValue(null);
				} else {
					String msgDetail2 = Labels.getLabel("eip.home.msg.shutdownNotice2", bean.getMemo());
					shutdownDetailLbl2.setValue(msgDetail2);
				}
			}
			shutdownNoticeBtn.setVisible(isShowShutdownNotice);
		} catch (Exception e) {
			Messagebox.error(log, e);
		}
	}

	public void onClick$startButton() {
		mainMenuPopup.open(startButton, "left_of_bottom");
	}

	public void onClick$settingsDiv() {
		String uri = "cp:com/ixvito/eip/zk/zul/home/UserSettingWindow.zul";
		Window win = (Window) Executions.createComponent(uri, this, null);
		try {
			win.doModal();
		} catch (Exception e) {
			Messagebox.error(log, e);
		}
	}

	public void onClick$winsIndexButton(ForwardEvent event) {
		Button btn = (Button) event.getOrigin().getTarget();
		// The "no windows" hint shows only when the z-order list is empty; each row is then
		// resized so the hflex buttons fit the opened popup.
		noWinsDiv.setVisible(winZIndex.isEmpty());
		winsIndexPopup.open(btn, "left_of_bottom");
		for (Object comp : winsIndexDiv.getChildren()) {
			Clients.resize((Component) comp);
		}
	}

	public void onClick$showDeskButton() {
		// Only the minimized flag changes here; the highlight afterwards depends on whether the
		// top window still counts as visible.
		for (EipWindow win : winZIndex) {
			win.setMinimized(true);
		}
		highlightCurrBtnOnIndex();
	}

	public void onClick$helpButton(ForwardEvent event) {
		try {
			MLMapBean bean = getHelpBean(HELP_MENU_ID);
			// Help opens as window type 0 with a fixed maximized geometry and no over-limit
			// message.
			openEipWindow(bean, 0, "5%", "10%", "80%", "90%", true, false, null, null, false);
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Builds an in-memory bean for the help entry only: labels in three locales plus the picture
	 * and sys_id of the system serving the current context path. Any other id gives null, which
	 * restore treats as not found.
	 */
	private MLMapBean getHelpBean(String id) throws SQLException {
		if (HELP_MENU_ID.equals(id)) {
			MLMapBean bean = new MLMapBean();
			String sysPath = Executions.getCurrent().getContextPath();
			MapBean sys = DaoUtils.getSystemByContextPath(dao, sysPath);
			bean.putAsInitial("sys_menu_id", HELP_MENU_ID);
			bean.putAsInitial("help_path", "/eip/help/help.zul");
			bean.putAsInitial("name_zh_tw", Labels.getLabel(Locale.TAIWAN, "eip.home.label.onlineHelp"));
			bean.putAsInitial("name_en", Labels.getLabel(Locale.ENGLISH, "eip.home.label.onlineHelp"));
			bean.putAsInitial("name_vi_vn", Labels.getLabel(LocaleUtils.VI, "eip.home.label.onlineHelp"));
			bean.putAsInitial("pic_path", sys.get("pic_path"));
			bean.putAsInitial("sys_id", sys.get("sys_id"));
			return bean;
		} else {
			return null;
		}
	}

	public void onOpenEipWindow(ForwardEvent event) throws SQLException {
		log.debug("onOpenEipWindow");
		Component menu = event.getOrigin().getTarget();
		// The clicked menu item carries its bean and window type as component attributes.
		MLMapBean menuBean = (MLMapBean) menu.getAttribute("bean");
		Integer eipWindowType = (Integer) menu.getAttribute("eipWindowType");
		openEipWindow(menuBean, eipWindowType, true);
	}

	/**
	 * Uses the default geometry of 10% offset, 80% size, maximized and not minimized.
	 */
	EipWindow openEipWindow(MLMapBean bean, int eipWindowType, boolean showOverMsg) throws SQLException {
		return openEipWindow(bean, eipWindowType, "10%", "10%", "80%", "80%", true, false, null, null, showOverMsg);
	}

	/**
	 * Type 0 reuses an open window with the same sys_menu_id and returns null. Other types count
	 * open windows whose entity id equals the bean's sys_id, sys_menu_id or mod_id, against
	 * MAX_WINDOW, which defaults to 1. At the limit the first match in z-order is brought forward
	 * and returned. Example: MAX_WINDOW 2 with two SYS01 windows open gives count 2, so no new
	 * window is made.
	 */
	EipWindow openEipWindow(MLMapBean bean, int eipWindowType, String top, String left, String width, String height,
							boolean isMax, boolean isMin, String currMenuId, String qString, boolean showOverMsg) throws SQLException {
		EipWindow win = null;
		// 檢查是否已達到最大數量
		Integer maxWin = (Integer) bean.get("MAX_WINDOW");
		int maxWinCount = maxWin == null ? 1 : maxWin.intValue();
		int count = 0;
		boolean maxed = false;
		// Check EIP help window
		if (eipWindowType != 0) {
			for (EipWindow w : winZIndex) {
				if (bean != null && w.getEntity() != null) {
					if (ObjectUtils.equalsAny(w.getEntityId(), bean.get("sys_id"), bean.get("sys_menu_id"),
							bean.get("mod_id"))) {
						count++;
						if (win == null) {
							win = w;
						}
					}
					// Windows without an entity are skipped, so they neither count nor stop the
					// loop.
					if (count >= maxWinCount) {
						maxed = true;
						break;
					}
				}
			}
		} else {
			for (EipWindow w : winZIndex) {
				if (bean != null && w.getEntity() != null && ObjectUtils.equals(w.getEntityId(), bean.get("sys_menu_id"))) {
					w.restoreVisible(true);
					return null;
				}
			}
		}
		if (maxed) {
			// The matched window is activated only if it is not already the visible top window.
			if (win != winZIndex.get(0) || win.isMinimized()) {
				Button btnInIndex = (Button) win.getAttribute("btnInIndex");
				clickAPButton(btnInIndex, true);
			}
			if (showOverMsg) {
				maxWinMsgLbl.setValue(Labels.getLabel("eip.home.msg.winCountOver", maxWinCount));
				Clients.evalJavaScript("showMaxWinMsg();");
			}
		} else {
			// 0.help 1.prog 3.sys
			if (eipWindowType == 0) {
				win = (EipWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/home/HelpWindow.zul",
						eipWindowLayerDIV, null);
			} else if (eipWindowType == 1) {
				win = (EipWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/home/ProgWindow.zul",
						eipWindowLayerDIV, null);
			} else if (eipWindowType == 3) {
				win = (EipWindow) Executions.createComponent("cp:com/ixvito/eip/zk/zul/home/SysTree1Window.zul",
						eipWindowLayerDIV, null);
			} else {
				// Types other than 0, 1 and 3 create nothing and leave the menu popup open.
				return null;
			}
			win.winType = eipWindowType;
			// During a first-build restore the new window is deferred here and minimized below,
			// whatever geometry was saved.
			if (isRestoringWin && !isNeedToShowRestoredWin) {
				win.setDefer(true);
			}

			// Help and program windows load their page now; system windows restore a page only
			// when a current menu id was saved.
			if (win.winType == 0 || win.winType == 1) {
				win.setMainWin(this);
				win.setEntity(bean);
				win.loadMenuPage(bean, null);
			} else if (win.winType == 3) {
				win.setMainWin(this);
				win.setEntity(bean);
				if (currMenuId != null) {
					SysWindow syswin = (SysWindow) win;
					syswin.restorePage(currMenuId, qString);
				}
			}
			win.setWidth(width);
			win.setHeight(height);
			win.setTop(top);
			win.setLeft(left);
			win.setMaximized(isMax);
			win.setMinimized(isMin);

			if (isRestoringWin && !isNeedToShowRestoredWin) {
				win.setMinimized(true);
			}

			log.debug("open menu {},tp={},w={},h={},top={},left={},max={},min={},cm={}", bean.get("name*"),
					eipWindowType, win.getWidth(), win.getHeight(), win.getTop(), win.getLeft(), win.isMaximized(),
					win.isMinimized(), currMenuId);
			eipWindowLayerDIV.appendChild(win);
			// The new window becomes the top of the z-order before its index row is made, so the
			// highlight falls on it.
			winZIndex.add(0, win);
			addToIndex(win, false);
		}
		if (mainMenuPopup != null) {
			mainMenuPopup.close();
		}
		return win;
	}

	/**
	 * Each index row is an Hlayout holding a button that forwards to onClickExistedButton and a
	 * close button that passes the window to onCloseEipWindowByXbtnOnIndex. The "btnInIndex"
	 * attribute links a window to its button, and the rest of the class finds rows through it. A
	 * row's position in winsIndexDiv is the SQ value saved to the session.
	 */
	private void addToIndex(EipWindow win, boolean focus) {
		log.debug("addToIndex");
		Button btn = new Button();
		btn.setLabel(win.getCaption().getLabel());
		btn.setImage(MenuUtils.getMenuIconPath(win.getEntity()));
		log.debug("btn imag={}", btn.getImage());
		btn.setAttribute("win", win);
		btn.addForward("onClick", this, "onClickExistedButton");
		btn.setHflex("1");

		Hlayout layer = new Hlayout();
		layer.setSpacing("0px");
		layer.setParent(winsIndexDiv);
		btn.setHflex("1");
		btn.setParent(layer);

		Basebutton xbtn = new Basebutton("close");
		xbtn.setBigSize(false);
		xbtn.setTooltiptext(BaseLabels.getButtonLabelOfClose());
		xbtn.setParent(layer);
		xbtn.addForward("onClick", this, "onCloseEipWindowByXbtnOnIndex", win);

		win.setAttribute("btnInIndex", btn);
		// With focus, the activation path stores the layout itself; otherwise it is stored here,
		// except during a restore, which writes nothing until the end.
		if (focus) {
			clickAPButton(btn, focus);
		} else {
			highlightCurrBtnOnIndex();
			if (!isRestoringWin) {
				storeWinsInfoToSession();
			}
		}
		// The index button label is the count of open windows.
		winsIndexButton.setLabel(String.valueOf(winZIndex.size()));
	}

	private void clickAPButton(Button btn, boolean focus) {
		EipWindow win = (EipWindow) btn.getAttribute("win");
		// Shows the window and then moves it to the front of the z-order, which also refreshes the
		// highlight and the session.
		win.restoreVisible(focus);
		whenEipWindowTopMost(win);
	}

	/**
	 * Clears the style of every indexed button, then marks the top window's button yellow only
	 * when that window is visible.
	 */
	private void highlightCurrBtnOnIndex() {
		if (winZIndex.size() > 0) {
			// Unhighlight all buttons
			for (EipWindow win : winZIndex) {
				Button previousBtn = (Button) win.getAttribute("btnInIndex");
				if (previousBtn != null) {
					previousBtn.setStyle(null);
				}
			}
			// highlight current button
			EipWindow win = winZIndex.get(0);
			if (win.isVisible()) {
				Button btn = (Button) win.getAttribute("btnInIndex");
				if (btn != null) {
					btn.setStyle("color:yellow;");
				}
			}
		}
	}

	public void onClickExistedButton(ForwardEvent event) {
		log.debug("onClickExistedButton {}", event.getOrigin().getTarget());
		Button btn = (Button) event.getOrigin().getTarget();
		EipWindow win = (EipWindow) btn.getAttribute("win");
		log.debug("win.top={},left={},w={},h={},max={},min={},visible={}", win.getTop(), win.getLeft(), win.getWidth(),
				win.getHeight(), win.isMaximized(), win.isMinimized(), win.isVisible());
		// Clicking the button of the window already visible on top only closes the popup.
		if (winZIndex.size() > 0 && (win != winZIndex.get(0) || !win.isVisible())) {
			clickAPButton(btn, true);
		}
		winsIndexPopup.close();
	}

	public void onZIndexEipWindow(Event event) {
		// Sent by a child window when it comes to the front; the event data is the window itself.
		EipWindow win = (EipWindow) event.getData();
		whenEipWindowTopMost(win);
	}

	private void whenEipWindowTopMost(EipWindow win) {
		// Removing before inserting keeps each window in the list once.
		winZIndex.remove(win);
		winZIndex.add(0, win);
		highlightCurrBtnOnIndex();
		if (!isRestoringWin) {
			storeWinsInfoToSession();
		}
	}

	public void onMaximizeEipWindow(Event event) {
		storeWinsInfoToSession();
	}

	public void onMinimizeEipWindow(Event event) {
		EipWindow win = (EipWindow) event.getData();
		// win may be restored.
		if (win.isMinimized()) {
			winZIndex.remove(win);
			winZIndex.add(win);
			win = winZIndex.get(0);
			highlightCurrBtnOnIndex();
		}
		storeWinsInfoToSession();
	}

	public void onSizeEipWindow(Event event) {
		storeWinsInfoToSession();
	}

	public void onMoveEipWindow(Event event) {
		storeWinsInfoToSession();
	}

	public void onEipWindowLoadPage() {
		storeWinsInfoToSession();
	}

	public void onCloseEipWindowByXbtnOnIndex(Event event) {
		EipWindow win = (EipWindow) event.getData();
		// Detaches the window first and then runs the same bookkeeping as a close sent by the
		// window itself.
		win.detach();
		onCloseEipWindow(event);
		if (winZIndex.isEmpty()) {
			winsIndexPopup.close();
		} else {
			// 因為onCloseEipWindow會顯示另一個視窗，所以index會重新顯示。
			winsIndexPopup.focus();
		}
	}

	/**
	 * Drops the window from the z-order and removes its whole Hlayout row. It then activates the
	 * new top window and saves the layout. The count label changes only when the window had an
	 * index button.
	 */
	public void onCloseEipWindow(Event event) {
		log.debug("onCloseEipWindow");
		EipWindow win = (EipWindow) event.getData();
		Button btnInIndex = (Button) win.getAttribute("btnInIndex");
		log.debug("before remove - winZIndex count={}", winZIndex.size());
		winZIndex.remove(win);
		log.debug("after remove - winZIndex count={}", winZIndex.size());
		if (btnInIndex != null) {
			btnInIndex.getParent().detach();
			winsIndexButton.setLabel(String.valueOf(winZIndex.size()));
		}
		// code below must behind winZIndex.remove(win) statement
		if (winZIndex.size() > 0) {
			// 關閉上一個視窗時，激活之前被遮到的一個。
			btnInIndex = (Button) winZIndex.get(0).getAttribute("btnInIndex");
			if (btnInIndex != null) {
				clickAPButton(btnInIndex, true);
			}
		}
		storeWinsInfoToSession();
	}

	public void onClick$logoutButton() {
		// With SSO the user confirms and on OK the session is invalidated and the browser goes to
		// the SSO logout URL followed by a service URL. That URL is the session "url" attribute
		// or, if absent, one built from the request; without SSO the plain /logout page is used.
		if (SysConf.isSSOAuth()) {
			Messagebox.confirm(Labels.getLabel("eip.home.msg.confirmLogoutSSO"),
					new String[] { Labels.getLabel("eip.home.btn.logoutAllSys") }, true, new EventListener() {
						public void onEvent(Event event) throws Exception {
							org.zkoss.zul.Messagebox.Button rtn = (org.zkoss.zul.Messagebox.Button) event.getData();
							if (rtn == org.zkoss.zul.Messagebox.Button.OK) {
								String serviceUrl = (String) Executions.getCurrentHttpServletRequest().getSession()
										.getAttribute("url");
								if (serviceUrl == null) {
									HttpServletRequest request = Executions.getCurrentHttpServletRequest();
									String scheme = request.getScheme();
									int port = request.getServerPort();
									StringBuilder sb = new StringBuilder(scheme).append("://")
											.append(request.getServerName());
									if (("http".equals(scheme) && port != 80) || ("https".equals(scheme) && port != 443)) {
										sb.append(":").append(port);
									}
									sb.append(BaseConf.getEipContextPath());
									serviceUrl = sb.toString();
								}
								// 清除session
								Executions.getCurrent().getDesktop().getSession().invalidate();
								// 登出所有SSO系統
								Executions.sendRedirect(new StringBuilder(String.valueOf(SysConf.getSSOLogoutUrl()))
										.append(serviceUrl).toString());
							}
						}
					});
		} else {
			Executions.sendRedirect("/logout");
		}
	}

	/**
	 * Event data is an array of the anchor component and the program bean. A second request while
	 * the code popup is showing is ignored. The first child is reused when it is a Label,
	 * otherwise the popup content is replaced; a blank prog_code shows as the name followed by a
	 * bare colon.
	 */
	public void onShowProgCode(Event event) {
		if (msgPopup.isVisible() && "code".equals(msgPopup.getAttribute("type"))) {
			return;
		}
		msgPopup.setAttribute("type", "code");
		Object[] eventData = (Object[]) event.getData();
		Component comp = (Component) eventData[0];
		MLMapBean bean = (MLMapBean) eventData[1];
		Label lbl = null;
		String code = (String) bean.get("prog_code");
		if (StringUtils.isBlank(code)) {
			code = "";
		}
		if (msgPopup.getFirstChild() instanceof Label) {
			lbl = (Label) msgPopup.getFirstChild();
			lbl.setValue(bean.get("name*") + ":" + code);
		} else {
			msgPopup.getChildren().clear();
			lbl = new Label(bean.get("name*") + ":" + code);
			lbl.setParent(msgPopup);
		}
		msgPopup.open(comp, "left_of_bottom");
	}

	/**
	 * Shares msgPopup with the code view, using the "type" attribute to tell the two apart. The
	 * same bean reopens the popup without querying again. Otherwise the list of users linked to
	 * the bean's sys_id through ctc_sys_id is rebuilt, sorted by name.
	 */
	public void onShowProgContact(Event event) throws SQLException {
		log.debug("msgPopup.isVisible={}", msgPopup.isVisible());
		if (msgPopup.isVisible() && "contact".equals(msgPopup.getAttribute("type"))) {
			return;
		}
		msgPopup.setAttribute("type", "contact");
		Object[] eventData = (Object[]) event.getData();
		Component comp = (Component) eventData[0];
		MLMapBean bean = (MLMapBean) eventData[1];
		Div div = null;
		if (msgPopup.getFirstChild() instanceof Div) {
			div = (Div) msgPopup.getFirstChild();
			MLMapBean oldBean = (MLMapBean) div.getAttribute("bean");
			if (ObjectUtils.equals(bean, oldBean)) {
				msgPopup.open(comp, "left_of_bottom");
				return;
			}
			div.getChildren().clear();
		} else {
			msgPopup.getChildren().clear();
			div = new Div();
			div.setParent(msgPopup);
		}
		div.setAttribute("bean", bean);
		List<MapBean> sysCtcs = dao
				.query("select u.* from fwcore.eip_role_user ru inner join fwcore.eip_user u on u.user_id=ru.user_id where ru.ctc_sys_id=:sys_id order by u.name", bean);
		if (!sysCtcs.isEmpty()) {
			for (MapBean eipUser : sysCtcs) {
				Div lineDiv = new Div();
				lineDiv.setParent(div);
				String tel = (String) eipUser.get("tel");
				// A blank phone is left out, so the line shows just the name and colon; e.g. phone
				// 123 gives "TEL 123,".
				tel = StringUtils.isBlank(tel) ? "" : new StringBuilder("TEL ").append(tel).append(",").toString();
				String name = (String) eipUser.get("name");
				String email = (String) eipUser.get("email");
				new Label(new StringBuilder(String.valueOf(name)).append("：").append(tel).toString()).setParent(lineDiv);
				new Link(email, new StringBuilder("mailto:").append(email).toString()).setParent(lineDiv);
			}
		} else {
			new Label(Labels.getLabel("eip.home.msg.progContactNotFound")).setParent(div);
		}
		msgPopup.open(comp, "left_of_bottom");
	}

	public void onShowProgHelp(Event event) throws SQLException {
		Object[] eventData = (Object[]) event.getData();
		MLMapBean bean = (MLMapBean) eventData[1];
		// A program's help opens as type 0 and, unlike the help button, not maximized.
		openEipWindow(bean, 0, "5%", "10%", "80%", "90%", false, false, null, null, false);
	}

	/**
	 * Passes cf to every other SysTree1Window showing the same system id; exceptWin is skipped.
	 */
	void onChangeCF(String sysId, MapBean cf, SysTree1Window exceptWin) {
		for (EipWindow win : winZIndex) {
			if (win == exceptWin) {
				continue;
			}
			if (win instanceof SysTree1Window && ObjectUtils.equals(sysId, win.getEntityId())) {
				SysTree1Window sysWin = (SysTree1Window) win;
				sysWin.setCF(cf);
			}
		}
	}

	/**
	 * 把開啟的視窗資訊存到session屬性，讓切換子系統到別的首頁後，重新回到此首頁時能恢復開啟的視窗。
	 */
	private void storeWinsInfoToSession() {
		// One object per window in z-order, with keys id, SQ for the index row position, TP type,
		// T, L, W, H geometry, CM current menu, QS and EW for the query string, and MX or MN.
		// Example: {"id":"SYS01","SQ":0,"TP":3,"T":"10%","L":"10%","W":"80%","H":"80%","MX":1}.
		JSONArray json = new JSONArray();
		for (EipWindow win : winZIndex) {
			Button btn = (Button) win.getAttribute("btnInIndex");
			// SQ follows the order of rows in the index, which can differ from the z-order.
			int seq = winsIndexDiv.getChildren().indexOf(btn.getParent());
			try {
				JSONObject data = new JSONObject();
				// The object is added before it is filled, so a failing put still leaves its
				// earlier keys in the array.
				json.put(data);
				data.put("id", win.getEntityId());
				data.put("SQ", seq);
				data.put("TP", win.winType);
				data.put("T", win.getTop());
				data.put("L", win.getLeft());
				data.put("W", win.getW());
				data.put("H", win.getH());
				if (win.getCurrMenu() != null) {
					data.put("CM", win.getCurrMenu().get("sys_menu_id"));
					if (win.getQueryString() != null) {
						data.put("QS", win.getQueryString());
						// 只有寄件匣窗需要紀錄此資訊
						data.put("EW", win.isEmailWin ? 1 : 0);
					}
				}
				// A window that is both maximized and minimized records only MX.
				if (win.isMaximized()) {
					data.put("MX", 1);
				} else if (win.isMinimized()) {
					data.put("MN", 1);
				}
			} catch (JSONException e) {
				log.error(e);
			}
		}
		String openedWins = json.toString();
		log.debug("store to session - openedWins=" + openedWins);
		session.setAttribute(OPENED_WINS, openedWins);
	}

	/**
	 * Parses the saved layout, either an array or an object keyed by id. It resolves each id to a
	 * bean and drops entries that cannot be found, are not permitted, or exceed the limits. It
	 * opens the rest in reverse so the first entry ends on top, restores the index row order from
	 * SQ, and then handles any pending "qString" deep link.
	 */
	@SuppressWarnings("unchecked")
	private void restoreWinsFromSession() throws SQLException {
		isRestoringWin = true;
		String openedWins = (String) session.getAttribute(OPENED_WINS);
		log.debug("restoring wins - openedWins=" + openedWins);
		if (!StringUtils.isBlank(openedWins)) {
			List<String> ids = new ArrayList<String>();
			List<JSONObject> infos = new ArrayList<JSONObject>();
			try {
				// A leading '[' marks the array layout; anything else is read as an object whose
				// keys are the window ids.
				if (openedWins.charAt(0) == '[') {
					JSONArray wins = new JSONArray(openedWins);
					for (int i = 0; i < wins.length(); i++) {
						JSONObject jsonObj = wins.getJSONObject(i);
						String id = jsonObj.getString("id");
						ids.add(id);
						infos.add(jsonObj);
					}
				} else {
					JSONObject json = new JSONObject(openedWins);
					Iterator<?> itr = json.keys();
					while (itr.hasNext()) {
						String id = (String) itr.next();
						ids.add(id);
						infos.add(json.getJSONObject(id));
					}
				}
			} catch (JSONException e) {
				log.error(e);
				// A parse error can leave one id without its info, e.g. 3 ids and 2 infos removes
				// index 2, so both lists stay paired by position.
				for (int i = ids.size() - 1; i >= infos.size(); i--) {
					ids.remove(i);
				}
			}
			Map<String, MLMapBean> beans = new HashMap<String, MLMapBean>();
			Map<String, Integer> winCountMap = new HashMap<String, Integer>();
			List<MLMapBean> userSystems = (List<MLMapBean>) session.getAttribute("userSystems");
			// The index moves on only when an entry is kept; each removal shifts the next entry
			// into position i.
			for (int i = 0; i < ids.size();) {
				String id = ids.get(i);
				MLMapBean bean = beans.get(id);
				// Beans are cached per id, so an id saved several times is queried once.
				if (bean == null) {
					try {
						// SYSMENU is tested before SYS because such ids also start with SYS.
						if (id.startsWith("SYSMENU")) {
							bean = (MLMapBean) dao.queryUnique(
									"select * from fwcore.eip_sys_menu where sys_menu_id=:sys_menu_id",
									MapUtils.newHashMap("sys_menu_id", id), true, null, MLMapBean.class);
						} else if (id.startsWith("SYS")) {
							bean = (MLMapBean) dao.queryUnique("select * from fwcore.eip_system where sys_id=:sys_id",
									MapUtils.newHashMap("sys_id", id), true, null, MLMapBean.class);
						} else if (id.startsWith("MODU")) {
							bean = (MLMapBean) dao.queryUnique("select * from fwcore.eip_module where mod_id=:mod_id",
									MapUtils.newHashMap("mod_id", id), true, null, MLMapBean.class);
						} else {
							bean = getHelpBean(id);
						}
						// A missing row is turned into an exception so the catch below drops the
						// entry.
						if (bean == null) {
							throw new NullPointerException("Cannot find menu,system,or module:" + id);
						}
						beans.put(id, bean);
					} catch (Exception e) {
						log.error(e);
						ids.remove(i);
						infos.remove(i);
						continue;
					}
				}
				JSONObject data = infos.get(i);
				boolean needCheckPermission = true;
				if (bean != null) {
					String sysId = null;
					String menuId = null;
					// "SYSMENU" ids also start with "SYS", so they are excluded here and handled
					// by the SYSMENU branch below, which uses the bean's own system and menu ids.
					if (id.startsWith("SYS") && !id.startsWith("SYSMENU")) {
						sysId = id;
						menuId = data.optString("CM", null);
						Boolean isPublic = (Boolean) dao.queryUnique(
								"select is_public from fwcore.eip_sys_menu where sys_menu_id=:sys_menu_id",
								MapUtils.newHashMap("sys_menu_id", menuId), true,
								MapUtils.newHashMap("is_public", Boolean.class));
						// 公開程式不需檢查權限
						needCheckPermission = isPublic == null ? true : !isPublic.booleanValue();
					} else if (id.startsWith("SYSMENU")) {
						sysId = (String) bean.get("sys_id");
						menuId = (String) bean.get("sys_menu_id");
						Boolean isPublic = (Boolean) bean.get("is_public");
						if (Boolean.TRUE.equals(isPublic)) {
							needCheckPermission = false;
						}
					} else if (id.startsWith("MODU")) {
					}
					// Only entries with both a system and a menu id are checked, so module and
					// help entries and system windows without a saved menu pass.
					if (sysId != null && menuId != null) {
						if (needCheckPermission) {
							boolean hasPermission = PermissionUtils.checkPermission(dao, sysId, menuId, userMB);
							if (!hasPermission) {
								log.debug("no permission:sysId={},menuId={}", sysId, menuId);
								ids.remove(i);
								infos.remove(i);
								continue;
							}
						}
					}
				}
				// A missing TP counts as a system window; only system windows face the per-id
				// limit, the userSystems list and the site-domain check.
				int winType = data.optInt("TP", 3);
				if (winType == 3) {
					int count = winCountMap.containsKey(id) ? winCountMap.get(id) : 0;
					Integer maxWin = (Integer) bean.get("MAX_WINDOW");
					int maxWinCount = maxWin == null ? 1 : maxWin.intValue();
					// A null SITE_DOMAIN allows every server; otherwise the server name must be in
					// the comma list, e.g. "a,b" allows server b.
					String siteDomain = StringUtils.trimToNull((String) bean.get("SITE_DOMAIN"));// null:all site can view
					String[] siteDomains = siteDomain == null ? null
							: StringUtils.splitAndTrim(siteDomain, ",");// may be "a,b,c"
					boolean domainOK = siteDomain == null
							? true
							: ArrayUtils.contains(siteDomains, session.getServerName());
					// Example: with MAX_WINDOW unset the limit is 1, so a second saved entry for
					// the same system is dropped.
					if (userSystems.contains(bean) && count < maxWinCount && domainOK) {
						count++;
						winCountMap.put(id, count);
					} else {
						ids.remove(i);
						infos.remove(i);
						continue;
					}
				}
				i++;
			}
			EipWindow[] winIndex = new EipWindow[ids.size()];
			// Opening backwards matters because openEipWindow puts each window at the front, so
			// the first saved entry ends on top as it was saved.
			for (int idx = ids.size() - 1; idx >= 0; idx--) {
				try {
					String id = ids.get(idx);
					MLMapBean bean = beans.get(id);
					if (bean == null) {
						// Cannot find menu,system,or module
						log.error(new NullPointerException("Cannot find " + id));
						continue;
					}
					JSONObject data = infos.get(idx);
					// A missing SQ falls back to the entry's position, and a value outside the
					// array is ignored.
					int seq = data.optInt("SQ", idx);// NVL(SQ)
					int winType = data.optInt("TP", 3);// NVL(TP)
					String top = data.optString("T", "10%");
					String left = data.optString("L", "10%");
					String width = data.optString("W", "80%");
					String height = data.optString("H", "80%");
					String currMenuId = data.optString("CM", null);
					String qString = null;
					// A saved query string is used only when EW marks the window as one that needs
					// it.
					boolean isEmailWin = data.optInt("EW", 0) > 0;
					if (isEmailWin) {
						qString = data.optString("QS", null);
					}
					boolean isMax = data.optInt("MX", 0) > 0;
					boolean isMin = data.optInt("MN", 0) > 0;
					EipWindow win = openEipWindow(bean, winType, top, left, width, height, isMax, isMin, currMenuId,
							qString, false);
					if (seq >= 0 && seq < winIndex.length) {
						winIndex[seq] = win;
					}
				} catch (Exception e) {
					log.error(e);
				}
			}
			// Rows with a saved SQ slot are appended first in slot order, then any remaining rows
			// in their earlier order.
			List<Component> btns = new ArrayList<Component>();
			btns.addAll(winsIndexDiv.getChildren());
			winsIndexDiv.getChildren().clear();
			for (EipWindow win : winIndex) {
				if (win != null) {
					Button btn = (Button) win.getAttribute("btnInIndex");
					winsIndexDiv.appendChild(btn.getParent());
					btns.remove(btn.getParent());
				}
			}
			for (Component layer : btns) {
				winsIndexDiv.appendChild(layer);
			}
		}
		// Cleared before the deep link, so a window opened below is shown normally and its change
		// is stored.
		isRestoringWin = false;
		String qString = (String) session.getAttribute("qString");
		if (qString != null) {
			// Removed at once so the deep link is handled a single time.
			session.removeAttribute("qString");
			MLMapBean menu = null;
			String apQueryString = null;
			try {
				// {設計給別的APP使用的參數網址}?{平台參數網址}
				int pos = qString.indexOf("?");
				if (pos < 0) {
					pos = qString.indexOf("&");
				}
				String menuId = null;
				if (pos < 0) {
					menuId = qString;
				} else {
					menuId = qString.substring(0, pos);
					// 平台參數網址
					apQueryString = qString.substring(pos);
				}
				// Without the m= prefix no menu id is taken and nothing is opened.
				if (menuId.startsWith("m=")) {
					menuId = menuId.substring(2);
				} else {
					// other parameter
					menuId = null;
				}
				log.debug("menuId={},apQueryString={},qString={}", menuId, apQueryString, qString);
				if (menuId != null) {
					menuId = MenuUrlEncoder.decode(menuId);
					// An open window already showing the same menu with the same query string is
					// brought forward instead of opening another.
					for (EipWindow win : winZIndex) {
						// 檢查menu和queryString
						menu = win.getMenu();
						log.debug("win menu={}?{}", win.getMenu(), win.getQueryString());
						if (menu != null && menu.get("sys_menu_id").equals(menuId)
								&& ObjectUtils.equals(apQueryString, win.getQueryString())) {
							win.restoreVisible(true);
							return;
						}
					}
					menu = (MLMapBean) dao.queryUnique("select * from fwcore.eip_sys_menu where sys_menu_id=:sys_menu_id",
							MapUtils.newHashMap("sys_menu_id", menuId), true, null, MLMapBean.class);
					// A menu without a url is a folder, so it is logged and nothing opens.
					if (StringUtils.isBlank((String) menu.get("url"))) {
						log.error("The 'm' parameter point to a folder, not a program:{}", menu.get("name*"));
						return;
					}
					// 公開程式不需檢查權限
					Boolean isPublic = (Boolean) menu.get("is_public");
					if (isPublic == null || !isPublic.booleanValue()) {
						String sysId = (String) menu.get("sys_id");
						if (!PermissionUtils.checkPermission(dao, sysId, menuId, userMB)) {
							log.debug("no permission:sysId={},menuId={}", sysId, menuId);
							return;
						}
					}
				}
			} catch (Exception e) {
				log.error(e, "cannot open {}", qString);
				return;
			}
			// Opens, or reuses at the limit, the system window for the menu's sys_id. It loads the
			// menu page unless that window already shows the same menu and query. Marking
			// isEmailWin makes the next save record EW and QS so the query string survives a
			// restore.
			if (menu != null) {
				MLMapBean system = (MLMapBean) dao.queryUnique(
						"select * from fwcore.eip_system where sys_id=:sys_id", menu, true, null, MLMapBean.class);
				EipWindow win = openEipWindow(system, 3, false);
				log.debug("win menu={}?{}", win.getMenu(), win.getQueryString());
				if (!menu.equals(win.getMenu()) || !ObjectUtils.equals(apQueryString, win.getQueryString())) {
					win.loadMenuPage(menu, apQueryString, true);
				}
				win.isEmailWin = true;
				win.restoreVisible(true);
			}
		}
	}

}
