/*
 * Drives the scheduler through whole runs: it plans an execution, dispatches it over an embedded
 * ActiveMQ queue to this JVM's listener, collects the answer, and checks the status, the node
 * results and the result mail. One-time setup does four things: it points the EIP system row at
 * the embedded broker and queue, makes this host the scheduler's main host, starts GreenMail, and
 * registers this JVM as listener. Each test gets a fresh Scope and DAO, released after it. Helpers
 * build a routing as a straight chain of nodes and plan one run for today. Instead of waiting for
 * the engine's timers, the tests call its private timer tasks by reflection.
 */
package com.ixvito.eip.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixvito.base.bean.MapBean;
import com.ixvito.base.mq.SimpleQueueHelper;
import com.ixvito.base.scheduling.MQScheduleListener;
import com.ixvito.base.scheduling.NodeAction;
import com.ixvito.base.scheduling.RoutingHandler;
import com.ixvito.base.sql.DAO;
import com.ixvito.base.sql.Scope;
import com.ixvito.base.util.MapUtils;
import com.ixvito.base.util.NetUtils;
import com.ixvito.eip.scheduling.action.TestAction;
import com.ixvito.eip.util.DaoUtils;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import javax.jms.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.activemq.broker.BrokerRegistry;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The scheduler end to end without a browser: the EIP system row pointing at an
 * ActiveMQ broker embedded in this JVM, this JVM as the executor (MQScheduleListener) and GreenMail as the
 * SMTP server. The engine's minute timers are driven by running its scanner tasks directly.
 */
class ScheduleEngineTest {

	private static final String EIP = "SYS-1112-001-TW";

	private static final String ADMIN = "USER-1112-0002-TW";

	/**
	 * Queue name written into the EIP row; the listener and the posting helpers both use it.
	 */
	private static final String DEST = "EIP.SCHEDULING";

	/** The broker of the EIP system row: embedded in this JVM, created by its first connection. */
	private static final String URL = "vm://eip?broker.persistent=false&broker.useJmx=false";

	private static GreenMail smtp;

	private Scope scope;

	private DAO dao;

