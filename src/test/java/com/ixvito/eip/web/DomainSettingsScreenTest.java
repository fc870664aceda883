/*
 * Drives the domain settings screen as administrator, then checks the saved row and the log-in
 * page served under the domain's own host name. The first test saves a title and an uploaded
 * background image, switches on background repeat, and then loads the log-in page as eip.localhost
 * to find that title, image and repeat. The second test types a name without a dot and expects a
 * format error with nothing saved. Background files that the screen writes for this domain are
 * deleted after all tests.
 */
package com.ixvito.eip.web;

import static com.ixvito.eip.web.UserPermissionScreenTest.logInAsAdmin;
import static com.ixvito.eip.web.UserPermissionScreenTest.visibleButton;
import static com.ixvito.eip.web.UserPermissionScreenTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;

/**
 * Domain settings (DomainSettingsWindow): a domain's log-in title and background image, which
 * the log-in page of that domain then shows. The domain is eip.localhost, which Chromium resolves
 * to this machine.
 */
class DomainSettingsScreenTest extends BrowserTestBase {
	private static final String DOMAIN = "eip.localhost";
	private static final String TITLE = "H11 Portal of eip.localhost";

	/**
	 * JUnit creates this directory for each test. It holds the PNG that gets uploaded.
	 */
	@TempDir
	File tempDir;

	@AfterAll
	static void removeBackgroundFiles() {
		// listFiles gives null when the directory does not exist, so that case is read as no
		// files.
		File[] files = new File(EipServer.webappDir(), "login/domainBg").listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().startsWith(DOMAIN + "-")) {
				file.delete();
			}
		}
	}

	@Test
	void domainTitleAndBackgroundShowOnItsLoginPage() throws Exception {
		File png = new File(tempDir, "h11bg.png");
		// A new TYPE_INT_RGB image has all pixels zero, so this writes a small black 8×8 PNG.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);

		logInAsAdmin();
		open("/eip/setting/domainSettings.zul");
		addDomain();
		widget("domainTbox").sendKeys(DOMAIN);
		// The multi-language button opens a window with one row per language. The title goes into
		// the English row, and closing the window with waitForZk lets the server take the value
		// before the upload.
		driver.findElement(By.xpath("//*[contains(@class,'k0b-s-multiLang')]")).click();
		WebElement english = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//tr[contains(@class,'z-row')][.//*[normalize-space()='English']]//input")));
		english.sendKeys(TITLE);
		driver.findElement(By.xpath("//*[contains(@class,'z-window-modal-close')]")).click();
		waitForZk();
		driver.findElement(By.xpath("//input[@type='file']")).sendKeys(png.getAbsolutePath());
		// The preview counts as loaded whether its src names the file or points to a /view/ URL.
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//img[contains(@src,'h11bg.png') or contains(@src,'/view/')]")));
		WebElement save = visibleButton(label("base.btn.save"));
		save.click();
		// The save button hides once the form leaves edit mode, which marks the save as done.
		waiting(30).until(ExpectedConditions.invisibilityOf(save));
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(
				By.xpath("//tr[contains(@class,'z-listitem')][.//*[normalize-space()='" + DOMAIN + "']]")));

		DAO dao = new DAO("db_eip");
		MapBean row = dao.queryUnique("SELECT TITLE_EN, BG_FILE_NM, UPDATE_USER_ID FROM FWCORE.DOMAIN_SETTING WHERE DOMAIN=:D",
				MapUtils.newHashMap("D", DOMAIN));
		assertEquals(TITLE, row.get("TITLE_EN"));
		assertEquals("h11bg.png", row.get("BG_FILE_NM"));
		assertEquals("USER-1112-0002-TW", row.get("UPDATE_USER_ID"));

		visibleButton(label("base.btn.modify")).click();
		waitForZk();
		driver.findElement(By.xpath("//tr[.//*[normalize-space()='Repeat background']]//input[@type='checkbox']")).click();
		save = visibleButton(label("base.btn.save"));
		save.click();
		waiting(30).until(ExpectedConditions.invisibilityOf(save));
		// With the true flag and a type map, queryUnique returns column C as an Integer instead of
		// a row.
		assertEquals(1, (int) (Integer) dao.queryUnique("SELECT COUNT(*) C FROM FWCORE.DOMAIN_SETTING WHERE DOMAIN=:D AND IS_REPEAT='Y'",
				MapUtils.newHashMap("D", DOMAIN), true, MapUtils.newHashMap("C", Integer.class)), "the domain is modified");

		// Without cookies the domain shows its log-in page instead of a logged-in session.
		driver.manage().deleteAllCookies();
		String domainUrl = baseUrl.replace("127.0.0.1", DOMAIN);
		driver.get(domainUrl + "/");
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//span[normalize-space()='" + TITLE + "']")));
		// Saved backgrounds are named domain, digits, then the uploaded file name, under
		// /eip/login/domainBg.
		Matcher bg = Pattern.compile("/eip/login/domainBg/" + Pattern.quote(DOMAIN) + "-\\d+-h11bg\\.png").matcher(driver.getPageSource());
		assertTrue(bg.find(), "the log-in page styles its background with the domain's image");
		// The matched path already starts with /eip, so it is dropped from the base URL before the
		// two are joined.
		HttpURLConnection image = (HttpURLConnection) new URL(baseUrl.replace("/eip", "") + bg.group()).openConnection();
		assertEquals(200, image.getResponseCode(), "the background image is served");
		assertTrue(driver.getPageSource().contains("background-repeat:repeat;"), "the image repeats as modified");
		assertEquals(TITLE, driver.getTitle());
	}

	/** Starts a new domain in the form (Add), returns once the domain box takes input. */
	private static void addDomain() {
		visibleButton(label("base.btn.add")).click();
		// jsReturnsValue waits while the script gives null, which is the case as long as the
		// domain box is read-only.
		waiting(30).until(ExpectedConditions.jsReturnsValue("return zk.Widget.$('$domainTbox').$n().readOnly ? null : true;"));
	}

	@Test
	void domainWithoutTopLevelPartIsRefused() throws Exception {
		logInAsAdmin();
		open("/eip/setting/domainSettings.zul");
		addDomain();
		// TAB leaves the field, which makes its constraint run and show the error box.
		widget("domainTbox").sendKeys("intranet", Keys.TAB);
		final String error = label("eip.setting.msg.domainFormat");
		waiting(30).until(new ExpectedCondition<Boolean>() {
			@Override
			public Boolean apply(WebDriver d) {
				for (WebElement box : d.findElements(By.cssSelector(".z-errbox"))) {
					if (box.isDisplayed() && box.getText().contains(error)) {
						return true;
					}
				}
				// Returning null, not false, keeps the wait going until the error box is shown.
				return null;
			}
		});
		visibleButton(label("base.btn.save")).click();
		waitForZk();

		// Even after save is clicked, no row exists for the refused name.
		assertEquals(0, (int) (Integer) new DAO("db_eip").queryUnique("SELECT COUNT(*) C FROM FWCORE.DOMAIN_SETTING WHERE DOMAIN='intranet'",
				null, true, MapUtils.newHashMap("C", Integer.class)), "nothing is saved");
		visibleButton(label("base.btn.save"));
	}
}
