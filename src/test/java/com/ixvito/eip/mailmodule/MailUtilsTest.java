/*
 * Checks that a templated reset-password mail is filled in, delivered over SMTP and recorded in
 * the mail tables. The one-time setup points the db_eip data source at an in-memory H2 database in
 * Oracle mode. It then starts a GreenMail SMTP server on a free port and publishes that port in
 * mail.smtp.port before any mail is sent; teardown stops the server and clears the property. The
 * test compares the received message with the stored message, recipient and sent-log rows, which
 * it finds by its own unique subject.
 */
package com.ixvito.eip.mailmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.eip.util.Tools;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Mail of the account jobs: Tools.sendMail fills the template, stores the mail in
 * FWCORE.EIP_MAILMODULE_* and sends it to a real SMTP server (GreenMail).
 */
class MailUtilsTest {

	private static GreenMail smtp;

	@BeforeAll
	static void startSmtp() throws Exception {
		// Set before any DAO is created, so the data source opens this in-memory database.
		// DB_CLOSE_DELAY=-1 keeps it alive between connections, so the rows written by sendMail
		// are still there for the query below.
		System.setProperty("db_eip.url",
				"jdbc:h2:mem:eipmail;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
		int port;
		// Port 0 asks the OS for a free port; the socket is closed at once so GreenMail can bind
		// the same number.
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
	}

	@AfterAll
	static void stopSmtp() {
		smtp.stop();
		// Cleared so this port does not stay set in the JVM after the class ends.
		System.clearProperty("mail.smtp.port");
	}

	@Test
	void resetPasswordMailArrivesFilledAndIsLogged() throws Exception {
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("userName", "Ann Lee");
		data.put("newPwd", "Xy7pQ2rs");
		data.put("eipUrl", "http://localhost:8080/eip");
		// nanoTime makes the subject unique, so the database query below matches only this run's
		// message even when other mails are stored.
		String subject = "Password reset " + System.nanoTime();

		// zh_TW has no template of its own: the plain one is used.
		Tools.sendMail(null, "/eip", Arrays.asList("Ann Lee"), Arrays.asList("ann@localhost"), subject,
				"com/ixvito/eip/conf/resetPwdMailTemplate", Locale.TRADITIONAL_CHINESE, data);

		// Waits up to 10 seconds for one message to arrive at GreenMail before reading it.
		assertTrue(smtp.waitForIncomingEmail(10000, 1), "no mail arrived");
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals(subject, mail.getSubject());
		assertEquals("ann@localhost", ((InternetAddress) mail.getRecipients(Message.RecipientType.TO)[0]).getAddress());
		// The cast to String expects a single-part text body; a multipart mail would fail here.
		String body = (String) mail.getContent();
		assertTrue(body.contains("Dear Ann Lee"), body);
		assertTrue(body.contains("Xy7pQ2rs"), body);
		assertTrue(body.contains("href=\"http://localhost:8080/eip\""), body);
		// No ${ may remain, so every placeholder of the template got a value from data.
		assertFalse(body.contains("${"), body);

		DAO dao = new DAO("db_eip");
		List<MapBean> rows = dao.query("select m.content, m.send_type, r.to_addr, r.recipient_type, l.mail_message_id"
				+ " from fwcore.eip_mailmodule_message m"
				+ " inner join fwcore.eip_mailmodule_recipient r on r.message_id=m.message_id"
				+ " inner join fwcore.eip_mailmodule_sent_log l on l.recipient_id=r.recipient_id"
				+ " where m.subject=:subject", MapUtils.newHashMap("subject", subject));
		assertEquals(1, rows.size());
		MapBean row = rows.get(0);
		String content = row.get("CONTENT");
		String toAddr = row.get("TO_ADDR");
		String mailMessageId = row.get("MAIL_MESSAGE_ID");
		// SMTP carries lines as CRLF, so line endings are normalised and both ends trimmed before
		// comparing the stored content with the received body.
		assertEquals(body.replace("\r\n", "\n").trim(), content.replace("\r\n", "\n").trim());
		assertEquals("ann@localhost", toAddr);
		// The Message-ID header of the received mail must equal the logged one, which ties the
		// sent-log row to this delivery.
		assertEquals(mail.getMessageID(), mailMessageId);
	}
}
