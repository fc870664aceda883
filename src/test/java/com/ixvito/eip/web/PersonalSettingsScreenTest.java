/*
 * Exercises the personal settings dialog in a browser as a plain user created once for the class.
 * Before each test the database is reset: the two menu options are deleted from EIP_USER_SETTING,
 * and the personal question is cleared with the prompt flag off. Tests act through the last open
 * modal window, which modal() finds and pick, clickButton and input search in. They then read the
 * stored result back through setting() or a query on EIP_USER. The registered extension takes a
 * screenshot after each test.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.AfterTestExecutionCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;

/**
 * Personal settings (UserSettingWindow and its pages) through the browser as a plain user: the
 * language and the other options are stored in EIP_USER_SETTING, the personal question needs its
 * answer.
 */
class PersonalSettingsScreenTest extends BrowserTestBase {
	static final String USER_ID = "USER-TEST-H7-01";
	static final String LOGIN = "h7user";
	static final String PASSWORD = "Tester123";
	static final String NAME = "Seven Tester";

	static DAO dao;

	/**
	 * Runs after each test method's body and names the screenshot after that method, so the last
	 * screen of a failed test is kept.
	 */
	@RegisterExtension
	static AfterTestExecutionCallback lastScreen = new AfterTestExecutionCallback() {
		@Override
		public void afterTestExecution(ExtensionContext context) throws Exception {
			HomeDesktopScreenTest.shot(context.getRequiredTestMethod().getName());
		}
	};

	@BeforeAll
	static void createUser() throws Exception {
		dao = new DAO("db_eip");
		createUser(dao, USER_ID, LOGIN, PASSWORD, NAME);
	}

