package com.ixvito.base.mq;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * One JMS connection and session to a broker, used for text messages on several queues.
 * <p>
 * The connection is opened on first use, so the constructor never fails. A consumer is kept per
 * (queue, selector); with {@link Session#CLIENT_ACKNOWLEDGE} the received messages stay
 * unacknowledged until {@link #acknowledge()}, and are delivered again after {@link #close()}.
 * A session is single-threaded: use one helper from one thread at a time.
 * </p>
 */
public class SimpleQueueHelper {

	private final String brokerUrl;

	private final String user;

	private final String password;

	private final int acknowledgeMode;

	private Connection connection;

	private Session session;

	private MessageProducer producer;

	private final Map<List<String>, MessageConsumer> consumers = new HashMap<List<String>, MessageConsumer>();

	private Message lastReceived;

	/**
	 * @param brokerUrl broker URL, e.g. "tcp://localhost:61616"
	 * @param user user name, null for none
	 * @param password password, null for none
	 * @param acknowledgeMode a {@link Session} acknowledge mode, e.g. Session.CLIENT_ACKNOWLEDGE
	 */
	public SimpleQueueHelper(String brokerUrl, String user, String password, int acknowledgeMode) {
		this.brokerUrl = brokerUrl;
		this.user = user;
		this.password = password;
		this.acknowledgeMode = acknowledgeMode;
	}

	private Session getSession() throws JMSException {
		if (session == null) {
			Connection conn = new ActiveMQConnectionFactory(user, password, brokerUrl).createConnection();
			try {
				// The fields are assigned only after the session exists and the connection has
				// started. A failed open therefore leaves session null, and the next call tries
				// again.
				Session s = conn.createSession(false, acknowledgeMode);
				conn.start();
				connection = conn;
				session = s;
			} catch (JMSException e) {
				// This releases the half-opened connection before rethrowing.
				conn.close();
				throw e;
			}
		}
		return session;
	}

	/**
	 * Sends text to the queue destination; each entry of props becomes a message property (used
	 * by selectors).
	 */
	public void sendText(String destination, String text, Map<String, Object> props) throws JMSException {
		Session s = getSession();
		TextMessage msg = s.createTextMessage(text);
		if (props != null) {
			for (Map.Entry<String, Object> prop : props.entrySet()) {
				msg.setObjectProperty(prop.getKey(), prop.getValue());
			}
		}
		if (producer == null) {
			// The producer has no destination, because the queue is given on each send. One
			// producer therefore serves every queue.
			producer = s.createProducer(null);
		}
		producer.send(s.createQueue(destination), msg);
	}

	/**
	 * Receives the next text message of the queue destination that matches selector (null for
	 * all).
	 *
	 * @return the message, or null when none arrives within timeoutMs
	 */
	public TextMessage receiveTextMessage(String destination, String selector, long timeoutMs) throws JMSException {
		Session s = getSession();
		// Arrays.asList compares by value, so the same destination and selector (a null selector
		// included) always find the same consumer.
		List<String> key = Arrays.asList(destination, selector);
		MessageConsumer consumer = consumers.get(key);
		if (consumer == null) {
			consumer = s.createConsumer(s.createQueue(destination), selector);
			consumers.put(key, consumer);
		}
		Message msg = consumer.receive(timeoutMs);
		if (msg == null) {
			return null;
		}
		// This is recorded before the type check, so a message that is not text is still
		// acknowledged by the next acknowledge().
		lastReceived = msg;
		if (!(msg instanceof TextMessage)) {
			throw new JMSException("Not a text message in " + destination + ": " + msg.getJMSMessageID());
		}
		return (TextMessage) msg;
	}

	/**
	 * Acknowledges every message this session has received so far (in CLIENT_ACKNOWLEDGE mode).
	 */
	public void acknowledge() throws JMSException {
		if (lastReceived != null) {
			// In CLIENT_ACKNOWLEDGE mode, acknowledging one message acknowledges every message the
			// session has consumed so far.
			lastReceived.acknowledge();
			lastReceived = null;
		}
	}

	/**
	 * Closes the connection with its session, producer and consumers; unacknowledged messages go
	 * back to the broker. A later call opens a new connection.
	 */
	public void close() throws JMSException {
		// The fields are cleared before conn.close(), so even a failing close leaves the helper
		// ready to open a new connection.
		Connection conn = connection;
		connection = null;
		session = null;
		producer = null;
		consumers.clear();
		lastReceived = null;
		if (conn != null) {
			conn.close();
		}
	}
}
