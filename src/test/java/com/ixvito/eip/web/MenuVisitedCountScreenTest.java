/*
 * Logs a visitor into the Users program in the browser and checks that each opening adds a
 * visit-log row. It then compares those rows and the summed visit counts with the usage screen and
 * its detail modal, and confirms that a user without the right is refused and not counted. Two
 * users are created once: a super manager, whose rows count only this class's visits, and a user
 * with no role. The class also holds static helpers other screen tests call to log in and open a
 * page, post a permission check, and reach ZK widgets by id through script run in the page.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;

/**
 * Program usage counts: visits recorded by the permission check (EipWS checkPermission) when a
 * user opens a program show as the programs' counts on /eip/admin/menuVisitedCount.zul, and the detail modal lists the
 * visits of the chosen date range.
 */
class MenuVisitedCountScreenTest extends BrowserTestBase {
	/** A super manager of its own, so its visits are told apart from other tests' visits. */
	private static final String VISITOR = "h27count";
	private static final String VISITOR_ID = "USER-TEST-H27-CNT";
	/**
	 * Menu id of the Users program that USERS_PAGE opens.
	 */
	private static final String USERS_MENU_ID = "SYSMENU-1112-001-TW";
	private static final String USERS_PAGE = "/eip/setting/eipUser.zul";
	/** A user with no role, i.e. without the right to the Users program. */
	private static final String NO_RIGHT = "h27none";
	private static final String NO_RIGHT_ID = "USER-TEST-H27-NONE";

	private static DAO dao;

	@BeforeAll
	static void createVisitors() throws Exception {
		dao = new DAO("db_eip");
		// super_manager is set after creation so the visitor can open Users without any role.
		PersonalSettingsScreenTest.createUser(dao, VISITOR_ID, VISITOR, "Visitor123", "Count Visitor");
		dao.execute("update fwcore.eip_user set super_manager='Y' where user_id=:id", MapUtils.newHashMap("id", VISITOR_ID));
		dao.commit();
		PersonalSettingsScreenTest.createUser(dao, NO_RIGHT_ID, NO_RIGHT, "Visitor123", "No Right");
	}

