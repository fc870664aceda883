package com.ixvito.eip.web;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import com.ixvito.base.zk.util.Labels;
import com.ixvito.eip.zk.zul.login.BaseWindow;

/**
 * Base of the browser tests: the web app ({@link EipServer}, started once per JVM on a free port)
 * and, per test class, a headless Chromium driven through /usr/bin/chromedriver. Every test starts
 * without cookies, i.e. logged out.
 */
@ExtendWith(BrowserTestBase.WebApp.class)
public abstract class BrowserTestBase {
	private static final String CHROMIUM = "/usr/bin/chromium";
	private static final String CHROMEDRIVER = "/usr/bin/chromedriver";
	protected static final Locale EN = Locale.ENGLISH;

	protected static String baseUrl;
	protected static WebDriver driver;

	/** Starts the web app once for the whole test run; JUnit stops it at the end of the run. */
	static class WebApp implements BeforeAllCallback {
		@Override
		public void beforeAll(ExtensionContext context) {
			baseUrl = context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
					.getOrComputeIfAbsent(Running.class, k -> new Running(), Running.class).server.getBaseUrl();
		}
	}

	static class Running implements ExtensionContext.Store.CloseableResource {
		final EipServer server = new EipServer(0);

		Running() {
			try {
				server.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void close() throws Exception {
			server.stop();
		}
	}

	@BeforeAll
	static void startBrowser() {
		ChromeOptions options = new ChromeOptions();
		options.setBinary(CHROMIUM);
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
				"--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run",
				"--window-size=1280,900", "--lang=en-US");
		ChromeDriverService service = new ChromeDriverService.Builder().usingDriverExecutable(new File(CHROMEDRIVER))
				.usingAnyFreePort().build();
		driver = new ChromeDriver(service, options);
		driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(60));
	}

	@AfterAll
	static void quitBrowser() {
		if (driver != null) {
			driver.quit();
			driver = null;
		}
	}

	@BeforeEach
	void logOutOfBrowser() {
		if (driver.getCurrentUrl().startsWith(baseUrl)) {
			driver.manage().deleteAllCookies();
		}
	}

	/** Opens a page of the web app, path relative to the context (e.g. "/"). */
	protected static void open(String path) {
		driver.get(baseUrl + path);
	}

	protected static WebDriverWait waiting(int seconds) {
		return new WebDriverWait(driver, Duration.ofSeconds(seconds));
	}

	/**
	 * Waits until ZK has no request to the server pending. A click is queued in the desktop's _aureqs
	 * and sent only after zk.Widget.auDelay ms, when zAu.processing() is still false; deferred events
	 * (onChange without a server listener) wait there for the next request and do not count.
	 */
	protected static void waitForZk() {
		waiting(30).until(new ExpectedCondition<Boolean>() {
			@Override
			public Boolean apply(WebDriver d) {
				return (Boolean) ((JavascriptExecutor) d)
						.executeScript("if (!window.zAu || zAu.processing() || document.readyState != 'complete') return false;"
								+ " for (var id in zk.Desktop.all) { var reqs = zk.Desktop.all[id]._aureqs || [];"
								+ " for (var i = 0; i < reqs.length; i++) if (!(reqs[i].opts && reqs[i].opts.defer)) return false; }"
								+ " return true;");
			}
		});
	}

	/** The label text in English. */
	protected static String label(String key, Object... args) {
		return Labels.getLabel(EN, key, args);
	}

	/** Waits for the log-in page's form (field j_username). */
	protected static WebElement waitForLoginForm() {
		return waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.name("j_username")));
	}

	/** Types account and password into the log-in page on screen and submits it (Enter in the password). */
	protected static void submitLogin(String login, String password) {
		waitForLoginForm();
		waitForZk();
		WebElement account = driver.findElement(By.name("j_username"));
		account.clear();
		account.sendKeys(login);
		WebElement pwd = driver.findElement(By.name("j_password"));
		pwd.clear();
		pwd.sendKeys(password, Keys.ENTER);
	}

	/** Opens the portal and logs in; returns once the home page shows the user's name. */
	protected static void logIn(String login, String password, String userName) {
		open("/");
		submitLogin(login, password);
		waitForText(userName);
	}

	/** Waits for a ZK label (or button) whose whole text is text. */
	protected static WebElement waitForText(String text) {
		String literal = text.contains("'") ? "\"" + text + "\"" : "'" + text + "'";
		return waiting(30).until(ExpectedConditions.visibilityOfElementLocated(
				By.xpath("//*[(contains(@class,'z-label') or contains(@class,'z-button')) and normalize-space()=" + literal + "]")));
	}

	/** Waits for a JavaScript alert, accepts it and returns its text. */
	protected static String acceptAlert() {
		String text = waiting(30).until(ExpectedConditions.alertIsPresent()).getText();
		driver.switchTo().alert().accept();
		return text;
	}

	/** Texts of ZK message boxes and error boxes on screen (to explain a failed wait). */
	protected static String zkMessages() {
		StringBuilder sb = new StringBuilder();
		List<WebElement> boxes = driver.findElements(By.cssSelector(".z-messagebox, .z-errbox, .z-error"));
		for (WebElement box : boxes) {
			sb.append(box.getText()).append('\n');
		}
		return sb.toString();
	}

	/** Makes the captcha BaseWindow draws always captcha; returns the random source it had. */
	protected static Random fixCaptcha(final String captcha) throws Exception {
		return captchaRandom(new Random() {
			private static final long serialVersionUID = 1L;

			@Override
			public int nextInt(int bound) {
				return Integer.parseInt(captcha);
			}
		});
	}

	/** Sets the random source of BaseWindow's captcha; returns the one it had. */
	protected static Random captchaRandom(Random random) throws Exception {
		Field field = BaseWindow.class.getDeclaredField("random");
		field.setAccessible(true);
		Random old = (Random) field.get(null);
		field.set(null, random);
		return old;
	}
}
