/*
 * Drives the company/factory group screen in the headless browser through helpers shared with
 * other screen tests, and checks each step in the fwcore tables through one DAO. Before the tests,
 * one user is created and made a member of the EIP role, so it can be picked as a manager and put
 * in a group's person scope. One test adds a group, a manager, a company scope and a factory
 * scope. Another saves a second group under the same name and expects a refusal. The last builds a
 * parent and child group directly in the database and opens the child's member dialog. count turns
 * any single-value query into an int.
 */
package com.ixvito.eip.web;

import static com.ixvito.eip.web.EipRoleScreenTest.addUnderEip;
import static com.ixvito.eip.web.EipRoleScreenTest.addUnderEipAndSave;
import static com.ixvito.eip.web.EipRoleScreenTest.clickIn;
import static com.ixvito.eip.web.EipRoleScreenTest.clickTab;
import static com.ixvito.eip.web.EipRoleScreenTest.modal;
import static com.ixvito.eip.web.EipRoleScreenTest.openAsAdmin;
import static com.ixvito.eip.web.EipRoleScreenTest.type;
import static com.ixvito.eip.web.EipRoleScreenTest.waitUntilHidden;
import static com.ixvito.eip.web.EipUserScreenTest.pickFactory;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebElement;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;

/**
 * Company/factory groups through the browser as the seeded administrator: a group under the
 * EIP system with a manager and authorized companies and factories; group names are unique.
 */
class CFMgrScreenTest extends BrowserTestBase {
	static final String MANAGER_ID = "USER-TEST-H10-02";
	static final String MANAGER_LOGIN = "h10cfmgr";

	/**
	 * Opened in createManager and used by every test and by count.
	 */
	static DAO dao;

	@BeforeAll
	static void createManager() throws Exception {
		dao = new DAO("db_eip");
		EipRoleScreenTest.createUser(dao, MANAGER_ID, MANAGER_LOGIN, "H10 CF Manager");
		EipRoleScreenTest.memberOfEipRole(dao, MANAGER_ID);
	}

	@Test
	void addGroupWithManagerAndScopes() throws Exception {
		openAsAdmin("/eip/setting/cfMgr.zul");
		// Five digits at most from the clock keep reruns on the same database apart. For example,
		// 1700000012345 gives "H10 Group 12345".
		String name = "H10 Group " + System.currentTimeMillis() % 100000;
		addUnderEip(name, "groupForm");
		// The group id is generated on save, so the row is found by its English name and its id is
		// read from it.
		MapBean group = dao.queryUnique("select * from fwcore.eip_cf_group where name_en=:n", MapUtils.newHashMap("n", name));
		assertNotNull(group, "group saved");
		String groupId = (String) group.get("CF_GROUP_ID");
		// A group added under EIP gets the EIP system as parent. Its tree path is the parent id
		// then its own id, each closed by a slash.
		assertEquals("SYS-1112-001-TW", group.get("PARENT_ID"));
		assertEquals("/SYS-1112-001-TW/" + groupId + "/", group.get("TREE_PATH"));

		// a manager
		clickTab("Managers");
		clickIn("managerEbox", label("base.btn.add"));
		WebElement memberWin = modal();
		type(memberWin, "accountTboxQ", MANAGER_LOGIN);
		clickIn(memberWin, "Query");
		// The cell whose whole text is the login is selected, then ">" moves it to the chosen side
		// and OK closes the dialog.
		clickIn(memberWin, "xpath://*[contains(@class,'z-listcell') and normalize-space()='" + MANAGER_LOGIN + "']");
		clickIn(memberWin, ">");
		clickIn(memberWin, "OK");
		clickIn("managerEbox", label("base.btn.save"));
		// Waiting for the save button to hide means the edit box has left edit mode and the save
		// is done before the database is queried.
		waitUntilHidden("managerEbox", label("base.btn.save"));
		assertEquals(1, count("select count(*) from fwcore.eip_role_user where role_id='CFMgr' and mgr_cfg_id=:g and user_id='" + MANAGER_ID + "'", groupId));

		// an authorized company
		clickTab("Companies it may authorize");
		clickIn("authorizeCompScopeEbox", label("base.btn.add"));
		WebElement compWin = modal();
		type(compWin, "compNoTboxQ", "C01");
		clickIn(compWin, "Query");
		clickIn(compWin, "xpath://*[contains(@class,'z-listcell') and normalize-space()='C01']");
		clickIn(compWin, ">");
		clickIn(compWin, "OK");
		clickIn("authorizeCompScopeEbox", label("base.btn.save"));
		waitUntilHidden("authorizeCompScopeEbox", label("base.btn.save"));
		// A company scope row leaves fact_no empty. The factory scope checked below leaves comp_no
		// empty instead.
		assertEquals(1, count("select count(*) from fwcore.eip_cfg_cf_scope where cf_group_id=:g and comp_no='C01' and fact_no is null", groupId));

		// an authorized factory
		clickTab("Factories it may authorize");
		clickIn("authorizeFactScopeEbox", label("base.btn.add"));
		WebElement factWin = modal();
		type(factWin, "factNoTboxQ", "F02");
		clickIn(factWin, "Query");
		clickIn(factWin, "xpath://*[contains(@class,'z-listcell') and normalize-space()='F02']");
		clickIn(factWin, ">");
		clickIn(factWin, "OK");
		clickIn("authorizeFactScopeEbox", label("base.btn.save"));
		waitUntilHidden("authorizeFactScopeEbox", label("base.btn.save"));
		assertEquals(1, count("select count(*) from fwcore.eip_cfg_cf_scope where cf_group_id=:g and fact_no='F02' and comp_no is null", groupId));
		// After the save, the factory scope list must show the factory's name as well as its
		// number.
		waitForText("Taichung Factory");
	}

