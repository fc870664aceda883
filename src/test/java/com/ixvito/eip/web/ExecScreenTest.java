/*
 * Drives the routing execution screen and the result query screen in a browser, checking each
 * outcome in the scheduling tables. Each test builds its own data: plan() inserts a routing, one
 * node and its two paths, then lets ScheduleEngine create a waiting execution. Routing names carry
 * System.nanoTime(), so runs do not collide and each query can filter by that name. Finished or
 * historical states are written straight into the tables instead of running the routing. The
 * widget helpers are the static ones of EipUserScreenTest and RoutingScreenTest.
 */
package com.ixvito.eip.web;

import static com.ixvito.eip.web.EipUserScreenTest.click;
import static com.ixvito.eip.web.EipUserScreenTest.el;
import static com.ixvito.eip.web.EipUserScreenTest.openScreen;
import static com.ixvito.eip.web.EipUserScreenTest.row;
import static com.ixvito.eip.web.EipUserScreenTest.sub;
import static com.ixvito.eip.web.EipUserScreenTest.type;
import static com.ixvito.eip.web.RoutingScreenTest.btn;
import static com.ixvito.eip.web.RoutingScreenTest.input;
import static com.ixvito.eip.web.RoutingScreenTest.pick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.util.MapUtils;
import com.ixvito.eip.scheduling.ScheduleEngine;
import com.ixvito.eip.scheduling.action.TestAction;

/**
 * Routing executions (ExecWindow) and my results (ExecQueryWindow) through the browser as
 * the seeded administrator, on an execution planned by ScheduleEngine for a routing of one
 * TestAction node whose owner is the administrator.
 */
class ExecScreenTest extends BrowserTestBase {
	/**
	 * Unlike EipUserScreenTest.ADMIN, this is the administrator's user id, used as creator and as
	 * the execution's owner.
	 */
	private static final String ADMIN = "USER-1112-0002-TW";

	private static DAO dao;

	@BeforeAll
	static void connect() throws Exception {
		dao = new DAO("db_eip");
	}

	/** A waiting execution, at time, of a new routing of the EIP system with one TestAction node. */
	private static MapBean plan(String name, Date time) throws Exception {
		// The nanoTime suffix keeps routing numbers distinct between runs; node numbers are
		// derived from it.
		String no = "ROUTING-E" + System.nanoTime();
		MapBean routing = new MapBean();
		routing.put("routing_no", no);
		routing.put("sys_id", "SYS-1112-001-TW");
		routing.put("routing_name", name);
		routing.put("routing_type", 'S');
		routing.put("delay_time", 0);
		routing.put("max_delay_time", 0);
		routing.put("is_disabled", false);
		routing.put("create_user_id", ADMIN);
		routing.put("update_user_id", ADMIN);
		dao.create("fwcore.sc_routing", routing);
		MapBean node = new MapBean();
		node.put("node_no", no + "-N1");
		node.put("routing_no", no);
		node.put("node_name", "Report");
		node.put("class_path", TestAction.class.getName());
		node.put("create_user_id", ADMIN);
		dao.create("fwcore.sc_node", node);
		// Two paths, START to the node and the node to END, with sort 0 and 1; the copy test
		// expects exactly these 2 path rows.
		String[][] paths = { { "START", no + "-N1" }, { no + "-N1", "END" } };
		for (int i = 0; i < paths.length; i++) {
			MapBean path = new MapBean();
			path.put("routing_no", no);
			path.put("front_node_no", paths[i][0]);
			path.put("rear_node_no", paths[i][1]);
			path.put("sort", i);
			dao.create("fwcore.sc_node_path", path);
		}
		// Read back from the table so ScheduleEngine gets the row as stored rather than the map
		// built above.
		routing = dao.queryUnique("select * from fwcore.sc_routing where routing_no=:routing_no", routing);
		MapBean owner = new MapBean();
		owner.put("user_id", ADMIN);
		// The tests below look for "Factory" in the detail list and "Plant 2" as the stored
		// display value of this condition.
		List<String> fact = Arrays.asList("fact", "F02", "Factory", "Plant 2");
		MapBean exec = ScheduleEngine.addScRoutingExec(dao, routing, null, time, Arrays.asList(owner),
				Arrays.<List<String>> asList(fact));
		// Committed so the browser session can see the routing and its execution.
		dao.commit();
		return exec;
	}

