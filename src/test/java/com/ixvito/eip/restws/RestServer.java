package com.ixvito.eip.restws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The project's REST servlet (ResteasyInit with the init parameter of its @WebServlet) in an embedded
 * Jetty on a free localhost port under context /eip, over the in-memory H2 database built from the
 * shipped scripts; plus a plain HTTP client for the tests.
 */
final class RestServer {
	/**
	 * Oracle mode matches the shipped scripts' SQL, and NON_KEYWORDS=VALUE lets VALUE serve as a
	 * column name. DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection
	 * is open.
	 */
	static final String DB_URL = "jdbc:h2:mem:eiprest;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

	private final Server server;
	private final String base;

	/** Status and body of one HTTP exchange. */
	static final class Reply {
		final int status;
		final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private RestServer(Server server, String base) {
		this.server = server;
		this.base = base;
	}

	static void useMemoryDatabase() {
		// Called by start before the servlet is created, so the db_eip data source is opened with
		// this URL.
		System.setProperty("db_eip.url", DB_URL);
	}

	static RestServer start() throws Exception {
		useMemoryDatabase();
		// Port 0 lets Jetty pick a free port, read from the connector after start.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/eip");
		ServletHolder rest = new ServletHolder(ResteasyInit.class);
		// Names the JAX-RS Application class that the servlet loads.
		rest.setInitParameter("javax.ws.rs.Application", "com.ixvito.eip.restws.ApplicationConfig");
		rest.setAsyncSupported(true);
		context.addServlet(rest, "/rws/*");
		server.setHandler(context);
		server.start();
		// The first connector is the one created by the Server constructor; its local port is
		// known only after start.
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		return new RestServer(server, "http://127.0.0.1:" + port + "/eip");
	}

	void stop() throws Exception {
		server.stop();
	}

	Reply get(String path) throws IOException {
		return call("GET", path, null);
	}

	Reply post(String path, String body) throws IOException {
		return call("POST", path, body);
	}

	private Reply call(String method, String path, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setRequestMethod(method);
		if (body != null) {
			conn.setDoOutput(true);
			// Every body is sent as UTF-8 plain text, JSON ones included.
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int status = conn.getResponseCode();
		// For error statuses getInputStream throws, so the body is read from the error stream,
		// which can be null when there is none.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[4096];
			// Copies the whole body in 4 KB chunks until the stream ends.
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
		}
		conn.disconnect();
		// The body is decoded as UTF-8 whatever charset the response names.
		return new Reply(status, new String(buf.toByteArray(), StandardCharsets.UTF_8));
	}
}
