/*
 * Drives the user maintenance screen in a real browser and checks each outcome by reading the user
 * row back through a DAO. A test user is inserted once, its stop-pay and disabled flags are set
 * back before each test, and every test logs in, queries that user on screen, acts on it and
 * rereads the row with user(). The password reset test starts a GreenMail SMTP server on a free
 * port so the mail the screen sends can be read and matched against the stored password. The
 * static helpers below find ZK widgets by id through JavaScript, and they pause and wait after
 * each typing or click so the server has answered before the next step.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;

/**
 * Users (EipUserWindow) through the browser as the seeded administrator: query by login id, name
 * and factory, edit a user's flags, reset the password by mail. The static helpers drive ZK widgets
 * by their ids and are shared with the system and menu screen tests.
 */
class EipUserScreenTest extends BrowserTestBase {
	/**
	 * Login id and password of the administrator that openScreen logs in with.
	 */
	static final String ADMIN = "admin";
	static final String ADMIN_PASSWORD = "Admin1234";
	/**
	 * Primary key of the test user; createUser inserts the row only when this key is absent, so
	 * later runs reuse the same row.
	 */
	private static final String USER_ID = "USER-TEST-H9-01";
	private static final String LOGIN = "h9user";

	private static DAO dao;
	/**
	 * Only resetPasswordMailsANewOne assigns this, so stopMail must allow it to be null.
	 */
	private GreenMail greenMail;