	private static MapBean exec(Object execNo) throws Exception {
		return dao.queryUnique("select * from fwcore.sc_routing_exec where execution_no=:no", MapUtils.newHashMap("no", execNo));
	}

	@Test
	void executionIsListedCopiedToANewTimeAndCancelled() throws Exception {
		String name = "Stock report " + System.nanoTime();
		// Scheduled an hour ahead so the execution is still waiting when the screen shows it.
		MapBean exec = plan(name, new Date(System.currentTimeMillis() + 3600000L));
		String execNo = (String) exec.get("execution_no");
		// A connection pool row for the execution, so the copy can be checked to carry it over
		// too.
		dao.execute("insert into fwcore.sc_dbconn_exec (execution_no, connpool_no) values (:execution_no, 'CONNPOOL-1112-0001-TW')", exec);
		dao.commit();

		openScreen("/eip/scheduling/exec.zul");
		pick(el("sysSelQ"), "EIP");
		type(el("routingNameTboxQ"), name);
		click(el("queryBtn"));
		click(row("lbox", execNo));

		// Copy: a new waiting execution of the same routing at another time.
		String newTime = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(System.currentTimeMillis() + 7200000L));
		click(el("copyBtn"));
		type(el("schTimeDbox"), newTime);
		click(btn("form", label("base.btn.save")));
		// Checks the form shows its modify button again, meaning it is back in view mode, before
		// the database is read.
		btn("form", label("base.btn.modify"));
		// The copy keeps the routing number and is marked as a duplicate; exactly one should exist
		// for this fresh routing.
		List<MapBean> copies = dao.query("select * from fwcore.sc_routing_exec where routing_no=:routing_no and is_duplicate='Y'", exec);
		assertEquals(1, copies.size());
		MapBean copy = copies.get(0);
		assertEquals(Character.valueOf('W'), copy.get("status"));
		SimpleDateFormat minute = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		// Both the scheduled and the rescheduled time of the copy must equal the typed minute.
		assertEquals(newTime, minute.format(copy.get("scheduled_time")));
		assertEquals(newTime, minute.format(copy.get("rescheduled_time")), "runs at the new time");
		// The copy also carries over the node, its condition, both paths, the owner and the
		// connection pool.
		assertEquals(TestAction.class.getName(), dao.queryUnique(
				"select class_path from fwcore.sc_node_exec where execution_no=:execution_no", copy));
		assertEquals("Plant 2", dao.queryUnique(
				"select display_value from fwcore.sc_node_parm_exec where execution_no=:execution_no", copy));
		assertEquals(2, dao.query("select * from fwcore.sc_node_path_exec where execution_no=:execution_no", copy).size());
		assertEquals(ADMIN, dao.queryUnique("select user_id from fwcore.sc_routing_owner where execution_no=:execution_no", copy));
		assertEquals("CONNPOOL-1112-0001-TW", dao.queryUnique("select connpool_no from fwcore.sc_dbconn_exec where execution_no=:execution_no", copy));

