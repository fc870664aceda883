/*
 * Tests the scheduled routing screen in a browser, mixing UI steps with direct reads and inserts
 * on the FWCORE scheduling tables. The main test builds a routing from nothing through the form
 * and the node, path and run-time boxes. It then enables and deploys the routing and checks the
 * waiting execution copied from the definition. The other tests insert a disabled routing with
 * disabledRouting, commit it, and select it through the query fields. Each then checks one rule:
 * enabling needs a run time, enabling reports a loop, a deleted node takes its own parameters, or
 * a DB connection is picked from a bandbox. Routing names and numbers carry System.nanoTime so
 * each run finds only its own rows.
 */
package com.ixvito.eip.web;

import static com.ixvito.eip.web.EipUserScreenTest.click;
import static com.ixvito.eip.web.EipUserScreenTest.el;
import static com.ixvito.eip.web.EipUserScreenTest.messageboxButton;
import static com.ixvito.eip.web.EipUserScreenTest.openScreen;
import static com.ixvito.eip.web.EipUserScreenTest.row;
import static com.ixvito.eip.web.EipUserScreenTest.rows;
import static com.ixvito.eip.web.EipUserScreenTest.settle;
import static com.ixvito.eip.web.EipUserScreenTest.sub;
import static com.ixvito.eip.web.EipUserScreenTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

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
import com.ixvito.eip.scheduling.action.TestAction;

/**
 * Scheduled routings (RoutingWindow) through the browser as the seeded administrator: a
 * routing with two TestAction nodes on one path, saved into SC_ROUTING, SC_NODE and SC_NODE_PATH,
 * given a run time, enabled and deployed into a waiting execution; a routing without a run time
 * stays disabled; a DB connection is added by picking its account and shows its host and database.
 */
class RoutingScreenTest extends BrowserTestBase {

	private static DAO dao;

	@BeforeAll
	static void connect() throws Exception {
		dao = new DAO("db_eip");
	}

	/** Picks the option shown as text in the select (ZK select mold) with that id or node. */
	static void pick(WebElement select, String text) {
		new Select(select).selectByVisibleText(text);
		// Waits for ZK afterwards, so the next step sees the server's response to the selection.
		waitForZk();
	}

	/** The input of the form row titled title. */
	static WebElement input(String formId, String title) {
		// Takes the first input, textarea or select in the cell right after the title cell; the
		// title is matched by contains, so it only needs to be part of the cell text.
		return sub(el(formId), "//tr/td[contains(normalize-space(),'" + title + "')]/following-sibling::td[1]//*[self::input or self::textarea or self::select][1]");
	}

	/** The inputs (text, date, select) of a row of an elistbox. */
	static List<WebElement> inputs(WebElement row) {
		// Checkboxes are left out, so indexes 0 and 1 count only the text, date and select fields,
		// in document order.
		return row.findElements(By.xpath(".//input[not(@type='checkbox')]|.//select"));
	}

	/** Waits for the shown button with that text inside the widget with that id. */
	static WebElement btn(final String id, final String text) {
		// The condition returns null until a displayed match exists, which makes the wait poll;
		// buttons with the same text that are hidden are skipped.
		return waiting(30).until(new org.openqa.selenium.support.ui.ExpectedCondition<WebElement>() {
			@Override
			public WebElement apply(org.openqa.selenium.WebDriver d) {
				for (WebElement b : el(id).findElements(By.xpath(".//button[normalize-space()='" + text + "']"))) {
					if (b.isDisplayed()) {
						return b;
					}
				}
				return null;
			}
		});
	}

	/** Selects the tab of the routing's details with that text. */
	static void tab(String text) {
		click(sub(el("tabbox"), "//li[contains(@class,'z-tab')][normalize-space()='" + text + "']"));
	}

