/*
 * Runs routings end to end through an embedded ActiveMQ broker: a listener on one queue picks up
 * toAP requests, runs each node's NodeAction in prevs/nexts order and posts a toFW answer, which
 * the test reads back with a selector. The static fw helper plays the scheduler, and the two
 * action classes either record what they saw or fail, so the answer's times, error messages and
 * results can be checked. Requests and answers share one queue and differ only in the selector
 * property.
 */
package com.ixvito.base.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvito.base.mq.SimpleQueueHelper;
import com.ixvito.base.util.NetUtils;
import com.ixvito.eip.scheduling.action.TestAction;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The execution side against a real ActiveMQ broker: the scheduler's toAP request in, its toFW
 * answer out, read the way ScheduleEngine reads it.
 */
class MQScheduleListenerTest {

	private static final String DEST = "eip.test.scheduling";

	/**
	 * Shared by every test; started once, and stopped only after the helper is closed.
	 */
	private static BrokerService broker;

	/**
	 * Port 0 lets the OS choose a free port; getPublishableConnectString returns the address
	 * actually bound.
	 */
	private static String url;

	private static SimpleQueueHelper fw;

	/** Results the second node saw when it ran. */
	static Map<String, String> seenBySecond;

	/**
	 * Copies the results map when it runs, so later changes to that map do not alter what the test
	 * asserts.
	 */
	public static class SecondAction extends NodeAction {
		@Override
		public void run(Map<String, Object> params, RoutingHandler handler) throws Exception {
			seenBySecond = new HashMap<String, String>(handler.getResults());
		}
	}

	public static class FailingAction extends NodeAction {
		@Override
		public void run(Map<String, Object> params, RoutingHandler handler) throws Exception {
			throw new IllegalStateException("no report for " + params.get("fact"));
		}
	}