	@BeforeAll
	static void createUser() throws Exception {
		dao = new DAO("db_eip");
		// Insertion happens only when no row has this id, so a row left by an earlier run keeps
		// its other columns, and only the flags are reset by resetFlags.
		if (dao.queryUnique("select user_id from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", USER_ID)) == null) {
			MapBean user = new MapBean();
			user.put("USER_ID", USER_ID);
			user.put("LOGIN_ID", LOGIN);
			// The password is stored as the toMD5Hex output of the plain text, and the reset test
			// compares the mailed password the same way.
			user.put("PASSWORD", StringUtils.toMD5Hex("Tester123"));
			user.put("NAME", "Nine Tester");
			user.put("NAME_EN", "Nine Tester");
			user.put("EMAIL", "h9user@localhost");
			user.put("PNL_NO", "H9001");
			// Factory F02 is what queryByLoginNameAndFactoryThenEditFlags picks and what
			// factoryOfAnotherUserFindsNobody expects not to match F01.
			user.put("FACT_NO", "F02");
			user.put("LO_DEPT_NO", "D300");
			user.put("LO_DEPT_ENM", "Production Department");
			user.put("IS_DISABLED", false);
			user.put("IS_STOPPAY", false);
			user.put("SUPER_MANAGER", false);
			user.put("MUST_MODIFY_PWD", false);
			user.put("IS_PROMPT", false);
			user.put("CONSECUTIVE_LOGIN_ERR", 0);
			user.put("ACCUMULATED_LOGIN_ERR", 0);
			dao.create("fwcore.eip_user", user);
			// Committing makes the row visible to the web application's own connections before any
			// browser test runs.
			dao.commit();
		}
	}

	@BeforeEach
	void resetFlags() throws Exception {
		// One test turns stop pay on and another sets disabled, so clearing both before each test
		// keeps the tests independent of their order.
		dao.execute("update fwcore.eip_user set is_stoppay='N', is_disabled='N' where user_id=:id", MapUtils.newHashMap("id", USER_ID));
		dao.commit();
	}

	@AfterEach
	void stopMail() {
		// Null when the test that ran did not start a mail server.
		if (greenMail != null) {
			greenMail.stop();
		}
	}

	@Test
	void queryByLoginNameAndFactoryThenEditFlags() throws Exception {
		openScreen("/eip/setting/eipUser.zul");
		// The query is narrowed by login id, a name fragment and the factory picked in the bandbox
		// popup.
		type(el("loginIdTboxQ"), LOGIN);
		type(el("nameTboxQ"), "nine");
		pickFactory("factBboxQ", "[F02]");
		click(el("queryBtn"));

		// row polls for up to 30 seconds until the result list shows a row holding the login id.
		click(row("indexLbox", LOGIN));
		assertTrue(shows("form", "[F02] 台中廠"), "the form shows the user's factory");
		click(button("form", label("base.btn.modify")));
		// The checkbox is found through the form row whose text is exactly Stop pay; since
		// resetFlags left it off, this click turns it on.
		click(sub(el("form"), "//tr[.//*[normalize-space()='Stop pay']]//input[@type='checkbox']"));
		click(button("form", label("base.btn.save")));

		// Each user() call rereads the row, so these checks see what the save stored.
		assertEquals(Boolean.TRUE, user().get("IS_STOPPAY"), "the flag is saved");
		// The saved row records the logged-in administrator as its updater; the same id is
		// ADMIN_ID in HomeDesktopScreenTest.
		assertEquals("USER-1112-0002-TW", user().get("UPDATE_USER_ID"));
		assertEquals(Boolean.FALSE, user().get("IS_DISABLED"));
		// After saving, the form is expected back in view mode, where the modify button shows
		// again.
		assertTrue(button("form", label("base.btn.modify")).isDisplayed(), "back in view mode");
	}

	@Test
	void loginIdOfAnotherUserIsRefused() throws Exception {
		openScreen("/eip/setting/eipUser.zul");
		type(el("loginIdTboxQ"), LOGIN);
		click(el("queryBtn"));
		click(row("indexLbox", LOGIN));
		click(button("form", label("base.btn.modify")));
		// The upper-case "ADMIN" is expected to clash with the administrator's existing login, and
		// the message label receives it as its argument.
		type(el("loginIdTbox"), "ADMIN");
		click(button("form", label("base.btn.save")));

		waitForText(label("eip.setting.msg.loginIdExisted", "ADMIN"));
		// The stored login id is unchanged, proving the refused save wrote nothing.
		assertEquals(LOGIN, user().get("LOGIN_ID"));
	}

	@Test
	void factoryOfAnotherUserFindsNobody() throws Exception {
		openScreen("/eip/setting/eipUser.zul");
		type(el("loginIdTboxQ"), LOGIN);
		pickFactory("factBboxQ", "[F01]");
		click(el("queryBtn"));

		// rows does not wait, but the click on query already waited through settle, so an empty
		// list here means the query found no one.
		assertTrue(rows("indexLbox").isEmpty(), "the user works in F02");
	}

	@Test
	void resetPasswordMailsANewOne() throws Exception {
		int port;
		// Binding port 0 lets the operating system choose a free port; the socket is closed at
		// once so GreenMail can bind it.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		// The chosen port is published as the mail.smtp.port system property, and the test expects
		// the reset mail to reach this GreenMail server.
		System.setProperty("mail.smtp.port", String.valueOf(port));
		// Kept to prove afterwards that the reset replaced the stored password.
		String before = (String) user().get("PASSWORD");

		openScreen("/eip/setting/eipUser.zul");
		type(el("loginIdTboxQ"), LOGIN);
		click(el("queryBtn"));
		click(row("indexLbox", LOGIN));
		click(el("resetPwdBtn"));
		// The reset asks for confirmation in a message box first.
		click(messageboxButton("OK"));
		waitForText(label("eip.setting.msg.sendResetMailSuccess"));

		// Waits up to 30000 ms for one incoming message.
		assertTrue(greenMail.waitForIncomingEmail(30000, 1), "a mail arrived");
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("h9user@localhost", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
		// The group takes the word characters after the prefix, e.g. a body holding "New password:
		// Ab12cd" yields Ab12cd.
		Matcher m = Pattern.compile("New password: (\\w+)").matcher(GreenMailUtil.getBody(mail));
		assertTrue(m.find(), "the mail names the new password");
		MapBean user = user();
		assertFalse(before.equals(user.get("PASSWORD")));
		assertEquals(StringUtils.toMD5Hex(m.group(1)), user.get("PASSWORD"), "the mailed password is the stored one");
		// After a reset, the user must change the password at the next login.
		assertEquals(Boolean.TRUE, user.get("MUST_MODIFY_PWD"));
	}

	@Test
	void disabledUserGetsNoNewPassword() throws Exception {
		// Set straight in the table; resetFlags clears it again before the next test.
		dao.execute("update fwcore.eip_user set is_disabled='Y' where user_id=:id", MapUtils.newHashMap("id", USER_ID));
		dao.commit();
		String before = (String) user().get("PASSWORD");

		openScreen("/eip/setting/eipUser.zul");
		type(el("loginIdTboxQ"), LOGIN);
		// Ticking the query's disabled checkbox is what lets the disabled user appear in the
		// result list.
		click(sub(el("disabledChekbox"), "self::*//input"));
		click(el("queryBtn"));
		click(row("indexLbox", LOGIN));
		click(el("resetPwdBtn"));

		waitForText(label("eip.login.msg.accountDisabled"));
		// The refusal message is shown, and the stored password is still the one read before.
		assertEquals(before, user().get("PASSWORD"));
	}

	private static MapBean user() throws Exception {
		return dao.queryUnique("select * from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", USER_ID));
	}

	// ------------------------------------------------------------------ helpers of the screen tests

	/** Logs in as the administrator and opens the screen's page. */
	static void openScreen(String path) {
		// Log in from the root page; the user name field disappearing is taken as the sign that
		// the login has finished.
		open("/");
		submitLogin(ADMIN, ADMIN_PASSWORD);
		waiting(30).until(ExpectedConditions.invisibilityOfElementLocated(By.name("j_username")));
		open(path);
		waitForZk();
		// The page counts as open once a ZK window, embedded or overlapped, is present.
		waiting(30).until(ExpectedConditions.presenceOfElementLocated(By.cssSelector(".z-window-embedded, .z-window-overlapped")));
	}

	/** The DOM node of the widget with that id (in the topmost modal window when one is open, else the visible one). */
	static WebElement el(String id) {
		waitForZk();
		// The script first looks in the last visible modal window that is not a message box,
		// asking its ZK widget for the fellow with that id; otherwise it takes the first visible
		// node that jq's ZK id selector finds, and returns null when there is none.
		return (WebElement) ((JavascriptExecutor) driver).executeScript(
				"var m = jq('.z-window-modal:visible').not('.z-messagebox-window').last(); var w = m.length ? zk.Widget.$(m[0]).$f(arguments[0]) : null;"
						+ "if (w) return w.$n(); var n = jq('$' + arguments[0]).filter(':visible'); return n.length ? n[0] : null;", id);
	}

	/** The first element under root that matches a relative xpath. */
	static WebElement sub(WebElement root, String xpath) {
		// A path starting with "self::" is used unchanged; any other gets a leading dot, so
		// "//button" becomes ".//button" and searches only under root instead of the whole page.
		return root.findElement(By.xpath(xpath.startsWith("self::") ? xpath : "." + xpath));
	}

	static void type(WebElement input, String text) {
		// ZK widgets such as a datebox may return a wrapper element, so the first input inside it
		// is typed into instead.
		if (!"input".equalsIgnoreCase(input.getTagName()) && !"textarea".equalsIgnoreCase(input.getTagName())) {
			input = input.findElement(By.xpath(".//input"));
		}
		input.clear();
		input.sendKeys(text);
		((JavascriptExecutor) driver).executeScript("arguments[0].blur();", input);
		settle();
	}

	static void click(WebElement element) {
		// Waits up to 30 seconds for the element to become clickable before clicking.
		waiting(30).until(ExpectedConditions.elementToBeClickable(element));
		element.click();
		settle();
	}

	/** Gives ZK the moment it takes to send the events of a click, then waits for its answer. */
	static void settle() {
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		waitForZk();
	}

	/** The button with that text inside the widget with that id. */
	static WebElement button(String id, String text) {
		// The button text must match exactly once whitespace is normalized.
		return sub(el(id), "//button[normalize-space()='" + text + "']");
	}

	/** The button of the open message box. */
	static WebElement messageboxButton(String text) {
		// Searched across the whole page rather than under a widget, because the message box
		// window is not inside the screen's widgets.
		return waiting(30).until(ExpectedConditions.elementToBeClickable(By.xpath(
				"//div[contains(@class,'z-messagebox-window')]//button[normalize-space()='" + text + "']")));
	}

	/** Whether the widget with that id shows text (as the whole text of an element). */
	static boolean shows(String id, String text) {
		// An element matches only if its whole normalized text equals the text, so part of a
		// longer label does not count.
		return !el(id).findElements(By.xpath(".//*[normalize-space()='" + text + "']")).isEmpty();
	}

	/** The rows (shown) of a list box. */
	static List<WebElement> rows(String id) {
		// Rows hidden by an inline display style are skipped; both spellings, with and without a
		// space after the colon, are checked.
		return el(id).findElements(By.xpath(".//tr[contains(@class,'z-listitem') and not(contains(@style,'display:none') or contains(@style,'display: none'))]"));
	}

	/** Waits for the row of a list box that shows text. */
	static WebElement row(final String id, final String text) {
		// Returning null makes the wait poll again, for up to 30 seconds, until a matching row
		// appears.
		return waiting(30).until(new ExpectedCondition<WebElement>() {
			@Override
			public WebElement apply(WebDriver d) {
				for (WebElement row : rows(id)) {
					if (row.findElements(By.xpath(".//*[normalize-space()='" + text + "']")).size() > 0) {
						return row;
					}
				}
				return null;
			}
		});
	}

	/** The topmost modal window. */
	static WebElement modal() {
		// The last matching window in document order is treated as the topmost one; message boxes
		// are excluded.
		return waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"(//div[contains(concat(' ', @class, ' '), ' z-window-modal ') and not(contains(@class,'z-messagebox-window'))])[last()]")));
	}

	/** Types text into the multi-language box's editor for the language labelled language and closes it. */
	static void typeMultiLang(String id, String language, String text) {
		// The box's button opens the editor in a modal window; the input is taken from the row
		// whose text node equals the language label.
		click(el(id).findElement(By.xpath(".//button")));
		WebElement modal = modal();
		type(modal.findElement(By.xpath(".//tr[.//*[text()='" + language + "']]//input")), text);
		click(modal.findElement(By.xpath(".//*[contains(@class,'z-window-modal-close')]")));
	}

	/** Opens a factory picker, queries all factories and picks the row whose text holds factory. */
	static void pickFactory(String id, String factory) {
		// The bandbox button opens the popup, and its Query button fills the list before a row can
		// be picked.
		click(el(id).findElement(By.xpath(".//*[contains(@class,'z-bandbox-btn')]")));
		WebElement popup = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//div[contains(@class,'z-bandbox-pp') and not(contains(@style,'display: none'))]")));
		click(popup.findElement(By.xpath(".//button[normalize-space()='Query']")));
		// The row only has to contain the factory text, so "[F02]" matches a row reading "[F02]"
		// followed by the factory name.
		final By row = By.xpath("//div[contains(@class,'z-bandbox-pp') and not(contains(@style,'display: none'))]"
				+ "//tr[contains(@class,'z-listitem')][.//*[contains(text(),'" + factory + "')]]");
		click(waiting(30).until(ExpectedConditions.elementToBeClickable(row)));
	}
}
