/*
 * Seeds, once, a test system that the admin manages, one menu with permission item 1 ("PRINT"),
 * and a role's grants on limit items 0 and 1. It then drives the system menu page through helpers
 * from EipUserScreenTest. One test adds a top menu and a permission item and reads both back. The
 * other deletes "PRINT" and checks that only the role's grant on item 1 goes, while the grant on
 * item 0 stays.
 */
package com.ixvito.eip.web;

import static com.ixvito.eip.web.EipUserScreenTest.button;
import static com.ixvito.eip.web.EipUserScreenTest.click;
import static com.ixvito.eip.web.EipUserScreenTest.el;
import static com.ixvito.eip.web.EipUserScreenTest.messageboxButton;
import static com.ixvito.eip.web.EipUserScreenTest.openScreen;
import static com.ixvito.eip.web.EipUserScreenTest.type;
import static com.ixvito.eip.web.EipUserScreenTest.typeMultiLang;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;

/**
 * System menus (EipSysMenuWindow) through the browser as the seeded administrator, who is
 * system administrator of a test system: add a menu with a permission item, delete a permission item
 * that a role holds.
 */
class EipSysMenuScreenTest extends BrowserTestBase {
	/**
	 * Fixed ids let reruns on the same database find the rows seeded earlier.
	 */
	private static final String SYS_ID = "SYS-2612-901-TW";
	private static final String SYS_NAME = "Nine Menu System";
	private static final String MENU_ID = "SYSMENU-2612-901-TW";
	private static final String ROLE_ID = "ROLE-TEST-H9-01";
	/**
	 * Used both as the updater and as the user made system administrator of SYS_ID.
	 */
	private static final String ADMIN_ID = "USER-1112-0002-TW";

	private static DAO dao;

