/*
 * Seeds a user holding one role plus a second role that grants one menu, then drives the
 * user-permission screen and its dialogs in the browser. createUserAndRoles writes the user, both
 * roles under the EIP system, a user scope and a menu right for NEW_ROLE, and the BASE_ROLE
 * membership, committing once at the end. One test adds NEW_ROLE through the add-role dialog,
 * saves, checks EIP_ROLE_USER, and then finds the role's add right in the menu's rights dialog.
 * The other test checks that a query without conditions is refused. The helpers locate ZK widgets
 * through the client-side zk.Widget API or XPath on ZK CSS classes, waiting up to 30 s.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;

/**
 * User permissions (UserPermissionWindow with the AddRoleWindow and ViewMenuPermissionWindow
 * dialogs) as the seeded administrator.
 */
class UserPermissionScreenTest extends BrowserTestBase {
	private static final String SYS_ID = "SYS-1112-001-TW";
	/**
	 * User id of the seeded administrator, written as updater on every seeded row and expected as
	 * updater on the row the screen saves.
	 */
	private static final String ADMIN_ID = "USER-1112-0002-TW";
	private static final String USER_ID = "USER-TEST-H11-22";
	private static final String LOGIN = "h11user22";
	private static final String BASE_ROLE = "ROLE-TEST-H11-22A";
	private static final String NEW_ROLE = "ROLE-TEST-H11-22B";
	/** The menu "Permissions by organisation unit", granted by NEW_ROLE only. */
	private static final String MENU_ID = "SYSMENU-1112-025-TW";

	private static DAO dao;

	@BeforeAll
	static void createUserAndRoles() throws Exception {
		dao = new DAO("db_eip");
		MapBean user = new MapBean();
		user.put("USER_ID", USER_ID);
		user.put("LOGIN_ID", LOGIN);
		// The password is stored as the MD5 hex of the plain text.
		user.put("PASSWORD", StringUtils.toMD5Hex("Tester123"));
		user.put("NAME", "H11 Member");
		user.put("EMAIL", "h11member@localhost");
		user.put("FACT_NO", "F01");
		user.put("IS_DISABLED", false);
		user.put("IS_STOPPAY", false);
		user.put("SUPER_MANAGER", false);
		dao.create("FWCORE.EIP_USER", user);
		createRole(dao, BASE_ROLE, "H11 base role");
		createRole(dao, NEW_ROLE, "H11 new role");
		MapBean scope = new MapBean();
		// Row ids come from the database sequences rather than fixed values.
		scope.put("ROLE_USER_SCOPE_ID", dao.getNextSequence("FWCORE.EIP_ROLE_USER_SCOPE$ID"));
		scope.put("ROLE_ID", NEW_ROLE);
		scope.put("UPDATE_USER_ID", ADMIN_ID);
		scope.put("UPDATE_DATE", new Date());
		dao.create("FWCORE.EIP_ROLE_USER_SCOPE", scope);
		MapBean menu = new MapBean();
		menu.put("ROLE_ID", NEW_ROLE);
		menu.put("SYS_MENU_ID", MENU_ID);
		menu.put("LIMIT_ITEM_ID", 0);
		// Only the add right is true; the test later checks that the first checkbox of the rights
		// dialog is ticked for this role.
		menu.put("CAN_ADD", true);
		menu.put("CAN_MODIFY", false);
		menu.put("CAN_DELETE", false);
		menu.put("CAN_TOPDF", false);
		menu.put("CAN_TOODS", false);
		menu.put("UPDATE_USER_ID", ADMIN_ID);
		menu.put("UPDATE_DATE", new Date());
		dao.create("FWCORE.EIP_ROLE_MENU", menu);
		MapBean member = new MapBean();
		member.put("ROLE_USER_ID", dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID"));
		member.put("ROLE_ID", BASE_ROLE);
		member.put("USER_ID", USER_ID);
		member.put("MAIN_MGR", false);
		member.put("UPDATE_USER_ID", ADMIN_ID);
		member.put("UPDATE_DATE", new Date());
		dao.create("FWCORE.EIP_ROLE_USER", member);
		// A single commit at the end, so the server sees none of the rows until all of them exist.
		dao.commit();
	}

	/**
	 * Makes the role a direct child of the system node: PARENT_ROLE_ID is the system id, and
	 * TREE_PATH reads "/SYS-1112-001-TW/ROLE-TEST-H11-22A/" for the base role.
	 */
	static void createRole(DAO dao, String roleId, String name) throws Exception {
		MapBean role = new MapBean();
		role.put("ROLE_ID", roleId);
		role.put("SYS_ID", SYS_ID);
		role.put("PARENT_ROLE_ID", SYS_ID);
		role.put("TREE_PATH", "/" + SYS_ID + "/" + roleId + "/");
		role.put("NAME_EN", name);
		role.put("IS_DISABLED", false);
		role.put("UPDATE_USER_ID", ADMIN_ID);
		role.put("UPDATE_DATE", new Date());
		dao.create("FWCORE.EIP_ROLE", role);
	}

	@Test
	void roleGivenToUserOpensItsMenu() throws Exception {
		openScreen();
		type("logidTboxQ", LOGIN);
		visibleButton("Query").click();
		row("H11 Member").click();
		waitForZk();
		// The base role must already be listed as the user's role before anything is added.
		waitForText("H11 base role");

		visibleButton(label("base.btn.add")).click();
		WebElement roleRow = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(
				By.xpath("//tr[contains(@class,'z-treerow')][.//*[normalize-space()='H11 new role']]")));
		// Ticks the checkbox in the tree row of the new role only.
		roleRow.findElement(By.xpath(".//input[@type='checkbox']")).click();
		waitForZk();
		visibleButton("OK").click();
		waitForText("H11 new role");
		WebElement save = visibleButton(label("base.btn.save"));
		save.click();
		// Waits for the save button to disappear before the database is read.
		waiting(30).until(ExpectedConditions.invisibilityOf(save));

		// ROLE and USR are bound parameters; the updater condition shows that the save recorded
		// the administrator as the one who made the change.
		assertEquals(1, count("SELECT COUNT(*) C FROM FWCORE.EIP_ROLE_USER WHERE ROLE_ID=:ROLE AND USER_ID=:USR "
				+ "AND UPDATE_USER_ID='" + ADMIN_ID + "'", NEW_ROLE), "the role is granted in the database");
		tab("Menus").click();
		WebElement menuRow = row("Permissions by organisation unit");
		// Opens the rights dialog from the Rights button in that menu's row.
		menuRow.findElement(By.xpath(".//*[contains(@class,'z-button')][normalize-space()='Rights']")).click();
		WebElement right = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//tr[contains(@class,'z-row')][.//*[normalize-space()='H11 new role']]")));
		assertTrue(right.findElements(By.xpath(".//input[@type='checkbox']")).get(0).isSelected(), "the role's add right");
		// No ZK message may have appeared during the whole flow.
		assertTrue(zkMessages().isEmpty(), zkMessages());
	}

