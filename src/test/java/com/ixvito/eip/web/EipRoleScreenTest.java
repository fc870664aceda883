/*
 * Drives the role maintenance page in a browser, logged in as admin, and checks each result in the
 * db_eip database through one shared DAO. The @BeforeAll step inserts the member user before any
 * test runs. Tests add a role under the EIP tree node and give it a member scope, a member and a
 * menu. They also check that members need a scope first, and that disabling a parent role disables
 * its child after confirmation. The static helpers wrap Selenium with scroll-into-view, a ZK wait
 * after each click and up to five tries on stale elements. clickIn takes either a button's text or
 * an "xpath:"-prefixed XPath that is resolved relative to a ZK component.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;

/**
 * Roles through the browser as the seeded administrator: a role under the EIP system with a
 * member scope, a member and an available menu; the rule that members need a member scope first.
 */
class EipRoleScreenTest extends BrowserTestBase {
	/**
	 * Fixed id, so reruns on the same database find the row that createMemberUser made before; the
	 * first test counts eip_role_user rows for it.
	 */
	static final String MEMBER_ID = "USER-TEST-H10-01";
	/**
	 * Typed into the member picker's query box and then matched as the exact text of a list cell.
	 */
	static final String MEMBER_LOGIN = "h10member";

	static DAO dao;

	@BeforeAll
	static void createMemberUser() throws Exception {
		dao = new DAO("db_eip");
		createUser(dao, MEMBER_ID, MEMBER_LOGIN, "H10 Member");
	}

