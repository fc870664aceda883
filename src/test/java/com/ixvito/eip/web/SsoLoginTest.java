/*
 * Runs the browser sign-on scenarios against a portal that authenticates through CAS, with CAS and
 * the ESB served by separate stub processes. startSsoServer puts a temp copy of the settings ahead
 * of the packaged one on the context class loader and checks that SysConf picked it up. It then
 * starts both stubs on the ports from those settings, starts the server and the browser, and opens
 * the shared DAO. Before each test, signOut clears the sessions in both CAS and the portal. The
 * tests drive the CAS form through casLogIn and waitForCasForm and check the results in the page
 * and in fwcore tables. stopSsoServer tears down what was started and restores the original
 * loader.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static com.ixvito.eip.web.BrowserTestBase.baseUrl;
import static com.ixvito.eip.web.BrowserTestBase.driver;
import static com.ixvito.eip.web.BrowserTestBase.label;
import static com.ixvito.eip.web.BrowserTestBase.open;
import static com.ixvito.eip.web.BrowserTestBase.waitForText;
import static com.ixvito.eip.web.BrowserTestBase.waitForZk;
import static com.ixvito.eip.web.BrowserTestBase.waiting;
import static com.ixvito.eip.web.BrowserTestBase.zkMessages;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.eip.conf.SysConf;

/**
 * Single sign-on and the account request of a first-time SSO user through the browser:
 * a server of its own whose settings are the shipped eip_conf.properties with ssoAuth=true, the CAS
 * stand-in (stubs/cas) and the HR ESB stand-in (stubs/esb) on the ports the settings name.
 * <p>
 * SysConf reads its settings once per JVM, through the thread's context class loader: this class
 * must run in a JVM of its own (the other browser tests use the form log-in).
 */
class SsoLoginTest {
	private static final String SETTINGS = "eip_conf.properties";

	/**
	 * Loader in place before the swap; stopSsoServer puts it back, so anything else running later
	 * in this JVM sees the original resources again.
	 */
	private static ClassLoader previousLoader;
	/**
	 * Only processes this class launched; a stub whose port already answered is neither started
	 * nor added here, so stopSsoServer leaves it running.
	 */
	private static final List<Process> stubs = new ArrayList<Process>();
	private static EipServer server;
	/**
	 * CAS base URL: the SSO login URL cut at its last slash, so a login URL ending in /cas/login
	 * yields the part ending in /cas.
	 */
	private static String ssoUrl;
	private static DAO dao;

