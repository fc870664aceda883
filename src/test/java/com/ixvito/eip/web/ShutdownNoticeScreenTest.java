/*
 * Drives the shutdown notice editor as administrator and checks that a saved notice reaches the
 * properties file, the log-in page and the home page. The notice file is copied before each test
 * and written back afterwards. The window's cached configuration and the servlet context's notice
 * object are also cleared, so later tests run without a notice. The editor sits in an iframe
 * inside the EIP system window, so the test switches into it to edit and back out to check the
 * pages.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.AfterTestExecutionCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.zkoss.zk.ui.WebApps;

import com.ixvito.eip.zk.zul.admin.ShutdownNoticeWindow;

/**
 * The shutdown notice (ShutdownNoticeWindow) through the browser: the administrator saves a
 * planned shutdown from the EIP menu; the log-in page and the home page show it.
 */
class ShutdownNoticeScreenTest extends BrowserTestBase {
	/**
	 * The web app's own copy of the notice file, which the screen writes when a notice is saved.
	 */
	private static final File NOTICE_FILE = new File(EipServer.webappDir(), "eip/admin/shutdownNotice.properties");
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	private byte[] noticeFile;

	@RegisterExtension
	static AfterTestExecutionCallback lastScreen = new AfterTestExecutionCallback() {
		@Override
		public void afterTestExecution(ExtensionContext context) throws Exception {
			HomeDesktopScreenTest.shot(context.getRequiredTestMethod().getName());
		}
	};

	@BeforeEach
	void keepNoticeFile() throws Exception {
		// The file's bytes are kept so they can be written back unchanged after the test.
		noticeFile = Files.readAllBytes(NOTICE_FILE.toPath());
		HomeDesktopScreenTest.connect();
	}

	/** Puts the file of the source tree back and makes the web app read it again (no notice). */
	@AfterEach
	void restoreNoticeFile() throws Exception {
		// Leaves any iframe first, in case the test stopped inside the editor's frame.
		driver.switchTo().defaultContent();
		Files.write(NOTICE_FILE.toPath(), noticeFile);
		Field conf = ShutdownNoticeWindow.class.getDeclaredField("conf");
		conf.setAccessible(true);
		// Clearing the static cached configuration and the context attribute makes the restored
		// file be read again; this reaches the app because it runs in the test's JVM.
		conf.set(null, null);
		WebApps.getCurrent().getServletContext().removeAttribute("ShutdownNoticeVO");
	}

	@Test
	void savedNoticeShowsOnLogInAndHomePage() throws Exception {
		long hour = 3600 * 1000L;
		// A start one day ahead and an end 26 hours ahead give a two-hour window in the future,
		// formatted to the minute.
		String start = FORMAT.format(new Date(System.currentTimeMillis() + 24 * hour));
		String end = FORMAT.format(new Date(System.currentTimeMillis() + 26 * hour));
		// Joined with the same separator character the pages show between start and end, so the
		// labels built from period match.
		String period = start + " \u223c " + end;

		logIn(HomeDesktopScreenTest.ADMIN, HomeDesktopScreenTest.ADMIN_PASSWORD, HomeDesktopScreenTest.adminName());
		HomeDesktopScreenTest.openSystem("EIP");
		HomeDesktopScreenTest.openProgram("EIP maintenance", "Shutdown notice");
		driver.switchTo().frame(driver.findElement(By.xpath("//div[contains(@class,'eip-sys-win')]//iframe")));
		HomeDesktopScreenTest.click(waiting(30).until(ExpectedConditions.elementToBeClickable(By.xpath(
				"//tr[contains(@class,'z-listitem')]"))));
		HomeDesktopScreenTest.click(driver.findElement(By.xpath("//button[normalize-space()='" + label("base.btn.modify") + "']")));
		type(formInput("Start"), start);
		type(formInput("End"), end);
		type(driver.findElement(By.xpath("//tr[.//*[normalize-space()='Reason']]//textarea")), "Database upgrade");
		HomeDesktopScreenTest.click(driver.findElement(By.xpath("//button[normalize-space()='" + label("base.btn.save") + "']")));
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//tr[contains(@class,'z-listitem')]//*[normalize-space()='Database upgrade']")));
		driver.switchTo().defaultContent();

		// Read as ISO-8859-1, the encoding of Java properties files, to look for the stored memo
		// and start keys.
		String file = new String(Files.readAllBytes(NOTICE_FILE.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(file.contains("memo = Database upgrade") && file.contains("startDate = " + start), file);

		HomeDesktopScreenTest.click(waitForText(label("eip.home.btn.logout")));
		waitForLoginForm();
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//*[contains(@class,'z-label') and contains(.,'" + label("eip.login.msg.shutdownNotice", period) + "') and contains(.,'Database upgrade')]")));

		submitLogin(HomeDesktopScreenTest.ADMIN, HomeDesktopScreenTest.ADMIN_PASSWORD);
		// The home page shows the short notice; clicking it opens the full text with the reason.
		HomeDesktopScreenTest.click(waitForText(label("eip.home.msg.shutdownNoticeShort", period)));
		waitForText(label("eip.home.msg.shutdownNotice2", "Database upgrade"));
	}

	private static WebElement formInput(String title) {
		return driver.findElement(By.xpath("//tr[contains(@class,'z-row')][.//*[normalize-space()='" + title + "']]//input"));
	}

	private static void type(WebElement input, String text) {
		input.clear();
		input.sendKeys(text);
		((JavascriptExecutor) driver).executeScript("arguments[0].blur();", input);
		HomeDesktopScreenTest.settle();
	}
}
