/*
 * Exercises the EipWS REST endpoints end to end through an embedded Jetty server and real HTTP
 * calls. The one-time setup starts RestServer, which also points the data source at the in-memory
 * database, and inserts the rows listed below in a single commit. These are extra users, a role
 * with rights on one menu, two client systems, a client menu, CF rights, an unconfirmed OU move
 * and a stored desktop CF choice. Each test calls the server and checks the JSON answer; for
 * endpoints that write logs, it reads the log tables back through its own short-lived Scope. Every
 * checkPermission call uses its own session id, so each test's log query sees only its own rows.
 */
package com.ixvito.eip.restws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.sql.Scope;
import com.ixvito.base.util.MapUtils;
import com.ixvito.eip.util.DaoUtils;
import com.ixvito.eip.util.MenuUrlEncoder;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client-app services of restws.EipWS over HTTP, as the portal serves them under /eip/rws/EipWS
 * (user identity, page permission and visit logs, company/factory context, connectivity
 * test). Seeded data: administrator admin (USER-1112-0002-TW, super manager and
 * system administrator of EIP SYS-1112-001-TW) and the EIP menus; the rest is inserted here.
 */
public class EipWSTest {
	/**
	 * Seeded administrator; also written as the updater of every row inserted here.
	 */
	private static final String ADMIN = "USER-1112-0002-TW";
	private static final String EIP = "SYS-1112-001-TW";
	/** Plain user (not super manager) with role ROLE-RWS-0001-TW on the EIP menu "Roles" only. */
	private static final String CLERK = "USER-RWS-0001-TW";
	/**
	 * User whose account is disabled (IS_DISABLED true), so checkPermission must refuse it.
	 */
	private static final String LOCKED = "USER-RWS-0002-TW";
	/** User whose move to another OU still waits for confirmation in the client system. */
	private static final String MOVED = "USER-RWS-0003-TW";
	/** A client system under context path /crm whose CF data rights are set. */
	private static final String CRM = "SYS-RWS-001-TW";
	/** A client system under context path /hrm without CF data rights nor menus. */
	private static final String HRM = "SYS-RWS-002-TW";

	/**
	 * Started once for the class in startAndSeed and stopped in stop.
	 */
	private static RestServer server;

