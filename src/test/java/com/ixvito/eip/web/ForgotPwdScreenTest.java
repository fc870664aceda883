/*
 * Drives the forgotten-password pages in the browser, against a GreenMail SMTP server on a local
 * port and a test user in the db_eip database. Before all tests, the mail.smtp.port property
 * points at that server and BaseWindow's captcha source is fixed; after all tests both are
 * restored. Before each test, the user's password is reset to OLD_PASSWORD and its settings and
 * password history are deleted, so no reset code is pending. The success test reads the stored
 * code, follows the mailed link and logs in; the other tests check a message box or alert and that
 * nothing was stored or mailed.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;

/**
 * Forgotten password: /login/zul/forgotPwd.zul mails a link to /login/zul/resetPwd.zul?a=,
 * which lets the user set a new password. Mails go to a local SMTP server. The captcha the pages
 * draw is made predictable by giving BaseWindow a random source that always answers 4321.
 */
class ForgotPwdScreenTest extends BrowserTestBase {
	/**
	 * Account values of the test user; PNL_NO is what the form must be given as employee number
	 * for the request to pass.
	 */
	private static final String USER = "h8forgot";
	private static final String USER_ID = "USER-TEST-H8-01";
	private static final String USER_NAME = "Forgetful Tester";
	private static final String EMAIL = "h8forgot@example.com";
	private static final String PNL_NO = "P0009001";
	private static final String OLD_PASSWORD = "Oldpass123";
	private static final String CAPTCHA = "4321";

	private static GreenMail smtp;
	private static String oldSmtpPort;
	private static Random oldRandom;
	private static DAO dao;