	@Test
	void defineRoutingWithTwoNodesAndOnePathThenEnableAndDeployIt() throws Exception {
		// The nanoTime suffix keeps the name unique, so queries by name return this routing alone.
		String name = "Daily report " + System.nanoTime();
		openScreen("/eip/scheduling/routing.zul");
		click(btn("form", label("base.btn.add")));
		pick(input("form", "System"), "EIP");
		type(input("form", "Routing name"), name);
		pick(input("form", "Type"), "Fixed times");
		click(btn("form", label("base.btn.save")));
		// Waits for the new row to appear in the list, which shows the save went through.
		row("lbox", name);

		MapBean routing = dao.queryUnique("select * from fwcore.sc_routing where routing_name=:name",
				MapUtils.newHashMap("name", name));
		assertEquals("SYS-1112-001-TW", routing.get("sys_id"));
		// Fixed times is stored as routing type 'S'; the system EIP as the SYS_ID checked above.
		assertEquals(Character.valueOf('S'), routing.get("routing_type"));
		assertEquals(Boolean.TRUE, routing.get("is_disabled"), "a new routing starts disabled");

		// The saved routing is found again by its system and name.
		open("/eip/scheduling/routing.zul");
		pick(el("sysSelQ"), "EIP");
		// Typed in lower case, so the query must match the name regardless of case.
		type(el("routingNameTboxQ"), name.toLowerCase());
		// Toggles the disabled-query checkbox, which every test here sets before looking up a
		// routing that is still disabled.
		click(el("disabledChkQ").findElement(By.xpath(".//input")));
		click(el("queryBtn"));
		click(row("lbox", name));

		click(btn("nodeEbox", label("base.btn.add")));
		click(btn("nodeEbox", label("base.btn.add")));
		// Two empty rows; in each, input 0 is the node name and input 1 the action class.
		List<WebElement> nodeRows = rows("nodeEbox");
		type(inputs(nodeRows.get(0)).get(0), "Step A");
		type(inputs(nodeRows.get(0)).get(1), TestAction.class.getName());
		type(inputs(nodeRows.get(1)).get(0), "Step B");
		type(inputs(nodeRows.get(1)).get(1), TestAction.class.getName());
		click(btn("nodeEbox", label("base.btn.save")));
		// Waits for the modify button as the sign that the save finished.
		btn("nodeEbox", label("base.btn.modify"));
		// The routing MapBean binds :routing_no; ordering by node name puts Step A first.
		List<MapBean> nodes = dao.query("select * from fwcore.sc_node where routing_no=:routing_no order by node_name", routing);
		assertEquals(2, nodes.size());
		assertEquals(TestAction.class.getName(), nodes.get(0).get("class_path"));
		assertEquals("USER-1112-0002-TW", nodes.get(0).get("create_user_id"));

		tab("Paths");
		// START -> Step A -> Step B -> END, one row per link, which are saved with sort 0 to 2.
		String[][] path = { { "START", "Step A" }, { "Step A", "Step B" }, { "Step B", "END" } };
		for (int i = 0; i < path.length; i++) {
			click(btn("pathEbox", label("base.btn.add")));
			WebElement pathRow = rows("pathEbox").get(i);
			pick(pathRow.findElements(By.xpath(".//select")).get(0), path[i][0]);
			// The row is fetched again rather than reusing pathRow, so the second pick acts on the
			// row as it is after the first pick's ZK update.
			pick(rows("pathEbox").get(i).findElements(By.xpath(".//select")).get(1), path[i][1]);
		}
		click(btn("pathEbox", label("base.btn.save")));
		// Waits for the move-up button as the sign that the save finished.
		btn("pathEbox", label("base.btn.moveUp"));
		List<MapBean> paths = dao.query("select * from fwcore.sc_node_path where routing_no=:routing_no order by sort", routing);
		assertEquals(3, paths.size());
		assertEquals("START", paths.get(0).get("front_node_no"));
		// Paths store node numbers, not names: Step A's number must be the rear of path 0 and the
		// front of path 1.
		assertEquals((String) nodes.get(0).get("node_no"), (String) paths.get(0).get("rear_node_no"));
		assertEquals((String) nodes.get(0).get("node_no"), (String) paths.get(1).get("front_node_no"));
		assertEquals((String) nodes.get(1).get("node_no"), (String) paths.get(1).get("rear_node_no"));
		assertEquals("END", paths.get(2).get("rear_node_no"));
		assertEquals(Integer.valueOf(2), paths.get(2).get("sort"));

		// A run time later today, then the routing is enabled (its checks pass) and deployed.
		String runAt = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(System.currentTimeMillis() + 120000));
		tab("Run times");
		click(btn("sTypeRTEbox", label("base.btn.add")));
		type(inputs(rows("sTypeRTEbox").get(0)).get(0), runAt);
		click(btn("sTypeRTEbox", label("base.btn.save")));
		btn("sTypeRTEbox", label("base.btn.modify"));
		click(btn("form", label("base.btn.modify")));
		// Unticking Disabled in modify mode enables the routing; its checks pass here because it
		// has nodes, paths and a run time.
		click(input("form", "Disabled"));
		click(btn("form", label("base.btn.save")));
		btn("form", label("base.btn.modify"));
		assertEquals(Boolean.FALSE, dao.queryUnique("select is_disabled from fwcore.sc_routing where routing_no=:routing_no", routing));
		click(el("deployBtn"));
		click(messageboxButton("OK"));