	@BeforeAll
	static void startAndSeed() throws Exception {
		server = RestServer.start();
		// The Scope holds the DAO for the whole seeding; finalize in the finally block releases it
		// even if an insert throws.
		Scope scope = new Scope();
		try {
			DAO dao = DaoUtils.getDAD(scope);
			// Only CLERK gets an HR id (880001), which the gUserInfo test looks up; CLERK's
			// factory is F02, the other two users' is F01.
			dao.create("FWCORE.EIP_USER", user(CLERK, "rwsclerk", "F02", false, 880001L));
			dao.create("FWCORE.EIP_USER", user(LOCKED, "rwslocked", "F01", true, null));
			dao.create("FWCORE.EIP_USER", user(MOVED, "rwsmoved", "F01", false, null));
			// LOCALE setting that the userLocale endpoint is expected to return for CLERK.
			dao.create("FWCORE.EIP_USER_SETTING", new MapBean("USER_ID", CLERK, "VAR_NAME", "LOCALE", "VALUE", "zh_TW"));

			dao.create("FWCORE.EIP_ROLE", new MapBean("ROLE_ID", "ROLE-RWS-0001-TW", "SYS_ID", EIP, "NAME_EN", "Role keepers",
					"IS_DISABLED", false, "UPDATE_USER_ID", ADMIN, "UPDATE_DATE", new Date()));
			// Rights of the role on menu SYSMENU-1112-002-TW: add, modify and CAN_TOODS allowed,
			// delete and to-PDF not. userPermission reports them as add, modify, toXls, delete and
			// toPdf.
			dao.create("FWCORE.EIP_ROLE_MENU", new MapBean("ROLE_ID", "ROLE-RWS-0001-TW", "SYS_MENU_ID", "SYSMENU-1112-002-TW",
					"LIMIT_ITEM_ID", 0, "CAN_ADD", true, "CAN_MODIFY", true, "CAN_DELETE", false, "CAN_TOPDF", false,
					"CAN_TOODS", true, "UPDATE_USER_ID", ADMIN, "UPDATE_DATE", new Date()));
			// The role-user id is taken from the table's sequence rather than chosen by hand.
			dao.create("FWCORE.EIP_ROLE_USER", new MapBean("ROLE_USER_ID", dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID"),
					"ROLE_ID", "ROLE-RWS-0001-TW", "USER_ID", CLERK, "UPDATE_USER_ID", ADMIN, "UPDATE_DATE", new Date()));

			dao.create("FWCORE.EIP_SYSTEM", new MapBean("SYS_ID", CRM, "NAME_EN", "CRM", "CONTEXT_PATH", "/crm", "SEQ", 2,
					"IS_DISABLED", false, "UPDATE_USER_ID", ADMIN, "UPDATE_DATE", new Date()));
			dao.create("FWCORE.EIP_SYSTEM", new MapBean("SYS_ID", HRM, "NAME_EN", "HRM", "CONTEXT_PATH", "/hrm", "SEQ", 3,
					"IS_DISABLED", false, "UPDATE_USER_ID", ADMIN, "UPDATE_DATE", new Date()));
			// The only menu of CRM, page /order/list.zul; getDirectAccessURL resolves
			// /crm/order/list.zul to it. HRM gets no menu, so its pages pass checkPermission
			// without one.
			dao.create("FWCORE.EIP_SYS_MENU", new MapBean("SYS_MENU_ID", "SYSMENU-0001-901-TW", "SYS_ID", CRM,
					"TREE_PATH", "/" + CRM + "/SYSMENU-0001-901-TW/", "SEQ", 1, "URL", "/order/list.zul", "NAME_EN", "Orders",
					"IS_PUBLIC", false, "IS_DISABLED", false, "NO_LIMIT", false, "UPDATE_USER_ID", ADMIN, "UPDATE_DATE", new Date()));
			// CF rights of CLERK in CRM: one company row (C01) and two factory rows (F01, F02),
			// each with the other column null.
			cfUser(dao, CLERK, "C01", null);
			cfUser(dao, CLERK, null, "F01");
			cfUser(dao, CLERK, null, "F02");
			// MOVED has company C02 in CRM, but the pending move from F01 to F03 below makes
			// compPermission answer an empty list.
			cfUser(dao, MOVED, "C02", null);
			dao.create("FWCORE.SYS_USER_DISABLE", new MapBean("DISABLE_ID", 1L, "SYS_ID", CRM, "USER_ID", MOVED,
					"OLD_FACT_NO", "F01", "NEW_FACT_NO", "F03"));
			// Stored company/factory choice of CLERK for CRM on desktop desk1. The setting name is
			// CF_ + system id + _ + desktop id, so currentOpCF with did desk1 returns it.
			dao.create("FWCORE.EIP_USER_SETTING", new MapBean("USER_ID", CLERK, "VAR_NAME", "CF_" + CRM + "_desk1",
					"VALUE", "{\"comp\":\"C01\",\"fact\":\"F02\"}"));
			dao.commit();
		} finally {
			scope.finalize();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Builds an EIP_USER row whose login id doubles as name, English name and mail local part;
	 * none of these users is a super manager.
	 */
	private static MapBean user(String userId, String loginId, String factNo, boolean disabled, Long ghrId) {
		return new MapBean("USER_ID", userId, "LOGIN_ID", loginId, "PASSWORD", "x", "NAME", loginId, "NAME_EN", loginId,
				"EMAIL", loginId + "@localhost", "TEL", "0212345678", "ID_GHR", ghrId, "FACT_NO", factNo,
				"IS_DISABLED", disabled, "IS_STOPPAY", false, "SUPER_MANAGER", false, "MUST_MODIFY_PWD", false);
	}

	/**
	 * Adds one CRM CF right row for the user; pass either a company or a factory and leave the
	 * other null.
	 */
	private static void cfUser(DAO dao, String userId, String compNo, String factNo) throws Exception {
		dao.create("FWCORE.EIP_CF_USER", new MapBean("CF_USER_ID", dao.getNextSequence("FWCORE.EIP_CF_USER$ID"),
				"SYS_ID", CRM, "USER_ID", userId, "COMP_NO", compNo, "FACT_NO", factNo, "UPDATE_USER_ID", ADMIN,
				"UPDATE_DATE", new Date()));
	}

	/**
	 * Fails with the body as the message unless the status is 200, then parses the body as a JSON
	 * object.
	 */
	private static JSONObject json(RestServer.Reply reply) {
		assertEquals(200, reply.status, reply.body);
		return new JSONObject(reply.body);
	}

	private static String checkPermissionBody(String userId, String url, String sessionId) {
		return new JSONObject().put("userId", userId).put("url", url).put("sessionId", sessionId)
				.put("remoteIpInfo", "10.1.2.3").put("writeMenuLog", true).put("writeUrlLog", true).put("did", "desk1")
				.toString();
	}

	/**
	 * Runs one query in a fresh Scope released in finally; params alternate name and value, as
	 * MapUtils.newHashMap takes them.
	 */
	private static List<MapBean> rows(String sql, Object... params) throws Exception {
		Scope scope = new Scope();
		try {
			return DaoUtils.getDAD(scope).query(sql, MapUtils.newHashMap(params));
		} finally {
			scope.finalize();
		}
	}

	// ---------------------------------------------------------------- user identity, locale, SSO flag

	@Test
	void userInfoSsoFlagAndLocaleOfUsers() throws Exception {
		// admin is looked up by login id, and the answer carries the super-manager and disabled
		// flags as booleans.
		JSONObject admin = json(server.get("/rws/EipWS/user/admin"));
		assertEquals(ADMIN, admin.getString("user_id"));
		assertEquals("Administrator", admin.getString("name_en"));
		assertEquals("F01", admin.getString("fact_no"));
		assertTrue(admin.getBoolean("super_manager"));
		assertFalse(admin.getBoolean("is_disabled"));
		assertFalse(admin.getBoolean("is_fact_disabled"));

		// gUserInfo looks the user up by HR id, here CLERK's 880001.
		JSONObject byHrId = json(server.get("/rws/EipWS/gUserInfo/880001"));
		assertEquals("rwsclerk", byHrId.getString("login_id"));
		assertEquals(880001L, byHrId.getLong("id_ghr"));

		assertEquals("zh_TW", json(server.get("/rws/EipWS/userLocale/" + CLERK)).getString("locale"));
		// eip_conf.properties: ssoAuth=false
		RestServer.Reply sso = server.get("/rws/EipWS/ssoAuth");
		// ssoAuth answers a bare string, not a JSON object.
		assertEquals(200, sso.status);
		assertEquals("false", sso.body);
	}

	@Test
	void unknownUserGivesEmptyObjects() throws Exception {
		// Unknown ids answer status 200 with an empty JSON object rather than an error status.
		assertEquals("{}", server.get("/rws/EipWS/user/nobody").body);
		assertEquals("{}", server.get("/rws/EipWS/gUserInfo/999999").body);
		assertEquals("{}", server.get("/rws/EipWS/userLocale/USER-0000-0000-XX").body);
	}

	// ---------------------------------------------------------------- page permission, visit logs, rights, direct URL

	@Test
	void checkPermissionGrantsAMenuPageAndLogsTheVisit() throws Exception {
		// The URL given is absolute and carries a query string; the menu of eipUser.zul is still
		// expected to be found.
		JSONObject answer = json(server.post("/rws/EipWS/checkPermission",
				checkPermissionBody(ADMIN, "http://localhost:8080/eip/eip/setting/eipUser.zul?x=1", "S-ADMIN-1")));

		assertTrue(answer.getBoolean("canAccess"));
		assertEquals("SYSMENU-1112-001-TW", answer.getString("menuId"));
		String dUrl = answer.getString("dUrl");
		// dUrl is /?m= followed by the encoded menu id; substring(4) drops those four characters
		// before decoding.
		assertTrue(dUrl.startsWith("/?m="), dUrl);
		assertEquals("SYSMENU-1112-001-TW", MenuUrlEncoder.decode(dUrl.substring(4)));

		List<MapBean> logs = rows("select * from fwcore.eip_user_visit_log where session_id=:s", "s", "S-ADMIN-1");
		assertEquals(1, logs.size());
		assertEquals(ADMIN, logs.get(0).get("user_id"));
		assertEquals("SYSMENU-1112-001-TW", logs.get(0).get("sys_menu_id"));
		assertEquals("10.1.2.3", logs.get(0).get("ip"));
		// The logged visit must also leave exactly one visit-count row for admin on this menu.
		assertEquals(1, rows("select * from fwcore.eip_user_visit_count where user_id=:u and sys_menu_id='SYSMENU-1112-001-TW'",
				"u", ADMIN).size());
	}

	@Test
	void checkPermissionFollowsTheUsersRoles() throws Exception {
		JSONObject granted = json(server.post("/rws/EipWS/checkPermission",
				checkPermissionBody(CLERK, "/eip/eip/setting/eipRole.zul", "S-CLERK-1")));
		assertTrue(granted.getBoolean("canAccess"));
		assertEquals("SYSMENU-1112-002-TW", granted.getString("menuId"));

		JSONObject refused = json(server.post("/rws/EipWS/checkPermission",
				checkPermissionBody(CLERK, "/eip/eip/setting/eipUser.zul", "S-CLERK-2")));
		// A refusal still names the matched menu, and no visit log is written for that session.
		assertFalse(refused.getBoolean("canAccess"));
		assertEquals("SYSMENU-1112-001-TW", refused.getString("menuId"));
		assertTrue(rows("select * from fwcore.eip_user_visit_log where session_id='S-CLERK-2'").isEmpty());
	}

	@Test
	void checkPermissionLetsPagesWithoutMenuPassAndLogsTheirUrl() throws Exception {
		JSONObject answer = json(server.post("/rws/EipWS/checkPermission",
				checkPermissionBody(CLERK, "/hrm/help/about.zul", "S-CLERK-3")));
		assertTrue(answer.getBoolean("canAccess"));
		// No menu matches a page of HRM, so access is granted without a menuId. The visit goes to
		// the URL log under HRM's system id, found from the /hrm context path.
		assertFalse(answer.has("menuId"));

		List<MapBean> logs = rows("select * from fwcore.eip_user_visit_url_log where session_id='S-CLERK-3'");
		assertEquals(1, logs.size());
		assertEquals(HRM, logs.get(0).get("sys_id"));
		assertEquals("/hrm/help/about.zul", logs.get(0).get("url"));
	}

	@Test
	void checkPermissionRefusesADisabledAccount() throws Exception {
		JSONObject answer = json(server.post("/rws/EipWS/checkPermission",
				checkPermissionBody(LOCKED, "/eip/eip/setting/eipRole.zul", "S-LOCKED-1")));
		// The disabled-account error comes back with status 200 as a JSON object flagged by
		// pcck0base_ex_json, with the exception class and message in place of the canAccess
		// answer.
		assertTrue(answer.getBoolean("pcck0base_ex_json"));
		assertEquals("java.lang.IllegalAccessException", answer.getString("pcck0base_ex_class"));
		assertTrue(answer.getString("pcck0base_ex_msg").startsWith("This account is disabled."));
		assertFalse(answer.has("canAccess"));
	}

	@Test
	void checkPermissionOfAnUnknownUserAnswersWithTheError() throws Exception {
		JSONObject answer = json(server.post("/rws/EipWS/checkPermission",
				checkPermissionBody("USER-0000-0000-XX", "/eip/eip/setting/eipRole.zul", "S-NOBODY")));
		assertTrue(answer.getBoolean("pcck0base_ex_json"));
		// An unknown user gets the same error form, here with a NullPointerException.
		assertEquals("java.lang.NullPointerException", answer.getString("pcck0base_ex_class"));
	}

	@Test
	void userPermissionGivesTheRightsOfTheUsersRoles() throws Exception {
		// ?v= looks the menu up by page URL and ?m= by menu id; the rights sit under key M.
		JSONObject byUrl = json(server.get("/rws/EipWS/userPermission/" + CLERK + "?v=/eip/eip/setting/eipRole.zul"));
		JSONObject m = byUrl.getJSONObject("M");
		assertTrue(m.getBoolean("add"));
		assertTrue(m.getBoolean("modify"));
		assertFalse(m.getBoolean("delete"));
		assertFalse(m.getBoolean("toPdf"));
		assertTrue(m.getBoolean("toXls"));

		// the system administrator of EIP holds every right, looked up here by menu id
		JSONObject admin = json(server.get("/rws/EipWS/userPermission/" + ADMIN + "?m=SYSMENU-1112-002-TW"));
		assertTrue(admin.getJSONObject("M").getBoolean("delete"));

		// An unknown menu id gives an empty object.
		assertEquals("{}", server.get("/rws/EipWS/userPermission/" + CLERK + "?m=SYSMENU-0000-000-XX").body);
	}

	@Test
	void directAccessUrlOpensTheMenuOfThePage() throws Exception {
		// The page URL is percent-encoded so that its own query (?no=7) travels inside v; the menu
		// is still found from /crm/order/list.zul.
		String url = json(server.get("/rws/EipWS/getDirectAccessURL?v=/crm/order/list.zul%3Fno%3D7")).getString("url");
		assertTrue(url.startsWith("/?m="), url);
		assertEquals("SYSMENU-0001-901-TW", MenuUrlEncoder.decode(url.substring(4)));
	}

	// ---------------------------------------------------------------- company/factory context and rights

	@Test
	void currentOpCFGivesTheCompanyAndFactoryOfTheDesktop() throws Exception {
		JSONObject crm = json(server.post("/rws/EipWS/currentOpCF", new JSONObject().put("userId", CLERK)
				.put("url", "http://localhost:8080/crm/order/list.zul").put("did", "desk1").toString()));
		// CRM has CF rights, so needCF is true; cf is the choice stored for desk1 in setup.
		assertTrue(crm.getBoolean("needCF"));
		assertEquals("C01", crm.getJSONObject("cf").getString("comp"));
		assertEquals("F02", crm.getJSONObject("cf").getString("fact"));

		JSONObject otherDesktop = json(server.post("/rws/EipWS/currentOpCF", new JSONObject().put("userId", CLERK)
				.put("url", "/crm/order/list.zul").put("did", "desk2").toString()));
		assertTrue(otherDesktop.getBoolean("needCF"));
		// desk2 has no stored choice: CF is still needed, but no cf is given.
		assertFalse(otherDesktop.has("cf"));

		JSONObject hrm = json(server.post("/rws/EipWS/currentOpCF", new JSONObject().put("userId", CLERK)
				.put("url", "/hrm/help/about.zul").put("did", "desk1").toString()));
		// HRM has no CF rights, so no CF is needed.
		assertFalse(hrm.getBoolean("needCF"));

		// A context path of no system answers exactly {"needCF":false}.
		assertEquals("{\"needCF\":false}", server.post("/rws/EipWS/currentOpCF", new JSONObject().put("userId", CLERK)
				.put("url", "/nosuch/page.zul").put("did", "desk1").toString()).body);
	}

	@Test
	void compAndFactPermissionListTheUsersCompaniesAndFactories() throws Exception {
		JSONArray comps = json(server.get("/rws/EipWS/compPermission/" + CLERK + "?v=/crm")).getJSONArray("d");
		assertEquals(1, comps.length());
		// Only C01 is listed; the two factory rows, whose COMP_NO is null, are not counted.
		assertEquals("C01", comps.getJSONObject(0).getString("COMP_NO"));

		JSONArray facts = json(server.get("/rws/EipWS/factPermission/" + CLERK + "?v=/crm")).getJSONArray("d");
		assertEquals(2, facts.length());
		// The factories come back in the order F01, F02.
		assertEquals("F01", facts.getJSONObject(0).getString("FACT_NO"));
		assertEquals("F02", facts.getJSONObject(1).getString("FACT_NO"));
	}

	@Test
	void cfPermissionIsEmptyWhileAnOrganisationChangeIsUnconfirmed() throws Exception {
		// MOVED has company C02 in CRM, yet the pending SYS_USER_DISABLE row for CRM empties the
		// list.
		assertEquals(0, json(server.get("/rws/EipWS/compPermission/" + MOVED + "?v=/crm")).getJSONArray("d").length());
	}

	// ---------------------------------------------------------------- connectivity test

	@Test
	void testGetAndTestPostEchoTheirInput() throws Exception {
		RestServer.Reply get = server.get("/rws/EipWS/testGet?v=ping");
		assertEquals(200, get.status);
		// The body is "Hello get", a number, then the input.
		assertTrue(get.body.matches("Hello get \\d+,in=ping"), get.body);
		// Without v, the echoed input is x.
		assertTrue(server.get("/rws/EipWS/testGet").body.endsWith(",in=x"));

		RestServer.Reply post = server.post("/rws/EipWS/testPost", "pong");
		assertEquals(200, post.status);
		assertTrue(post.body.matches("Hello post \\d+,in=pong"), post.body);
	}
}
