/*
 * Runs the raw-SQL DAO against H2: named-parameter binding with Y/N read as Boolean, writes that
 * touch only changed columns, paging, id generation from the encoding table, a stored procedure
 * and Oracle-only syntax. Each test gets a new Scope and a DAO from it, and the scope is ended
 * after the test. The last case starts a second JVM whose main method writes through a shutdown
 * hook, then reads that write back from the file database.
 */
package com.ixvito.base.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.util.MapUtils;
import com.ixvito.eip.util.DaoUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The raw-SQL DAO against an in-memory H2 database built from the shipped scripts (db/schema.sql,
 * db/seed.sql). Work done through a scope is rolled back when the scope ends.
 */
public class DAOTest {
	/**
	 * Created fresh for each test; finalize is called directly afterwards to end it.
	 */
	private Scope scope;
	private DAO dao;

	@BeforeAll
	static void useMemoryDatabase() {
		if (System.getProperty("db_eip.url") == null) {
			// Both test classes set this property only when it is absent, so whichever runs first
			// in the JVM chooses the URL.
			System.setProperty("db_eip.url", "jdbc:h2:mem:eip_test;DB_CLOSE_DELAY=-1");
		}
	}

	@BeforeEach
	void openScope() throws Exception {
		scope = new Scope();
		dao = DaoUtils.getDAD(scope);
	}

	@AfterEach
	void closeScope() {
		scope.finalize();
	}

	@Test
	void queryBindsNamedParametersAndReadsYesNoAsBoolean() throws Exception {
		// The map key login_id feeds both :login_id and :LOGIN_ID, and the colon inside 'a:b' is
		// not taken as a parameter. Q is 'N' because the stored login id is not upper-case ADMIN,
		// yet lower() on both sides still matches the row.
		List<MapBean> rows = dao.query("select user_id, super_manager, must_modify_pwd, consecutive_login_err,"
				+ " case when login_id=:login_id then 'Y' else 'N' end as q"
				+ " from fwcore.eip_user where lower(login_id)=lower(:LOGIN_ID) and is_disabled=:disabled and 'a:b'='a:b'",
				MapUtils.newHashMap("login_id", "ADMIN", "disabled", false));

		assertEquals(1, rows.size());
		MapBean admin = rows.get(0);
		// Y/N columns come back as Boolean and the error counter as Integer, with keys readable in
		// any case.
		assertEquals(Boolean.TRUE, admin.get("SUPER_MANAGER"));
		assertEquals(Boolean.FALSE, admin.get("must_modify_pwd"));
		assertEquals(Boolean.FALSE, admin.get("Q"));
		assertEquals(Integer.valueOf(0), admin.get("CONSECUTIVE_LOGIN_ERR"));
	}

	@Test
	void createAndUpdateWriteOnlyChangedColumns() throws Exception {
		MapBean system = new MapBean();
		system.put("SYS_ID", "SYS-TEST-001-TW");
		system.put("NAME_EN", "Test system");
		system.put("SEQ", 9);
		system.put("IS_DISABLED", false);
		// putAsInitial leaves CONTEXT_PATH unchanged, so create writes no value for it and the
		// saved row reads null.
		system.putAsInitial("CONTEXT_PATH", "/test");
		assertEquals(1, dao.create("FWCORE.EIP_SYSTEM", system));

		// The bean itself supplies :sys_id, matched to its SYS_ID key without regard to case.
		MapBean saved = dao.queryUnique("select * from fwcore.eip_system where sys_id=:sys_id", system);
		assertNull(saved.get("CONTEXT_PATH"));
		assertEquals(Boolean.FALSE, saved.get("IS_DISABLED"));

		saved.put("NAME_EN", "Renamed");
		// SEQ is re-based, so only NAME_EN is written and the stored SEQ stays 9; SYS_ID names the
		// key column for the where clause.
		saved.putAsInitial("SEQ", 10);
		assertEquals(1, dao.update("FWCORE.EIP_SYSTEM", saved, "SYS_ID"));

		MapBean updated = dao.queryUnique("select name_en, seq from fwcore.eip_system where sys_id=:sys_id", system);
		assertEquals("Renamed", updated.get("NAME_EN"));
		assertEquals(Integer.valueOf(9), updated.get("SEQ"));
	}

	@Test
	void queryReturnsTheRequestedPage() throws Exception {
		String sql = "select seq from fwcore.eip_sys_menu where parent_id=:parent_id order by seq";
		// Page 2 with page size 5 holds the sixth to tenth rows in seq order, which in the seed
		// have seq 6 through 10.
		List<MapBean> page2 = dao.query(sql, MapUtils.newHashMap("parent_id", "SYSMENU-1112-004-TW"), 2, 5);

		assertEquals(5, page2.size());
		assertEquals(Integer.valueOf(6), page2.get(0).get("SEQ"));
		assertEquals(Integer.valueOf(10), page2.get(4).get("SEQ"));
	}

	@Test
	void generateIdNumbersFromTheEncodingRule() throws Exception {
		String first = DaoUtils.generateId("EIP_ROLE", "ROLE_ID", "TW");
		String second = DaoUtils.generateId("EIP_ROLE", "ROLE_ID", "TW");

		String ym = new SimpleDateFormat("yyMM").format(new Date());
		// Ids read prefix-yyMM-number-suffix, and each call takes the next number, which is then
		// stored in idencode.ready_id.
		assertTrue(first.matches("ROLE-" + ym + "-\\d{4}-TW"), first);
		int firstNo = Integer.parseInt(first.split("-")[2]);
		assertEquals(String.format("ROLE-%s-%04d-TW", ym, firstNo + 1), second);
		// With one column and one row, queryUnique returns the value itself rather than a MapBean.
		assertEquals(second, dao.queryUnique("select ready_id from fwcore.idencode where usedtable_name='EIP_ROLE'", null));
	}

