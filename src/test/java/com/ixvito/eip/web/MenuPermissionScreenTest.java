/*
 * Seeds once a user, a role granting only modify rights on the menu-permissions menu, and that
 * user's role membership. As administrator, the test opens the menu permission screen, expands the
 * tree down to that menu, and checks that the role is listed and that the user's rights show only
 * modify. It then cross-checks the Users tab against every enabled holder of the menu's roles in
 * the EIP system. The shared log-in, tab and button helpers come from UserPermissionScreenTest.
 */
package com.ixvito.eip.web;

import static com.ixvito.eip.web.UserPermissionScreenTest.logInAsAdmin;
import static com.ixvito.eip.web.UserPermissionScreenTest.tab;
import static com.ixvito.eip.web.UserPermissionScreenTest.visibleButton;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;

/**
 * Menu authorization status (MenuPermissionWindow): a menu shows the roles that open it and
 * the users holding them.
 */
class MenuPermissionScreenTest extends BrowserTestBase {
	/**
	 * The administrator's id, stamped as the updater on the seeded role rows.
	 */
	private static final String ADMIN_ID = "USER-1112-0002-TW";
	private static final String USER_ID = "USER-TEST-H11-24";
	private static final String ROLE_ID = "ROLE-TEST-H11-24";
	/** The menu "Menu permissions". */
	private static final String MENU_ID = "SYSMENU-1112-026-TW";

	private static DAO dao;

	@BeforeAll
	static void grantMenuToUser() throws Exception {
		dao = new DAO("db_eip");
		MapBean user = new MapBean();
		user.put("USER_ID", USER_ID);
		user.put("LOGIN_ID", "h11user24");
		user.put("PASSWORD", StringUtils.toMD5Hex("Tester123"));
		user.put("NAME", "H11 Viewer");
		user.put("EMAIL", "h11viewer@localhost");
		user.put("FACT_NO", "F02");
		user.put("IS_DISABLED", false);
		user.put("IS_STOPPAY", false);
		user.put("SUPER_MANAGER", false);
		dao.create("FWCORE.EIP_USER", user);
		UserPermissionScreenTest.createRole(dao, ROLE_ID, "H11 viewer role");
		MapBean menu = new MapBean();
		menu.put("ROLE_ID", ROLE_ID);
		menu.put("SYS_MENU_ID", MENU_ID);
		menu.put("LIMIT_ITEM_ID", 0);
		menu.put("CAN_ADD", false);
		// Modify is the only granted flag; the test reads the first two checkboxes as add and
		// modify.
		menu.put("CAN_MODIFY", true);
		menu.put("CAN_DELETE", false);
		menu.put("CAN_TOPDF", false);
		menu.put("CAN_TOODS", false);
		menu.put("UPDATE_USER_ID", ADMIN_ID);
		menu.put("UPDATE_DATE", new Date());
		dao.create("FWCORE.EIP_ROLE_MENU", menu);
		MapBean member = new MapBean();
		// The role-user key is taken from its sequence.
		member.put("ROLE_USER_ID", dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID"));
		member.put("ROLE_ID", ROLE_ID);
		member.put("USER_ID", USER_ID);
		member.put("MAIN_MGR", false);
		member.put("UPDATE_USER_ID", ADMIN_ID);
		member.put("UPDATE_DATE", new Date());
		dao.create("FWCORE.EIP_ROLE_USER", member);
		dao.commit();
	}

	@Test
	void menuListsItsRolesAndUsers() throws Exception {
		logInAsAdmin();
		open("/eip/setting/menuPermission.zul");
		openNode("EIP");
		openNode("EIP maintenance");
		// Clicks the node's label text rather than its icon, which selects the menu.
		treeRow("Menu permissions").findElement(By.xpath(".//*[normalize-space()='Menu permissions']")).click();
		waitForZk();

		waitForText("H11 viewer role");
		tab("Users").click();
		WebElement userRow = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(
				By.xpath("//tr[contains(@class,'z-listitem')][.//*[normalize-space()='H11 Viewer']]")));
		// The Rights button opens the role grants held by that user.
		userRow.findElement(By.xpath(".//*[contains(@class,'z-button')][normalize-space()='Rights']")).click();
		WebElement right = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//tr[contains(@class,'z-row')][.//*[normalize-space()='H11 viewer role']]")));
		List<WebElement> flags = right.findElements(By.xpath(".//input[@type='checkbox']"));
		assertTrue(!flags.get(0).isSelected() && flags.get(1).isSelected(), "modify only, as EIP_ROLE_MENU grants");
		visibleButton("Close").click();

		// Distinct names of enabled users holding any role of the EIP system that grants this
		// menu; each must appear as a row on the Users tab.
		List<MapBean> users = dao.query("SELECT DISTINCT U.NAME FROM FWCORE.EIP_ROLE_USER RU JOIN FWCORE.EIP_ROLE_MENU RM "
				+ "ON RM.ROLE_ID=RU.ROLE_ID JOIN FWCORE.EIP_ROLE R ON R.ROLE_ID=RM.ROLE_ID JOIN FWCORE.EIP_USER U ON U.USER_ID=RU.USER_ID "
				+ "WHERE RM.SYS_MENU_ID=:MENU AND R.SYS_ID='SYS-1112-001-TW' AND U.IS_DISABLED='N'", MapUtils.newHashMap("MENU", MENU_ID));
		// At least the seeded user must be found.
		assertTrue(users.size() > 0);
		for (MapBean user : users) {
			String name = (String) user.get("NAME");
			assertTrue(!driver.findElements(By.xpath("//tr[contains(@class,'z-listitem')][.//*[normalize-space()='" + name
					+ "']]")).isEmpty(), name + " holds a role of the menu and is listed");
		}
	}

	private static WebElement treeRow(String text) {
		return waiting(30).until(ExpectedConditions.visibilityOfElementLocated(
				By.xpath("//tr[contains(@class,'z-treerow')][.//*[normalize-space()='" + text + "']]")));
	}

	/** Opens a tree node by its open/close icon. */
	private static void openNode(String text) {
		// Only a collapsed node shows the '-close' icon, so the node must be closed when this is
		// called.
		treeRow(text).findElement(By.xpath(".//span[contains(@class,'-close')]")).click();
		waitForZk();
	}
}
