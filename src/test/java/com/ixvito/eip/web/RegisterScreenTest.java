/*
 * Drives the two-step self-registration page in the browser. Before all tests it starts an ESB
 * process from stubs/esb/EsbStub.java on the port of eip.esb.url, with stubs/esb/hrdc-data.txt as
 * data, plus a GreenMail SMTP server, and fixes the captcha; after all tests these are undone.
 * Before each test, any account of KNOWN_ID_GHR is deleted, so the success test can register it
 * again and the refusal tests can check that none was made. openAndFillStepOne fills step one;
 * step two, with the e-mail row, appears only when the person passes.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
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
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.conf.SysConf;

/**
 * Self-registration (/login/zul/register.zul) against the HR ESB stand-in (stubs/esb, started
 * here on the port of eip.esb.url) and a local SMTP server. The captcha is always 4321.
 */
class RegisterScreenTest extends BrowserTestBase {
	/** Person 20141230001595 of stubs/esb/hrdc-data.txt. */
	private static final long KNOWN_ID_GHR = 20141230001595L;
	private static final String CAPTCHA = "4321";

	private static Process esb;
	private static GreenMail smtp;
	private static String oldSmtpPort;
	private static Random oldRandom;
	private static DAO dao;

	@BeforeAll
	static void startEsbAndSmtp() throws Exception {
		// The ESB process must listen where the web app sends its requests, so its port comes from
		// eip.esb.url.
		int port = new URI(SysConf.I.getString("eip.esb.url")).getPort();
		String line = null;
		// Up to 10 attempts. Each waits for the port to be free, starts the ESB with this JVM's
		// java launcher in source-file mode, and reads its first output line; the loop stops once
		// that line announces listening.
		for (int i = 0; i < 10 && (line == null || !line.startsWith("ESB stand-in listening")); i++) {
			waitUntilFree(port);
			// redirectErrorStream merges error output into the stream read below, so a startup
			// error becomes the line the assertion reports.
			esb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"stubs/esb/EsbStub.java", String.valueOf(port), "stubs/esb/hrdc-data.txt").redirectErrorStream(true).start();
			// readLine blocks until the process prints a line or closes its output; null means it
			// ended without printing anything.
			line = new BufferedReader(new InputStreamReader(esb.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
		assertTrue(line != null && line.startsWith("ESB stand-in listening"), "ESB stand-in did not start: " + line);
		smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// As in the forgotten-password tests: keep the old mail port and captcha source, so
		// stopEsbAndSmtp can restore them.
		oldSmtpPort = System.getProperty("mail.smtp.port");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		oldRandom = fixCaptcha(CAPTCHA);
		dao = new DAO("db_eip");
	}

	@AfterAll
	static void stopEsbAndSmtp() throws Exception {
		captchaRandom(oldRandom);
		if (oldSmtpPort == null) {
			System.clearProperty("mail.smtp.port");
		} else {
			System.setProperty("mail.smtp.port", oldSmtpPort);
		}
		smtp.stop();
		// waitFor returns only after the process has exited, so the next class starting the ESB
		// finds the port released or waits for it in waitUntilFree.
		esb.destroy();
		esb.waitFor();
	}

	@BeforeEach
	void noAccountOfTheKnownPerson() throws Exception {
		smtp.purgeEmailFromAllMailboxes();
		// Deletes by id_ghr, so any account of the known person is removed whatever its login.
		dao.execute("delete from fwcore.eip_user where id_ghr=:id", MapUtils.newHashMap("id", KNOWN_ID_GHR));
		dao.commit();
	}

	@Test
	void personKnownToHrRegistersGetsThePasswordByMailAndLogsIn() throws Exception {
		String email = "wang.xm@example.com";
		// ID number A123456789 with birthday 1985-03-02 is the pair that leads to step two;
		// personUnknownToHrIsRefused changes only the day.
		openAndFillStepOne("Taiwan 中華民國", "A123456789", "1985-03-02", CAPTCHA);

		WebElement emailBox = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(inputOfRow("E-mail")));
		// TAB leaves the field before "Same as e-mail" is clicked; the assertion then expects the
		// account field to hold the e-mail.
		emailBox.sendKeys(email, Keys.TAB);
		waitForText("Same as e-mail").click();
		waitForZk();
		assertEquals(email, driver.findElement(inputOfRow(label("eip.login.label.account"))).getAttribute("value"));
		driver.findElement(inputOfRow("Telephone")).sendKeys("0912345678", Keys.TAB);
		waitForText("Submit").click();

		// The name, employee number and factory are not typed on the page; login, e-mail and
		// telephone are.
		waitForText(label("eip.login.msg.applySuccess"));
		MapBean user = dao.queryUnique("select * from fwcore.eip_user where id_ghr=:id", MapUtils.newHashMap("id", KNOWN_ID_GHR));
		assertEquals(email, user.get("LOGIN_ID"));
		assertEquals(email, user.get("EMAIL"));
		assertEquals("王小明", user.get("NAME"));
		assertEquals("P0001595", user.get("PNL_NO"));
		assertEquals("F01", user.get("FACT_NO"));
		assertEquals("0912345678", user.get("TEL"));
		// Unlike the user of ForgotPwdScreenTest, a registered account must change its password at
		// the first log-in.
		assertEquals(true, user.get("MUST_MODIFY_PWD"));

		assertTrue(smtp.waitForIncomingEmail(20000, 1), "activation mail sent");
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals(email, ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
		assertEquals(label("eip.mail.subject.activeAccount"), mail.getSubject());
		// The mail carries a password of eight word characters after "Password: "; PASSWORD must
		// be StringUtils.toMD5Hex of it.
		Matcher password = Pattern.compile("Password: (\\w{8})").matcher(GreenMailUtil.getBody(mail));
		assertTrue(password.find(), GreenMailUtil.getBody(mail));
		assertEquals(StringUtils.toMD5Hex(password.group(1)), user.get("PASSWORD"));

		open("/");
		submitLogin(email, password.group(1));
		// Logging in with the mailed password shows the must-set-new-password message, as
		// MUST_MODIFY_PWD is true.
		waitForText(label("eip.home.msg.mustSetNewPwd"));
	}

	@Test
	void personUnknownToHrIsRefused() throws Exception {
		// Same ID number as the success test, with the birthday one day later.
		openAndFillStepOne("Taiwan 中華民國", "A123456789", "1985-03-03", CAPTCHA);

		assertRefusedWith(label("eip.login.msg.hrdcNotFound"));
	}

	@Test
	void wrongCaptchaIsRefusedBeforeTheHrLookup() throws Exception {
		// Right person but captcha 1234; the message names the captcha field.
		openAndFillStepOne("Taiwan 中華民國", "A123456789", "1985-03-02", "1234");

		assertRefusedWith(label("eip.login.msg.wrongValue", label("eip.login.label.captcha")));
	}

	@Test
	void personOnStopPayIsRefused() throws Exception {
		// The rows of these two refusal tests differ by nationality, ID number and birthday, and
		// each expects its own message.
		openAndFillStepOne("Vietnam Việt Nam", "V0000003", "1988-01-09", CAPTCHA);

		assertRefusedWith(label("eip.home.msg.accountIsStoppay"));
	}

	@Test
	void personWhoLeftIsRefused() throws Exception {
		openAndFillStepOne("Taiwan 中華民國", "C100000002", "1978-07-15", CAPTCHA);

		assertRefusedWith(label("eip.login.msg.hrdcDisabled"));
	}

	/**
	 * Waits for the select and then for ZK, selects the nationality, and waits again before
	 * typing. TAB leaves each dated field; waiting after Next lets callers see the server's
	 * answer.
	 */
	private static void openAndFillStepOne(String nationality, String idNo, String birthday, String captcha) {
		open("/login/zul/register.zul");
		WebElement select = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector("select.z-select")));
		waitForZk();
		new Select(select).selectByVisibleText(nationality);
		waitForZk();
		driver.findElement(inputOfRow("ID number")).sendKeys(idNo, Keys.TAB);
		driver.findElement(inputOfRow("Birthday")).sendKeys(birthday, Keys.TAB);
		driver.findElement(inputOfRow(label("eip.login.label.captcha"))).sendKeys(captcha);
		waitForZk();
		waitForText("Next").click();
		waitForZk();
	}