	/**
	 * Inserts only when no eip_user row has this user_id, and commits right away, so a rerun
	 * neither duplicates the row nor leaves it uncommitted.
	 */
	static void createUser(DAO dao, String userId, String login, String name) throws Exception {
		if (dao.queryUnique("select user_id from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", userId)) == null) {
			MapBean user = new MapBean();
			user.put("USER_ID", userId);
			user.put("LOGIN_ID", login);
			user.put("PASSWORD", "x");
			user.put("NAME", name);
			user.put("NAME_EN", name);
			// Derived from the login, e.g. "h10member" gives "h10member@localhost".
			user.put("EMAIL", login + "@localhost");
			user.put("FACT_NO", "F01");
			user.put("LO_DEPT_NO", "D100");
			user.put("LO_DEPT_NM", "IT");
			user.put("IS_DISABLED", false);
			user.put("IS_STOPPAY", false);
			user.put("SUPER_MANAGER", false);
			user.put("MUST_MODIFY_PWD", false);
			user.put("IS_PROMPT", false);
			// Both log-in error counters start at zero.
			user.put("CONSECUTIVE_LOGIN_ERR", 0);
			user.put("ACCUMULATED_LOGIN_ERR", 0);
			dao.create("fwcore.eip_user", user);
			dao.commit();
		}
	}

	/** Makes userId a member of a role of the EIP system (so the CF screens offer it). */
	static void memberOfEipRole(DAO dao, String userId) throws Exception {
		String roleId = "ROLE-TEST-H10-01";
		// The role and the membership are checked separately, so a role left by an earlier run
		// still gets this user added.
		if (dao.queryUnique("select role_id from fwcore.eip_role where role_id=:id", MapUtils.newHashMap("id", roleId)) == null) {
			MapBean role = new MapBean();
			role.put("ROLE_ID", roleId);
			role.put("SYS_ID", "SYS-1112-001-TW");
			role.put("PARENT_ROLE_ID", "SYS-1112-001-TW");
			// Tree path is /system/role/, the shape of a role directly under the system.
			role.put("TREE_PATH", "/SYS-1112-001-TW/" + roleId + "/");
			role.put("IS_DISABLED", false);
			role.put("NAME_EN", "H10 test role");
			role.put("UPDATE_USER_ID", "USER-1112-0002-TW");
			role.put("UPDATE_DATE", new java.util.Date());
			dao.create("fwcore.eip_role", role);
		}
		if (dao.queryUnique("select role_user_id from fwcore.eip_role_user where role_id=:r and user_id=:u",
				MapUtils.newHashMap("r", roleId, "u", userId)) == null) {
			MapBean member = new MapBean();
			// ROLE_USER_ID comes from a database sequence, not from the role or user ids.
			member.put("ROLE_USER_ID", dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID"));
			member.put("ROLE_ID", roleId);
			member.put("USER_ID", userId);
			member.put("MAIN_MGR", false);
			member.put("UPDATE_USER_ID", "USER-1112-0002-TW");
			member.put("UPDATE_DATE", new java.util.Date());
			dao.create("fwcore.eip_role_user", member);
		}
		// One commit covers both inserts; it also runs when nothing was inserted.
		dao.commit();
	}

	@Test
	void addRoleWithScopeMemberAndMenu() throws Exception {
		openAsAdmin("/eip/setting/eipRole.zul");
		// Suffix is the epoch milliseconds mod 100000, e.g. 1700000012345 gives "H10 Role 12345",
		// so names differ from earlier runs on the same database.
		String roleName = "H10 Role " + System.currentTimeMillis() % 100000;
		addRootRole(roleName);

		// Looked up by the typed name because the screen generates the ROLE_ID.
		MapBean role = dao.queryUnique("select * from fwcore.eip_role where name_en=:n", MapUtils.newHashMap("n", roleName));
		assertNotNull(role, "role saved");
		String roleId = (String) role.get("ROLE_ID");
		assertEquals("SYS-1112-001-TW", role.get("SYS_ID"));
		assertEquals("SYS-1112-001-TW", role.get("PARENT_ROLE_ID"));
		// Parent and system id are the same value, and the path holds just system and role, so the
		// role sits at the top level of the system.
		assertEquals("/SYS-1112-001-TW/" + roleId + "/", role.get("TREE_PATH"));

		// member scope "All"
		clickTab("Member scope");
		// Opens the unit picker, selects the "All" cell, moves it to the right list with ">" and
		// confirms.
		clickIn("memberScopeEbox", label("base.btn.add"));
		WebElement unitWin = modal();
		clickIn(unitWin, "xpath://*[contains(@class,'z-listcell') and normalize-space()='" + label("eip.setting.label.all") + "']");
		clickIn(unitWin, ">");
		clickIn(unitWin, "OK");
		clickIn("memberScopeEbox", label("base.btn.save"));
		// Waiting for the save button to vanish ensures the save has finished before the database
		// is read.
		waitUntilHidden("memberScopeEbox", label("base.btn.save"));
		// Scope "All" is stored as one scope row whose fact_no is null.
		assertEquals(1, count("select count(*) c from fwcore.eip_role_user_scope where role_id=:r and fact_no is null", roleId));

		// member user
		clickTab("Members (users)");
		clickIn("userMemberEbox", label("base.btn.add"));
		WebElement memberWin = modal();
		// The login is typed, then Query fills the left list, and the matching cell is moved
		// across.
		type(memberWin, "accountTboxQ", MEMBER_LOGIN);
		clickIn(memberWin, "Query");
		clickIn(memberWin, "xpath://*[contains(@class,'z-listcell') and normalize-space()='" + MEMBER_LOGIN + "']");
		clickIn(memberWin, ">");
		clickIn(memberWin, "OK");
		clickIn("userMemberEbox", label("base.btn.save"));
		waitUntilHidden("userMemberEbox", label("base.btn.save"));
		// The member list must show the login before the row count is taken.
		waitForText(MEMBER_LOGIN);
		assertEquals(1, count("select count(*) c from fwcore.eip_role_user where role_id=:r and user_id='" + MEMBER_ID + "'", roleId));

		// available menu
		clickTab("Available menus");
		clickIn("availableMenuEbox", label("base.btn.add"));
		WebElement menuWin = modal();
		// Expands the picker tree through its first expand icon, then ticks the checkbox in the
		// row labelled "Roles".
		clickIn(menuWin, "xpath://*[contains(@class,'z-tree-ico') or contains(@class,'z-tree-icon')]");
		clickIn(menuWin, "xpath://*[contains(@class,'z-treerow') and .//*[normalize-space()='Roles']]//input");
		clickIn(menuWin, "OK");
		clickIn("availableMenuEbox", label("base.btn.save"));
		waitUntilHidden("availableMenuEbox", label("base.btn.save"));
		// Exactly one grant row for that menu, on limit item 0 with can_add 'Y'.
		assertEquals(1, count("select count(*) c from fwcore.eip_role_menu where role_id=:r and sys_menu_id='SYSMENU-1112-002-TW' and limit_item_id=0 and can_add='Y'", roleId));
		waitForText("Roles");
	}

	@Test
	void memberNeedsMemberScopeFirst() throws Exception {
		openAsAdmin("/eip/setting/eipRole.zul");
		// This role has no member scope, so Add on the member list must show the message rather
		// than open the picker.
		addRootRole("H10 No Scope " + System.currentTimeMillis() % 100000);
		clickTab("Members (users)");
		clickIn("userMemberEbox", label("base.btn.add"));
		waitForText(label("eip.setting.msg.noSetRoleMemberScope"));
	}

	@Test
	void disablingRoleDisablesSubRolesAfterConfirmation() throws Exception {
		// One suffix n is shared by both ids and both names, e.g. n=4321 gives ROLE-TEST-P4321 and
		// "H10 Parent 4321".
		long n = System.currentTimeMillis() % 100000;
		String parentId = "ROLE-TEST-P" + n;
		String childId = "ROLE-TEST-C" + n;
		// Parent first, because the child's PARENT_ROLE_ID and tree path extend the parent's.
		insertRole(parentId, "SYS-1112-001-TW", "/SYS-1112-001-TW/" + parentId + "/", "H10 Parent " + n);
		insertRole(childId, parentId, "/SYS-1112-001-TW/" + parentId + "/" + childId + "/", "H10 Child " + n);
		openAsAdmin("/eip/setting/eipRole.zul");
		// Expands EIP and then the parent node, then clicks the parent's label to select it and
		// load its form.
		clickIn("tree", "xpath://*[contains(@class,'z-treerow') and .//*[normalize-space()='EIP']]//*[contains(@class,'z-tree-ico') or contains(@class,'z-tree-icon')]");
		clickIn("tree", "xpath://*[contains(@class,'z-treerow') and .//*[normalize-space()='H10 Parent " + n + "']]//*[contains(@class,'z-tree-ico') or contains(@class,'z-tree-icon')]");
		clickIn("tree", "xpath://*[contains(@class,'z-label') and normalize-space()='H10 Parent " + n + "']");
		clickIn("roleForm", label("base.btn.modify"));
		// Ticks the checkbox input inside the disable component while the form is in modify mode.
		clickIn("roleDisableChkbox", "xpath://input");
		clickIn("roleForm", label("base.btn.save"));
		// Saving asks for confirmation that sub-roles will be disabled; clicking the disableRole
		// label confirms it.
		waitForText(label("eip.setting.msg.willAutoDisabledSubRole"));
		clickText(label("eip.setting.label.disableRole"));
		waitUntilHidden("roleForm", label("base.btn.save"));
		// A single-column queryUnique is compared directly with Boolean.TRUE, both for the parent
		// and for the child that was never edited.
		assertEquals(Boolean.TRUE, dao.queryUnique("select is_disabled from fwcore.eip_role where role_id=:r", MapUtils.newHashMap("r", parentId)));
		assertEquals(Boolean.TRUE, dao.queryUnique("select is_disabled from fwcore.eip_role where role_id=:r", MapUtils.newHashMap("r", childId)));
	}

	/**
	 * Commits after each role, so the parent row is stored before the child that refers to it.
	 */
	static void insertRole(String roleId, String parentId, String treePath, String name) throws Exception {
		MapBean role = new MapBean();
		role.put("ROLE_ID", roleId);
		role.put("SYS_ID", "SYS-1112-001-TW");
		role.put("PARENT_ROLE_ID", parentId);
		role.put("TREE_PATH", treePath);
		role.put("IS_DISABLED", false);
		role.put("NAME_EN", name);
		role.put("UPDATE_USER_ID", "USER-1112-0002-TW");
		role.put("UPDATE_DATE", new java.util.Date());
		dao.create("fwcore.eip_role", role);
		dao.commit();
	}

	/** Adds a role under the EIP system through the tree and the role form. */
	static void addRootRole(String roleName) throws Exception {
		addUnderEip(roleName, "roleForm");
	}

	/** Adds a node under the EIP system in the tree, names it and saves the form formId; selects it again. */
	static void addUnderEip(String name, String formId) throws Exception {
		addUnderEipAndSave(name, formId);
		// Waits for the form to leave edit mode before the tree is clicked.
		waitUntilHidden(formId, label("base.btn.save"));
		// select the node again so that its details load
		clickIn("tree", "xpath://*[contains(@class,'z-label') and normalize-space()='EIP']");
		clickIn("tree", "xpath://*[contains(@class,'z-label') and normalize-space()='" + name + "']");
	}

	/** Adds a node under the EIP system in the tree, names it (multi-language editor) and saves the form formId. */
	static void addUnderEipAndSave(String name, String formId) throws Exception {
		// Selects the EIP node so that "add child" places the new node under it.
		clickText("EIP");
		clickText(label("base.btn.addChild"));
		// Opens the multi-language name editor of the form.
		clickIn(formId, "xpath://*[contains(@class,'k0b-s-multiLang')]");
		WebElement nameWin = modal();
		// Every visible input gets the same name, so each language carries it; hidden inputs are
		// skipped because Selenium cannot type into them.
		for (WebElement input : nameWin.findElements(By.cssSelector("input"))) {
			if (input.isDisplayed()) {
				input.sendKeys(name);
			}
		}
		// The editor is closed with its close icon; saving the form follows.
		click(nameWin.findElement(By.xpath(".//*[contains(@class,'-close')]")));
		clickIn(formId, label("base.btn.save"));
	}

	static void openAsAdmin(String page) throws Exception {
		// Up to five log-in attempts (i = 0 to 4) with one second between them; the fifth
		// WebDriverException is rethrown.
		for (int i = 0;; i++) {
			try {
				open("/");
				submitLogin("admin", "Admin1234");
				break;
			} catch (org.openqa.selenium.WebDriverException e) {
				if (i > 3) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
		// Log-in counts as done once no j_password field is left and the URL no longer contains
		// "jsp".
		waiting(30).until(d -> d.findElements(By.name("j_password")).isEmpty() && !d.getCurrentUrl().contains("jsp"));
		open(page);
		waitForZk();
	}

	static int count(String sql, String roleId) throws Exception {
		Object value = dao.queryUnique(sql, MapUtils.newHashMap("r", roleId));
		// queryUnique may give a row (a MapBean keyed "C" by the "count(*) c" alias) or the bare
		// value; both become an int.
		return ((Number) (value instanceof MapBean ? ((MapBean) value).get("C") : value)).intValue();
	}

	static JavascriptExecutor js() {
		return (JavascriptExecutor) driver;
	}

	/**
	 * Scrolls the element into view before clicking, and waits for ZK afterwards so the next step
	 * sees the updated page.
	 */
	static void click(WebElement element) {
		js().executeScript("arguments[0].scrollIntoView(true);", element);
		element.click();
		waitForZk();
	}

	static void clickText(String text) {
		// Finds the text again on each try; a StaleElementReferenceException is retried up to four
		// times and the fifth is thrown, with no pause in between.
		for (int i = 0;; i++) {
			try {
				click(waitForText(text));
				return;
			} catch (org.openqa.selenium.StaleElementReferenceException e) {
				if (i > 3) {
					throw e;
				}
			}
		}
	}

	static void clickTab(String text) {
		// Returning null keeps the 30-second wait polling until a visible tab with exactly this
		// text appears.
		click(waiting(30).until(d -> {
			for (WebElement e : d.findElements(By.xpath("//*[contains(@class,'z-tab') and normalize-space()='" + text + "']"))) {
				if (e.isDisplayed()) {
					return e;
				}
			}
			return null;
		}));
	}

	/** The top modal window on screen. */
	static WebElement modal() {
		// Polls until at least one modal window exists; the last one in document order is taken as
		// the top.
		List<WebElement> wins = waiting(30).until(d -> {
			List<WebElement> list = d.findElements(By.cssSelector(".z-window-modal"));
			return list.isEmpty() ? null : list;
		});
		waitForZk();
		return wins.get(wins.size() - 1);
	}

	/** The element of the ZK component with that id (the first one). */
	static WebElement byId(String zkId) {
		// Uses ZK's jq "$id" selector, which matches by component id, and returns its first DOM
		// element.
		return (WebElement) js().executeScript("return jq('$" + zkId + "')[0];");
	}

	/** Clicks a button with that text (or an element by "xpath:...") inside the component zkId. */
	static void clickIn(String zkId, String what) {
		// The root is looked up again on each try because ZK may re-render it; there is a ZK wait
		// between tries, with up to five tries.
		for (int i = 0;; i++) {
			try {
				clickIn(byId(zkId), what);
				return;
			} catch (org.openqa.selenium.StaleElementReferenceException e) {
				if (i > 3) {
					throw e;
				}
				waitForZk();
			}
		}
	}

	static void clickIn(final WebElement root, String what) {
		final By by = what.startsWith("xpath:") ? By.xpath("." + what.substring(6))
				: By.xpath(".//*[contains(@class,'z-button') and normalize-space()='" + what + "']");
		for (int i = 0;; i++) {
			try {
				// The first displayed match is clicked; null keeps the wait polling.
				click(waiting(30).until(d -> {
					for (WebElement e : root.findElements(by)) {
						if (e.isDisplayed()) {
							return e;
						}
					}
					return null;
				}));
				return;
			} catch (org.openqa.selenium.StaleElementReferenceException e) {
				if (i > 3) {
					throw e;
				}
			}
		}
	}

	/** Waits until the component zkId shows no button with that text (its edit mode ended). */
	static void waitUntilHidden(String zkId, final String button) {
		// The root is looked up once; the wait ends when none of its buttons with this text is
		// displayed.
		final WebElement root = byId(zkId);
		waiting(30).until(d -> {
			for (WebElement e : root.findElements(By.xpath(".//*[contains(@class,'z-button') and normalize-space()='" + button + "']"))) {
				if (e.isDisplayed()) {
					return false;
				}
			}
			return true;
		});
	}

	/** Types text into the textbox zkId inside root. */
	static void type(WebElement root, String zkId, String text) {
		// Searches inside root first and falls back to the whole page.
		WebElement input = (WebElement) js().executeScript("return jq(arguments[0]).find('$" + zkId + "')[0] || jq('$" + zkId + "')[0];", root);
		input.clear();
		// TAB leaves the field so that ZK sends the changed value to the server.
		input.sendKeys(text, Keys.TAB);
		waitForZk();
	}
}
