/*
 * Seeds, once, a non-administrator user and a site domain, then drives the system maintenance page
 * through helpers from EipUserScreenTest. Tests add a system and give it an administrator picked
 * in the member picker. They check that a selected system shows its name without entering modify
 * mode, and that a picked or a typed site domain is saved. They also check that a bad context
 * path, a context path already in use and a taken name are all refused with nothing saved.
 */
package com.ixvito.eip.web;

import static com.ixvito.eip.web.EipUserScreenTest.button;
import static com.ixvito.eip.web.EipUserScreenTest.click;
import static com.ixvito.eip.web.EipUserScreenTest.el;
import static com.ixvito.eip.web.EipUserScreenTest.messageboxButton;
import static com.ixvito.eip.web.EipUserScreenTest.modal;
import static com.ixvito.eip.web.EipUserScreenTest.openScreen;
import static com.ixvito.eip.web.EipUserScreenTest.row;
import static com.ixvito.eip.web.EipUserScreenTest.settle;
import static com.ixvito.eip.web.EipUserScreenTest.type;
import static com.ixvito.eip.web.EipUserScreenTest.typeMultiLang;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.StringUtils;

/**
 * Systems (EipSystemWindow) through the browser as the seeded administrator: add a system with
 * context path and name, add an administrator from the member picker, and the context path rules.
 */
class EipSystemScreenTest extends BrowserTestBase {
	/**
	 * Fixed id, so the guard in createManager finds this user on reruns.
	 */
	private static final String MANAGER_ID = "USER-TEST-H9-02";
	private static final String MANAGER_LOGIN = "h9manager";
	private static final String DOMAIN = "h9.localhost";

	private static DAO dao;

	@BeforeAll
	static void createManager() throws Exception {
		dao = new DAO("db_eip");
		if (dao.queryUnique("select user_id from fwcore.eip_user where user_id=:id", MapUtils.newHashMap("id", MANAGER_ID)) == null) {
			MapBean user = new MapBean();
			user.put("USER_ID", MANAGER_ID);
			user.put("LOGIN_ID", MANAGER_LOGIN);
			// The password is stored as the MD5 hex of the plain text.
			user.put("PASSWORD", StringUtils.toMD5Hex("Tester123"));
			user.put("NAME", "Nine Manager");
			user.put("EMAIL", "h9manager@localhost");
			user.put("PNL_NO", "H9002");
			user.put("FACT_NO", "F01");
			user.put("LO_DEPT_NO", "D100");
			user.put("IS_DISABLED", false);
			user.put("IS_STOPPAY", false);
			user.put("SUPER_MANAGER", false);
			user.put("MUST_MODIFY_PWD", false);
			user.put("IS_PROMPT", false);
			dao.create("fwcore.eip_user", user);
			dao.commit();
		}
		// A domain_setting row must exist so that the site domain list offers it.
		if (dao.queryUnique("select domain from fwcore.domain_setting where domain=:d", MapUtils.newHashMap("d", DOMAIN)) == null) {
			dao.create("fwcore.domain_setting", new MapBean("DOMAIN", DOMAIN, "IS_REPEAT", false, "UPDATE_USER_ID", "USER-1112-0002-TW"));
			dao.commit();
		}
	}

	@Test
	void addSystemWithContextPathNameAndManager() throws Exception {
		openScreen("/eip/setting/eipSystem.zul");
		click(button("form", label("base.btn.add")));
		typeMultiLang("systemEipMultiLangTextbox", "English", "Nine System");
		type(el("contextPathTextbox"), "/h9sys");
		click(button("form", label("base.btn.save")));

		// Looked up by context path because the screen generates SYS_ID.
		MapBean system = dao.queryUnique("select * from fwcore.eip_system where context_path='/h9sys'", null);
		assertNotNull(system, "the system is saved");
		assertEquals("Nine System", system.get("NAME_EN"));
		assertEquals(Boolean.FALSE, system.get("IS_DISABLED"));
		String sysId = (String) system.get("SYS_ID");

		// right after the save, without picking the row again
		click(button("managerEbox", label("base.btn.add")));
		// The picker flow: query by login, select the row in the left list, move it right, press
		// OK, then wait for the picker to close.
		WebElement picker = modal();
		type(el("accountTboxQ"), MANAGER_LOGIN);
		click(el("queryBtn"));
		click(row("leftLbox", MANAGER_LOGIN));
		click(el("LeftToRightBtn"));
		click(el("okBtn"));
		waiting(30).until(ExpectedConditions.invisibilityOf(picker));
		// The manager list must show the login before the save.
		row("managerEbox", MANAGER_LOGIN);
		click(button("managerEbox", label("base.btn.save")));

		MapBean role = dao.queryUnique("select * from fwcore.eip_role_user where adm_sys_id=:sys and user_id=:user",
				MapUtils.newHashMap("sys", sysId, "user", MANAGER_ID));
		assertNotNull(role, "the administrator is saved");
		// The manager is stored as role SysAdm tied to the new system, not as main manager, with
		// the logged-in admin as updater.
		assertEquals("SysAdm", role.get("ROLE_ID"));
		assertEquals(Boolean.FALSE, role.get("MAIN_MGR"));
		assertEquals("USER-1112-0002-TW", role.get("UPDATE_USER_ID"));
	}

