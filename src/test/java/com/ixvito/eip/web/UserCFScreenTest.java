/*
 * Browser tests of the company/factory data-rights screens, by user and by factory, run as the
 * administrator. createUser seeds one user and makes it a member of the EIP role using
 * EipRoleScreenTest helpers, which also open screens, type into widgets and click by button text.
 * Each test picks the EIP system through selectSystem, runs a query and, where it grants
 * something, saves and then counts the matching fwcore.eip_cf_user rows.
 */
package com.ixvito.eip.web;

import static com.ixvito.eip.web.EipRoleScreenTest.byId;
import static com.ixvito.eip.web.EipRoleScreenTest.clickIn;
import static com.ixvito.eip.web.EipRoleScreenTest.clickTab;
import static com.ixvito.eip.web.EipRoleScreenTest.modal;
import static com.ixvito.eip.web.EipRoleScreenTest.openAsAdmin;
import static com.ixvito.eip.web.EipRoleScreenTest.type;
import static com.ixvito.eip.web.EipRoleScreenTest.waitUntilHidden;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;

/**
 * Company/factory data rights of users through the browser as the seeded administrator: a
 * factory granted to a user of the EIP system; the user query needs a condition besides the system.
 */
class UserCFScreenTest extends BrowserTestBase {
	/**
	 * Fixed id and login used by the screen queries and by the SQL checks.
	 */
	static final String USER_ID = "USER-TEST-H10-03";
	static final String USER_LOGIN = "h10cfuser";

	static DAO dao;

	@BeforeAll
	static void createUser() throws Exception {
		dao = new DAO("db_eip");
		EipRoleScreenTest.createUser(dao, USER_ID, USER_LOGIN, "H10 CF User");
		EipRoleScreenTest.memberOfEipRole(dao, USER_ID);
	}

	@Test
	void grantFactoryToUser() throws Exception {
		openAsAdmin("/eip/setting/userCFByUser.zul");
		selectSystem("EIP");
		type(byId("userCFByUserWin"), "logidTboxQ", USER_LOGIN);
		clickIn("userCFByUserWin", "Query");
		// normalize-space() equality picks the cell whose whole text is the login, not one that
		// merely contains it.
		clickIn("masterEbox", "xpath://*[contains(@class,'z-listcell') and normalize-space()='" + USER_LOGIN + "']");
		clickTab("Factories");
		clickIn("factEbox", label("base.btn.add"));
		WebElement factWin = modal();
		type(factWin, "factNoTboxQ", "F03");
		clickIn(factWin, "Query");
		clickIn(factWin, "xpath://*[contains(@class,'z-listcell') and normalize-space()='F03']");
		// The > button takes the selected factory, and OK closes the dialog.
		clickIn(factWin, ">");
		clickIn(factWin, "OK");
		clickIn("factEbox", label("base.btn.save"));
		// The database is read only after the save button has gone, so the count is not taken
		// before the save completes.
		waitUntilHidden("factEbox", label("base.btn.save"));
		// A factory grant made here stores no company number, hence comp_no is null.
		Object count = dao.queryUnique("select count(*) from fwcore.eip_cf_user where user_id=:u and sys_id='SYS-1112-001-TW' and fact_no='F03' and comp_no is null",
				MapUtils.newHashMap("u", USER_ID));
		// queryUnique may return the row as a MapBean or the bare count; in the MapBean case the
		// first column value is used, so a row holding 1 gives 1.
		assertEquals(1, ((Number) (count instanceof MapBean ? ((MapBean) count).values().iterator().next() : count)).intValue());
		// The factory's name must then show in the grid.
		waitForText("Ho Chi Minh Factory");
	}

	@Test
	void grantUserToOwnFactoryByFactory() throws Exception {
		openAsAdmin("/eip/setting/userCFByFact.zul");
		selectSystem("EIP");
		type(byId("userCFByFactWin"), "factNoTboxQ", "F01");
		clickIn("userCFByFactWin", "Query");
		clickIn("masterEbox", "xpath://*[contains(@class,'z-listcell') and normalize-space()='F01']");
		clickIn("userEbox", label("base.btn.add"));
		WebElement memberWin = modal();
		type(memberWin, "accountTboxQ", USER_LOGIN);
		clickIn(memberWin, "Query");
		clickIn(memberWin, "xpath://*[contains(@class,'z-listcell') and normalize-space()='" + USER_LOGIN + "']");
		clickIn(memberWin, ">");
		clickIn(memberWin, "OK");
		clickIn("userEbox", label("base.btn.save"));
		waitUntilHidden("userEbox", label("base.btn.save"));
		// the user works in F01 itself: the grant still names the factory
		Object count = dao.queryUnique("select count(*) from fwcore.eip_cf_user where user_id=:u and sys_id='SYS-1112-001-TW' and fact_no='F01'",
				MapUtils.newHashMap("u", USER_ID));
		assertEquals(1, ((Number) (count instanceof MapBean ? ((MapBean) count).values().iterator().next() : count)).intValue());
	}

	@Test
	void areaNumberQueryListsOnlyThatAreasFactories() throws Exception {
		openAsAdmin("/eip/setting/userCFByFact.zul");
		selectSystem("EIP");
		// Area number typed in lower case; F03 must be listed and F01 must not.
		type(byId("userCFByFactWin"), "areaNoTboxQ", "vn");
		clickIn("userCFByFactWin", "Query");
		waitForText("F03");
		// Searched only inside masterEbox, so F01 text elsewhere on the page does not count.
		assertTrue(byId("masterEbox").findElements(By.xpath(".//*[contains(@class,'z-listcell') and normalize-space()='F01']")).isEmpty(),
				"F01 is in area TW");
	}

	@Test
	void userQueryNeedsACondition() throws Exception {
		openAsAdmin("/eip/setting/userCFByUser.zul");
		selectSystem("EIP");
		clickIn("userCFByUserWin", "Query");
		// The message label takes the system label, in lower case, as its parameter.
		waitForText(label("eip.setting.msg.setAtLeastOneConditionExceptSystem", label("eip.setting.label.system").toLowerCase()));
	}

	static void selectSystem(String name) {
		new Select(byId("sysSelQ")).selectByVisibleText(name);
		// Waiting for ZK lets the round trip triggered by the selection finish before the next
		// step acts on the screen.
		waitForZk();
	}
}