		MapBean exec = dao.queryUnique("select * from fwcore.sc_routing_exec where routing_no=:routing_no", routing);
		// The deployed execution waits with status 'W'; its node and path rows must match the two
		// nodes and three paths defined.
		assertEquals(Character.valueOf('W'), exec.get("status"));
		assertEquals(runAt, new SimpleDateFormat("yyyy/MM/dd HH:mm").format(exec.get("scheduled_time")));
		assertEquals(2, dao.query("select * from fwcore.sc_node_exec where execution_no=:execution_no", exec).size());
		assertEquals(3, dao.query("select * from fwcore.sc_node_path_exec where execution_no=:execution_no", exec).size());
	}

	/** A disabled fixed-times routing of the EIP system, stored (not committed). */
	/** Opens the routing screen on all systems and selects the disabled routing of that name. */
	private static void selectDisabledRouting(String name) {
		openScreen("/eip/scheduling/routing.zul");
		type(el("routingNameTboxQ"), name);
		click(el("disabledChkQ").findElement(By.xpath(".//input")));
		click(el("queryBtn"));
		click(row("lbox", name));
	}

	/**
	 * Builds a disabled fixed-times routing of the EIP system with zero delays and creates it
	 * without committing; callers add their own rows and commit.
	 */
	private static MapBean disabledRouting(String no, String name) throws Exception {
		MapBean routing = new MapBean();
		routing.put("routing_no", no);
		routing.put("sys_id", "SYS-1112-001-TW");
		routing.put("routing_name", name);
		routing.put("routing_type", 'S');
		routing.put("delay_time", 0);
		routing.put("max_delay_time", 0);
		routing.put("is_disabled", true);
		routing.put("create_user_id", "USER-1112-0002-TW");
		routing.put("update_user_id", "USER-1112-0002-TW");
		dao.create("fwcore.sc_routing", routing);
		return routing;
	}

	@Test
	void routingWithoutRunTimeCannotBeEnabled() throws Exception {
		String name = "no time " + System.nanoTime();
		MapBean routing = disabledRouting("ROUTING-T" + System.nanoTime(), name);
		// A single node numbered routing_no||'-N', with START and END paths around it but no run
		// time, so only the run-time rule can refuse enabling.
		dao.execute("insert into fwcore.sc_node (node_no, routing_no, node_name, class_path) values (:routing_no||'-N', :routing_no, 'Only', '"
				+ TestAction.class.getName() + "')", routing);
		dao.execute("insert into fwcore.sc_node_path (routing_no, front_node_no, rear_node_no, sort) values (:routing_no, 'START', :routing_no||'-N', 0)", routing);
		dao.execute("insert into fwcore.sc_node_path (routing_no, front_node_no, rear_node_no, sort) values (:routing_no, :routing_no||'-N', 'END', 1)", routing);
		dao.commit();

		openScreen("/eip/scheduling/routing.zul");
		pick(el("sysSelQ"), "EIP");
		type(el("routingNameTboxQ"), name);
		click(el("disabledChkQ").findElement(By.xpath(".//input")));
		click(el("queryBtn"));
		click(row("lbox", name));
		click(btn("form", label("base.btn.modify")));
		// Unticking Disabled tries to enable the routing, which the missing run time must refuse.
		click(input("form", "Disabled"));

		messageboxButton("OK");
		assertTrue(zkMessages().contains(label("eip.scheduling.msg.execTimeRequired")), zkMessages());
		click(messageboxButton("OK"));
		// Still selected shows the checkbox was put back after the refusal.
		assertTrue(input("form", "Disabled").isSelected(), "the routing stays disabled");
	}

	@Test
	void dbConnectionIsAddedByPickingItsAccount() throws Exception {
		String name = "db conn " + System.nanoTime();
		MapBean routing = disabledRouting("ROUTING-D" + System.nanoTime(), name);
		dao.commit();

		// The system drop-down is left on its first option (all systems).
		selectDisabledRouting(name);
		tab("DB connections");
		click(btn("dbEbox", label("base.btn.add")));
		// Typing part of an account name and Enter lists matching accounts in the bandbox popup,
		// from which erp_ap is clicked.
		inputs(rows("dbEbox").get(0)).get(0).sendKeys("erp", Keys.ENTER);
		settle();
		click(waiting(30).until(ExpectedConditions.elementToBeClickable(By.xpath(
				"//*[contains(@class,'z-bandbox-pp')]//*[contains(@class,'z-listcell')][normalize-space()='erp_ap']"))));
		assertShowsHostAndDatabase();
		click(btn("dbEbox", label("base.btn.save")));
		btn("dbEbox", label("base.btn.add"));
		assertEquals("erp_ap", inputs(rows("dbEbox").get(0)).get(0).getAttribute("value"));
		assertShowsHostAndDatabase();
		// The saved row links the routing to the seeded pool of the erp_ap account.
		assertEquals("CONNPOOL-1112-0001-TW", dao.queryUnique(
				"select connpool_no from fwcore.sc_dbconn where routing_no=:routing_no", routing));
		// the routing selected again reads its connections back
		click(el("queryBtn"));
		click(row("lbox", name));
		btn("dbEbox", label("base.btn.add"));
		assertShowsHostAndDatabase();
	}

	/** The first DB connection row shows the seeded pool's host as ip:port and its database. */
	private static void assertShowsHostAndDatabase() {
		String text = rows("dbEbox").get(0).getText();
		assertTrue(text.contains("192.0.2.21:1521") && text.contains("ERPDB"), text);
	}

	@Test
	void deletedNodeTakesItsParametersAndLeavesExecutionParameters() throws Exception {
		String name = "node delete " + System.nanoTime();
		MapBean routing = disabledRouting("ROUTING-X" + System.nanoTime(), name);
		// The node and its parameter belong to the routing; the execution parameter is keyed by
		// 'EXEC-' plus the routing number and the same node number.
		dao.execute("insert into fwcore.sc_node (node_no, routing_no, node_name, class_path, create_user_id) values (:routing_no||'-N', :routing_no, 'Old step', '"
				+ TestAction.class.getName() + "', 'USER-1112-0002-TW')", routing);
		dao.execute("insert into fwcore.sc_node_parm (node_no, parm_name, parm_value) values (:routing_no||'-N', 'fact', 'F01')", routing);
		// a finished execution that ran the node keeps its parameters
		dao.execute("insert into fwcore.sc_node_parm_exec (execution_no, node_no, parm_name, parm_value)"
				+ " values ('EXEC-'||:routing_no, :routing_no||'-N', 'fact', 'F01')", routing);
		dao.commit();

		selectDisabledRouting(name);
		// Selects the node's row by its first cell before deleting it.
		click(sub(row("nodeEbox", routing.get("routing_no") + "-N"), "//td[1]"));
		click(btn("nodeEbox", label("base.btn.delete")));
		click(btn("nodeEbox", label("base.btn.save")));
		btn("nodeEbox", label("base.btn.add"));
		settle();

		// The (Object) cast picks the assertEquals(Object, Object, String) overload for a null
		// expected value.
		assertEquals((Object) null, dao.queryUnique("select parm_value from fwcore.sc_node_parm where node_no=:routing_no||'-N'", routing),
				"the node's own parameters go with it");
		assertEquals("F01", dao.queryUnique("select parm_value from fwcore.sc_node_parm_exec where execution_no='EXEC-'||:routing_no", routing),
				"the execution keeps its parameters");
	}

	@Test
	void loopBehindTheFirstNodeIsReportedWhenEnabling() throws Exception {
		String name = "loop " + System.nanoTime();
		MapBean routing = disabledRouting("ROUTING-L" + System.nanoTime(), name);
		// Fixed node numbers, so the check starts at node 1, which leads into the loop 2-3 without being on it.
		String n = "NODE-0000-000";
		// n + i gives the node numbers NODE-0000-0001 up to NODE-0000-0004.
		for (int i = 1; i <= 4; i++) {
			dao.execute("insert into fwcore.sc_node (node_no, routing_no, node_name, class_path) values ('" + n + i
					+ "', :routing_no, 'Step " + i + "', '" + TestAction.class.getName() + "')", routing);
		}
		// Node 2 leads to 3 and 3 back to 2, forming the loop; 3 also leads to 4, so END is still
		// reachable.
		String[][] paths = { { "START", n + 1 }, { n + 1, n + 2 }, { n + 2, n + 3 }, { n + 3, n + 2 }, { n + 3, n + 4 }, { n + 4, "END" } };
		for (int i = 0; i < paths.length; i++) {
			dao.execute("insert into fwcore.sc_node_path (routing_no, front_node_no, rear_node_no, sort) values (:routing_no, '"
					+ paths[i][0] + "', '" + paths[i][1] + "', " + i + ")", routing);
		}
		// A run time one day ahead (sysdate + 1) satisfies the run-time rule, so enabling reaches
		// the loop check.
		dao.execute("insert into fwcore.sc_routing_runtime (runtime_no, routing_no, srouting_runtime) values ('RT-'||:routing_no, :routing_no, sysdate + 1)", routing);
		dao.commit();

		selectDisabledRouting(name);
		click(btn("form", label("base.btn.modify")));
		click(input("form", "Disabled"));

		messageboxButton("OK");
		// Either node on the loop may be named, so both messages are accepted.
		assertTrue(zkMessages().contains(label("eip.scheduling.msg.nodeCauseLoop", "Step 2"))
				|| zkMessages().contains(label("eip.scheduling.msg.nodeCauseLoop", "Step 3")), zkMessages());
	}
}
