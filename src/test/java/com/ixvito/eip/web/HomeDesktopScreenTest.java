/*
 * Drives the portal's home desktop in a browser: the start menu, the system window with its menu
 * tree and program frame, the deep link, the frequently used tab, the company choice, help and
 * contacts, and open windows restored at the next login. Before each test, the administrator's
 * stored open-window settings are deleted, so no window comes back unless a test stores one; tests
 * that add visit counts, companies or roles remove them again in finally blocks. The click and
 * settle helpers here pause and wait for ZK in the same way as EipUserScreenTest's. After each
 * test, the extension may save a screenshot.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.AfterTestExecutionCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.eip.util.MenuUrlEncoder;

/**
 * The home desktop through the browser as the seeded administrator: the start menu
 * opens the EIP system window, its menu tree opens a program in the window's frame, the deep link
 * opens a program after log-in, and the open windows come back at the next log-in.
 */
class HomeDesktopScreenTest extends BrowserTestBase {
	static final String ADMIN = "admin";
	static final String ADMIN_PASSWORD = "Admin1234";
	/**
	 * The administrator's user id, used as the key of its settings, visit counts, companies and
	 * roles.
	 */
	static final String ADMIN_ID = "USER-1112-0002-TW";
	/** A super manager without roles. */
	static final String SUPER_ID = "USER-TEST-HOME-SUPER";

	/**
	 * Package-visible and set only once; connect returns early when it is already set.
	 */
	static DAO dao;

	/** With system property screenshots set, keeps a screenshot of each test's last screen in /tmp/screenshots. */
	@RegisterExtension
	static AfterTestExecutionCallback lastScreen = new AfterTestExecutionCallback() {
		@Override
		public void afterTestExecution(ExtensionContext context) throws Exception {
			// Saves the screenshot under the name of the test method that just ran.
			shot(context.getRequiredTestMethod().getName());
		}
	};

	@BeforeAll
	static void connect() throws Exception {
		if (dao != null) {
			return;
		}
		dao = new DAO("db_eip");
	}

	@BeforeEach
	void forgetOpenWindows() throws Exception {
		// The like pattern removes every stored open-window setting, whatever suffix its name has.
		dao.execute("delete from fwcore.eip_user_setting where user_id=:id and var_name like 'OPENED_WINS%'",
				MapUtils.newHashMap("id", ADMIN_ID));
		dao.commit();
	}

	@Test
	void startMenuOpensSystemAndProgramInItsFrame() throws Exception {
		logIn(ADMIN, ADMIN_PASSWORD, adminName());

		openSystem("EIP");
		openProgram("EIP maintenance", "Users");

		assertProgramLoaded("Users");
		shot("program");
		// The index button's text is the number of open windows.
		assertEquals("1", windowCount(), "one window on the index button");
	}

	@Test
	void menuSlidOutOfItsClosedBarHidesAgainWhenAProgramOpens() throws Exception {
		logIn(ADMIN, ADMIN_PASSWORD, adminName());
		openSystem("EIP");
		openProgram("EIP maintenance", "Users");
		assertProgramLoaded("Users");

		// Clicking the collapsed west bar slides the menu out; opening a program from it must then
		// hide the menu again.
		click(driver.findElement(By.xpath("//div[contains(@class,'eip-sys-win')]//div[contains(@class,'z-west-colpsd')]")));
		click(treeRow("Systems"));

		assertProgramLoaded("Systems");
		waiting(30).until(ExpectedConditions.invisibilityOfElementLocated(By.xpath(
				"//div[contains(@class,'eip-sys-win')]//tr[contains(@class,'z-treerow')]//span[normalize-space()='Systems']")));
	}