	/**
	 * Inserts a plain user (no roles, under the password policy) unless it exists; its password was
	 * set ten days ago (so it is neither expired nor too new to change).
	 */
	static void createUser(DAO dao, String userId, String login, String password, String name) throws Exception {
		// Does nothing when the user row already exists, so other classes and reruns can call it
		// without a duplicate key; an existing user keeps whatever password history it already
		// has.
		if (dao.queryUnique("select user_id from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", userId)) == null) {
			MapBean user = new MapBean();
			user.put("USER_ID", userId);
			user.put("LOGIN_ID", login);
			user.put("PASSWORD", StringUtils.toMD5Hex(password));
			user.put("NAME", name);
			user.put("NAME_EN", name);
			user.put("EMAIL", login + "@localhost");
			user.put("FACT_NO", "F01");
			user.put("IS_DISABLED", false);
			user.put("IS_STOPPAY", false);
			user.put("SUPER_MANAGER", false);
			user.put("MUST_MODIFY_PWD", false);
			// IS_PROMPT off keeps the personal question dialog from opening at log-in, as the
			// prompted test shows by turning it on.
			user.put("IS_PROMPT", false);
			user.put("CONSECUTIVE_LOGIN_ERR", 0);
			user.put("ACCUMULATED_LOGIN_ERR", 0);
			dao.create("fwcore.eip_user", user);
			// The history row dates the password 10 days back: 10 × 24 × 3600 × 1000 = 864,000,000
			// ms before now.
			dao.execute("insert into fwcore.eip_password_history (pwd_his_id, user_id, password, update_date)"
					+ " values (fwcore.eip_password_history$id.nextval, :id, :password, :date)",
					MapUtils.newHashMap("id", userId, "password", user.get("PASSWORD"),
							"date", new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000)));
			dao.commit();
		}
	}

	@BeforeEach
	void resetSettings() throws Exception {
		// Removes the stored menu options, so the screen shows its defaults and a test can tell a
		// stored value from an unstored one.
		dao.execute("delete from fwcore.eip_user_setting where user_id=:id and var_name in ('AUTO_CLOSE_MENU','AUTO_RESTORE_MENU')",
				MapUtils.newHashMap("id", USER_ID));
		// Clears the question and answer and turns the prompt off, so a log-in opens the home page
		// directly and the question fields start empty.
		dao.execute("update fwcore.eip_user set aux_question=null, question_anser=null, is_prompt='N' where user_id=:id", MapUtils.newHashMap("id", USER_ID));
		dao.commit();
	}

	@Test
	void otherOptionsAreStored() throws Exception {
		openSettings();
		pick("Other");
		WebElement restore = modal().findElement(By.xpath(".//label[normalize-space()='Open my windows again at the next log-in']/preceding-sibling::input"));
		// The checkbox is on while nothing is stored, so the single click below turns it off.
		assertEquals("true", restore.getAttribute("checked"), "on unless stored otherwise");

		clickButton(label("base.btn.modify"));
		HomeDesktopScreenTest.click(restore);
		clickButton(label("base.btn.save"));

		assertEquals("N", setting("AUTO_RESTORE_MENU"));
		// AUTO_CLOSE_MENU was not touched, and setting returns null when no row exists for it.
		assertNull(setting("AUTO_CLOSE_MENU"), "an unchanged default is not stored");
	}

	@Test
	void languageIsStored() throws Exception {
		openSettings();
		pick("Language");

		clickButton(label("base.btn.modify"));
		// Index 1 is the second language option; the test expects it to be stored as zh_TW.
		new Select(modal().findElement(By.tagName("select"))).selectByIndex(1);
		HomeDesktopScreenTest.settle();
		clickButton(label("base.btn.save"));

		waitForText(label("eip.home.msg.confirmReloadByChangeLocale"));
		assertEquals("zh_TW", setting("LOCALE"));

		// the reloaded portal and the next log-in keep the chosen language
		WebElement home = waitForText(NAME);
		HomeDesktopScreenTest.click(EipUserScreenTest.messageboxButton("OK"));
		// Staleness of the old name element shows the page was reloaded after OK; the name is then
		// looked up again on the new page.
		waiting(30).until(ExpectedConditions.stalenessOf(home));
		waitForText(NAME);
		assertEquals("zh_TW", setting("LOCALE"));
		// Logging out and in again checks that the language survives a new session, not only the
		// reload.
		HomeDesktopScreenTest.click(waitForText(label("eip.home.btn.logout")));
		submitLogin(LOGIN, PASSWORD);
		waitForText(NAME);
		assertEquals("zh_TW", setting("LOCALE"));
	}

	@Test
	void personalQuestionNeedsItsAnswer() throws Exception {
		openSettings();
		clickButton(label("base.btn.modify"));
		WebElement question = input("Question");
		question.sendKeys("First pet?");
		clickButton(label("base.btn.save"));

		// Saving a question without an answer must raise a ZK error box with the requirePA message
		// and store nothing.
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//*[contains(@class,'z-errbox') and contains(normalize-space(),'" + label("eip.home.msg.requirePA") + "')]")));
		assertNull(dao.queryUnique("select aux_question from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", USER_ID)));

		input("Answer").sendKeys("Tom");
		clickButton(label("base.btn.save"));

		MapBean user = dao.queryUnique("select * from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", USER_ID));
		assertEquals("First pet?", user.get("AUX_QUESTION"));
		assertEquals("Tom", user.get("QUESTION_ANSER"));
	}

	@Test
	void promptedUserSetsThePersonalQuestionAfterLogIn() throws Exception {
		// With the prompt flag on, the personal question dialog opens right after log-in instead
		// of from the settings.
		dao.execute("update fwcore.eip_user set is_prompt='Y' where user_id=:id", MapUtils.newHashMap("id", USER_ID));
		dao.commit();
		open("/");
		submitLogin(LOGIN, PASSWORD);
		WebElement modal = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//div[contains(@class,'z-window-modal')][.//*[normalize-space()='Personal question']]")));

		modal.findElement(By.xpath(".//tr[.//*[normalize-space()='Question']]//input")).sendKeys("Home town?");
		modal.findElement(By.xpath(".//tr[.//*[normalize-space()='Answer']]//input")).sendKeys("Taipei");
		HomeDesktopScreenTest.click(modal.findElement(By.xpath(".//button[normalize-space()='Save']")));

		waitForText(NAME);
		MapBean user = dao.queryUnique("select * from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", USER_ID));
		// The DAO returns the flag as a Boolean; saving the question from the prompt must turn the
		// flag off.
		assertEquals(Boolean.FALSE, user.get("IS_PROMPT"));
		assertEquals("Home town?", user.get("AUX_QUESTION"));
		assertEquals("Taipei", user.get("QUESTION_ANSER"));
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in as the test user and opens the personal settings from the user name. */
	static void openSettings() {
		logIn(LOGIN, PASSWORD, NAME);
		HomeDesktopScreenTest.click(waitForText(NAME));
		modal();
		// Waits for the Account title so the dialog's content is rendered before a test acts on
		// it.
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[contains(@class,'z-coltitle') or contains(@class,'z-label')][normalize-space()='Account']")));
	}

	static WebElement modal() {
		// The spaced concat matches z-window-modal as a whole class token; message boxes are
		// excluded and [last()] takes the modal that comes last in the page.
		return waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"(//div[contains(concat(' ', @class, ' '), ' z-window-modal ') and not(contains(@class,'z-messagebox-window'))])[last()]")));
	}

	/** Clicks the item of the settings tree. */
	static void pick(String item) {
		// Matched by contains, so a part of the item's text is enough.
		HomeDesktopScreenTest.click(modal().findElement(By.xpath(".//*[contains(@class,'z-treecell-cnt') and contains(., '" + item + "')]")));
	}

	static void clickButton(String text) {
		HomeDesktopScreenTest.click(modal().findElement(By.xpath(".//button[normalize-space()='" + text + "']")));
	}

	/** The input in the form row titled title. */
	static WebElement input(String title) {
		return modal().findElement(By.xpath(".//tr[.//*[normalize-space()='" + title + "']]//input"));
	}

	static String setting(String name) throws Exception {
		// Returns null when the user has no row for that name; values are read as strings such as
		// N or zh_TW.
		return (String) dao.queryUnique("select value from fwcore.eip_user_setting where user_id=:id and var_name=:name",
				MapUtils.newHashMap("id", USER_ID, "name", name));
	}
}
