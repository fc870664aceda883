/*
 * Sends template mails through Tools.sendMail to a GreenMail SMTP server started once for the
 * class. The tests then use the admin mail-management screen to find each mail, resend it to all
 * its recipients or to one of them, and check both the arrivals in GreenMail and the sent-log
 * rows. GreenMail keeps every message it receives for the whole class, so each test uses a subject
 * with a System.nanoTime suffix and counts only its own mails. The screen helpers come from
 * MenuVisitedCountScreenTest.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.eip.util.Tools;

/**
 * Mail log and resend: a mail sent through Tools.sendMail is found on /eip/admin/mailManage.zul
 * by subject and recipient, shows its recipient and send log, and the resend button sends it to the
 * SMTP server (GreenMail) again and logs the second send.
 */
class MailManageScreenTest extends BrowserTestBase {
	/**
	 * Every mail body must contain this name; arrived asserts it on each matching message.
	 */
	private static final String TO_NAME = "Mail Reader";
	private static final String TO_ADDR = "reader-h27@localhost";

	/**
	 * One server for the whole class, started before and stopped after all tests; messages from
	 * earlier tests stay in it.
	 */
	private static GreenMail smtp;
	private static DAO dao;

	@BeforeAll
	static void startSmtp() throws Exception {
		// Picks a free port by binding port 0 and closing the socket before GreenMail binds it.
		int port;
		ServerSocket socket = new ServerSocket(0);
		try {
			port = socket.getLocalPort();
		} finally {
			socket.close();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// JavaMailSender sends with the system properties plus mail.host (eip.mail.serverhost).
		System.setProperty("mail.smtp.port", String.valueOf(port));
		dao = new DAO("db_eip");
	}

	/**
	 * Stops the server and removes the port property set in startSmtp.
	 */
	@AfterAll
	static void stopSmtp() {
		smtp.stop();
		System.clearProperty("mail.smtp.port");
	}

	@Test
	void loggedMailIsFoundAndResent() throws Exception {
		// The nanoTime suffix keeps this subject apart from every other mail held by the shared
		// server.
		String subject = "Password reset " + System.nanoTime();
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("userName", TO_NAME);
		data.put("newPwd", "Qw3rty78");
		data.put("eipUrl", baseUrl);
		Tools.sendMail(null, "/eip", Arrays.asList(TO_NAME), Arrays.asList(TO_ADDR), subject,
				"com/ixvito/eip/conf/resetPwdMailTemplate", Locale.ENGLISH, data);
		assertEquals(1, arrived(subject, 1), "the first send arrives");
		// The message id of the first send, read from the sent log, which the screen's send log
		// must show later.
		String messageId = sentLogs(subject).get(0).get("MAIL_MESSAGE_ID");

		MenuVisitedCountScreenTest.openAsAdmin("/eip/admin/mailManage.zul");
		// Filters on the EIP system, the subject and the recipient. The recipient is typed in a
		// different case and must still match. TAB after each value fires the ZK change event.
		new Select(MenuVisitedCountScreenTest.zk("systemSelect")).selectByVisibleText("EIP");
		MenuVisitedCountScreenTest.zkInput("subjectTextbox").sendKeys(subject, Keys.TAB);
		MenuVisitedCountScreenTest.zkInput("recipientTbox").sendKeys("READER-h27", Keys.TAB);
		waitForZk();
		MenuVisitedCountScreenTest.zk("queryBtn").click();

		// Clicking the message shows its recipients, and clicking the recipient shows its send log
		// with the message id.
		waitForText(subject).click();
		waitForText(TO_ADDR).click();
		waitForText(messageId);

		// The message's own list row, found by its subject label, so its Resend button is the one
		// clicked.
		WebElement messageRow = driver.findElement(By.xpath(
				"//tr[contains(@class,'z-listitem')][.//span[normalize-space()='" + subject + "']]"));
		messageRow.findElement(By.xpath(".//*[contains(@class,'z-button') and normalize-space()='Resend']")).click();
		// Resending the whole message asks for confirmation to send to all recipients; OK confirms
		// it.
		waitForText(label("eip.admin.msg.resendToAllRecipients"));
		messageBoxButton("OK").click();
		waitForText(label("eip.setting.msg.sentSuccess"));

		assertEquals(2, arrived(subject, 2), "the resent mail arrives again");
		List<MapBean> logs = sentLogs(subject);
		assertEquals(2, logs.size(), "the resend is logged");
		// sentLogs orders by sent_log_id, so index 1 is the resend.
		String resentId = logs.get(1).get("MAIL_MESSAGE_ID");
		waitForText(resentId);
		// Both message ids must appear in the send-log grid.
		assertEquals(2, driver.findElements(By.xpath("//tr[contains(@class,'z-row')]//span[normalize-space()='" + messageId
				+ "' or normalize-space()='" + resentId + "']")).size(), "the send log shows both sends");

		// Resent as a whole again with no recipient row selected: only the success message shows.
		messageBoxButton("OK").click();
		// Re-runs the query so the message list is rebuilt and no recipient row is selected.
		MenuVisitedCountScreenTest.zk("queryBtn").click();
		waitForZk();
		waitForText(subject).click();
		waitForZk();
		driver.findElement(By.xpath("//tr[contains(@class,'z-listitem')][.//span[normalize-space()='" + subject + "']]"
				+ "//*[contains(@class,'z-button') and normalize-space()='Resend']")).click();
		waitForText(label("eip.admin.msg.resendToAllRecipients"));
		messageBoxButton("OK").click();
		waitForText(label("eip.setting.msg.sentSuccess"));
		// Exactly one message box is open, the success box; on failure, zkMessages supplies the
		// text shown.
		assertEquals(1, driver.findElements(By.cssSelector(".z-messagebox-window")).size(), zkMessages());
		assertEquals(3, arrived(subject, 3), "the mail arrives a third time");
	}

	@Test
	void oneRecipientIsResentAlone() throws Exception {
		String subject = "Account locked " + System.nanoTime();
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("userName", TO_NAME);
		data.put("eipUrl", baseUrl);
		Tools.sendMail(null, "/eip", Arrays.asList(TO_NAME, "Second Reader"), Arrays.asList(TO_ADDR, "second-h27@localhost"),
				subject, "com/ixvito/eip/conf/accountLockedMailTemplate", Locale.ENGLISH, data);
		// GreenMail stores a copy per recipient, so one mail to two addresses counts as two
		// arrivals.
		assertEquals(2, arrived(subject, 2), "one mail to both recipients");

		MenuVisitedCountScreenTest.openAsAdmin("/eip/admin/mailManage.zul");
		new Select(MenuVisitedCountScreenTest.zk("systemSelect")).selectByVisibleText("EIP");
		MenuVisitedCountScreenTest.zkInput("subjectTextbox").sendKeys(subject, Keys.TAB);
		waitForZk();
		MenuVisitedCountScreenTest.zk("queryBtn").click();
		waitForText(subject).click();
		WebElement second = waitForText("second-h27@localhost");
		second.click();
		waitForZk();
		// The Resend button in the nearest list row around the second recipient, so the
		// confirmation names this recipient only.
		second.findElement(By.xpath("ancestor::tr[contains(@class,'z-listitem')][1]//*[contains(@class,'z-button') and normalize-space()='Resend']"))
				.click();
		waitForText(label("eip.admin.msg.resendToThisRecipient"));
		messageBoxButton("OK").click();
		waitForText(label("eip.setting.msg.sentSuccess"));

		assertEquals(3, arrived(subject, 3), "the resent mail arrives");
		int toSecond = 0;
		// Copies with a single recipient header are the resend, since the original lists both
		// addresses; exactly one must exist and go to the second address.
		for (MimeMessage m : smtp.getReceivedMessages()) {
			if (subject.equals(m.getSubject()) && m.getAllRecipients().length == 1) {
				assertEquals("second-h27@localhost", ((javax.mail.internet.InternetAddress) m.getAllRecipients()[0]).getAddress());
				toSecond++;
			}
		}
		assertEquals(1, toSecond, "the resend goes to the chosen recipient only");
		// Send counts per recipient address, ordered by address. The first address sorts before
		// second-h27@localhost, so index 0 has one send and index 1 has the original plus the
		// resend.
		List<MapBean> logs = dao.query("select r.to_addr, count(*) c from fwcore.eip_mailmodule_message m"
				+ " inner join fwcore.eip_mailmodule_recipient r on r.message_id=m.message_id"
				+ " inner join fwcore.eip_mailmodule_sent_log l on l.recipient_id=r.recipient_id"
				+ " where m.subject=:subject group by r.to_addr order by r.to_addr", MapUtils.newHashMap("subject", subject),
				-1, -1, true, MapUtils.newHashMap("c", Integer.class), MapBean.class);
		assertEquals(TO_ADDR, logs.get(0).get("TO_ADDR"));
		assertEquals(1, (int) (Integer) logs.get(0).get("C"));
		assertEquals(2, (int) (Integer) logs.get(1).get("C"), "a second log for the chosen recipient");
		// Send-log rows are recognized by a message id starting with '<'; the chosen recipient's
		// grid must show two.
		assertEquals(2, driver.findElements(By.xpath("//tr[contains(@class,'z-row')][.//span[starts-with(normalize-space(),'<')]]")).size(),
				"its send log shows both sends");
	}

	@Test
	void dateRangeIsKeptWithinThirtyDays() throws Exception {
		MenuVisitedCountScreenTest.openAsAdmin("/eip/admin/mailManage.zul");
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
		Date end = f.parse(MenuVisitedCountScreenTest.zkInput("endDbox").getAttribute("value"));
		// Starts 45 days before the shown end date, computed in long milliseconds; the screen must
		// then move the end date to 30 days after the start.
		Date start = new Date(end.getTime() - 45L * 86400000L);
		MenuVisitedCountScreenTest.zkInput("startDbox").sendKeys(Keys.chord(Keys.CONTROL, "a"), f.format(start), Keys.TAB);

		final WebElement endBox = MenuVisitedCountScreenTest.zkInput("endDbox");
		final String expected = f.format(new Date(start.getTime() + 30L * 86400000L));
		waiting(10).until(ExpectedConditions.attributeToBe(endBox, "value", expected));
	}

	/** The number of mails with subject GreenMail holds, after waiting for at least expected of them. */
	private static int arrived(String subject, int expected) throws Exception {
		// Polls for up to 10 seconds, every 200 ms, and returns the last count even when it is
		// below expected, so the caller's assertEquals reports the shortfall. The body cast to
		// String works only for single-part text mails.
		long end = System.currentTimeMillis() + 10000;
		int n = 0;
		while (System.currentTimeMillis() < end) {
			// Reset on each pass because the whole received list is recounted.
			n = 0;
			for (MimeMessage m : smtp.getReceivedMessages()) {
				if (subject.equals(m.getSubject())) {
					assertTrue(((String) m.getContent()).contains(TO_NAME));
					n++;
				}
			}
			if (n >= expected) {
				break;
			}
			Thread.sleep(200);
		}
		return n;
	}

	private static List<MapBean> sentLogs(String subject) throws Exception {
		// Sent-log message ids for every recipient of messages with that subject, oldest send
		// first.
		return dao.query("select l.mail_message_id from fwcore.eip_mailmodule_message m"
				+ " inner join fwcore.eip_mailmodule_recipient r on r.message_id=m.message_id"
				+ " inner join fwcore.eip_mailmodule_sent_log l on l.recipient_id=r.recipient_id"
				+ " where m.subject=:subject order by l.sent_log_id", MapUtils.newHashMap("subject", subject));
	}

	private static WebElement messageBoxButton(String text) {
		// The button with that label inside the open ZK message box.
		return driver.findElement(By.xpath("//div[contains(@class,'z-messagebox-window')]//*[contains(@class,'z-button') and normalize-space()='"
				+ text + "']"));
	}
}
