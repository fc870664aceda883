/*
 * Drives the organisation-change permission screen in a browser, with a GreenMail SMTP server
 * started on a free local port. Setup inserts two users whose unit changed, each with a change row
 * in SYS_USER_DISABLE, and gives the first one a role membership. The single test removes all
 * rights of the first user and checks the emptied EIP_ROLE_USER, the recorded REMOVE action and
 * the mail received. It then marks the second user as adjusted and checks a second mail. Mail
 * order matters: the first received message is read for the removal and the second for the
 * adjustment.
 */
package com.ixvito.eip.web;

import static com.ixvito.eip.web.UserPermissionScreenTest.logInAsAdmin;
import static com.ixvito.eip.web.UserPermissionScreenTest.visibleButton;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Date;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;

/**
 * Permissions after an organisation change (PermissionAfterChOrgWindow): removing all rights
 * of a user whose unit changed, or marking them adjusted, with the mail to that user (GreenMail as
 * the SMTP server).
 */
class PermissionAfterChOrgScreenTest extends BrowserTestBase {
	private static final String SYS_ID = "SYS-1112-001-TW";
	private static final String ADMIN_ID = "USER-1112-0002-TW";
	private static final String USER_ID = "USER-TEST-H11-25";
	private static final String ROLE_ID = "ROLE-TEST-H11-25";
	private static final long DISABLE_ID = 1125001L;
	private static final String ADJUSTED_ID = "USER-TEST-H23-25";

	private static DAO dao;
	private static GreenMail smtp;