	@BeforeAll
	static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("scheduling");
		// With no persistence and no JMX the broker stays in memory; the data directory still
		// points at a fresh temporary folder.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setDataDirectoryFile(Files.createTempDirectory("activemq").toFile());
		url = broker.addConnector("tcp://localhost:0").getPublishableConnectString();
		broker.start();
		broker.waitUntilStarted();
		// The listener is registered once, with no user or password, before any request is sent.
		MQScheduleListener.addListening(url, null, null, DEST);
		// With client acknowledge, a received message stays unacknowledged until acknowledge() is
		// called.
		fw = new SimpleQueueHelper(url, null, null, Session.CLIENT_ACKNOWLEDGE);
	}

	@AfterAll
	static void stopBroker() throws Exception {
		fw.close();
		broker.stop();
	}

	/**
	 * The shape of each node entry in a request: action class name, predecessor and successor node
	 * keys, and parameters.
	 */
	private static JSONObject node(Class<?> cls, String[] prevs, String[] nexts, JSONObject params) {
		return new JSONObject().put("cls", cls.getName()).put("prevs", new JSONArray(prevs))
				.put("nexts", new JSONArray(nexts)).put("params", params);
	}

	private static void send(JSONObject request, String runIP) throws Exception {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("PccBaseSchedulingSelector", "toAP");
		// A run IP of "*" lets any host run the request; a specific IP limits it to that host.
		props.put("PccBaseSchedulingRunIPSelector", runIP);
		fw.sendText(DEST, request.toString(), props);
	}

	private static JSONObject receiveAnswer(long timeoutMs) throws Exception {
		TextMessage msg = fw.receiveTextMessage(DEST, "PccBaseSchedulingSelector='toFW'", timeoutMs);
		if (msg == null) {
			return null;
		}
		// Acknowledges the answer so the broker can drop it.
		fw.acknowledge();
		return new JSONObject(msg.getText());
	}

	@Test
	void runsNodesInPathOrderAndAnswersWithTimesAndResults() throws Exception {
		// Reset because the static field outlives each test.
		seenBySecond = null;
		// "N1" sorts first but follows "N2" on the path.
		JSONObject request = new JSONObject()
				.put("routing", new JSONObject().put("id", "SC_ROUTING_EXEC-1512-0001").put("rno", "R1").put("name", "Daily"))
				.put("N2", node(TestAction.class, new String[0], new String[] { "N1" }, new JSONObject().put("fact", "F01")))
				.put("N1", node(SecondAction.class, new String[] { "N2" }, new String[0], new JSONObject()));
		send(request, "*");

		JSONObject answer = receiveAnswer(10000);
		assertNotNull(answer, "no toFW answer");
		JSONObject routing = answer.getJSONObject("routing");
		assertEquals("SC_ROUTING_EXEC-1512-0001", routing.getString("id"));
		assertTrue(routing.getLong("begin") <= routing.getLong("end"));
		assertEquals("", routing.optString("errorMsg"));
		// TestAction run with fact F01 yields the result Permission.pdf, which appears both in the
		// routing's resultURLs and in the results the later node saw.
		assertEquals("/eip/demo/Report.pdf", routing.getJSONObject("resultURLs").getString("Permission.pdf"));
		JSONObject first = answer.getJSONObject("N2");
		JSONObject second = answer.getJSONObject("N1");
		assertEquals("", first.optString("errorMsg"));
		assertEquals("", second.optString("errorMsg"));
		// Path order holds: N2 ends before N1 begins, even though N1 sorts first.
		assertTrue(first.getLong("end") <= second.getLong("begin"));
		assertEquals("/eip/demo/Report.pdf", seenBySecond.get("Permission.pdf"));
	}

	@Test
	void failedNodeReportsItsErrorAndItsFollowersDoNotRun() throws Exception {
		seenBySecond = null;
		JSONObject request = new JSONObject()
				.put("routing", new JSONObject().put("id", "SC_ROUTING_EXEC-1512-0002").put("rno", "R2").put("name", "Broken"))
				.put("A", node(FailingAction.class, new String[0], new String[] { "B" }, new JSONObject().put("fact", "F02")))
				.put("B", node(SecondAction.class, new String[] { "A" }, new String[0], new JSONObject()));
		send(request, "*");

		JSONObject answer = receiveAnswer(10000);
		assertNotNull(answer, "no toFW answer");
		JSONObject routing = answer.getJSONObject("routing");
		assertEquals("SC_ROUTING_EXEC-1512-0002", routing.getString("id"));
		assertTrue(routing.getString("errorMsg").contains("no report for F02"));
		// A failed routing carries the node's error message and no resultURLs.
		assertNull(routing.optJSONObject("resultURLs"));
		JSONObject a = answer.getJSONObject("A");
		assertTrue(a.getString("errorMsg").contains("IllegalStateException: no report for F02"));
		assertTrue(a.getLong("begin") <= a.getLong("end"));
		// B follows A, so once A fails, B gets no entry and SecondAction never runs.
		assertFalse(answer.has("B"));
		assertNull(seenBySecond);
	}

	@Test
	void runsOnlyWhatIsSentToThisHost() throws Exception {
		JSONObject request = new JSONObject()
				.put("routing", new JSONObject().put("id", "SC_ROUTING_EXEC-1512-0003").put("rno", "R3").put("name", "Elsewhere"))
				.put("N1", node(TestAction.class, new String[0], new String[0], new JSONObject()));
		// 192.0.2.1 (TEST-NET-1) is never this host.
		send(request, "192.0.2.1");
		// No answer comes within 1.5 seconds for a request addressed to another host's IP.
		assertNull(receiveAnswer(1500));

		// The request stays on the queue for its host.
		SimpleQueueHelper other = new SimpleQueueHelper(url, null, null, Session.CLIENT_ACKNOWLEDGE);
		try {
			TextMessage left = other.receiveTextMessage(DEST, "PccBaseSchedulingRunIPSelector='192.0.2.1'", 5000);
			assertNotNull(left);
			// Acknowledging takes the leftover request off the queue so later receives do not see
			// it.
			other.acknowledge();
		} finally {
			other.close();
		}

		// A fresh id tells this answer apart from any earlier one.
		request.getJSONObject("routing").put("id", "SC_ROUTING_EXEC-1512-0004");
		send(request, NetUtils.getServerIP());
		JSONObject answer = receiveAnswer(10000);
		assertNotNull(answer, "no toFW answer for this host's IP");
		assertEquals("SC_ROUTING_EXEC-1512-0004", answer.getJSONObject("routing").getString("id"));
	}
}
