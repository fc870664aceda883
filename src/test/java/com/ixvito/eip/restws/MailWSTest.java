/*
 * Tests the MailWS send endpoint against a live GreenMail SMTP server and the in-memory database.
 * Setup starts GreenMail on a dynamic port and sets mail.smtp.port before starting RestServer.
 * Every test then starts with empty mailboxes, so message counts and the first received message
 * belong to that test. Each test posts a JSON mail built by the helpers and checks the HTTP
 * status, what GreenMail received and the mail-table rows; the failure cases check that nothing
 * was stored or sent.
 */
package com.ixvito.eip.restws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.Scope;
import com.ixvito.base.util.MapUtils;
import com.ixvito.eip.util.DaoUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Client apps send mail through POST /eip/rws/MailWS/send. The mail is stored in the
 * EIP_MAILMODULE_* tables and sent to the SMTP server of eip_conf.properties (eip.mail.serverhost
 * = localhost); JavaMail takes the port from the system property mail.smtp.port, here the port of
 * a GreenMail server.
 */
public class MailWSTest {
	private static RestServer server;
	private static GreenMail smtp;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 with dynamicPort lets GreenMail choose a free port, which is read back on the
		// next lines.
		smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		// Set before the server starts, so every send in these tests goes to this GreenMail.
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		server = RestServer.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		smtp.stop();
		System.clearProperty("mail.smtp.port");
	}

	@BeforeEach
	void emptyMailboxes() throws Exception {
		// Tests check message counts and the first received message, so mail left by an earlier
		// test would break them.
		smtp.purgeEmailFromAllMailboxes();
	}

	/**
	 * Base mail from context path /eip with fixed HTML content; tests add attachments or change
	 * the context path.
	 */
	private static JSONObject mail(String subject, JSONArray recipients) {
		return new JSONObject().put("contextPath", "/eip").put("fromName", "CRM").put("fromAddr", "crm@localhost")
				.put("subject", subject).put("content", "<p>Order <b>7</b> shipped</p>").put("recipients", recipients);
	}

	/**
	 * In these tests type T arrives as a TO recipient and C as a CC recipient; any other type is
	 * refused.
	 */
	private static JSONObject recipient(String type, String addr) {
		return new JSONObject().put("type", type).put("addr", addr);
	}

	private static List<MapBean> rows(String sql, Object... params) throws Exception {
		Scope scope = new Scope();
		try {
			return DaoUtils.getDAD(scope).query(sql, MapUtils.newHashMap(params));
		} finally {
			scope.finalize();
		}
	}

	@Test
	void sendStoresTheMailAndDeliversItWithItsAttachment() throws Exception {
		// The spaces around the subject are expected to be trimmed, both in the sent mail and in
		// the stored row.
		JSONObject mail = mail("  Order 7 shipped ", new JSONArray()
				.put(recipient("T", "buyer@localhost").put("name", "Buyer"))
				.put(recipient("C", "boss@localhost")));
		// An attachment carries its bytes Base64-encoded in content.
		mail.put("attachs", new JSONArray().put(new JSONObject().put("name", "order.txt")
				.put("content", Base64.getEncoder().encodeToString("order 7".getBytes(StandardCharsets.UTF_8)))));

		RestServer.Reply reply = server.post("/rws/MailWS/send", mail.toString());
		// Success is answered with 204 and no body.
		assertEquals(204, reply.status, reply.body);

		// one mail to both recipients ("each" absent), one copy per mailbox
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		MimeMessage received = smtp.getReceivedMessages()[0];
		assertEquals("Order 7 shipped", received.getSubject());
		assertEquals("buyer@localhost", ((InternetAddress) received.getRecipients(Message.RecipientType.TO)[0]).getAddress());
		assertEquals("boss@localhost", ((InternetAddress) received.getRecipients(Message.RecipientType.CC)[0]).getAddress());
		// With an attachment the content is multipart, and body part 1 is the attached file.
		MimeMultipart parts = (MimeMultipart) received.getContent();
		assertEquals("order.txt", parts.getBodyPart(1).getFileName());
		assertEquals("order 7", GreenMailUtil.getBody(parts.getBodyPart(1)).trim());

		List<MapBean> messages = rows("select * from fwcore.eip_mailmodule_message where subject='Order 7 shipped'");
		assertEquals(1, messages.size());
		// The /eip context path resolves to the EIP system id.
		assertEquals("SYS-1112-001-TW", messages.get(0).get("sys_id"));
		assertEquals(Integer.valueOf(2), messages.get(0).get("send_type"));
		List<MapBean> sent = rows("select l.* from fwcore.eip_mailmodule_sent_log l join fwcore.eip_mailmodule_recipient r"
				+ " on r.recipient_id=l.recipient_id where r.message_id=:m", "m", messages.get(0).get("message_id"));
		// One sent-log row per recipient; the first carries the Message-ID of the delivered mail.
		assertEquals(2, sent.size());
		assertEquals(received.getMessageID(), sent.get(0).get("mail_message_id"));
	}

	@Test
	void anUnknownRecipientTypeRejectsTheWholeMail() throws Exception {
		JSONObject mail = mail("Rejected mail", new JSONArray().put(recipient("T", "buyer@localhost"))
				.put(recipient("X", "other@localhost")));

		RestServer.Reply reply = server.post("/rws/MailWS/send", mail.toString());

		// Type X makes the whole request fail with 500; nothing is stored or sent, not even for
		// the valid T recipient listed before it.
		assertEquals(500, reply.status);
		assertTrue(rows("select * from fwcore.eip_mailmodule_message where subject='Rejected mail'").isEmpty());
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	void aContextPathOfNoSystemSendsNothing() throws Exception {
		JSONObject mail = mail("Mail of no system", new JSONArray().put(recipient("T", "buyer@localhost")));
		mail.put("contextPath", "/nosuchapp");

		RestServer.Reply reply = server.post("/rws/MailWS/send", mail.toString());

		// An unknown context path fails with 500, and nothing is stored or sent.
		assertEquals(500, reply.status);
		assertTrue(rows("select * from fwcore.eip_mailmodule_message where subject='Mail of no system'").isEmpty());
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