	@Test
	void queryWithoutAnyConditionIsRefused() throws Exception {
		openScreen();
		visibleButton("Query").click();

		waitForText(label("eip.setting.msg.setAtLeastOneConditionExceptSystem", label("eip.setting.label.system").toLowerCase()));
		// The user's name must not appear anywhere on the page.
		assertTrue(driver.findElements(By.xpath("//*[normalize-space()='H11 Member']")).isEmpty(), "no user is listed");
	}

	private static void openScreen() {
		logInAsAdmin();
		open("/eip/setting/userPermission.zul");
		// Called only for its wait: it returns once the Query button is displayed.
		visibleButton("Query");
		waitForZk();
		new Select(widget("sysSelQ")).selectByVisibleText("EIP");
		waitForZk();
	}

	/** Logs in as the seeded administrator; returns once the home page (homeWin) is there. */
	static void logInAsAdmin() {
		open("/");
		submitLogin("admin", "Admin1234");
		// Waits until the ZK client has loaded and a widget with id homeWin exists.
		waiting(30).until(ExpectedConditions.jsReturnsValue("return window.zk && zk.Widget.$('$homeWin') ? true : null;"));
		// The home page asks before it is left; the screens are opened in its place.
		((JavascriptExecutor) driver).executeScript("window.onbeforeunload = null; zk.confirmClose = null;");
	}

	static WebElement widget(String id) {
		// The $ prefix selects the widget by id and $n() returns its DOM node; if no widget has
		// that id, the script fails on null.
		return (WebElement) ((JavascriptExecutor) driver).executeScript("return zk.Widget.$('$" + id + "').$n();");
	}

	static void type(String id, String text) {
		WebElement input = widget(id);
		// Clears first so the new text replaces any earlier input instead of being appended.
		input.clear();
		input.sendKeys(text);
	}

	static WebElement row(String text) {
		return waiting(30).until(ExpectedConditions.visibilityOfElementLocated(
				By.xpath("//tr[contains(@class,'z-listitem') or contains(@class,'z-row')][.//*[normalize-space()='" + text + "']]")));
	}

	static WebElement tab(String text) {
		return waiting(30).until(ExpectedConditions.elementToBeClickable(
				By.xpath("//*[contains(@class,'z-tab-text')][normalize-space()='" + text + "']")));
	}

	/** The button with the text that is on screen (the last one, i.e. the top dialog's). */
	static WebElement visibleButton(final String text) {
		// Waits for ZK first, then scans from the last match back, because a dialog opened later
		// comes later in the page; with OK both on the page and in a dialog, the dialog's visible
		// one is returned. Returning null keeps the wait going up to 30 s.
		waitForZk();
		return waiting(30).until(new ExpectedCondition<WebElement>() {
			@Override
			public WebElement apply(WebDriver d) {
				List<WebElement> buttons = d.findElements(
						By.xpath("//*[contains(@class,'z-button')][normalize-space()='" + text + "']"));
				for (int i = buttons.size() - 1; i >= 0; i--) {
					if (buttons.get(i).isDisplayed()) {
						return buttons.get(i);
					}
				}
				return null;
			}
		});
	}

	private static int count(String sql, String roleId) throws Exception {
		// The count is aliased C in the SQL to match the key of the type map passed here.
		return dao.queryUnique(sql, MapUtils.newHashMap("ROLE", roleId, "USR", USER_ID), true,
				MapUtils.newHashMap("C", Integer.class));
	}
}
