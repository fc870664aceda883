/*
 * Drives MtHostInfoDAO through create, lookup by key and by named query, update and a failing
 * commit, all through the one shared factory. Work left uncommitted is rolled back after each
 * test, but committed rows stay in the shared database.
 */
package com.ixvito.base.dao.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvito.base.dao.DAOException;
import com.ixvito.eip.bean.MtHostInfo;
import com.ixvito.eip.dao.DAOHelper;
import com.ixvito.eip.dao.MtHostInfoDAO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The Hibernate DAO layer through the DAOs of DAOHelper.getDAOF(), against an in-memory H2 database
 * built from the shipped scripts (the first use builds the SessionFactory from every mapping).
 */
public class GenericDAOTest {
	private final MtHostInfoDAO dao = DAOHelper.getDAOF().getMtHostInfoDAO();

	@BeforeAll
	static void useMemoryDatabase() {
		// A URL already set from outside wins; otherwise an H2 in-memory database in Oracle mode
		// is used, kept alive by DB_CLOSE_DELAY=-1 until the JVM exits.
		if (System.getProperty("db_eip.url") == null) {
			System.setProperty("db_eip.url", "jdbc:h2:mem:eip_test;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;"
					+ "NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
		}
	}

	@AfterEach
	void endWork() {
		DAOHelper.getDAOF().rollback();
	}

	private MtHostInfo newHost(String name, boolean apHost, boolean dbHost) {
		MtHostInfo bean = new MtHostInfo();
		bean.setHostName(name);
		// The mask keeps the low seven bits of the name's hash, so the last octet is always
		// between 0 and 127.
		bean.setHostIp("10.9.8." + (name.hashCode() & 0x7f));
		bean.setApHost(apHost);
		bean.setDbHost(dbHost);
		bean.setCreateDate(new Date());
		bean.setCreateUserId("tester");
		return bean;
	}

	@Test
	void hostSavedWithEncodedIdIsFoundByNamedQueryAndUpdated() throws Exception {
		// Committed rows outlive the test, so nanoTime keeps the name unique across runs and
		// cases.
		String name = "apHost" + System.nanoTime();
		MtHostInfo bean = newHost(name, true, false);
		bean.setId(dao.generateId());
		dao.create(bean);
		DAOHelper.getDAOF().commit();

		String ym = new SimpleDateFormat("yyMM").format(new Date());
		assertTrue(bean.getId().matches("HOST-" + ym + "-\\d{4}-TW"), bean.getId());
		// type '1' = AP hosts, '2' = DB hosts
		List<MtHostInfo> apHosts = dao.queryByTypeAndNameAndIp("1", name.toUpperCase(), null, false);
		// The upper-cased name still finds the host, and this AP host is absent from the DB-host
		// query.
		assertEquals(1, apHosts.size());
		assertEquals(bean.getId(), apHosts.get(0).getId());
		assertTrue(dao.queryByTypeAndNameAndIp("2", name, null, false).isEmpty());

		MtHostInfo found = dao.findByPK(bean.getId());
		found.setHostName(name + "x");
		found.setDisabled(true);
		dao.update(found);
		DAOHelper.getDAOF().commit();

		// Once disabled, the host is found only when the last argument is true, and type 0 is
		// expected to find this AP host.
		assertTrue(dao.queryByTypeAndNameAndIp("0", name + "x", null, false).isEmpty());
		List<MtHostInfo> all = dao.queryByTypeAndNameAndIp("0", name + "x", null, true);
		assertEquals(1, all.size());
		assertTrue(all.get(0).isDisabled());
		// The name check ignores case, and an id passed as the second argument excludes that host
		// from the check.
		assertTrue(dao.isHostNameExisted(name + "X", null));
		assertFalse(dao.isHostNameExisted(name + "X", bean.getId()));
	}

	@Test
	void failedCommitThrowsDAOExceptionAndTheNextWorkStartsAfresh() throws Exception {
		String id = "HOST-DUP-" + System.nanoTime();
		MtHostInfo first = newHost("first" + id, false, true);
		first.setId(id);
		dao.create(first);
		DAOHelper.getDAOF().commit();

		MtHostInfo second = newHost("second" + id, false, true);
		second.setId(id);
		// Reusing the committed id makes the commit fail; it must surface as DAOException and
		// leave the factory usable, so the first row is still read back.
		dao.create(second);
		assertThrows(DAOException.class, new Executable() {
			@Override
			public void execute() throws Throwable {
				DAOHelper.getDAOF().commit();
			}
		});

		assertEquals("first" + id, dao.findByPK(id).getHostName());
	}
}