	@Test
	void groupNameMustBeUnique() throws Exception {
		openAsAdmin("/eip/setting/cfMgr.zul");
		String name = "H10 Twin " + System.currentTimeMillis() % 100000;
		addUnderEip(name, "groupForm");
		// The second add uses the same name and is saved. The expected message below is built from
		// the same labels the screen uses, and the count afterwards proves only the first row
		// exists.
		addUnderEipAndSave(name, "groupForm");
		waitForText(label("base.msg.dataExisted", label("eip.setting.label.groupOfManagerNm") + "[" + name + "]"));
		assertEquals(1, count("select count(*) from fwcore.eip_cf_group where name_en=:g", name));
	}

	@Test
	void memberDialogOfSubgroupFindsFactoriesOfParentsPersons() throws Exception {
		String parentId = "CFGROUP-TEST-H10-01";
		String childId = "CFGROUP-TEST-H10-02";
		// The parent sits under the EIP system and the child under the parent, with tree paths
		// built the same way as for groups added through the screen.
		dao.create("fwcore.eip_cf_group", new MapBean("CF_GROUP_ID", parentId, "SYS_ID", "SYS-1112-001-TW", "PARENT_ID", "SYS-1112-001-TW",
				"TREE_PATH", "/SYS-1112-001-TW/" + parentId + "/", "NAME_EN", "H10 Parent Group"));
		dao.create("fwcore.eip_cf_group", new MapBean("CF_GROUP_ID", childId, "SYS_ID", "SYS-1112-001-TW", "PARENT_ID", parentId,
				"TREE_PATH", "/SYS-1112-001-TW/" + parentId + "/" + childId + "/", "NAME_EN", "H10 Child Group"));
		// the parent may manage the manager in person (factory F01), no units
		dao.create("fwcore.eip_cfg_user_scope", new MapBean("CF_USER_SCOPE_ID", dao.getNextSequence("FWCORE.EIP_CFG_USER_SCOPE$ID"),
				"CF_GROUP_ID", parentId, "USER_ID", MANAGER_ID));
		// The commit is needed so that the web app, on its own connection, sees the rows inserted
		// here.
		dao.commit();

		openAsAdmin("/eip/setting/cfMgr.zul");
		// Opens EIP and then the parent group by clicking their tree toggle icons, matching either
		// icon class name, so the child row becomes visible.
		clickIn("tree", "xpath://*[contains(@class,'z-treerow') and .//*[normalize-space()='EIP']]//*[contains(@class,'z-tree-ico') or contains(@class,'z-tree-icon')]");
		clickIn("tree", "xpath://*[contains(@class,'z-treerow') and .//*[normalize-space()='H10 Parent Group']]//*[contains(@class,'z-tree-ico') or contains(@class,'z-tree-icon')]");
		clickIn("tree", "xpath://*[contains(@class,'z-label') and normalize-space()='H10 Child Group']");
		clickTab("Persons it may manage");
		clickIn("mgrablePerScopeEbox", label("base.btn.add"));
		modal();
		// The factory box of the child's member dialog must offer F01, the factory of the person
		// its parent group may manage.
		pickFactory("factBboxQ", "[F01]");
	}

	/**
	 * queryUnique may give a whole row or a bare value. For a row, its first column is taken, so a
	 * count of 1 returns 1 either way.
	 */
	static int count(String sql, String arg) throws Exception {
		Object value = dao.queryUnique(sql, MapUtils.newHashMap("g", arg));
		return ((Number) (value instanceof MapBean ? ((MapBean) value).values().iterator().next() : value)).intValue();
	}
}
