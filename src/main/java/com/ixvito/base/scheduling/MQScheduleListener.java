package com.ixvito.base.scheduling;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.NetUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Execution side ("AP") of the scheduler: runs the routings the scheduler sends to this host.
 * <p>
 * Takes from the queue the messages with {@code PccBaseSchedulingSelector='toAP'} whose
 * {@code PccBaseSchedulingRunIPSelector} is "*" or this host's IP. Body:
 * {@code {"routing":{"id","rno","name"}, "<nodeNo>":{"cls","prevs":[],"nexts":[],"params":{}}, ...}}.
 * The nodes run one after another in path order: a node runs once all its prevs have succeeded;
 * the nodes after a failed one do not run. The answer goes to the same queue with
 * {@code PccBaseSchedulingSelector='toFW'}:
 * {@code {"routing":{"id","begin","end"[,"errorMsg"][,"resultURLs":{name:url}]}, "<nodeNo>":{"begin","end"[,"errorMsg"]}, ...}}
 * (times in epoch milliseconds; only the nodes that ran). The request is acknowledged after the
 * answer is sent.
 * </p>
 */
public class MQScheduleListener implements MessageListener {

	private static final Logger log = LoggerFactory.getLogger(MQScheduleListener.class);

	private static final String SELECTOR = "PccBaseSchedulingSelector";

	private static final String RUN_IP_SELECTOR = "PccBaseSchedulingRunIPSelector";

	/** Length of SC_ROUTING_EXEC.ERROR_MESSAGE and SC_NODE_EXEC.ERROR_MESSAGE. */
	private static final int MAX_ERROR_LENGTH = 4000;

	private final Session session;

	private final Queue queue;

	private final MessageProducer producer;

	private MQScheduleListener(Session session, Queue queue) throws JMSException {
		this.session = session;
		this.queue = queue;
		this.producer = session.createProducer(queue);
	}

	/**
	 * Starts running the routings sent to this host through destination.
	 *
	 * @param brokerUrl broker URL (EIP_SYSTEM.MQ_BROKER_URL)
	 * @param user broker user, may be null (EIP_SYSTEM.MQ_UID)
	 * @param password broker password, may be null (EIP_SYSTEM.MQ_PWD)
	 * @param destination queue name (EIP_SYSTEM.MQ_DEST)
	 * @throws JMSException the broker cannot be reached
	 */
	public static void addListening(String brokerUrl, String user, String password, String destination)
			throws JMSException {
		Connection conn = new ActiveMQConnectionFactory(user, password, brokerUrl).createConnection();
		try {
			// CLIENT_ACKNOWLEDGE keeps a request on the broker until onMessage acknowledges it.
			Session session = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			Queue queue = session.createQueue(destination);
			// "*" addresses every host. Any other value has to equal this host's IP exactly.
			String selector = SELECTOR + "='toAP' AND (" + RUN_IP_SELECTOR + "='*' OR " + RUN_IP_SELECTOR + "='"
					+ NetUtils.getServerIP() + "')";
			MessageConsumer consumer = session.createConsumer(queue, selector);
			// The listener is set before start, so no message is delivered before a listener is in
			// place.
			consumer.setMessageListener(new MQScheduleListener(session, queue));
			// On success the connection stays open for the listener, and nothing here closes it.
			conn.start();
			log.info("Listening for scheduled routings on {} of {}", destination, brokerUrl);
		} catch (JMSException e) {
			// Only a failed setup closes the connection.
			conn.close();
			throw e;
		}
	}

	public void onMessage(Message message) {
		String text = null;
		JSONObject request;
		try {
			// A message that is not text fails the cast and is dropped like an unreadable one.
			text = ((TextMessage) message).getText();
			request = new JSONObject(text);
			// This only checks that routing.id exists, because the answer cannot be sent without
			// it.
			request.getJSONObject("routing").getString("id");
		} catch (Exception e) {
			// Without a routing id no answer can be given: the message is dropped.
			log.error(e, "Scheduling message dropped: {}", text);
			acknowledge(message);
			return;
		}
		try {
			JSONObject reply = execute(request);
			TextMessage msg = session.createTextMessage(reply.toString());
			msg.setStringProperty(SELECTOR, "toFW");
			producer.send(msg);
			// The request is acknowledged only after the answer is sent. If send fails, the
			// request stays unacknowledged and is delivered again.
			message.acknowledge();
		} catch (Exception e) {
			// Left unacknowledged: the broker delivers it again when the session is closed.
			log.error(e, "Scheduling message not answered: {}", text);
		}
	}

