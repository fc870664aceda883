package com.ixvito.base.zk.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;

/**
 * ZK's Executions plus a way to create the components of a zul page kept on the class path.
 */
public class Executions extends org.zkoss.zk.ui.Executions {
	/** Prefix of a zul page URI that names a class path resource. */
	public static final String CLASSPATH_PREFIX = "cp:";

	/**
	 * Creates the components of a zul page and returns its (first) root component.
	 * @param uri a page URI as ZK takes it, or "cp:" followed by a class path resource (e.g.
	 *            "cp:com/ixvito/eip/zk/zul/home/HelpWindow.zul")
	 * @param parent the parent of the root components, null for new roots of the current page
	 * @param args the arguments the page reads as ${arg.x}, may be null
	 */
	public static Component createComponent(String uri, Component parent, Map<?, ?> args) {
		// URIs without "cp:" go to ZK unchanged.
		if (!uri.startsWith(CLASSPATH_PREFIX)) {
			return createComponents(uri, parent, args);
		}
		String path = uri.substring(CLASSPATH_PREFIX.length());
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// The context loader can be null on threads that have none, so this class's loader is
		// used.
		if (cl == null) {
			cl = Executions.class.getClassLoader();
		}
		// The path takes no leading slash: "cp:/com/..." is not found.
		InputStream in = cl.getResourceAsStream(path);
		if (in == null) {
			throw new UiException("Page not found on the class path: " + path);
		}
		try {
			// The page is read as UTF-8 whatever the platform default is.
			Reader reader = new InputStreamReader(in, "UTF-8");
			try {
				return createComponentsDirectly(reader, "zul", parent, args);
			} finally {
				// Closing the reader also closes the stream. It is done in finally so a failed
				// page creation still releases the stream.
				reader.close();
			}
		} catch (IOException e) {
			throw new UiException("Cannot read " + path, e);
		}
	}

	/** The HTTP request of the current execution. */
	public static HttpServletRequest getCurrentHttpServletRequest() {
		// Valid only inside a ZK execution under a servlet container. Elsewhere getCurrent() is
		// null or the request is not an HttpServletRequest.
		return (HttpServletRequest) getCurrent().getNativeRequest();
	}
}