	@Test
	void selectedSystemShowsItsNameWithoutModify() throws Exception {
		openScreen("/eip/setting/eipSystem.zul");
		// Selecting the row with context path "/eip" fills the name field with "EIP" without
		// pressing modify.
		click(row("indexLbox", "/eip"));
		assertEquals("EIP", el("systemEipMultiLangTextbox").findElement(By.tagName("input")).getAttribute("value"));

		click(el("systemEipMultiLangTextbox").findElement(By.xpath(".//button")));
		WebElement editor = modal();
		assertEquals("EIP", editor.findElement(By.xpath(".//tr[.//*[text()='English']]//input")).getAttribute("value"));
		click(editor.findElement(By.xpath(".//*[contains(@class,'z-window-modal-close')]")));
		waiting(30).until(ExpectedConditions.invisibilityOf(editor));
		// Opening and closing the editor must leave no ZK messages.
		assertEquals("", zkMessages());
	}

	@Test
	void pickedOrTypedSiteDomainIsSaved() throws Exception {
		openScreen("/eip/setting/eipSystem.zul");
		click(button("form", label("base.btn.add")));
		typeMultiLang("systemEipMultiLangTextbox", "English", "Nine Domain System");
		type(el("contextPathTextbox"), "/h9dom");
		click(el("siteDomainBbox").findElement(By.cssSelector(".z-bandbox-btn")));
		// A double-click on the domain's row in the bandbox list picks it.
		new Actions(driver).doubleClick(row("siteDomainlbox", DOMAIN)).perform();
		settle();
		click(button("form", label("base.btn.save")));
		assertEquals(DOMAIN, dao.queryUnique("select site_domain from fwcore.eip_system where context_path='/h9dom'", null));

		click(button("form", label("base.btn.modify")));
		// A trailing comma is typed, and the saved value has none: "h9.localhost,h9b.localhost,"
		// is stored as "h9.localhost,h9b.localhost".
		type(el("siteDomainBbox"), DOMAIN + ",h9b.localhost,");
		click(button("form", label("base.btn.save")));
		assertEquals(DOMAIN + ",h9b.localhost",
				dao.queryUnique("select site_domain from fwcore.eip_system where context_path='/h9dom'", null));
	}

	@Test
	void contextPathMustBeUrlOrStartWithSlash() throws Exception {
		openScreen("/eip/setting/eipSystem.zul");
		click(button("form", label("base.btn.add")));
		typeMultiLang("systemEipMultiLangTextbox", "English", "Nine Bad System");
		// "h9bad" has neither a leading slash nor "http", so an error box shows and no row is
		// saved.
		type(el("contextPathTextbox"), "h9bad");
		click(button("form", label("base.btn.save")));

		WebElement error = waiting(30).until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector(".z-errbox")));
		assertTrue(error.getText().contains("http://... or /..."), error.getText());
		assertNull(dao.queryUnique("select sys_id from fwcore.eip_system where context_path='h9bad'", null));
	}

	@Test
	void contextPathOfAnotherSystemIsRefused() throws Exception {
		openScreen("/eip/setting/eipSystem.zul");
		click(button("form", label("base.btn.add")));
		typeMultiLang("systemEipMultiLangTextbox", "English", "Nine Twin System");
		// "/eip" belongs to an existing system, so the save is refused with a message that names
		// the path.
		type(el("contextPathTextbox"), "/eip");
		click(button("form", label("base.btn.save")));

		waitForText(label("eip.setting.msg.contextPathExisted", "/eip"));
		assertNull(dao.queryUnique("select sys_id from fwcore.eip_system where name_en='Nine Twin System'", null));

		// Dismisses the message and retries with a free path but the name "Eip", which differs
		// only in case from the existing "EIP"; that save is expected to be refused as well.
		click(messageboxButton("OK"));
		typeMultiLang("systemEipMultiLangTextbox", "English", "Eip");
		type(el("contextPathTextbox"), "/h9twin");
		click(button("form", label("base.btn.save")));

		waitForText(label("base.msg.dataExisted", label("eip.setting.label.systemName") + "[Eip]"));
		assertNull(dao.queryUnique("select sys_id from fwcore.eip_system where context_path='/h9twin'", null));
	}
}