	@BeforeAll
	static void startSmtpAndCreateUser() throws Exception {
		// Listens only on the loopback address; the mail port property below is read back from the
		// started server.
		smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// Keeps the previous value, null when unset, so stopSmtp can either restore or clear it.
		oldSmtpPort = System.getProperty("mail.smtp.port");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		// From here on every captcha BaseWindow draws comes from a nextInt that returns 4321; the
		// old source is kept for stopSmtp.
		oldRandom = fixCaptcha(CAPTCHA);
		dao = new DAO("db_eip");
		// The user row is created only on the first run; later runs reuse it, and resetUser
		// restores its password before each test.
		if (dao.queryUnique("select user_id from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", USER_ID)) == null) {
			MapBean user = new MapBean();
			user.put("USER_ID", USER_ID);
			user.put("LOGIN_ID", USER);
			user.put("NAME", USER_NAME);
			user.put("EMAIL", EMAIL);
			user.put("PNL_NO", PNL_NO);
			user.put("FACT_NO", "F01");
			// The success test expects the home page with USER_NAME right after logging in with
			// the new password, not a forced password change.
			user.put("MUST_MODIFY_PWD", false);
			user.put("IS_PROMPT", false);
			dao.create("fwcore.eip_user", user);
			dao.commit();
		}
	}

	@AfterAll
	static void stopSmtp() throws Exception {
		// BaseWindow's random source is a static field, so without this the fixed captcha would
		// stay in place for later test classes in the same JVM.
		captchaRandom(oldRandom);
		if (oldSmtpPort == null) {
			System.clearProperty("mail.smtp.port");
		} else {
			System.setProperty("mail.smtp.port", oldSmtpPort);
		}
		smtp.stop();
	}

	@BeforeEach
	void resetUser() throws Exception {
		// Mail left by an earlier test would break both getReceivedMessages()[0] and the
		// zero-count check.
		smtp.purgeEmailFromAllMailboxes();
		// Restores the old password and clears the login error count. The deletes below remove any
		// RequestForResetPwd setting and the password history left by earlier runs.
		dao.execute("update fwcore.eip_user set password=:password, consecutive_login_err=0 where user_id=:id",
				MapUtils.newHashMap("id", USER_ID, "password", StringUtils.toMD5Hex(OLD_PASSWORD)));
		dao.execute("delete from fwcore.eip_user_setting where user_id=:id", MapUtils.newHashMap("id", USER_ID));
		dao.execute("delete from fwcore.eip_password_history where user_id=:id", MapUtils.newHashMap("id", USER_ID));
		dao.commit();
	}

	@Test
	void resetThroughTheMailedLinkThenLogInWithTheNewPassword() throws Exception {
		String newPassword = "Newpass456";
		// The account parameter prefills the account field, which the assertion below checks.
		open("/login/zul/forgotPwd.zul?account=" + USER);
		// Inputs are found by the English label of their grid row; waitForZk lets the page's
		// pending requests finish before typing.
		WebElement account = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(inputOfRow(label("eip.login.label.account"))));
		waitForZk();
		assertEquals(USER, account.getAttribute("value"));
		driver.findElement(inputOfRow(label("eip.setting.label.pnlNo"))).sendKeys(PNL_NO);
		driver.findElement(inputOfRow(label("eip.login.label.captcha"))).sendKeys(CAPTCHA);
		waitForText("Submit").click();

		// waitForText compares the whole normalized text, so this sentence must match the page
		// exactly.
		waitForText("A mail with a link to set a new password has been sent to the e-mail address of the account. The link is valid for 24 hours.");
		// The setting holds comma-separated parts with the code first; the refusal tests build it
		// as code, creation time in ms and, once used, a trailing 1.
		String code = resetSetting().split(",")[0];
		assertTrue(smtp.waitForIncomingEmail(20000, 1), "mail with the reset link sent");
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals(EMAIL, ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
		assertEquals(label("eip.mail.subject.checkResetPwd"), mail.getSubject());
		// Takes the first href in the mail body, which must be baseUrl plus resetPwd.zul?a= plus
		// the stored code.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(GreenMailUtil.getBody(mail));
		assertTrue(link.find(), GreenMailUtil.getBody(mail));
		assertEquals(baseUrl + "/login/zul/resetPwd.zul?a=" + code, link.group(1));

		// The link shows the must-set-new-password message with two password inputs, filled with
		// the same value as new password and confirmation.
		driver.get(link.group(1));
		waitForText(label("eip.home.msg.mustSetNewPwd"));
		List<WebElement> passwords = driver.findElements(By.cssSelector("input[type=password]"));
		passwords.get(0).sendKeys(newPassword);
		passwords.get(1).sendKeys(newPassword);
		waitForText("Save").click();
		waitForText(label("eip.login.msg.pwdHasChanged"));
		// After OK the test goes straight to submitLogin, which waits for the log-in form before
		// typing.
		waitForText("OK").click();

		submitLogin(USER, newPassword);
		waitForText(USER_NAME);
		// The stored password must now be what StringUtils.toMD5Hex gives for the new password,
		// and the setting keeps the same code but ends with ",1".
		assertEquals(StringUtils.toMD5Hex(newPassword), user().get("PASSWORD"));
		assertEquals(code, resetSetting().split(",")[0]);
		assertTrue(resetSetting().endsWith(",1"), "the code is marked used: " + resetSetting());
	}

	@Test
	void usedCodeIsRefused() throws Exception {
		// A current timestamp keeps the code inside its validity, so only the trailing used flag
		// can cause the refusal.
		putResetSetting("USEDCODE0123456789AB," + System.currentTimeMillis() + ",1");

		open("/login/zul/resetPwd.zul?a=USEDCODE0123456789AB");

		assertRefused(label("eip.login.msg.resetCodeHasDone"));
	}

	@Test
	void codeOlderThanADayIsRefused() throws Exception {
		// 25 * 3600 * 1000 ms is 25 hours back, one hour past the 24 hours the success mail names;
		// there is no used flag, so only the age can cause the refusal.
		putResetSetting("OLDCODE0123456789ABC," + (System.currentTimeMillis() - 25 * 3600 * 1000L));

		open("/login/zul/resetPwd.zul?a=OLDCODE0123456789ABC");

		assertRefused(label("eip.login.msg.resetPwdExpired"));
	}

	@Test
	void wrongCaptchaIsRefused() throws Exception {
		// Account and employee number are right; only the captcha differs from 4321.
		assertSubmitRefused(PNL_NO, "0000", label("eip.login.msg.wrongValue", label("eip.login.label.captcha")));
	}

	@Test
	void wrongEmployeeNoIsRefused() throws Exception {
		assertSubmitRefused("P0000000", CAPTCHA, label("eip.login.msg.wrongValue", label("eip.setting.label.pnlNo")));
	}

	/**
	 * Opens the form without the account parameter and expects the refusal as a JavaScript alert;
	 * afterwards neither a reset setting nor a mail may exist.
	 */
	private static void assertSubmitRefused(String pnlNo, String captcha, String message) throws Exception {
		open("/login/zul/forgotPwd.zul");
		WebElement account = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(inputOfRow(label("eip.login.label.account"))));
		waitForZk();
		account.sendKeys(USER);
		driver.findElement(inputOfRow(label("eip.setting.label.pnlNo"))).sendKeys(pnlNo);
		driver.findElement(inputOfRow(label("eip.login.label.captcha"))).sendKeys(captcha);
		waitForText("Submit").click();

		assertEquals(message, acceptAlert());
		assertNull(resetSetting(), "no reset requested");
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	private static void assertRefused(String message) throws Exception {
		// Refusals of the reset link appear as a ZK message box; zkMessages collects its text,
		// which the assertion also prints on failure.
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector(".z-messagebox")));
		assertTrue(zkMessages().contains(message), zkMessages());
		assertTrue(driver.findElements(By.cssSelector("input[type=password]")).isEmpty(), "no new-password window");
	}

	/** The input of the grid row titled title. */
	private static By inputOfRow(String title) {
		// Selects the inputs of any table row that contains a z-label span whose whole normalized
		// text is title.
		return By.xpath("//tr[.//span[contains(@class,'z-label') and normalize-space()='" + title + "']]//input");
	}

	private static MapBean user() throws Exception {
		return dao.queryUnique("select * from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", USER_ID));
	}

	/**
	 * Null when no reset was requested, which assertSubmitRefused checks.
	 */
	private static String resetSetting() throws Exception {
		return dao.queryUnique("select value from fwcore.eip_user_setting where user_id=:id and var_name='RequestForResetPwd'",
				MapUtils.newHashMap("id", USER_ID));
	}

	/**
	 * A plain insert is enough because resetUser deleted all settings of the user before each
	 * test.
	 */
	private static void putResetSetting(String value) throws Exception {
		MapBean setting = new MapBean();
		setting.put("USER_ID", USER_ID);
		setting.put("VAR_NAME", "RequestForResetPwd");
		setting.put("VALUE", value);
		setting.put("IS_PUBLIC", false);
		dao.create("fwcore.eip_user_setting", setting);
		dao.commit();
	}

	/**
	 * Lets the system pick a free port, then closes the socket so GreenMail can bind that port.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}
}