	/**
	 * A refusal keeps the page at step one, with the e-mail row absent or hidden, and no account
	 * exists for KNOWN_ID_GHR.
	 */
	private static void assertRefusedWith(String message) throws Exception {
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector(".z-messagebox")));
		assertTrue(zkMessages().contains(message), zkMessages());
		assertTrue(driver.findElements(inputOfRow("E-mail")).isEmpty() || !driver.findElement(inputOfRow("E-mail")).isDisplayed(),
				"stays at step one");
		assertNull(dao.queryUnique("select user_id from fwcore.eip_user where id_ghr=:id", MapUtils.newHashMap("id", KNOWN_ID_GHR)));
	}

	/** The input of the form row titled title. */
	private static By inputOfRow(String title) {
		// Unlike the forgotten-password helper, any span with exactly that text matches, not only
		// z-label spans.
		return By.xpath("//tr[.//span[normalize-space()='" + title + "']]//input");
	}

	/**
	 * Waits (up to 2 min) until an ESB stand-in stopped by an earlier test, or run by another build on
	 * this machine, has left the port; the caller starts again if another took the port meanwhile.
	 */
	private static void waitUntilFree(int port) throws Exception {
		// 1200 tries 100 ms apart give the two minutes; if the port stays taken, it returns anyway
		// and the caller's start attempt goes ahead.
		for (int i = 0; i < 1200; i++) {
			try {
				// Binding and at once closing only probes the port; an IOException means it is
				// still in use.
				new ServerSocket(port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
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