		// The planned one is cancelled (waiting to manual).
		click(row("lbox", execNo));
		click(btn("form", label("base.btn.modify")));
		// The status is chosen by its label text; the stored code checked below is 'M'.
		pick(el("statusSel"), label("eip.scheduling.label.statusM"));
		type(input("form", "Remark"), "Moved to the afternoon");
		click(btn("form", label("base.btn.save")));
		btn("form", label("base.btn.modify"));
		exec = exec(execNo);
		assertEquals(Character.valueOf('M'), exec.get("status"));
		assertEquals("Moved to the afternoon", exec.get("remark"));
	}

	@Test
	void finishedExecutionCannotBeModified() throws Exception {
		String name = "Done report " + System.nanoTime();
		// Planned for now and then marked 'S' directly, so the execution counts as finished.
		MapBean exec = plan(name, new Date());
		dao.execute("update fwcore.sc_routing_exec set status='S' where execution_no=:execution_no", exec);
		dao.commit();

		openScreen("/eip/scheduling/exec.zul");
		pick(el("sysSelQ"), "EIP");
		type(el("routingNameTboxQ"), name);
		click(el("queryBtn"));
		click(row("lbox", (String) exec.get("execution_no")));
		click(btn("form", label("base.btn.modify")));

		// The first call only waits for the message box, so its text can be checked before it is
		// closed.
		EipUserScreenTest.messageboxButton("OK");
		assertTrue(zkMessages().contains(label("eip.scheduling.msg.canOnlyModifyWaitings")));
		click(EipUserScreenTest.messageboxButton("OK"));
		// The form stays in view mode after the refusal.
		btn("form", label("base.btn.modify"));
	}

	@Test
	void ownerSeesTheResultLinkAndConditions() throws Exception {
		String name = "Sales report " + System.nanoTime();
		MapBean exec = plan(name, new Date());
		// What the engine stores when the executor answers: status, times and the result links.
		dao.execute("update fwcore.sc_routing_exec set status='S', actual_stime=scheduled_time, actual_etime=scheduled_time"
				+ " where execution_no=:execution_no", exec);
		// The result links are stored as a JSON map from the file name shown to the path, under
		// node number '0'.
		dao.execute("insert into fwcore.sc_node_parm_exec (execution_no, node_no, parm_name, parm_value)"
				+ " values (:execution_no, '0', 'resultURLs', '{\"Permission.pdf\":\"/eip/demo/Report.pdf\"}')", exec);
		dao.commit();

		openScreen("/eip/scheduling/execQuery.zul");
		pick(el("sysSelQ"), "EIP");
		type(el("routingNameTboxQ"), name);
		click(el("queryBtn"));
		// The list shows the second and third dash-separated parts of the execution number, e.g.
		// "X-12-34-Y" shows as "12-34".
		String[] id = ((String) exec.get("execution_no")).split("-");
		WebElement row = row("lbox", id[1] + "-" + id[2]);
		WebElement link = sub(row, "//a[normalize-space()='Permission.pdf']");
		// The stored path is expected after one more /eip prefix in the link.
		assertTrue(link.getAttribute("href").endsWith("/eip/eip/demo/Report.pdf"), link.getAttribute("href"));

		click(row);
		// Clicking the row fills the detail list with the execution's conditions.
		WebElement condition = row("detailLbox", "Factory");
		assertEquals(1, condition.findElements(By.xpath(".//*[contains(@class,'z-label') and normalize-space()='Plant 2']")).size());
	}

	@Test
	void waitingHistoryExecutionKeepsItsEditedRemark() throws Exception {
		// Inserted only into the history table, with a unique number that also serves as its
		// routing name.
		String execNo = "EXEC-H" + System.nanoTime();
		// History is searched up to today 00:00 by default, so the execution was planned yesterday.
		dao.execute("insert into fwcore.sc_routing_exec_his (execution_no, sys_id, routing_name, routing_type, delay_time, max_delay_time,"
				+ " is_duplicate, status, scheduled_time) values (:no, 'SYS-1112-001-TW', :no, 'S', 0, 0, 'N', 'W', :time)",
				MapUtils.newHashMap("no", execNo, "time", new Date(System.currentTimeMillis() - 86400000L)));
		dao.commit();

		openScreen("/eip/scheduling/exec.zul");
		// Switches the query to the history data instead of current executions.
		pick(el("dataTypeSelQ"), "History");
		type(el("routingNameTboxQ"), execNo);
		click(el("queryBtn"));
		click(row("lbox", execNo));
		click(btn("form", label("base.btn.modify")));
		type(input("form", "Remark"), "Kept in history");
		click(btn("form", label("base.btn.save")));
		btn("form", label("base.btn.modify"));
		// The edited remark must be stored in the history table row.
		assertEquals("Kept in history", dao.queryUnique(
				"select remark from fwcore.sc_routing_exec_his where execution_no=:no", MapUtils.newHashMap("no", execNo)));
	}
}