	@Test
	void generateIdKeepsCountingWhenTheNumberOutgrowsTheFormat() throws Exception {
		String ym = new SimpleDateFormat("yyMM").format(new Date());
		String sql = "update fwcore.idencode set ready_id=:ready_id where encode_id='EIP_SYSTEM.SYS_ID'";
		String readyId = dao.queryUnique("select ready_id from fwcore.idencode where encode_id='EIP_SYSTEM.SYS_ID'", null);
		// Sets the last issued number to 999 and commits so that generateId sees it; the saved
		// value is put back in finally.
		dao.execute(sql, MapUtils.newHashMap("ready_id", "SYS-" + ym + "-999-TW"));
		dao.commit();
		try {
			// Past the three-digit 999, the number grows to 1000 and then 1001 instead of
			// wrapping.
			assertEquals("SYS-" + ym + "-1000-TW", DaoUtils.generateId("EIP_SYSTEM", "SYS_ID", "TW"));
			assertEquals("SYS-" + ym + "-1001-TW", DaoUtils.generateId("EIP_SYSTEM", "SYS_ID", "TW"));
		} finally {
			dao.execute(sql, MapUtils.newHashMap("ready_id", readyId));
			dao.commit();
		}
	}

	@Test
	void roleUserProcedureRemovesTheGrant() throws Exception {
		long roleUserId = dao.getNextSequence("FWCORE.EIP_ROLE_USER$ID");
		dao.create("FWCORE.EIP_ROLE_USER", new MapBean("ROLE_USER_ID", roleUserId, "ROLE_ID", "SuperUsr",
				"USER_ID", "USER-1112-0002-TW", "MGR_SYS_ID", "SYS-1112-001-TW", "CAN_EDIT_MAIL", true));

		// The new row's id comes from the sequence, and the procedure gets the user and that id by
		// name.
		dao.execute("{CALL FWCORE.DPRO_EIP_ROLE_USER(:USER_ID,:ROLE_USER_ID)}",
				MapUtils.newHashMap("USER_ID", "USER-1112-0002-TW", "ROLE_USER_ID", roleUserId));

		int left = dao.queryUnique("select count(*) c from fwcore.eip_role_user where role_user_id=:ROLE_USER_ID",
				MapUtils.newHashMap("ROLE_USER_ID", roleUserId), true, MapUtils.newHashMap("c", Integer.class));
		// The count is read as an Integer through the column-type map; 0 means the procedure
		// deleted the row.
		assertEquals(0, left);
	}

	@Test
	void oracleOnlySortingAndFullJoinRun() throws Exception {
		List<MapBean> areas = dao.query("SELECT DISTINCT NVL(FC.AREA_NO,FF.AREA_NO) AREA_NO FROM FWCORE.FA_COMP FC"
				+ " FULL JOIN FWCORE.FA_FACT FF ON FC.AREA_NO = FF.AREA_NO"
				+ " WHERE FC.AREA_NM IS NOT NULL OR FF.AREA_NM IS NOT NULL ORDER BY NLSSORT(AREA_NO,'NLS_SORT=TCHINESE_STROKE_M')", null);

		// NVL, FULL JOIN and NLSSORT must run on H2; three distinct areas come back, with ID
		// sorted first.
		assertEquals(3, areas.size());
		assertEquals("ID", areas.get(0).get("AREA_NO"));
	}

	@Test
	void writeOfTheCleanupAtServerStopReachesTheFileDatabase() throws Exception {
		// Created under target, so the file database stays in the build directory.
		File dir = Files.createTempDirectory(new File("target").toPath(), "exitdb").toFile();
		String url = "jdbc:h2:" + dir.getAbsolutePath() + "/eip";
		// Same Java and class path, with the file database as db_eip.url; the child runs the main
		// method below.
		Process jvm = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Ddb_eip.url=" + url, DAOTest.class.getName()).inheritIO().start();
		// Exit code 0 only shows the child returned, because a failure inside the hook is printed
		// and does not change it.
		assertEquals(0, jvm.waitFor());

		Connection conn = DriverManager.getConnection(url, "sa", "");
		try {
			ResultSet rs = conn.createStatement().executeQuery("select last_logout_date from fwcore.eip_user where login_id='admin'");
			rs.next();
			// This read is what shows that the hook's update reached the file.
			assertTrue(rs.getTimestamp(1) != null, "log-out date written at JVM exit");
		} finally {
			conn.close();
		}
	}

	/**
	 * The JVM of the case above: it stops at once, and its exit hook writes a log-out date after
	 * H2's own exit hook has run, as the web app's cleanup does at server stop.
	 */
	public static void main(String[] args) throws Exception {
		final DAO dao = new DAO("db_eip");
		// Opens the database before the hook is added.
		dao.query("select 1 from fwcore.eip_user", null);
		// main returns right after adding the hook, so the JVM ends at once and the hook runs
		// then.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
					dao.execute("update fwcore.eip_user set last_logout_date=:now", MapUtils.newHashMap("now", new Date()));
					dao.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