	@BeforeAll
	static void startSmtpAndCreateChangedUser() throws Exception {
		int port;
		// Port 0 lets the OS pick a free port; the socket is closed at once so GreenMail can bind
		// that port itself.
		ServerSocket socket = new ServerSocket(0);
		try {
			port = socket.getLocalPort();
		} finally {
			socket.close();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// Published as a system property so code reading mail.smtp.port sends to this GreenMail
		// port; stopSmtp clears it again.
		System.setProperty("mail.smtp.port", String.valueOf(port));

		dao = new DAO("db_eip");
		MapBean user = new MapBean();
		user.put("USER_ID", USER_ID);
		user.put("LOGIN_ID", "h11user25");
		user.put("PASSWORD", StringUtils.toMD5Hex("Tester123"));
		user.put("NAME", "H11 Mover");
		user.put("EMAIL", "h11mover@localhost");
		// F02 equals NEW_FACT_NO below, so the list row shows [F02] Taichung Factory, which the
		// test's row locator requires.
		user.put("FACT_NO", "F02");
		user.put("IS_DISABLED", false);
		user.put("IS_STOPPAY", false);
		user.put("SUPER_MANAGER", false);
		dao.create("FWCORE.EIP_USER", user);
		UserPermissionScreenTest.createRole(dao, ROLE_ID, "H11 mover role");
		MapBean member = new MapBean();
		member.put("ROLE_USER_ID", dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID"));
		member.put("ROLE_ID", ROLE_ID);
		member.put("USER_ID", USER_ID);
		member.put("MAIN_MGR", false);
		member.put("UPDATE_USER_ID", ADMIN_ID);
		member.put("UPDATE_DATE", new Date());
		dao.create("FWCORE.EIP_ROLE_USER", member);
		MapBean change = new MapBean();
		change.put("DISABLE_ID", DISABLE_ID);
		change.put("SYS_ID", SYS_ID);
		change.put("USER_ID", USER_ID);
		change.put("OLD_FACT_NO", "F01");
		change.put("OLD_FACT_NM", "Taipei Factory");
		change.put("OLD_DEPT_NO", "D100");
		change.put("OLD_DEPT_NM", "IT Department");
		change.put("NEW_FACT_NO", "F02");
		change.put("NEW_FACT_NM", "Taichung Factory");
		change.put("NEW_DEPT_NO", "D300");
		change.put("NEW_DEPT_NM", "Production Department");
		dao.create("FWCORE.SYS_USER_DISABLE", change);
		// The same MapBean is reused for the second user: only the id, login, name and mail
		// change, so the password, factory and flags are shared.
		user.put("USER_ID", ADJUSTED_ID);
		user.put("LOGIN_ID", "h23user25");
		user.put("NAME", "H23 Adjusted");
		user.put("EMAIL", "h23adjusted@localhost");
		dao.create("FWCORE.EIP_USER", user);
		// DISABLE_ID + 1 (1125002) keeps the second change row's key distinct; every other change
		// field is copied from the first row.
		change.put("DISABLE_ID", DISABLE_ID + 1);
		change.put("USER_ID", ADJUSTED_ID);
		dao.create("FWCORE.SYS_USER_DISABLE", change);
		// Committed so the web app's own connection sees the rows before the browser opens the
		// screen.
		dao.commit();
	}

	@AfterAll
	static void stopSmtp() {
		smtp.stop();
		System.clearProperty("mail.smtp.port");
	}

	@Test
	void removingOrAdjustingPermissionsMailsTheUser() throws Exception {
		logInAsAdmin();
		open("/eip/setting/permissionAfterChOrg.zul");
		// The row must show both the user's name and the new factory, so a row for another change
		// of the same user is not picked.
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//tr[contains(@class,'z-listitem')][.//*[normalize-space()='H11 Mover']][.//*[normalize-space()='[F02] Taichung Factory']]")))
				.click();
		waitForZk();

		visibleButton("Remove all permissions").click();
		waitForText(label("eip.setting.msg.checkRemoveAllPermissions"));
		visibleButton(label("eip.setting.btn.removeAll")).click();
		waitForText(label("eip.setting.msg.sendRemovePermissionsMailSuccess"));

		// Removal must delete the user's only role membership, so the count drops from one to
		// zero.
		assertEquals(0, count("SELECT COUNT(*) C FROM FWCORE.EIP_ROLE_USER WHERE USER_ID=:ID", USER_ID), "rights removed");
		MapBean change = dao.queryUnique("SELECT CONFIRM_ACTION, CONFIRM_USER_ID FROM FWCORE.SYS_USER_DISABLE WHERE DISABLE_ID=:ID",
				MapUtils.newHashMap("ID", DISABLE_ID));
		assertEquals("REMOVE", change.get("CONFIRM_ACTION"));
		assertEquals(ADMIN_ID, change.get("CONFIRM_USER_ID"));
		// Waits up to 15 s until at least one message has arrived in total.
		assertTrue(smtp.waitForIncomingEmail(15000, 1), "no mail arrived");
		MimeMessage mail = smtp.getReceivedMessages()[0];
		// The regex keeps only the address between angle brackets, e.g. "H11 Mover
		// <h11mover@localhost>" becomes "h11mover@localhost"; a bare address passes unchanged.
		assertEquals("h11mover@localhost", mail.getRecipients(Message.RecipientType.TO)[0].toString().replaceAll(".*<|>.*", ""));
		assertEquals(label("eip.mail.subject.removePermission", "EIP"), mail.getSubject());
		// Passes when the row is either gone from the DOM or still present but hidden.
		assertTrue(driver.findElements(By.xpath("//tr[contains(@class,'z-listitem')][.//*[normalize-space()='H11 Mover']]"))
				.isEmpty() || !driver.findElement(By.xpath("//tr[contains(@class,'z-listitem')][.//*[normalize-space()='H11 Mover']]"))
						.isDisplayed(), "the handled user leaves the list");

		visibleButton("OK").click();
		waitForZk();
		driver.findElement(By.xpath("//tr[contains(@class,'z-listitem')][.//*[normalize-space()='H23 Adjusted']]")).click();
		waitForZk();
		visibleButton("Permissions adjusted").click();
		waitForText(label("eip.setting.msg.checkEnablePermission"));
		visibleButton(label("eip.setting.btn.sureToEnablePermissions")).click();
		waitForText(label("eip.setting.msg.sendRestartEnablePermissionsMailSuccess"));
		// The count is cumulative, so 2 means the adjustment mail arrived after the removal mail,
		// which is why index 1 is read next.
		assertTrue(smtp.waitForIncomingEmail(15000, 2), "no mail of the adjusted permissions arrived");
		mail = smtp.getReceivedMessages()[1];
		assertEquals("h23adjusted@localhost", mail.getRecipients(Message.RecipientType.TO)[0].toString().replaceAll(".*<|>.*", ""));
		assertEquals(label("eip.mail.subject.restartEnablePermission", "EIP"), mail.getSubject());
	}

	/**
	 * Reads the single COUNT row with column C mapped to Integer, binding id to the :ID parameter
	 * of the query.
	 */
	private static int count(String sql, Object id) throws Exception {
		return dao.queryUnique(sql, MapUtils.newHashMap("ID", id), true, MapUtils.newHashMap("C", Integer.class));
	}
}
