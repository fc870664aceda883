/*
 * Answers posts to j_security_check with a page that sends the browser on to the "url" parameter,
 * or to the context root when that parameter is absent or not local. Request parameters, headers
 * and attributes and the session attribute names are gathered into one debug log entry. On one
 * fixed server address the page shows a link plus that dump instead of redirecting.
 */
package com.ixvito.eip.servlets;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.util.NetUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 遮避原有 j_security_check 的行為
 */
@WebServlet(
		loadOnStartup=1,
		urlPatterns={"/login/jsp/j_security_check"})
public class JSecurityCheckServlet extends HttpServlet {
	private static final Logger log = LoggerFactory.getLogger(JSecurityCheckServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String url = req.getParameter("url");
		// getSession creates a session when none exists, so the session loop below always has one
		// to read.
		HttpSession session = req.getSession();
		StringBuilder sb = new StringBuilder();
		sb.append("Request Params:\r\n");
		Enumeration<String> paramNames = req.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String name = paramNames.nextElement();
			// A parameter whose name contains "password" in any case, such as "j_password", is
			// logged as asterisks.
			String value = name.toLowerCase(Locale.ROOT).contains("password") ? "******" : req.getParameter(name);
			sb.append("\t").append(name).append("=").append(value).append("\r\n");
		}
		sb.append("Request Headers:\r\n");
		Enumeration<String> headerNames = req.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String name = headerNames.nextElement();
			sb.append("\t").append(name).append("=").append(req.getHeader(name)).append("\r\n");
		}
		sb.append("Request Attributes:\r\n");
		Enumeration<String> attributeNames = req.getAttributeNames();
		while (attributeNames.hasMoreElements()) {
			String name = attributeNames.nextElement();
			sb.append("\t").append(name).append("=").append(req.getAttribute(name)).append("\r\n");
		}
		sb.append("Session Attributes:\r\n");
		Enumeration<String> sessionAttributeNames = session.getAttributeNames();
		while (sessionAttributeNames.hasMoreElements()) {
			String name = sessionAttributeNames.nextElement();
			sb.append("\t").append(name).append("=").append(req.getAttribute(name)).append("\r\n");
		}
		// A missing or non-local target falls back to the context root, so "//other.host/x"
		// becomes, say, "/eip/".
		if (url == null || !isLocalUrl(url, req)) {
			url = req.getContextPath() + "/";
		}
		String info = sb.toString();
		log.debug(info);
		
		// The target is escaped once and used for both the link text and the attribute value.
		String safeUrl = escapeHtml(url);
		// The debug page is chosen by comparing this server's IP with a fixed value.
		boolean debug = NetUtils.getServerIP().equals("172.16.7.156");
		if (debug) {
			resp.setContentType("text/html;charset=UTF-8");
			resp.getWriter().print(new StringBuilder("<html><body><a href='").append(safeUrl).append("'>").append(safeUrl).append("</a>")
					.append("<hr/><pre>").append(escapeHtml(info)).append("</pre>")
					.append("</body><html>")
					.toString());
		} else {
			resp.setContentType("text/html;charset=UTF-8");
			// A zero-second meta refresh redirects at once without a 3xx status.
			resp.getWriter().print(new StringBuilder("<html><head><meta http-equiv='refresh' content='0;url=").append(safeUrl).append("'/>")
					.append("</head></html>")
					.toString());
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(req, resp);
	}

	// accepts relative URLs and http(s) URLs pointing at the host serving this request
	public static boolean isLocalUrl(String url, HttpServletRequest req) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			if (scheme == null) {
				// Without a scheme the URL is local only if it has no authority; "/eip/home"
				// passes and "//evil/x" does not.
				return uri.getRawAuthority() == null;
			}
			// Schemes other than http and https, such as "javascript:", are refused, and the host
			// is compared case-insensitively with the request's server name.
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(req.getServerName());
		} catch (URISyntaxException e) {
			// A URL that cannot be parsed counts as not local.
			return false;
		}
	}

	// escapes request-supplied text before it is written into the HTML page
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first so that the entities added afterwards are not escaped a
		// second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