	private static void acknowledge(Message message) {
		try {
			message.acknowledge();
		} catch (JMSException e) {
			log.error(e);
		}
	}

	/**
	 * Runs the nodes of request in path order and returns the answer.
	 */
	private static JSONObject execute(JSONObject request) throws JSONException {
		JSONObject routing = request.getJSONObject("routing");
		String execId = routing.getString("id");
		log.debug("Routing {} ({}) starts", execId, routing.optString("name"));
		long routingBegin = System.currentTimeMillis();

		JSONObject reply = new JSONObject();
		RoutingHandler handler = new RoutingHandler();
		// The TreeSet orders node numbers as strings, so within one pass "10" is tried before "9".
		Set<String> pending = new TreeSet<String>(request.keySet());
		pending.remove("routing");
		Set<String> succeeded = new HashSet<String>();
		StringBuilder errors = new StringBuilder();

		// Passes repeat until a pass runs no node. Nodes whose prevs failed, are missing or wait
		// on each other stay in pending.
		boolean progress = true;
		while (progress) {
			progress = false;
			for (Iterator<String> it = pending.iterator(); it.hasNext();) {
				String nodeNo = it.next();
				JSONObject node = request.getJSONObject(nodeNo);
				if (!isReady(node.optJSONArray("prevs"), succeeded)) {
					continue;
				}
				it.remove();
				progress = true;

				JSONObject result = new JSONObject();
				result.put("begin", System.currentTimeMillis());
				try {
					// LinkageError is caught as well, so a missing or broken node class fails only
					// this node.
					NodeAction action = (NodeAction) Class.forName(node.getString("cls")).newInstance();
					JSONObject params = node.optJSONObject("params");
					// Without params the action gets an empty map, never null.
					Map<String, Object> paramMap = params == null ? new HashMap<String, Object>() : params.toMap();
					action.run(paramMap, handler);
					// Only a success is recorded, so the nodes that follow a failed node never
					// become ready.
					succeeded.add(nodeNo);
				} catch (Exception | LinkageError e) {
					log.error(e, "Node {} of routing {} failed", nodeNo, execId);
					result.put("errorMsg", cut(getStackTrace(e)));
					if (errors.length() > 0) {
						errors.append("\r\n");
					}
					errors.append(nodeNo).append(": ").append(e);
				}
				result.put("end", System.currentTimeMillis());
				reply.put(nodeNo, result);
			}
		}
		// The not-run nodes are reported only when no node failed; otherwise the failures already
		// explain why they did not run.
		if (errors.length() == 0 && !pending.isEmpty()) {
			errors.append("Nodes not run, their previous nodes never finish: ").append(pending);
		}

		JSONObject routingResult = new JSONObject();
		routingResult.put("id", execId);
		routingResult.put("begin", routingBegin);
		routingResult.put("end", System.currentTimeMillis());
		if (errors.length() > 0) {
			routingResult.put("errorMsg", cut(errors.toString()));
		}
		if (!handler.getResults().isEmpty()) {
			routingResult.put("resultURLs", new JSONObject(handler.getResults()));
		}
		reply.put("routing", routingResult);
		log.debug("Routing {} ends{}", execId, errors.length() > 0 ? " with errors" : "");
		return reply;
	}

	private static boolean isReady(JSONArray prevs, Set<String> succeeded) {
		if (prevs != null) {
			for (int i = 0; i < prevs.length(); i++) {
				// optString also turns numeric entries into text, so prevs [3] matches node "3".
				if (!succeeded.contains(prevs.optString(i))) {
					return false;
				}
			}
		}
		return true;
	}

	private static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	private static String cut(String s) {
		// For example, a 5000-character stack trace keeps its first 4000 characters to fit the
		// column.
		return s.length() > MAX_ERROR_LENGTH ? s.substring(0, MAX_ERROR_LENGTH) : s;
	}
}