	@Test
	void frequentlyUsedTabListsTheMostVisitedProgramsFirst() throws Exception {
		// Visit counts 1 for the Users menu and 9 for the Systems menu, so Systems must be listed
		// before Users.
		dao.execute("delete from fwcore.eip_user_visit_count where user_id=:id", MapUtils.newHashMap("id", ADMIN_ID));
		dao.execute("insert into fwcore.eip_user_visit_count (user_id, sys_menu_id, visit_count) values (:id, 'SYSMENU-1112-001-TW', 1)",
				MapUtils.newHashMap("id", ADMIN_ID));
		dao.execute("insert into fwcore.eip_user_visit_count (user_id, sys_menu_id, visit_count) values (:id, 'SYSMENU-1112-013-TW', 9)",
				MapUtils.newHashMap("id", ADMIN_ID));
		dao.commit();
		try {
			logIn(ADMIN, ADMIN_PASSWORD, adminName());
			openSystem("EIP");
			click(driver.findElement(By.xpath("//div[contains(@class,'eip-sys-win')]//*[contains(@class,'z-tab-text') and normalize-space()='Frequently used']")));

			// Waits until the tab's tree shows the Systems row before reading the panel text.
			treeRow("Systems");
			// The second tab panel's text with whitespace collapsed, e.g. "Systems\n Users"
			// becomes "Systems Users".
			assertEquals("Systems Users", driver.findElement(By.xpath("//div[contains(@class,'eip-sys-win')]//div[contains(@class,'z-tabpanel')][2]"))
					.getText().replaceAll("\\s+", " ").trim());
		} finally {
			dao.execute("delete from fwcore.eip_user_visit_count where user_id=:id", MapUtils.newHashMap("id", ADMIN_ID));
			dao.commit();
		}
	}

	@Test
	void secondWindowOfASystemIsRefusedWithTheMaximumMessage() throws Exception {
		logIn(ADMIN, ADMIN_PASSWORD, adminName());
		openSystem("EIP");

		// Opening EIP a second time from the start menu must be refused with the limit of 1 in the
		// message.
		click(waitForText(label("eip.home.btn.start")));
		click(systemIcon("EIP"));

		waitForText(label("eip.home.msg.winCountOver", 1));
		assertEquals("1", windowCount());
	}

