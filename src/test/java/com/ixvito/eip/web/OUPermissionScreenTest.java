/*
 * Checks the roles-by-organisation-unit screen against rows seeded once for the class.
 * grantRoleToUnit creates a role with one menu, grants it to unit F02/D300 and keeps that grant's
 * id. It also creates a second system whose role the administrator only manages through a RoleMgr
 * grant. The test first queries that system, then EIP, opens the unit, looks at its roles and
 * menus, deletes the role grant and confirms by its id that the row is gone.
 */
package com.ixvito.eip.web;

import static com.ixvito.eip.web.UserPermissionScreenTest.logInAsAdmin;
import static com.ixvito.eip.web.UserPermissionScreenTest.tab;
import static com.ixvito.eip.web.UserPermissionScreenTest.visibleButton;
import static com.ixvito.eip.web.UserPermissionScreenTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;

/**
 * Roles by organisation unit (OUPermissionWindow): a unit's roles and menus, and removing a
 * role from the unit.
 */
class OUPermissionScreenTest extends BrowserTestBase {
	private static final String ADMIN_ID = "USER-1112-0002-TW";
	private static final String ROLE_ID = "ROLE-TEST-H11-23";
	/** The menu "Permissions after organisation change". */
	private static final String MENU_ID = "SYSMENU-1112-027-TW";
	/** A second system where the administrator is only role manager. */
	private static final String OTHER_SYS_ID = "SYS-TEST-H11-OU";
	/**
	 * The role in the second system that the administrator's RoleMgr grant points to.
	 */
	private static final String OTHER_ROLE_ID = "ROLE-TEST-H11-OU";

	private static DAO dao;
	/**
	 * The id of the unit's grant, kept so the test can count exactly that row after deleting it.
	 */
	private static long roleUserId;

	@BeforeAll
	static void grantRoleToUnit() throws Exception {
		dao = new DAO("db_eip");
		// The role is created first so the menu and unit grants below can refer to it.
		UserPermissionScreenTest.createRole(dao, ROLE_ID, "H11 unit role");
		MapBean menu = new MapBean();
		menu.put("ROLE_ID", ROLE_ID);
		menu.put("SYS_MENU_ID", MENU_ID);
		menu.put("LIMIT_ITEM_ID", 0);
		menu.put("UPDATE_USER_ID", ADMIN_ID);
		menu.put("UPDATE_DATE", new Date());
		dao.create("FWCORE.EIP_ROLE_MENU", menu);
		// Taken from the sequence before the insert because the row is created with an explicit
		// key that the test needs later.
		roleUserId = dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID");
		MapBean unit = new MapBean();
		unit.put("ROLE_USER_ID", roleUserId);
		unit.put("ROLE_ID", ROLE_ID);
		// The grant names a factory and a department and no user, so it belongs to the unit.
		unit.put("FACT_NO", "F02");
		unit.put("DEPT_NO", "D300");
		unit.put("UPDATE_USER_ID", ADMIN_ID);
		unit.put("UPDATE_DATE", new Date());
		dao.create("FWCORE.EIP_ROLE_USER", unit);
		dao.create("FWCORE.EIP_SYSTEM", new MapBean("SYS_ID", OTHER_SYS_ID, "NAME_EN", "H11 other system", "CONTEXT_PATH", "/h11ou",
				"SEQ", 11, "IS_DISABLED", false, "UPDATE_USER_ID", ADMIN_ID, "UPDATE_DATE", new Date()));
		// The role sits directly under the second system: its parent is the system id and its tree
		// path reads /SYS-TEST-H11-OU/ROLE-TEST-H11-OU/.
		dao.create("FWCORE.EIP_ROLE", new MapBean("ROLE_ID", OTHER_ROLE_ID, "SYS_ID", OTHER_SYS_ID, "PARENT_ROLE_ID", OTHER_SYS_ID,
				"TREE_PATH", "/" + OTHER_SYS_ID + "/" + OTHER_ROLE_ID + "/", "NAME_EN", "H11 other role", "IS_DISABLED", false,
				"UPDATE_USER_ID", ADMIN_ID, "UPDATE_DATE", new Date()));
		// Grants the administrator the RoleMgr role with MGR_ROLE_ID set to the other role, so the
		// administrator manages a role only in that system.
		dao.create("FWCORE.EIP_ROLE_USER", new MapBean("ROLE_USER_ID", dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID"), "ROLE_ID", "RoleMgr",
				"USER_ID", ADMIN_ID, "MGR_ROLE_ID", OTHER_ROLE_ID, "UPDATE_USER_ID", ADMIN_ID, "UPDATE_DATE", new Date()));
		// One commit for all seeded rows, so the web application sees them before the test logs
		// in.
		dao.commit();
	}

	@Test
	void unitShowsItsRolesAndMenusAndLosesARole() throws Exception {
		logInAsAdmin();
		open("/eip/setting/ouPermission.zul");
		// Only waits for the Query button to show, that is, for the screen to be ready.
		visibleButton("Query");
		// first a system where the administrator only manages a role: its manager roles do not decide in EIP
		new Select(widget("sysSelQ")).selectByVisibleText("H11 other system");
		// Waits for the selection to reach the server before Query uses it.
		waitForZk();
		visibleButton("Query").click();
		waitForZk();
		new Select(widget("sysSelQ")).selectByVisibleText("EIP");
		waitForZk();
		visibleButton("Query").click();
		// The unit row must show both the factory and the department cell, so only F02/D300
		// matches.
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//tr[contains(@class,'z-listitem')][.//*[normalize-space()='[F02] 台中廠']][.//*[normalize-space()='生產部 [D300]']]")))
				.click();
		waitForZk();

		// Found while the Roles tab is showing and clicked again after returning to it.
		WebElement roleRow = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(
				By.xpath("//tr[contains(@class,'z-listitem')][.//*[normalize-space()='H11 unit role']]")));
		tab("Menus").click();
		waitForText("Permissions after organisation change");
		tab("Roles").click();
		roleRow.click();
		// Delete only marks the row; the save that follows writes the removal, after which the row
		// disappears from the list.
		visibleButton(label("base.btn.delete")).click();
		visibleButton(label("base.btn.save")).click();
		waitForZk();
		waiting(30).until(ExpectedConditions.invisibilityOfElementLocated(
				By.xpath("//tr[contains(@class,'z-listitem')][.//*[normalize-space()='H11 unit role']]")));

		// Counts the unit's grant by its kept id, so only that row decides the result.
		assertEquals(0, (int) (Integer) dao.queryUnique("SELECT COUNT(*) C FROM FWCORE.EIP_ROLE_USER WHERE ROLE_USER_ID=:ID",
				MapUtils.newHashMap("ID", roleUserId), true, MapUtils.newHashMap("C", Integer.class)),
				"the unit's role is removed");
	}
}
