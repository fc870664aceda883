/*
 * Drives the portal's log-in page in a real browser and checks both what the screen shows and the
 * database rows that the log-in changes. A policy user is inserted once for the class and reset
 * before each test, so every test starts with the stored password, an enabled account and zero
 * error counters; the seeded administrator is used as it stands. The helpers read the user row,
 * the number of failed-password URL log rows, and the online-user count from the platform MBean
 * server of this JVM. The mail test points mail.smtp.port at a temporary GreenMail SMTP server and
 * restores the old value afterwards.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.conf.SysConf;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Log-in, entering the portal, log-out, the online-user count, the
 * log-in bookkeeping and the per-domain title through the browser.
 */
class LoginTest extends BrowserTestBase {
	private static final String ADMIN = "admin";
	private static final String ADMIN_PASSWORD = "Admin1234";
	/** A user under the password policy (the seeded administrator is exempt from it). */
	private static final String USER = "h6tester";
	private static final String USER_ID = "USER-TEST-H6-01";
	private static final String USER_PASSWORD = "Tester123";

	/**
	 * Shared connection to the db_eip data source, opened in createPolicyUser and used by every
	 * helper; each write is committed at once so the running web application sees it.
	 */
	private static DAO dao;

	/**
	 * Inserts the policy user only when its id is absent, so a rerun against the same database
	 * does not hit a duplicate key. The password column holds the MD5 hex of the plain password,
	 * the same form resetPolicyUser writes back.
	 */
	@BeforeAll
	static void createPolicyUser() throws Exception {
		dao = new DAO("db_eip");
		if (dao.queryUnique("select user_id from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", USER_ID)) == null) {
			MapBean user = new MapBean();
			user.put("USER_ID", USER_ID);
			user.put("LOGIN_ID", USER);
			user.put("PASSWORD", StringUtils.toMD5Hex(USER_PASSWORD));
			user.put("NAME", "Tester");
			user.put("EMAIL", "tester@localhost");
			user.put("FACT_NO", "F01");
			user.put("IS_DISABLED", false);
			user.put("IS_STOPPAY", false);
			user.put("SUPER_MANAGER", false);
			user.put("MUST_MODIFY_PWD", false);
			user.put("IS_PROMPT", false);
			user.put("CONSECUTIVE_LOGIN_ERR", 0);
			user.put("ACCUMULATED_LOGIN_ERR", 0);
			dao.create("fwcore.eip_user", user);
			dao.commit();
		}
	}

	/**
	 * Undoes what tests do to the policy user: the lock test overwrites the password, the disabled
	 * test sets is_disabled, and failures raise both error counters. Without it, the captcha test
	 * would not start from a count of zero.
	 */
	@BeforeEach
	void resetPolicyUser() throws Exception {
		dao.execute("update fwcore.eip_user set password=:password, is_disabled='N', consecutive_login_err=0, accumulated_login_err=0 where user_id=:id",
				MapUtils.newHashMap("id", USER_ID, "password", StringUtils.toMD5Hex(USER_PASSWORD)));
		dao.commit();
	}

	@Test
	void administratorLogsInAndSeesHomePage() throws Exception {
		// Truncated to whole seconds and moved two seconds back, so a log-in date stored at second
		// precision still compares as after it; e.g. at 10:00:05.700 start is 10:00:03.000.
		Date start = secondsAgo(2);
		// Read before log-in because the count must rise by exactly one; any other session opening
		// meanwhile would break the equality.
		int online = onlineUsers();
		MapBean admin = user(ADMIN);

		logIn(ADMIN, ADMIN_PASSWORD, (String) admin.get("NAME"));

		admin = user(ADMIN);
		assertTrue(((Date) admin.get("LAST_LOGIN_DATE")).after(start), "last log-in date set");
		assertNotNull(admin.get("LAST_SESSIONID"));
		assertEquals(online + 1, onlineUsers(), "the session counts as online");
		waitForText(label("eip.home.btn.logout"));
	}

	@Test
	void onlineUsersShowOnCtrlAltShiftClickOfTheCounter() throws Exception {
		logIn(ADMIN, ADMIN_PASSWORD, (String) user(ADMIN).get("NAME"));
		// The counter button is found by its localized title, and its text must match the MBean
		// count.
		WebElement counter = driver.findElement(By.xpath("//button[@title='" + label("eip.home.btn.onlineUsers") + "']"));
		assertEquals(String.valueOf(onlineUsers()), counter.getText().trim());

		// Holding Ctrl, Alt and Shift while clicking the counter lists the online users, and the
		// administrator's login then appears on the page.
		new Actions(driver).keyDown(Keys.CONTROL).keyDown(Keys.ALT).keyDown(Keys.SHIFT).click(counter)
				.keyUp(Keys.SHIFT).keyUp(Keys.ALT).keyUp(Keys.CONTROL).perform();

		waitForText(ADMIN);
	}

	@Test
	void wrongPasswordIsRefusedAndCounted() throws Exception {
		// Baseline of the policy user's failure log rows; exactly one new row is expected.
		int logs = wrongPasswordLogs();

		open("/");
		submitLogin(USER, "NotThePassword1");
		String message = acceptAlert();

		// startsWith, because the failure text may carry more after the label.
		assertTrue(message.startsWith(label("eip.login.msg.loginFail")), message);
		assertEquals(1, (int) (Integer) user(USER).get("CONSECUTIVE_LOGIN_ERR"));
		assertEquals(logs + 1, wrongPasswordLogs(), "URL log row of the failure");
		// After a failure, the account field is filled again with the login that failed.
		assertEquals(USER, waitForLoginForm().getAttribute("value"), "the page offers the account again");
	}

	@Test
	void loginInfoOfTheLinkFillsInTheAccountWithoutLoggingIn() throws Exception {
		// login_info carries the Base64 of "login:auto_login". The page only fills the account
		// field, and a later visit to the root still shows the log-in form, so no session was
		// created.
		open("/login/zul/login.zul?login_info=" + Base64.getEncoder().encodeToString((ADMIN + ":auto_login").getBytes(StandardCharsets.UTF_8)));
		assertEquals(ADMIN, waitForLoginForm().getAttribute("value"));
		// Lets ZK finish its requests before the browser navigates away.
		waitForZk();

		open("/");
		waitForLoginForm();
		assertFalse(driver.getPageSource().contains((String) user(ADMIN).get("NAME")), "not logged in");
	}

	@Test
	void lastAllowedWrongPasswordLocksTheAccountAndMailsTheUser() throws Exception {
		// The counter is set one below the maximum, so a single wrong password reaches the limit;
		// with a maximum of 5, the row starts at 4.
		int max = SysConf.getPwdMaxWrongTimes();
		dao.execute("update fwcore.eip_user set consecutive_login_err=:n where user_id=:id",
				MapUtils.newHashMap("id", USER_ID, "n", max - 1));
		dao.commit();
		// Runs on a free local port. The previous mail.smtp.port value is kept so the finally
		// block can restore it, or clear it when there was none.
		GreenMail smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		String port = System.getProperty("mail.smtp.port");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		try {
			open("/");
			submitLogin(USER, "NotThePassword1");

			// The lock message embeds the maximum and the label of the forgot-password button.
			assertEquals(label("eip.login.msg.loginFailAndLockDueToMaxErr", max, label("eip.login.btn.forgotPwd")), acceptAlert());
			// A locked account has its PASSWORD column set to the literal "locked";
			// resetPolicyUser writes the real hash back before the next test.
			assertEquals("locked", user(USER).get("PASSWORD"));
			assertTrue(smtp.waitForIncomingEmail(20000, 1), "lock mail sent");
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("tester@localhost", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
			assertEquals(label("eip.mail.subject.accountLocked"), mail.getSubject());
		} finally {
			if (port == null) {
				System.clearProperty("mail.smtp.port");
			} else {
				System.setProperty("mail.smtp.port", port);
			}
			smtp.stop();
		}
	}

	@Test
	void disabledUserIsRefusedWithTheRightPassword() throws Exception {
		// The password is correct but the account is disabled, so the refusal must come from the
		// disabled flag alone.
		dao.execute("update fwcore.eip_user set is_disabled='Y' where user_id=:id", MapUtils.newHashMap("id", USER_ID));
		dao.commit();

		open("/");
		submitLogin(USER, USER_PASSWORD);

		assertEquals(label("eip.login.msg.accountDisabled"), acceptAlert());
		waitForLoginForm();
	}

	/**
	 * The administrator gets the bare failure message and its counter stays 0, because it is
	 * exempt from the policy.
	 */
	@Test
	void exemptAdministratorIsRefusedWithoutCounting() throws Exception {
		open("/");
		submitLogin(ADMIN, "NotThePassword1");

		assertEquals(label("eip.login.msg.loginFail"), acceptAlert());
		assertEquals(0, (int) (Integer) user(ADMIN).get("CONSECUTIVE_LOGIN_ERR"));
	}

	/**
	 * One failure shows no captcha; the second makes the captcha field visible and the counter
	 * reach 2. A third try with a wrong captcha is refused with the wrong-value message and the
	 * counter stays at 2, so the captcha is checked before the password.
	 */
	@Test
	void captchaIsRequiredFromTheSecondFailure() throws Exception {
		open("/");
		submitLogin(USER, "NotThePassword1");
		acceptAlert();
		assertTrue(driver.findElements(By.name("captcha")).isEmpty(), "no captcha after one failure");

		submitLogin(USER, "NotThePassword2");
		acceptAlert();
		WebElement captcha = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.name("captcha")));
		assertEquals(2, (int) (Integer) user(USER).get("CONSECUTIVE_LOGIN_ERR"));

		captcha.sendKeys("x");
		submitLogin(USER, "NotThePassword3");
		String message = acceptAlert();

		assertEquals(label("eip.login.msg.wrongValue", label("eip.login.label.captcha")), message);
		assertEquals(2, (int) (Integer) user(USER).get("CONSECUTIVE_LOGIN_ERR"), "a wrong captcha stops the log-in");
	}

	@Test
	void logoutEndsTheSession() throws Exception {
		MapBean admin = user(ADMIN);
		logIn(ADMIN, ADMIN_PASSWORD, (String) admin.get("NAME"));
		// Taken after log-in, so log-out must lower it by exactly one.
		int online = onlineUsers();
		// Taken after log-in, so LAST_LOGOUT_DATE must come from the log-out; it uses the same
		// two-second margin as the log-in test.
		Date start = secondsAgo(2);

		waitForText(label("eip.home.btn.logout")).click();

		waitForLoginForm();
		assertEquals(online - 1, onlineUsers(), "the session left the online list");
		Date logout = (Date) user(ADMIN).get("LAST_LOGOUT_DATE");
		assertTrue(logout != null && logout.after(start), "last log-out date set");
		open("/");
		waitForLoginForm();
		assertFalse(driver.getPageSource().contains((String) admin.get("NAME")));
	}

	@Test
	void domainTitleShowsOnLoginAndHomePage() throws Exception {
		// A domain_setting row for the host name localhost sets both language titles. The browser
		// reaches the site under that host name, so the title is chosen by the request host. The
		// finally block removes the row and the cookies.
		String title = "Portal of localhost";
		dao.execute("insert into fwcore.domain_setting (domain, title_en, title_zh_tw) values ('localhost', :title, :title)",
				MapUtils.newHashMap("title", title));
		dao.commit();
		try {
			// Swaps the loopback address in baseUrl for the host name that the inserted row is
			// keyed on.
			driver.get(baseUrl.replace("127.0.0.1", "localhost") + "/");
			waitForLoginForm();
			waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//span[normalize-space()='" + title + "']")));
			assertEquals(title, driver.getTitle());

			submitLogin(ADMIN, ADMIN_PASSWORD);
			waitForText((String) user(ADMIN).get("NAME"));
			waitForText(title);
		} finally {
			// The cookies hold the administrator's session for this host; deleting them keeps
			// later tests from starting logged in.
			driver.manage().deleteAllCookies();
			dao.execute("delete from fwcore.domain_setting where domain='localhost'", null);
			dao.commit();
		}
	}

	private static MapBean user(String login) throws Exception {
		// Returns the whole eip_user row for a login; callers read its columns by upper-case names
		// such as NAME.
		return dao.queryUnique("select * from fwcore.eip_user where login_id=:login", MapUtils.newHashMap("login", login));
	}

	private static int wrongPasswordLogs() throws Exception {
		// Counts URL log rows whose url text starts with the wrong-password prefix; the map binds
		// column c to Integer, so the count unboxes to int.
		return dao.queryUnique("select count(*) c from fwcore.eip_user_visit_url_log where user_id=:id and url like 'Login password is wrong.%'",
				MapUtils.newHashMap("id", USER_ID), true, MapUtils.newHashMap("c", Integer.class));
	}

	private static int onlineUsers() throws Exception {
		// Reads OnlineUserCount from the bean registered in this JVM; the call throws when no such
		// bean exists.
		return (Integer) ManagementFactory.getPlatformMBeanServer()
				.getAttribute(new ObjectName("com.ixvito.jmxmoniter.beans:type=OnlineUser"), "OnlineUserCount");
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed before returning so
		// GreenMail can bind that port.
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	private static Date secondsAgo(int seconds) {
		// Drops the milliseconds, then subtracts the seconds as a long; e.g. 12345678 ms with
		// seconds 2 gives 12345000 - 2000 = 12343000.
		return new Date(System.currentTimeMillis() / 1000 * 1000 - seconds * 1000L);
	}
}