	@Test
	void deepLinkOpensTheProgramAfterLogIn() throws Exception {
		// The m parameter carries the encoded menu id; after login, the Systems program of EIP
		// opens by itself.
		open("/?m=" + MenuUrlEncoder.encode("SYSMENU-1112-013-TW"));
		submitLogin(ADMIN, ADMIN_PASSWORD);

		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(sysWindowTitled("EIP - Systems")));
		assertProgramLoaded("Systems");
	}

	@Test
	void openWindowComesBackAtTheNextLogIn() throws Exception {
		logIn(ADMIN, ADMIN_PASSWORD, adminName());
		openSystem("EIP");
		openProgram("EIP maintenance", "Users");
		assertProgramLoaded("Users");

		click(waitForText(label("eip.home.btn.logout")));
		waitForLoginForm();
		String stored = (String) dao.queryUnique("select value from fwcore.eip_user_setting where user_id=:id and var_name='OPENED_WINS_127.0.0.1'",
				MapUtils.newHashMap("id", ADMIN_ID));
		assertTrue(stored != null && stored.contains("\"CM\":\"SYSMENU-1112-001-TW\""), stored);

		submitLogin(ADMIN, ADMIN_PASSWORD);
		waitForText(adminName());
		// After the new login, the index button must count the restored window before it is opened
		// from the list.
		waiting(30).until(ExpectedConditions.textToBe(By.xpath(
				"//button[@title='" + label("eip.home.btn.winsIndex") + "']"), "1"));
		click(driver.findElement(By.xpath("//button[@title='" + label("eip.home.btn.winsIndex") + "']")));
		click(waitForText("EIP - Users"));

		assertProgramLoaded("Users");
	}

	@Test
	void openProgramWindowComesBackForASuperManagerWithoutRoles() throws Exception {
		// A user without roles, made super manager and given one stored open window, must see that
		// window counted after login.
		PersonalSettingsScreenTest.createUser(dao, SUPER_ID, "homesuper", "Super1234", "Home Super");
		dao.execute("update fwcore.eip_user set super_manager='Y' where user_id=:id", MapUtils.newHashMap("id", SUPER_ID));
		dao.execute("delete from fwcore.eip_user_setting where user_id=:id and var_name like 'OPENED_WINS%'", MapUtils.newHashMap("id", SUPER_ID));
		dao.execute("insert into fwcore.eip_user_setting (user_id, var_name, value, is_public) values (:id, 'OPENED_WINS_127.0.0.1', :wins, 'N')",
				MapUtils.newHashMap("id", SUPER_ID, "wins", "[{\"id\":\"SYSMENU-1112-001-TW\",\"SQ\":0,\"TP\":1,\"CM\":\"SYSMENU-1112-001-TW\"}]"));
		dao.commit();

		logIn("homesuper", "Super1234", "Home Super");

		waiting(30).until(ExpectedConditions.textToBe(By.xpath(
				"//button[@title='" + label("eip.home.btn.winsIndex") + "']"), "1"));
	}

	@Test
	void operatingCompanyChosenInTheSystemWindowIsStored() throws Exception {
		for (String comp : new String[] { "C01", "C02" }) {
			// Two operating companies for the administrator in the EIP system, with ids from the
			// table's sequence.
			dao.execute("insert into fwcore.eip_cf_user (cf_user_id, sys_id, user_id, comp_no) values (fwcore.eip_cf_user$id.nextval, 'SYS-1112-001-TW', :id, :comp)",
					MapUtils.newHashMap("id", ADMIN_ID, "comp", comp));
		}
		dao.commit();
		try {
			logIn(ADMIN, ADMIN_PASSWORD, adminName());
			openSystem("EIP");
			click(driver.findElement(By.xpath("//div[contains(@class,'eip-sys-win')]//*[contains(@class,'z-bandbox-btn')]")));
			click(waiting(30).until(ExpectedConditions.elementToBeClickable(By.xpath(
					"//div[contains(@class,'z-bandbox-pp')]//tr[contains(@class,'z-listitem')][.//*[normalize-space()='C02']]"))));
			// The OK button is taken from the popup that holds the C02 row, and it confirms the
			// choice.
			click(driver.findElement(By.xpath("//div[contains(@class,'z-bandbox-pp')][.//*[normalize-space()='C02']]//button[normalize-space()='OK']")));

			// The choice is stored as JSON under the system's setting, and exactly one further
			// setting with a suffixed name also holds C02.
			assertEquals("{\"comp\":\"C02\"}", dao.queryUnique("select value from fwcore.eip_user_setting where user_id=:id and var_name='CF_SYS-1112-001-TW'",
					MapUtils.newHashMap("id", ADMIN_ID)));
			assertEquals(1, (int) (Integer) dao.queryUnique("select count(*) c from fwcore.eip_user_setting where user_id=:id and var_name like 'CF_SYS-1112-001-TW_%' and value like '%C02%'",
					MapUtils.newHashMap("id", ADMIN_ID), true, MapUtils.newHashMap("c", Integer.class)), "the choice of this desktop");
		} finally {
			dao.execute("delete from fwcore.eip_cf_user where user_id=:id", MapUtils.newHashMap("id", ADMIN_ID));
			dao.execute("delete from fwcore.eip_user_setting where user_id=:id and var_name like 'CF_SYS%'", MapUtils.newHashMap("id", ADMIN_ID));
			dao.commit();
		}
	}

	@Test
	void helpAndContactsOfTheSystem() throws Exception {
		// A SysCtc role for the EIP system makes the administrator a contact shown under Contacts
		// and on the help page.
		dao.execute("insert into fwcore.eip_role_user (role_user_id, role_id, user_id, ctc_sys_id) values (fwcore.eip_role_user$id.nextval, 'SysCtc', :id, 'SYS-1112-001-TW')",
				MapUtils.newHashMap("id", ADMIN_ID));
		dao.commit();
		try {
			logIn(ADMIN, ADMIN_PASSWORD, adminName());
			openSystem("EIP");
			openProgram("EIP maintenance", "Users");
			assertProgramLoaded("Users");
			click(driver.findElement(By.xpath("//div[contains(@class,'eip-sys-win')]//div[contains(@class,'eip-win-tool')][normalize-space()='Contacts']")));
			waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//a[normalize-space()='admin@localhost']")));

			click(driver.findElement(By.xpath("//button[@title='" + label("eip.home.label.onlineHelp") + "']")));
			waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
					"//*[contains(@class,'z-window-overlapped-header') and contains(normalize-space(),'" + label("eip.home.label.onlineHelp") + "')]")));
			// The help page sits in the application window's iframe, and its contacts page sits in
			// a further iframe inside it.
			driver.switchTo().frame(driver.findElement(By.xpath("//div[contains(@class,'eip-ap-win')]//iframe")));
			waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[contains(@class,'z-listcell') and normalize-space()='Using the portal']")));
			click(waiting(30).until(ExpectedConditions.elementToBeClickable(By.xpath("//*[contains(@class,'z-listcell') and normalize-space()='System contacts']"))));
			driver.switchTo().frame(driver.findElement(By.tagName("iframe")));
			waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[contains(@class,'z-label') and normalize-space()='EIP']")));
			waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//a[normalize-space()='admin@localhost' and @href='mailto:admin@localhost']")));
			waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//a[normalize-space()='" + label("eip.help.label.mailToAllContacts") + "']")));
		} finally {
			// Returning to the top document before cleanup keeps the next test from starting
			// inside a frame.
			driver.switchTo().defaultContent();
			dao.execute("delete from fwcore.eip_role_user where role_id='SysCtc' and user_id=:id", MapUtils.newHashMap("id", ADMIN_ID));
			dao.commit();
		}
	}

	// ------------------------------------------------------------------ helpers

	static String adminName() throws Exception {
		// The NAME column is the text the desktop shows after login, which logIn and the restore
		// test wait for.
		MapBean admin = dao.queryUnique("select * from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", ADMIN_ID));
		return (String) admin.get("NAME");
	}

	/** Start button, then the system's icon in the start menu; waits for the system window. */
	static void openSystem(String system) {
		click(waitForText(label("eip.home.btn.start")));
		click(systemIcon(system));
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(sysWindowTitled(system)));
	}

	static WebElement systemIcon(String system) {
		return waiting(30).until(ExpectedConditions.elementToBeClickable(By.xpath(
				"//*[contains(@class,'menuIcon') and normalize-space()='" + system + "']")));
	}

	static By sysWindowTitled(String title) {
		// Matched with starts-with, so "EIP" also finds a window titled "EIP - Users".
		return By.xpath("//div[contains(@class,'eip-sys-win')]//*[contains(@class,'z-window-overlapped-header') and starts-with(normalize-space(),'" + title + "')]");
	}

	/** The number of open windows on the index button. */
	static String windowCount() {
		return driver.findElement(By.xpath("//button[@title='" + label("eip.home.btn.winsIndex") + "']")).getText().trim();
	}

	/** Opens the folder and clicks the program in the menu tree of the topmost system window. */
	static void openProgram(String folder, String program) {
		click(treeRow(folder));
		click(treeRow(program));
	}

	static WebElement treeRow(String text) {
		return waiting(30).until(ExpectedConditions.elementToBeClickable(By.xpath(
				"//div[contains(@class,'eip-sys-win')]//tr[contains(@class,'z-treerow')]//span[normalize-space()='" + text + "']")));
	}

	/** The frame of the system window shows the program page with its title, without error box. */
	static void assertProgramLoaded(String title) {
		WebElement frame = waiting(30).until(ExpectedConditions.presenceOfElementLocated(By.xpath(
				"//div[contains(@class,'eip-sys-win')]//iframe")));
		// Everything inside the frame is checked there; the finally block always returns to the
		// top document.
		driver.switchTo().frame(frame);
		try {
			waitForZk();
			waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
					"//*[contains(@class,'z-window-embedded-header') and normalize-space()='" + title + "']")));
			// zkMessages must be empty, meaning no error box appeared while the program loaded.
			assertEquals("", zkMessages().trim());
		} finally {
			driver.switchTo().defaultContent();
		}
	}

	static void click(WebElement element) {
		waiting(30).until(ExpectedConditions.elementToBeClickable(element));
		element.click();
		settle();
	}

	static void settle() {
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		waitForZk();
	}

	/** With system property screenshots set, keeps a screenshot in /tmp/screenshots. */
	static void shot(String name) throws Exception {
		// Files.copy fails when /tmp/screenshots does not exist, so the property should only be
		// set where that directory is present.
		if (System.getProperty("screenshots") != null) {
			File f = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
			Files.copy(f.toPath(), new File("/tmp/screenshots/" + name + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	static Object js(String script, Object... args) {
		return ((JavascriptExecutor) driver).executeScript(script, args);
	}
}