	@Test
	void usageCountsAndDetailShowTheVisits() throws Exception {
		// Baseline, since visits from earlier runs stay in the log.
		int before = visitsOf(VISITOR_ID, USERS_MENU_ID);
		// openAs opens the page once and open repeats it, so two visits are expected.
		openAs(VISITOR, "Visitor123", USERS_PAGE);
		open(USERS_PAGE);
		waitForZk();
		assertEquals(before + 2, visitsOf(VISITOR_ID, USERS_MENU_ID), "opening the program counts the visits");
		// Ends the visitor's session before the administrator logs in.
		driver.manage().deleteAllCookies();

		openAsAdmin("/eip/admin/menuVisitedCount.zul");
		openTreeNode("EIP");
		openTreeNode("EIP maintenance");
		WebElement usersRow = treeRow("Users");
		WebElement count = usersRow.findElement(By.cssSelector("a"));
		// The Users row's link shows the sum of visit_count over all users, not only the
		// visitor's.
		assertEquals(String.valueOf(totalVisits(USERS_MENU_ID)), count.getText(), "count of all users' visits");

		count.click();
		waitForZk();
		waitForText(VISITOR);
		// The visitor's rows in the modal must equal its total visits.
		assertEquals(before + 2, detailRowsOfVisitor(), zkMessages());
		assertTrue(driver.findElement(By.xpath("//div[contains(@class,'z-window-modal')]//tr[contains(@class,'z-row')][.//span[normalize-space()='"
				+ VISITOR + "']]")).getText().contains("127.0.0.1"), "the visit's client address");

		// A range that ends yesterday leaves today's visits out.
		String yesterday = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() - 86400000L));
		WebElement end = zkInput("endDbox");
		// Ctrl+A makes the typed date replace the old one, and TAB commits it.
		end.sendKeys(Keys.chord(Keys.CONTROL, "a"), yesterday, Keys.TAB);
		waitForZk();
		zk("queryBtn").click();
		// Polls until the re-queried modal has no rows for the visitor.
		waiting(10).until(d -> detailRowsOfVisitor() == 0);
	}

	@Test
	void aProgramWithoutTheRightIsRefusedAndNotCounted() throws Exception {
		int before = visitsOf(NO_RIGHT_ID, USERS_MENU_ID);
		openAs(NO_RIGHT, "Visitor123", "/");
		open(USERS_PAGE);
		// The page source is passed as the message, so a failure shows what was rendered instead
		// of the refusal.
		assertTrue(driver.getPageSource().contains(label("base.msg.noPermission")), driver.getPageSource());
		assertEquals(before, visitsOf(NO_RIGHT_ID, USERS_MENU_ID));
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in as the seeded administrator and opens the program page at path. */
	static void openAsAdmin(String path) {
		openAs("admin", "Admin1234", path);
	}

	private static void openAs(String login, String password, String path) {
		open("/");
		submitLogin(login, password);
		// The vanished username field shows that the log-in succeeded before the page is opened.
		waiting(30).until(ExpectedConditions.invisibilityOfElementLocated(By.name("j_username")));
		open(path);
		waitForZk();
	}

	/** POST /eip/rws/EipWS/checkPermission as a client web app does when a user opens url. */
	static void checkPermission(String userId, String url) throws Exception {
		// The session id and remote address are fixed values, and both log flags are set. The call
		// asserts canAccess, so it suits only users who have the right to url.
		JSONObject in = new JSONObject().put("userId", userId).put("url", url).put("sessionId", "h27-session")
				.put("remoteIpInfo", "127.0.0.27").put("writeMenuLog", true).put("writeUrlLog", true);
		HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + "/rws/EipWS/checkPermission").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		// The body is written before getResponseCode, which sends the request and reads the
		// status.
		OutputStream out = con.getOutputStream();
		out.write(in.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(200, con.getResponseCode());
		String answer = new String(readAll(con), StandardCharsets.UTF_8);
		assertTrue(new JSONObject(answer).getBoolean("canAccess"), answer);
	}

	private static byte[] readAll(HttpURLConnection con) throws Exception {
		java.io.InputStream in = con.getInputStream();
		try {
			java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			return buf.toByteArray();
		} finally {
			in.close();
		}
	}

	private static int visitsOf(String userId, String menuId) throws Exception {
		// Counts visit-log rows of one user for one menu.
		Integer c = dao.queryUnique("select count(*) c from fwcore.eip_user_visit_log where user_id=:u and sys_menu_id=:m",
				MapUtils.newHashMap("u", userId, "m", menuId), true, MapUtils.newHashMap("c", Integer.class));
		return c;
	}

	private static int totalVisits(String menuId) throws Exception {
		// coalesce turns the sum over no rows into 0.
		Integer c = dao.queryUnique("select coalesce(sum(visit_count),0) c from fwcore.eip_user_visit_count where sys_menu_id=:m",
				MapUtils.newHashMap("m", menuId), true, MapUtils.newHashMap("c", Integer.class));
		return c;
	}

	private static int detailRowsOfVisitor() {
		// Counts without waiting, so it can serve as a polling condition.
		List<WebElement> rows = driver.findElements(By.xpath(
				"//div[contains(@class,'z-window-modal')]//tr[contains(@class,'z-row')][.//span[normalize-space()='" + VISITOR + "']]"));
		return rows.size();
	}

	/** The tree row showing text in its first cell. */
	private static WebElement treeRow(String text) {
		// Waits for the label first so the row exists when it is looked up.
		waitForText(text);
		return driver.findElement(By.xpath("//tr[contains(@class,'z-treerow')][.//span[contains(@class,'z-label') and normalize-space()='"
				+ text + "']]"));
	}

	private static void openTreeNode(String text) {
		WebElement row = treeRow(text);
		// The selector accepts any of several icon class names ZK uses on tree rows.
		row.findElement(By.cssSelector("[class*='z-tree-ico'], [class*='z-tree-close'], [class*='z-tree-icon']")).click();
		waitForZk();
	}

	/** The DOM node of the ZK widget with that id. */
	static WebElement zk(String id) {
		waitForZk();
		// '$id' selects the widget by its ZK id; the script returns null when there is no such
		// widget.
		return (WebElement) ((JavascriptExecutor) driver).executeScript("var w = zk.Widget.$('$" + id + "'); return w ? w.$n() : null;");
	}

	/** The input of the ZK input widget (textbox, datebox, bandbox) with that id. */
	static WebElement zkInput(String id) {
		waitForZk();
		// Uses the widget's inner input element when it has one, otherwise its outer node.
		return (WebElement) ((JavascriptExecutor) driver).executeScript("var w = zk.Widget.$('$" + id + "'); return w.getInputNode ? w.getInputNode() : w.$n();");
	}
}
