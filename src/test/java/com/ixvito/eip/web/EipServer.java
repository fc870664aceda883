package com.ixvito.eip.web;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The web app on an embedded Jetty 9.4 on localhost, as {@code mvn jetty:run} runs it: context /eip,
 * resource base src/main/webapp (web.xml, jetty-web.xml with the FORM log-in service, zk.xml), the
 * class path of this JVM as the web app's class path (its main classes scanned for @WebServlet,
 * @WebFilter and @WebListener), JSP.
 * <p>
 * The database is the data source db_eip of com.ixvito.base.sql.DataSources; unless the system
 * property db_eip.url names one, an in-memory H2 database of this JVM (filled from db/*.sql on first
 * use).
 * <p>
 * Run by hand: {@code java -cp <main classes>:<test classes>:src/main/resources:<class path>
 * com.ixvito.eip.web.EipServer [port]} (port 18080 by default), then open
 * http://localhost:18080/eip/.
 */
public class EipServer {
	public static final String CONTEXT_PATH = "/eip";
	private static final String DB_URL_PROPERTY = "db_eip.url";
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database for the life of the JVM even while no
	 * connection is open. Without it, the data would vanish with the last connection.
	 */
	private static final String DEFAULT_DB_URL = "jdbc:h2:mem:eipweb;DB_CLOSE_DELAY=-1";

	private final Server server;
	private final WebAppContext context;

	/**
	 * @param port the port on 127.0.0.1, 0 for a free one
	 */
	public EipServer(int port) {
		// The default applies only when the property is unset, so a -Ddb_eip.url given at start
		// wins.
		if (System.getProperty(DB_URL_PROPERTY) == null) {
			System.setProperty(DB_URL_PROPERTY, DEFAULT_DB_URL);
		}
		// The server listens on the loopback address only.
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		context = new WebAppContext();
		context.setContextPath(CONTEXT_PATH);
		context.setResourceBase(webappDir().getPath());
		// Classes on the JVM's class path win over the web app's own, which is needed because the
		// main classes live there and not in WEB-INF/classes.
		context.setParentLoaderPriority(true);
		context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new MetaInfConfiguration(), new FragmentConfiguration(), new EnvConfiguration(), new PlusConfiguration(),
				new AnnotationConfiguration(), new JettyWebXmlConfiguration() });
		// The main classes are on the container's class path here, not in WEB-INF/classes: scan them
		// for the servlet annotations.
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*" + Pattern.quote(mainClassesDir()) + "/?");
		server.setHandler(context);
	}

	public void start() throws Exception {
		server.start();
		// A web app that fails to deploy does not make start() throw; the failure is kept on the
		// context. It is checked here, and the server is stopped so it does not keep running
		// without the app.
		Throwable failure = context.getUnavailableException();
		if (failure != null) {
			server.stop();
			throw new IllegalStateException("The web app did not start", failure);
		}
	}

	public void stop() throws Exception {
		server.stop();
	}

	public int getPort() {
		// The constructor creates a single connector. With port 0, the real port is only known
		// after start().
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** @return http://127.0.0.1:port/eip */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + CONTEXT_PATH;
	}

	/** src/main/webapp of the project (the working directory or Maven's basedir). */
	static File webappDir() {
		// Maven sets basedir; when run by hand, the working directory is used instead.
		File dir = new File(System.getProperty("basedir", System.getProperty("user.dir")), "src/main/webapp");
		if (!new File(dir, "WEB-INF/web.xml").isFile()) {
			throw new IllegalStateException("No web app at " + dir.getAbsolutePath());
		}
		return dir;
	}

	/** The class path entry holding the main classes (target/classes under Maven). */
	private static String mainClassesDir() {
		try {
			String path = new File(com.ixvito.eip.servlets.ContextListener.class.getProtectionDomain().getCodeSource()
					.getLocation().toURI()).getAbsolutePath();
			// A trailing slash is dropped because the include pattern adds an optional "/?"
			// itself. For example, ".../target/classes/" becomes ".../target/classes".
			return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		EipServer server = new EipServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		server.start();
		System.out.println("EIP running at " + server.getBaseUrl() + "/");
		// join() keeps main alive until the server stops.
		server.server.join();
	}
}
