/*
 * Checks that visits recorded by the REST permission check show on the user-visit-log screen.
 * createVisitor inserts the visitor only when its row is missing. The first test makes one program
 * visit and one URL visit through MenuVisitedCountScreenTest.checkPermission, counts them in the
 * two log tables, then finds the visitor on the screen and reads both tabs. The second test
 * queries without a user and expects the error box. Screen access and widget lookup reuse
 * MenuVisitedCountScreenTest's helpers.
 */
package com.ixvito.eip.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;

/**
 * User visit logs: the program and URL visits of one user, recorded by the REST permission check,
 * show on /eip/admin/userVisitLog.zul; a query without a user asks for one.
 */
class UserVisitLogScreenTest extends BrowserTestBase {
	private static final String VISITOR = "h27visit";
	private static final String VISITOR_NAME = "Log Visitor";
	private static final String VISITOR_ID = "USER-TEST-H27-LOG";
	/** A page of the portal's context path that no menu names: checkPermission logs it as a URL visit. */
	private static final String OTHER_URL = "/eip/eip/h27/notAProgram.zul";

	@BeforeAll
	static void createVisitor() throws Exception {
		DAO dao = new DAO("db_eip");
		// The row is created only if absent, so later runs reuse it; the commit makes it visible
		// to the server.
		if (dao.queryUnique("select user_id from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", VISITOR_ID)) == null) {
			MapBean user = new MapBean();
			user.put("USER_ID", VISITOR_ID);
			user.put("LOGIN_ID", VISITOR);
			user.put("PASSWORD", StringUtils.toMD5Hex("Visitor123"));
			user.put("NAME", VISITOR_NAME);
			user.put("EMAIL", "visit@localhost");
			user.put("FACT_NO", "F01");
			user.put("IS_DISABLED", false);
			user.put("IS_STOPPAY", false);
			user.put("SUPER_MANAGER", true);
			user.put("MUST_MODIFY_PWD", false);
			user.put("IS_PROMPT", false);
			// Both login-error counters start at zero.
			user.put("CONSECUTIVE_LOGIN_ERR", 0);
			user.put("ACCUMULATED_LOGIN_ERR", 0);
			dao.create("fwcore.eip_user", user);
			dao.commit();
		}
	}

	@Test
	void visitLogsOfTheChosenUserAreShown() throws Exception {
		// One page that a menu names and OTHER_URL, which no menu names, so each log table gets
		// one row.
		MenuVisitedCountScreenTest.checkPermission(VISITOR_ID, "/eip/eip/setting/eipSystem.zul");
		MenuVisitedCountScreenTest.checkPermission(VISITOR_ID, OTHER_URL);
		DAO dao = new DAO("db_eip");
		// The count is taken straight from the tables, before the screen is involved.
		assertEquals(1, count(dao, "select count(*) c from fwcore.eip_user_visit_log where user_id=:u"), "one program visit logged");
		assertEquals(1, count(dao, "select count(*) c from fwcore.eip_user_visit_url_log where user_id=:u and url=:url"),
				"one URL visit logged");

		MenuVisitedCountScreenTest.openAsAdmin("/eip/admin/userVisitLog.zul");
		new Select(MenuVisitedCountScreenTest.zk("systemSelect")).selectByVisibleText("EIP");
		WebElement userBox = MenuVisitedCountScreenTest.zkInput("userSearchbox");
		// Typed in upper case while the login is h27visit, so the search must match a prefix
		// regardless of case.
		userBox.sendKeys("H27VIS", Keys.ENTER);
		WebElement result = waiting(30).until(ExpectedConditions.elementToBeClickable(By.xpath(
				"//*[contains(@class,'z-listcell') and normalize-space()='" + VISITOR_NAME + "']")));
		result.click();
		waitForZk();
		// The query waits until the box shows the chosen user's name.
		waiting(10).until(ExpectedConditions.attributeToBe(userBox, "value", VISITOR_NAME));
		MenuVisitedCountScreenTest.zk("queryBtn").click();

		WebElement program = waitForText("Systems");
		// ancestor::tr[1] is the table row holding the program's cell; that row must also carry
		// this address.
		assertTrue(program.findElement(By.xpath("ancestor::tr[1]")).getText().contains("127.0.0.27"));
		// Exactly one grid row for the program, not one per request.
		assertEquals(1, driver.findElements(By.xpath("//tr[contains(@class,'z-row')][.//span[normalize-space()='Systems']]")).size(),
				"one program visit");

		driver.findElement(By.xpath("//*[contains(@class,'z-tab') and normalize-space()='URL visits']")).click();
		waitForText(OTHER_URL);
	}

	private static int count(DAO dao, String sql) throws Exception {
		// Both parameters are always passed even though the first query uses only :u; c is unboxed
		// on return, so a null result throws NullPointerException.
		Integer c = dao.queryUnique(sql, MapUtils.newHashMap("u", VISITOR_ID, "url", OTHER_URL), true,
				MapUtils.newHashMap("c", Integer.class));
		return c;
	}

	@Test
	void queryWithoutUserAsksForOne() throws Exception {
		MenuVisitedCountScreenTest.openAsAdmin("/eip/admin/userVisitLog.zul");
		new Select(MenuVisitedCountScreenTest.zk("systemSelect")).selectByVisibleText("EIP");
		waitForZk();
		MenuVisitedCountScreenTest.zk("queryBtn").click();

		// The error box must contain the mustSelectOne label text.
		waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(
				"//*[contains(@class,'z-errbox') and contains(normalize-space(),'" + label("base.msg.mustSelectOne") + "')]")));
	}
}