	@BeforeAll
	static void createSystemWithMenu() throws Exception {
		dao = new DAO("db_eip");
		// All seed rows sit inside this check and share one commit, so on a rerun none of them are
		// inserted again.
		if (dao.queryUnique("select sys_id from fwcore.eip_system where sys_id=:id", MapUtils.newHashMap("id", SYS_ID)) == null) {
			MapBean system = new MapBean();
			system.put("SYS_ID", SYS_ID);
			system.put("NAME_EN", SYS_NAME);
			system.put("CONTEXT_PATH", "/h9menu");
			system.put("SEQ", 9);
			system.put("IS_DISABLED", false);
			system.put("UPDATE_USER_ID", ADMIN_ID);
			system.put("UPDATE_DATE", new Date());
			dao.create("fwcore.eip_system", system);
			MapBean sysAdm = new MapBean();
			// A SysAdm row with ADM_SYS_ID ties ADMIN_ID to this system as its main administrator.
			sysAdm.put("ROLE_USER_ID", dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID"));
			sysAdm.put("ROLE_ID", "SysAdm");
			sysAdm.put("USER_ID", ADMIN_ID);
			sysAdm.put("ADM_SYS_ID", SYS_ID);
			sysAdm.put("MAIN_MGR", true);
			sysAdm.put("UPDATE_USER_ID", ADMIN_ID);
			sysAdm.put("UPDATE_DATE", new Date());
			dao.create("fwcore.eip_role_user", sysAdm);
			MapBean menu = new MapBean();
			menu.put("SYS_MENU_ID", MENU_ID);
			menu.put("SYS_ID", SYS_ID);
			menu.put("TREE_PATH", "/" + SYS_ID + "/" + MENU_ID + "/");
			menu.put("SEQ", 0);
			menu.put("URL", "/h9/report.zul");
			menu.put("PROG_CODE", "H9REPORT");
			menu.put("NAME_EN", "Nine Report");
			menu.put("IS_PUBLIC", false);
			menu.put("IS_DISABLED", false);
			menu.put("UPDATE_USER_ID", ADMIN_ID);
			menu.put("UPDATE_DATE", new Date());
			dao.create("fwcore.eip_sys_menu", menu);
			MapBean item = new MapBean();
			item.put("SYS_MENU_ID", MENU_ID);
			item.put("ITEM_ID", 1);
			item.put("LIMIT_NO", "PRINT");
			item.put("SEQ", 1);
			dao.create("fwcore.eip_sys_menu_limit_detail", item);
			// Grants on limit item 0 and on item 1; item 1 matches the ITEM_ID of the "PRINT"
			// detail above.
			for (int limitItemId = 0; limitItemId < 2; limitItemId++) {
				MapBean grant = new MapBean();
				grant.put("ROLE_ID", ROLE_ID);
				grant.put("SYS_MENU_ID", MENU_ID);
				grant.put("LIMIT_ITEM_ID", limitItemId);
				grant.put("CAN_ADD", true);
				grant.put("UPDATE_USER_ID", ADMIN_ID);
				grant.put("UPDATE_DATE", new Date());
				dao.create("fwcore.eip_role_menu", grant);
			}
			dao.commit();
		}
	}

	@Test
	void addMenuUnderSystemWithPermissionItem() throws Exception {
		openScreen("/eip/setting/eipSysMenu.zul");
		click(treeRow(SYS_NAME));
		click(button("tree", label("base.btn.addChild")));
		typeMultiLang("sysMenuEipMultiLangTextbox", "English", "Nine Program");
		type(el("menu_urlTextbox"), "/h9/program.zul");
		type(el("menu_progCodeTextbox"), "H9PROG");
		click(button("menuForm", label("base.btn.save")));
		// Saving asks for confirmation in a message box; its Add button confirms.
		click(messageboxButton(label("base.btn.add")));

		MapBean menu = dao.queryUnique("select * from fwcore.eip_sys_menu where sys_id=:sys and url='/h9/program.zul'",
				MapUtils.newHashMap("sys", SYS_ID));
		assertNotNull(menu, "the menu is saved");
		assertEquals("Nine Program", menu.get("NAME_EN"));
		assertEquals("H9PROG", menu.get("PROG_CODE"));
		// No PARENT_ID, and the tree path holds only system and menu.
		assertNull(menu.get("PARENT_ID"), "a top menu of the system");
		String menuId = (String) menu.get("SYS_MENU_ID");
		assertEquals("/" + SYS_ID + "/" + menuId + "/", menu.get("TREE_PATH"));
		// Waits until the new menu shows as a tree row, so that its details are loaded.
		treeRow("Nine Program");

		// Add puts an empty row in the permission grid, the new row's input gets "EXPORT", and
		// save stores it.
		click(button("limitDetailEbox", label("base.btn.add")));
		type(el("limitDetailEbox").findElement(By.xpath(".//input")), "EXPORT");
		click(button("limitDetailEbox", label("base.btn.save")));

		MapBean item = dao.queryUnique("select * from fwcore.eip_sys_menu_limit_detail where sys_menu_id=:menu",
				MapUtils.newHashMap("menu", menuId));
		assertNotNull(item, "the permission item is saved");
		assertEquals("EXPORT", item.get("LIMIT_NO"));
		// The first permission item of a new menu gets ITEM_ID 1.
		assertEquals(1, ((Number) item.get("ITEM_ID")).intValue());
	}

	@Test
	void deletedPermissionItemLeavesTheRoles() throws Exception {
		openScreen("/eip/setting/eipSysMenu.zul");
		WebElement system = treeRow(SYS_NAME);
		// Expands the system node; the XPath accepts several ZK class names for the expand icon.
		click(system.findElement(By.xpath(".//*[contains(@class,'z-tree-ico') or contains(@class,'z-tree-root-close') or contains(@class,'-close')]")));
		click(treeRow("Nine Report"));
		// a click beside the inputs selects the row
		WebElement cell = el("limitDetailEbox").findElement(By.xpath(".//tr[contains(@class,'z-listitem')][.//input[@value='PRINT']]/td[2]"));
		// The click goes to a point offset from the cell by half its width minus 4 pixels, on the
		// same row as the cell.
		new Actions(driver).moveToElement(cell, cell.getSize().getWidth() / 2 - 4, 0).click().perform();
		EipUserScreenTest.settle();
		click(button("limitDetailEbox", label("base.btn.delete")));
		click(button("limitDetailEbox", label("base.btn.save")));

		// Deleting the item also removes the role's grant on item 1, while its grant on item 0
		// stays.
		assertNull(dao.queryUnique("select * from fwcore.eip_sys_menu_limit_detail where sys_menu_id=:menu",
				MapUtils.newHashMap("menu", MENU_ID)), "the permission item is deleted");
		assertNull(dao.queryUnique("select * from fwcore.eip_role_menu where sys_menu_id=:menu and limit_item_id=1",
				MapUtils.newHashMap("menu", MENU_ID)), "the role's grant of the item is removed");
		assertNotNull(dao.queryUnique("select * from fwcore.eip_role_menu where sys_menu_id=:menu and limit_item_id=0",
				MapUtils.newHashMap("menu", MENU_ID)), "the role keeps the menu");
	}

	private static WebElement treeRow(String text) {
		// Waits up to 30 seconds for a visible tree row that contains an element with exactly this
		// text.
		return waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//tr[contains(@class,'z-treerow')][.//*[normalize-space()='" + text + "']]")));
	}
}
