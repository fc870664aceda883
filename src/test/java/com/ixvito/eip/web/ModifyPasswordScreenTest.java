/*
 * Drives the password-change window in a real browser and checks the rows it writes through a
 * shared DAO. Before each test the user is reset: the known password, the forced-change flag on,
 * no login errors and one history entry dated ten days back. Each test then reaches the window
 * through one of two helpers, the forced prompt after log-in or the personal settings, and fills
 * the fields with type(). Assertions compare the user row and the history count with what the
 * screen reported.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.AfterTestExecutionCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.conf.SysConf;

/**
 * Changing one's own password (ModifyPasswordModalWindow) through the browser: a user whose
 * MUST_MODIFY_PWD is set must change it after log-in; the policy refuses a too short password, a
 * recent one and a mistyped repetition, a good one is stored as MD5 hex and used at the next log-in.
 */
class ModifyPasswordScreenTest extends BrowserTestBase {
	/**
	 * Inserted once in BeforeAll and reset by every BeforeEach, so the tests share this user and
	 * can run in any order.
	 */
	static final String USER_ID = "USER-TEST-H7-02";
	static final String LOGIN = "h7pwd";
	static final String PASSWORD = "Tester123";
	static final String NAME = "Seven Changer";

	/**
	 * Opened once in BeforeAll and used both to prepare rows and to read results back.
	 */
	static DAO dao;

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
		PersonalSettingsScreenTest.createUser(dao, USER_ID, LOGIN, PASSWORD, NAME);
	}

	@BeforeEach
	void mustModifyPassword() throws Exception {
		// Puts back the known password as MD5 hex, the same form the first test expects after a
		// change. It also turns the forced change on and clears consecutive login errors, so
		// failed log-ins of earlier tests cannot carry over.
		dao.execute("update fwcore.eip_user set password=:password, must_modify_pwd='Y', consecutive_login_err=0 where user_id=:id",
				MapUtils.newHashMap("id", USER_ID, "password", StringUtils.toMD5Hex(PASSWORD)));
		// Leaves exactly one history entry, the current password, which is why a saved change
		// expects a count of 2 and a refused one a count of 1.
		dao.execute("delete from fwcore.eip_password_history where user_id=:id", MapUtils.newHashMap("id", USER_ID));
		// The entry is dated 10 × 24 × 3600 × 1000 = 864,000,000 ms back, ten days;
		// passwordTooNewToChangeIsRefused moves it to now instead.
		dao.execute("insert into fwcore.eip_password_history (pwd_his_id, user_id, password, update_date)"
				+ " values (fwcore.eip_password_history$id.nextval, :id, :password, :date)",
				MapUtils.newHashMap("id", USER_ID, "password", StringUtils.toMD5Hex(PASSWORD),
						"date", new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000)));
		// Committed so the web application's own connection sees the reset before the browser logs
		// in.
		dao.commit();
	}

	@Test
	void forcedChangeStoresTheNewPasswordForTheNextLogIn() throws Exception {
		logInToForcedChange();

		type(input("New password"), "Better456");
		type(input("New password again"), "Better456");
		HomeDesktopScreenTest.click(modal().findElement(By.xpath(".//button[normalize-space()='Save']")));
		waitForText(label("eip.home.msg.pwdHasChanged"));
		// Closes the confirmation message box; after that the application returns to the login
		// form that the next step waits for.
		HomeDesktopScreenTest.click(waiting(30).until(ExpectedConditions.elementToBeClickable(By.xpath(
				"//div[contains(@class,'z-messagebox-window')]//button"))));

		waitForLoginForm();
		MapBean user = user();
		assertEquals(StringUtils.toMD5Hex("Better456"), user.get("PASSWORD"));
		assertEquals(Boolean.FALSE, user.get("MUST_MODIFY_PWD"));
		// The seeded entry plus the one the change added.
		assertEquals(2, history());
		logIn(LOGIN, "Better456", NAME);
	}

	@Test
	void tooShortPasswordIsRefused() throws Exception {
		logInToForcedChange();

		// Seven characters, typed only into the first field; the blur in type() triggers
		// validation, whose error box must carry the minimum from SysConf.
		type(input("New password"), "Abc1234");

		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//*[contains(@class,'z-errbox') and contains(normalize-space(),'" + label("eip.home.msg.pwdFormat", SysConf.getPasswordMinlength()) + "')]")));
		// The stored password is unchanged, so the refusal happened before anything was saved.
		assertEquals(StringUtils.toMD5Hex(PASSWORD), user().get("PASSWORD"));
	}

	@Test
	void recentPasswordIsRefused() throws Exception {
		logInToForcedChange();

		// The current password is in the history, so the policy refuses it even though the two
		// fields match.
		type(input("New password"), PASSWORD);
		type(input("New password again"), PASSWORD);
		HomeDesktopScreenTest.click(modal().findElement(By.xpath(".//button[normalize-space()='Save']")));

		waitForText(label("eip.home.msg.pwdCannotRepeatByCount", SysConf.getPwdUnrepeatableCount()));
		// The flag stays 'Y' and no history entry is added when the save is refused.
		assertEquals(Boolean.TRUE, user().get("MUST_MODIFY_PWD"));
		assertEquals(1, history());
	}

	@Test
	void mistypedRepetitionIsRefused() throws Exception {
		logInToForcedChange();

		type(input("New password"), "Better456");
		// Differs from the first field only in its last character.
		type(input("New password again"), "Better457");
		HomeDesktopScreenTest.click(modal().findElement(By.xpath(".//button[normalize-space()='Save']")));

		waitForText(label("eip.home.msg.retypePwdNotMatch"));
		assertEquals(StringUtils.toMD5Hex(PASSWORD), user().get("PASSWORD"));
	}

	@Test
	void passwordIsChangedFromThePersonalSettings() throws Exception {
		// Clearing the forced flag lets the log-in reach the desktop, so the window is opened from
		// the settings and confirms with base.msg.saveSuccess rather than the forced-change
		// message.
		dao.execute("update fwcore.eip_user set must_modify_pwd='N' where user_id=:id", MapUtils.newHashMap("id", USER_ID));
		dao.commit();
		openPasswordFromSettings();

		type(input("New password"), "Better789");
		type(input("New password again"), "Better789");
		HomeDesktopScreenTest.click(modal().findElement(By.xpath(".//button[normalize-space()='Save']")));

		waitForText(label("base.msg.saveSuccess"));
		assertEquals(StringUtils.toMD5Hex("Better789"), user().get("PASSWORD"));
		assertEquals(2, history());
	}

	@Test
	void passwordTooNewToChangeIsRefused() throws Exception {
		dao.execute("update fwcore.eip_user set must_modify_pwd='N' where user_id=:id", MapUtils.newHashMap("id", USER_ID));
		// Dating the only history entry now makes the password younger than the minimum effective
		// days, so the refusal shows on opening, before anything is typed.
		dao.execute("update fwcore.eip_password_history set update_date=:now where user_id=:id",
				MapUtils.newHashMap("id", USER_ID, "now", new Date()));
		dao.commit();
		openPasswordFromSettings();

		waitForText(label("eip.home.msg.pwdMinEffectiveDays", SysConf.getPwdMinEffectiveDays()));
		assertEquals(StringUtils.toMD5Hex(PASSWORD), user().get("PASSWORD"));
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in as the test user and picks the password item of the personal settings. */
	static void openPasswordFromSettings() {
		logIn(LOGIN, PASSWORD, NAME);
		// Clicks the user name shown on the desktop to reach the personal settings.
		HomeDesktopScreenTest.click(waitForText(NAME));
		PersonalSettingsScreenTest.pick("Change password");
	}

	/** Logs in as the test user and waits for the forced password window, which has no cancel. */
	static void logInToForcedChange() {
		open("/");
		submitLogin(LOGIN, PASSWORD);
		waitForText(label("eip.home.msg.mustSetNewPwd"));
		// findElement throws if the window has no Cancel button at all, so the button must exist
		// but be hidden.
		assertFalse(modal().findElement(By.xpath(".//button[normalize-space()='Cancel']")).isDisplayed(), "no cancel");
	}

	static WebElement modal() {
		return PersonalSettingsScreenTest.modal();
	}

	static WebElement input(String title) {
		// Takes the input of the table row whose label text equals title; the title goes into the
		// XPath quoted with single quotes, so it must not contain one.
		return modal().findElement(By.xpath(".//tr[.//*[normalize-space()='" + title + "']]//input"));
	}

	static void type(WebElement input, String text) {
		// Clears the old value so the text replaces it instead of being appended.
		input.clear();
		input.sendKeys(text);
		((JavascriptExecutor) driver).executeScript("arguments[0].blur();", input);
		HomeDesktopScreenTest.settle();
	}

	static MapBean user() throws Exception {
		// Returns the whole user row; the tests read its columns by upper-case name.
		return dao.queryUnique("select * from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", USER_ID));
	}

	static int history() throws Exception {
		// Counts the user's history entries, requesting column c as an Integer so the result can
		// be returned as int.
		return dao.queryUnique("select count(*) c from fwcore.eip_password_history where user_id=:id",
				MapUtils.newHashMap("id", USER_ID), true, MapUtils.newHashMap("c", Integer.class));
	}
}