	/**
	 * Node action that always throws, naming its fact parameter, so an execution fails at that
	 * step.
	 */
	public static class FailingAction extends NodeAction {
		@Override
		public void run(Map<String, Object> params, RoutingHandler handler) throws Exception {
			throw new IllegalStateException("no data for " + params.get("fact"));
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// An already set database URL is kept; only otherwise does this class use its own
		// in-memory database.
		if (System.getProperty("db_eip.url") == null) {
			System.setProperty("db_eip.url", "jdbc:h2:mem:eip_sched;DB_CLOSE_DELAY=-1");
		}
		int port;
		// Port 0 asks the OS for a free port, closed at once so GreenMail can bind the same
		// number.
		ServerSocket socket = new ServerSocket(0);
		try {
			port = socket.getLocalPort();
		} finally {
			socket.close();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		System.setProperty("mail.smtp.port", String.valueOf(port));

		Scope scope = new Scope();
		try {
			DAO dao = DaoUtils.getDAD(scope);
			// Points the EIP system at the embedded broker and queue.
			dao.execute("update fwcore.eip_system set mq_broker_url=:url, mq_dest=:dest where sys_id=:sys_id",
					MapUtils.newHashMap("url", URL, "dest", DEST, "sys_id", EIP));
			// This host holds the scheduler's main-host lock (what ScheduleEngine.init() seeds).
			dao.execute("delete fwcore.system_vars where sys_id='EIP' and var_name in ('SC_MAIN_HOST','SC_LAST_TIME')", null);
			dao.execute("insert into fwcore.system_vars (sys_id, var_name, var_value) values ('EIP','SC_MAIN_HOST',:ip)",
					MapUtils.newHashMap("ip", NetUtils.getServerIP()));
			// SC_LAST_TIME is set one hour (3600000 ms) after now.
			dao.execute("insert into fwcore.system_vars (sys_id, var_name, var_value) values ('EIP','SC_LAST_TIME',:t)",
					MapUtils.newHashMap("t", String.valueOf(System.currentTimeMillis() + 3600000L)));
			dao.commit();
		} finally {
			scope.finalize();
		}
		// What ContextListener does with the EIP row when eip.scheduling.enable=true.
		MQScheduleListener.addListening(URL, null, null, DEST);
	}

	@AfterAll
	static void stop() throws Exception {
		smtp.stop();
		System.clearProperty("mail.smtp.port");
		BrokerRegistry.getInstance().lookup("eip").stop();
	}

	@BeforeEach
	void openScope() throws Exception {
		// Each test gets its own Scope and DAO, which closeScope releases after the test.
		scope = new Scope();
		dao = DaoUtils.getDAD(scope);
	}

	@AfterEach
	void closeScope() {
		scope.finalize();
	}

	/** Runs one of the engine's timer tasks (private classes) once, as its timer would. */
	private static void runTask(String name) throws Exception {
		// Reflection reaches the nested class ScheduleEngine$name and its no-argument constructor,
		// which setAccessible then opens.
		Constructor<?> ctor = Class.forName(ScheduleEngine.class.getName() + "$" + name).getDeclaredConstructor();
		ctor.setAccessible(true);
		((TimerTask) ctor.newInstance()).run();
	}

	/** A routing of the EIP system with its nodes in one path START - nodes - END. */
	private MapBean createRouting(char type, String code, Class<?>... actions) throws Exception {
		// nanoTime keeps routing numbers, and so routing names and mail subjects, distinct across
		// tests sharing the database.
		String no = "ROUTING-T" + System.nanoTime();
		Date now = new Date();
		MapBean routing = new MapBean();
		routing.put("routing_no", no);
		routing.put("sys_id", EIP);
		routing.put("routing_name", "Daily report " + no);
		routing.put("routing_type", type);
		routing.put("corr_code", code);
		routing.put("delay_time", 0);
		routing.put("max_delay_time", 0);
		routing.put("is_disabled", false);
		routing.put("create_time", now);
		routing.put("create_user_id", ADMIN);
		routing.put("update_time", now);
		routing.put("update_user_id", ADMIN);
		dao.create("fwcore.sc_routing", routing);
		// Each node is linked to the one before it: two actions give START to N0 (sort 0), N0 to
		// N1 (sort 1) and N1 to END (sort 2).
		String prev = "START";
		for (int i = 0; i < actions.length; i++) {
			MapBean node = new MapBean();
			node.put("node_no", no + "-N" + i);
			node.put("routing_no", no);
			node.put("node_name", "Step " + i);
			node.put("class_path", actions[i].getName());
			node.put("create_time", now);
			node.put("create_user_id", ADMIN);
			dao.create("fwcore.sc_node", node);
			MapBean parm = new MapBean();
			parm.put("node_no", no + "-N" + i);
			parm.put("parm_name", "fact");
			// Node i gets the parameter fact = F0 + (i+1), so F01 for the first node and F02 for
			// the second; FailingAction's message names it.
			parm.put("parm_value", "F0" + (i + 1));
			dao.create("fwcore.sc_node_parm", parm);
			addPath(no, prev, no + "-N" + i, i);
			prev = no + "-N" + i;
		}
		addPath(no, prev, "END", actions.length);
		dao.commit();
		// Reread so the returned bean holds the routing row as the database stores it.
		return (MapBean) dao.queryUnique("select * from fwcore.sc_routing where routing_no=:routing_no", routing);
	}

	private void addPath(String routingNo, String front, String rear, int sort) throws Exception {
		MapBean path = new MapBean();
		path.put("routing_no", routingNo);
		path.put("front_node_no", front);
		path.put("rear_node_no", rear);
		path.put("sort", sort);
		dao.create("fwcore.sc_node_path", path);
	}

	/** A fixed run time a second ago (the engine plans the rest of today from the day's start). */
	private MapBean planToday(MapBean routing) throws Exception {
		// One second in the past, so the execution is already due when ScheduleScanner runs.
		Date due = new Date(System.currentTimeMillis() - 1000);
		MapBean rt = new MapBean();
		rt.put("runtime_no", "RUNTIME-T" + System.nanoTime());
		rt.put("routing_no", routing.get("routing_no"));
		rt.put("srouting_runtime", due);
		dao.create("fwcore.sc_routing_runtime", rt);
		// Formatting to yyyyMMdd and parsing back cuts the time to midnight of the same day in the
		// default time zone.
		Date dayStart = new SimpleDateFormat("yyyyMMdd").parse(new SimpleDateFormat("yyyyMMdd").format(due));
		// Plans from the day's start; exactly one execution is expected, for the runtime just
		// added.
		ScheduleEngine.generateExecData(dao, routing, dayStart, null);
		dao.commit();
		List<MapBean> execs = dao.query("select * from fwcore.sc_routing_exec where routing_no=:routing_no", routing);
		assertEquals(1, execs.size(), "one execution planned for today");
		return execs.get(0);
	}

	/** The result mail of the routing, waiting at most waitMs for it; null when none came. */
	private static MimeMessage resultMail(MapBean routing, long waitMs) throws Exception {
		// The engine's subject is built from the routing name; mails are polled every 200 ms, and
		// the loop body runs at least once even when waitMs is small.
		String subject = "Scheduled job " + routing.get("routing_name") + " notice";
		long until = System.currentTimeMillis() + waitMs;
		do {
			for (MimeMessage mail : smtp.getReceivedMessages()) {
				if (subject.equals(mail.getSubject())) {
					return mail;
				}
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < until);
		return null;
	}

	private MapBean exec(MapBean exec) throws Exception {
		// Rolling back ends the DAO's open transaction before rereading, so the row is read afresh
		// after the engine's changes.
		dao.rollback();
		return (MapBean) dao.queryUnique("select * from fwcore.sc_routing_exec where execution_no=:execution_no", exec);
	}

	/** Dispatches what is due, then collects answers until the execution leaves 'E'. */
	private MapBean runUntilAnswered(MapBean exec) throws Exception {
		// ScheduleScanner sends the due execution to the queue, leaving it in status E with a sent
		// time.
		runTask("ScheduleScanner");
		assertEquals(Character.valueOf('E'), exec(exec).get("status"), "sent to the executor");
		assertNotNull(exec(exec).get("sent_time"));
		// Runs APResultScanner for at most 20 seconds, stopping as soon as the status leaves E; on
		// timeout the row is returned still in E.
		long until = System.currentTimeMillis() + 20000;
		MapBean now = exec(exec);
		while ('E' == (Character) now.get("status") && System.currentTimeMillis() < until) {
			runTask("APResultScanner");
			now = exec(exec);
		}
		return now;
	}

	@Test
	void dueRoutingRunsOnThisAppAndItsOwnerGetsTheResultMail() throws Exception {
		MapBean routing = createRouting('S', null, TestAction.class, TestAction.class);
		MapBean exec = planToday(routing);
		// Right after planning, the status is W, with one node_exec row per action.
		assertEquals(Character.valueOf('W'), exec.get("status"));
		assertEquals(2, dao.query("select * from fwcore.sc_node_exec where execution_no=:execution_no", exec).size());
		// Registers ADMIN as owner of the execution; the result mail goes to its address,
		// admin@localhost.
		dao.execute("insert into fwcore.sc_routing_owner (execution_no, user_id) values (:execution_no, '" + ADMIN + "')",
				exec);
		dao.commit();

		MapBean done = runUntilAnswered(exec);

		assertEquals(Character.valueOf('S'), done.get("status"), (String) done.get("error_message"));
		assertNotNull(done.get("actual_stime"));
		assertNotNull(done.get("actual_etime"));
		List<MapBean> nodes = dao.query("select * from fwcore.sc_node_exec where execution_no=:execution_no", exec);
		for (MapBean node : nodes) {
			assertEquals(Character.valueOf('S'), node.get("status"), (String) node.get("node_no"));
		}
		// The resultURLs parameter, stored under node_no '0', is a JSON object from file name to
		// path.
		String urls = (String) dao.queryUnique("select parm_value from fwcore.sc_node_parm_exec"
				+ " where execution_no=:execution_no and node_no='0' and parm_name='resultURLs'", exec);
		assertEquals("/eip/demo/Report.pdf", new JSONObject(urls).getString("Permission.pdf"));

		MimeMessage mail = resultMail(routing, 10000);
		assertNotNull(mail, "no result mail");
		assertEquals("admin@localhost", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
		String body = (String) mail.getContent();
		// The mail link puts the /eip context path before the stored path: /eip/demo/Report.pdf
		// becomes /eip/eip/demo/Report.pdf.
		assertTrue(body.contains("<a href=\"/eip/eip/demo/Report.pdf\">Permission.pdf</a>"), body);
	}

	@Test
	void failingStepEndsTheExecutionFailedWithItsErrorAndNoMail() throws Exception {
		MapBean routing = createRouting('S', null, FailingAction.class, TestAction.class);
		MapBean exec = planToday(routing);
		dao.execute("insert into fwcore.sc_routing_owner (execution_no, user_id) values (:execution_no, '" + ADMIN + "')",
				exec);
		dao.commit();

		MapBean done = runUntilAnswered(exec);

		assertEquals(Character.valueOf('F'), done.get("status"));
		// The execution's error carries the message thrown by the first node, whose fact is F01.
		assertTrue(((String) done.get("error_message")).contains("no data for F01"), (String) done.get("error_message"));
		MapBean args = MapUtils.newHashMap("execution_no", exec.get("execution_no"), "node_no",
				routing.get("routing_no") + "-N0");
		MapBean failed = (MapBean) dao.queryUnique(
				"select * from fwcore.sc_node_exec where execution_no=:execution_no and node_no=:node_no", args);
		assertEquals(Character.valueOf('F'), failed.get("status"));
		assertTrue(((String) failed.get("error_message")).contains("IllegalStateException"));
		// The step after the failed one never ran.
		args.put("node_no", routing.get("routing_no") + "-N1");
		// The second node's row exists but has no status.
		assertNull(((MapBean) dao.queryUnique(
				"select * from fwcore.sc_node_exec where execution_no=:execution_no and node_no=:node_no", args))
				.get("status"));
		// Waits only one second, since no mail is expected.
		assertNull(resultMail(routing, 1000), "no result mail for a failed execution");
	}

	@Test
	void dynamicRequestBecomesAnExecutionOfItsUserWithItsConditions() throws Exception {
		// A type D routing is found by its corr_code, made unique with nanoTime.
		MapBean routing = createRouting('D', "RPT" + System.nanoTime(), TestAction.class);
		// What an application posts to ask for a run now, with a parameter shown to the user.
		JSONObject request = new JSONObject().put("contextPath", "/eip").put("routingCode", (String) routing.get("corr_code"))
				.put("user", ADMIN).put("date", new SimpleDateFormat("yyyy/MM/dd").format(new Date()))
				.put("time", new SimpleDateFormat("HH:mm").format(new Date()))
				.put("params", new org.json.JSONArray().put(
						new JSONObject().put("n", "fact").put("v", "F02").put("dn", "Factory").put("dv", "Plant 2")));
		SimpleQueueHelper ap = new SimpleQueueHelper(URL, null, null, Session.AUTO_ACKNOWLEDGE);
		try {
			Map<String, Object> props = new HashMap<String, Object>();
			// Run requests are posted with selector value dynamic; results, in a later test, with
			// toFW.
			props.put("PccBaseSchedulingSelector", "dynamic");
			ap.sendText(DEST, request.toString(), props);
		} finally {
			ap.close();
		}

		// ScheduleScanner takes the request from the queue and plans an execution for it, owned by
		// the requesting user.
		runTask("ScheduleScanner");
		MapBean exec = (MapBean) dao.queryUnique("select * from fwcore.sc_routing_exec where routing_no=:routing_no",
				routing);
		assertNotNull(exec, "no execution for the request");
		assertEquals(ADMIN, dao.queryUnique("select user_id from fwcore.sc_routing_owner where execution_no=:execution_no",
				exec));
		MapBean done = runUntilAnswered(exec);

		assertEquals(Character.valueOf('S'), done.get("status"), (String) done.get("error_message"));
		MimeMessage mail = resultMail(routing, 10000);
		assertNotNull(mail, "no result mail");
		String body = (String) mail.getContent();
		// The parameter's display name and display value appear in the mail, joined by a
		// full-width colon.
		assertTrue(body.contains("Factory：Plant 2"), body);
	}

	/** Posts the messages to the scheduling queue as an application does, with that selector value. */
	private static void post(String selector, JSONObject... messages) throws Exception {
		SimpleQueueHelper ap = new SimpleQueueHelper(URL, null, null, Session.AUTO_ACKNOWLEDGE);
		try {
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("PccBaseSchedulingSelector", selector);
			for (JSONObject message : messages) {
				ap.sendText(DEST, message.toString(), props);
			}
		} finally {
			ap.close();
		}
	}

	@Test
	void resultOfUnknownExecutionDoesNotBlockLaterResults() throws Exception {
		// The same begin and end times serve as the routing's times and as node NODE-GONE's times.
		long t = System.currentTimeMillis();
		JSONObject times = new JSONObject().put("begin", t).put("end", t);
		// A result, with one node, of an execution that no longer exists.
		post("toFW", new JSONObject().put("routing", new JSONObject(times.toString()).put("id", "EXEC-GONE"))
				.put("NODE-GONE", times));
		// The later execution must still end in S, so the unknown result did not stop result
		// processing.
		MapBean done = runUntilAnswered(planToday(createRouting('S', null, TestAction.class)));
		assertEquals(Character.valueOf('S'), done.get("status"), "a later result is still stored");
	}

	@Test
	void requestForUnknownRoutingDoesNotBlockLaterRequests() throws Exception {
		MapBean routing = createRouting('D', "RPT" + System.nanoTime(), TestAction.class);
		JSONObject request = new JSONObject().put("contextPath", "/eip").put("user", ADMIN)
				.put("date", new SimpleDateFormat("yyyy/MM/dd").format(new Date()))
				.put("time", new SimpleDateFormat("HH:mm").format(new Date())).put("params", new org.json.JSONArray());
		// A request for a code that does not exist goes first, then the valid one; copying through
		// toString keeps the two bodies separate before each gets its routingCode.
		post("dynamic", new JSONObject(request.toString()).put("routingCode", "NO-SUCH-CODE"),
				request.put("routingCode", (String) routing.get("corr_code")));
		runTask("ScheduleScanner");
		// The request for the unknown code is posted first, yet the valid one must still be
		// planned.
		assertNotNull(dao.queryUnique("select * from fwcore.sc_routing_exec where routing_no=:routing_no", routing),
				"the later request is planned");
	}
}
