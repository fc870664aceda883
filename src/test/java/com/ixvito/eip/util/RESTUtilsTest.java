/*
 * Runs RESTUtils against a separate ESB process that is launched once before all tests and
 * destroyed after them. The process listens on the port of the URL that RESTUtils reads, so both
 * sides meet without further setup. Each test then calls RESTUtils and checks the parsed rows or
 * the fault message against the data file given to the process.
 */
package com.ixvito.eip.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixvito.base.bean.MapBean;
import com.ixvito.eip.conf.SysConf;

/**
 * RESTUtils against the HR ESB stand-in (stubs/esb), started here on the port of the setting
 * eip.esb.url, which RESTUtils reads.
 */
class RESTUtilsTest {

	private static Process esb;

	@BeforeAll
	static void startEsb() throws Exception {
		// The setting must carry an explicit port, because URI.getPort returns -1 when the URL has
		// none.
		int port = new URI(SysConf.I.getString("eip.esb.url")).getPort();
		// Runs the single-file source with the same JVM that runs the tests. Merging stderr into
		// stdout means the first line read is either the banner or the start error.
		esb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/esb/EsbStub.java", String.valueOf(port), "stubs/esb/hrdc-data.txt").redirectErrorStream(true).start();
		// readLine blocks until the process prints its first line, so no test runs before it
		// listens. It gives null if the process exits without output.
		String line = new BufferedReader(new InputStreamReader(esb.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue(line != null && line.startsWith("ESB stand-in listening"), "ESB stand-in did not start: " + line);
	}

	@AfterAll
	static void stopEsb() {
		esb.destroy();
	}

	@Test
	void registeringPersonIsFoundWithStopPay() throws Exception {
		// The lookup matches on nationality, ID number and birth date together.
		MapBean pnl = RESTUtils.getPnlFromHRDC("1", "A123456789", new SimpleDateFormat("yyyy-MM-dd").parse("1985-03-02"));
		assertEquals(Long.valueOf(20141230001595L), pnl.get("EMPLOYEE_ID"));
		assertEquals("王小明", pnl.get("LOCAL_PNL_NM"));
		assertEquals("M", pnl.get("SEX"));
		assertEquals("F01", pnl.get("FACT_NO"));
		assertNull(pnl.get("LEAVE_DT"));
		assertEquals("N", pnl.get("IS_STOPPAY"));

		// The same person with a birth date one day later is not found, so the birth date takes
		// part in the match.
		assertNull(RESTUtils.getPnlFromHRDC("1", "A123456789", new SimpleDateFormat("yyyy-MM-dd").parse("1985-03-03")));
	}

	@Test
	void ssoPersonIsFoundByGlobalId() {
		MapBean pnl = RESTUtils.getPnlFromHRDC(Long.valueOf(20141230001598L));
		assertEquals(Long.valueOf(20141230001598L), pnl.get("EMPLOYEE_ID"));
		assertEquals("Y", pnl.get("IS_STOPPAY"));
	}

	@Test
	void nationalitiesAreListed() throws Exception {
		// With an empty op_nat the service lists every nationality. The five rows and their order
		// come from the data file.
		List<MapBean> nats = RESTUtils.jsonToMapBean(RESTUtils.get("/services/ZK_NAT_HRDC/", "{op_nat:''}"));
		assertEquals(5, nats.size());
		assertEquals("1", nats.get(0).get("nat_no"));
		assertEquals("Taiwan", nats.get(0).get("nat_name_eng"));
	}

	@Test
	void esbFaultKeepsOnlyKeyLines() {
		// An ESB fault surfaces as a RuntimeException whose message is cut to three CRLF-separated
		// lines: the fault header, the exception text, and RESTUtils' own line naming the URL.
		RuntimeException e = assertThrows(RuntimeException.class, () -> RESTUtils.get("/services/ZK_PNLM_PRO_HRDC", "{}"));
		String[] lines = e.getMessage().split("\r\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0].startsWith("DS Fault Message:"));
		assertEquals("Exception: parameter nat_no is required", lines[1]);
		assertTrue(lines[2].startsWith("RESTUtils: Get ESB URL=/services/ZK_PNLM_PRO_HRDC"));
	}
}