	@BeforeAll
	static void startSsoServer() throws Exception {
		Path dir = Files.createTempDirectory("sso-settings");
		// Read and written as ISO-8859-1, the encoding java.util.Properties uses for byte streams,
		// so every other setting reaches the copy byte for byte.
		String shipped = read(SsoLoginTest.class.getClassLoader().getResource(SETTINGS));
		// (?m) lets ^ and $ match at each line, and replaceFirst changes only the first ssoAuth
		// line; with no such line the copy keeps the packaged value and the check below throws.
		Files.write(dir.resolve(SETTINGS), shipped.replaceFirst("(?m)^ssoAuth=.*$", "ssoAuth=true").getBytes(StandardCharsets.ISO_8859_1));
		previousLoader = Thread.currentThread().getContextClassLoader();
		// The override makes lookups child-first: a plain URLClassLoader asks its parent first and
		// would find the packaged file on the test classpath; findResource searches only the temp
		// folder.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toUri().toURL() }, previousLoader) {
			@Override
			public URL getResource(String name) {
				URL own = findResource(name);
				return own != null ? own : super.getResource(name);
			}
		});
		// The copy always says true, so false means SysConf kept settings it had loaded before the
		// loader was swapped.
		if (!SysConf.isSSOAuth()) {
			throw new IllegalStateException("SysConf was read before in this JVM: run SsoLoginTest in a JVM of its own");
		}

		ssoUrl = SysConf.getSSOLoginUrl().substring(0, SysConf.getSSOLoginUrl().lastIndexOf('/'));
		// Both ports come from the settings the server will use, so the stubs listen exactly where
		// the portal calls them.
		startStub("stubs/cas/CasStub.java", URI.create(ssoUrl).getPort());
		startStub("stubs/esb/EsbStub.java", URI.create(SysConf.I.getString("eip.esb.url")).getPort());

		// Port 0 is passed and the real address is read back from getBaseUrl; the stubs are
		// already up when the first request reaches the server.
		server = new EipServer(0);
		server.start();
		BrowserTestBase.baseUrl = server.getBaseUrl();
		BrowserTestBase.startBrowser();
		dao = new DAO("db_eip");
	}

	@AfterAll
	static void stopSsoServer() throws Exception {
		BrowserTestBase.quitBrowser();
		// JUnit runs @AfterAll even when @BeforeAll failed part-way, so the server may never have
		// been created.
		if (server != null) {
			server.stop();
		}
		for (Process stub : stubs) {
			stub.destroy();
		}
		Thread.currentThread().setContextClassLoader(previousLoader);
	}

	/** Signed out of CAS and of the portal. */
	@BeforeEach
	void signOut() {
		// CAS logout comes first: it drops the CASTGC cookie, so the next visit shows the CAS form
		// instead of getting a ticket at once.
		driver.get(ssoUrl + "/logout");
		driver.get(baseUrl + "/logout");
	}

	@Test
	void administratorSignsOnThroughCasAndSignsOutOfAllSystems() throws Exception {
		open("/");
		casLogIn("admin", "Admin1234");
		MapBean admin = user("admin");
		waitForText((String) admin.get("NAME"));
		assertTrue(driver.getCurrentUrl().startsWith(baseUrl), driver.getCurrentUrl());

		// Two steps: the logout button, then the choice that also ends the CAS session.
		waitForText(label("eip.home.btn.logout")).click();
		waitForText(label("eip.home.btn.logoutAllSys")).click();

		// CAS ended its session too: the portal sends the browser to the CAS log-in form again
		waitForCasForm();
		// A second visit must land on the CAS form again, which shows that no CAS session cookie
		// survived.
		open("/");
		waitForCasForm();
	}

	@Test
	void languageChosenAtSignOnBecomesTheUsersLanguage() throws Exception {
		open("/");
		waitForCasForm();
		// The CAS form sends the chosen locale back to the portal as locale= on the service URL;
		// the assertion below checks that it was stored as the user's LOCALE setting.
		new Select(driver.findElement(By.id("locale"))).selectByVisibleText("zh_TW");
		casLogIn("admin", "Admin1234");
		waitForText((String) user("admin").get("NAME"));

		assertEquals("zh_TW", dao.queryUnique("select value from fwcore.eip_user_setting where user_id=:id and var_name='LOCALE'",
				MapUtils.newHashMap("id", user("admin").get("USER_ID"))));
	}

	@Test
	void firstSignOnWithoutAccountRequestsOneAndGetsIt() throws Exception {
		// Precondition: no eip_user row for ssonew, so the portal must treat this CAS user as
		// signing on for the first time.
		assertNull(user("ssonew"));

		open("/");
		casLogIn("ssonew", "Ssonew1234");
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[contains(@class,'z-window-modal')]")));
		waitForZk();
		// The first textbox of the request dialog must arrive prefilled; the second (index 1)
		// takes the phone number, so the check depends on the field order.
		assertEquals("ssonew@example.com", driver.findElement(By.xpath("//input[contains(@class,'z-textbox')]")).getAttribute("value"),
				"the e-mail address released by CAS");
		driver.findElements(By.xpath("//input[contains(@class,'z-textbox')]")).get(1).sendKeys("0212345678");
		waitForText("Submit").click();

		waitForText("李小华");
		MapBean user = user("ssonew");
		// zkMessages is passed as the failure message, so a refused request shows the portal's own
		// message.
		assertNotNull(user, zkMessages());
		assertEquals(20141230001596L, ((Number) user.get("ID_GHR")).longValue());
		assertEquals("0212345678", user.get("TEL"));
		assertEquals("ssonew@example.com", user.get("EMAIL"));
	}

	private static void casLogIn(String login, String password) {
		waitForCasForm().sendKeys(login);
		// ENTER in the password field submits the form.
		driver.findElement(By.id("password")).sendKeys(password, Keys.ENTER);
	}

	private static WebElement waitForCasForm() {
		WebElement account = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.id("username")));
		// The URL check shows that the form was reached through the portal's redirect carrying
		// service=, not by opening CAS directly.
		assertTrue(driver.getCurrentUrl().startsWith(ssoUrl + "/login?service="), driver.getCurrentUrl());
		return account;
	}

	private static MapBean user(String login) throws Exception {
		// Gives null when no row matches, which the first-sign-on test relies on.
		return dao.queryUnique("select * from fwcore.eip_user where login_id=:login", MapUtils.newHashMap("login", login));
	}

	/** Runs a stand-in (a single-file Java program of stubs/) unless its port is taken already. */
	private static void startStub(String source, int port) throws Exception {
		// An occupied port is taken to be the stub already running, for example one started by
		// hand.
		if (listening(port)) {
			return;
		}
		// The stub source paths are relative, so the process runs three folders above the webapp
		// directory, where stubs/ is expected.
		File basedir = EipServer.webappDir().getParentFile().getParentFile().getParentFile();
		// The same JDK (java.home) launches the single .java source file directly; output and
		// errors go together to a temp log file.
		Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), source, String.valueOf(port))
				.directory(basedir).redirectErrorStream(true).redirectOutput(File.createTempFile("stub", ".log")).start();
		stubs.add(stub);
		// Polls up to 300 times at 100 ms (about 30 s plus connect time) and stops early with the
		// exit code if the process dies; when the tries run out it returns without error.
		for (int i = 0; i < 300 && !listening(port); i++) {
			if (!stub.isAlive()) {
				throw new IllegalStateException(source + " ended with " + stub.exitValue());
			}
			Thread.sleep(100);
		}
	}

	private static boolean listening(int port) {
		Socket socket = new Socket();
		try {
			// Any IOException, whether refused or timed out after 200 ms, counts as not listening.
			socket.connect(new InetSocketAddress("localhost", port), 200);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing to close
			}
		}
	}

	private static String read(URL url) throws IOException {
		Scanner scanner = new Scanner(url.openStream(), "ISO-8859-1");
		try {
			// "\A" matches only at the start of input, so next() returns the whole stream as one
			// token; an empty resource makes next() throw NoSuchElementException.
			return scanner.useDelimiter("\\A").next();
		} finally {
			scanner.close();
		}
	}
}
