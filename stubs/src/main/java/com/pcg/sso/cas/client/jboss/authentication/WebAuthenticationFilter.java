package com.pcg.sso.cas.client.jboss.authentication;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;

/**
 * Stand-in for the SSO vendor's JBoss web-authentication filter, which logged the CAS user in to
 * the container. Here: a request with a ticket and no CAS assertion in its session has the ticket
 * validated (CAS 2.0, cas-client-core's Cas20ServiceTicketValidator) for the URL it came to, and
 * the assertion is kept in the session under AbstractCasFilter.CONST_CAS_ASSERTION (so the
 * authentication filter after it lets the request pass); a ticket that fails gives 403. While the
 * session holds an assertion, the request goes on with the CAS user as getRemoteUser() and
 * getUserPrincipal() (an AttributePrincipal with the released attributes).
 * The container here is Jetty, whose FORM log-in (the security constraint of web.xml on /*) would
 * send a request to the log-in page before any filter runs: this filter, which the web app registers
 * only for CAS, adds a constraint without roles on /* when it starts, which (as the Servlet spec
 * combines constraints) lets requests through unauthenticated, so the CAS filters guard the pages.
 * Settings: init parameter casServerUrlPrefix (filter or context), else casServerLoginUrl without
 * its last path segment.
 */
public class WebAuthenticationFilter implements Filter {

	private Cas20ServiceTicketValidator validator;

	public void init(FilterConfig filterConfig) throws ServletException {
		String prefix = param(filterConfig, "casServerUrlPrefix");
		if (prefix == null) {
			String loginUrl = param(filterConfig, "casServerLoginUrl");
			if (loginUrl == null)
				throw new ServletException("casServerUrlPrefix or casServerLoginUrl must be set");
			prefix = loginUrl.substring(0, loginUrl.lastIndexOf('/'));
		}
		validator = new Cas20ServiceTicketValidator(prefix);
		validator.setEncoding("UTF-8");
		openContainerConstraint(filterConfig.getServletContext());
	}

	/**
	 * Jetty (its classes are hidden from the web app): getContextHandler().getSecurityHandler()
	 * .addConstraintMapping(a ConstraintMapping of /* with a new Constraint, which has no roles)
	 */
	private static void openContainerConstraint(Object servletContext) throws ServletException {
		try {
			Object handler = servletContext.getClass().getMethod("getContextHandler").invoke(servletContext);
			Object security = handler.getClass().getMethod("getSecurityHandler").invoke(handler);
			if (security == null)
				return;
			ClassLoader jetty = security.getClass().getClassLoader();
			Object constraint = jetty.loadClass("org.eclipse.jetty.util.security.Constraint").newInstance();
			Object mapping = jetty.loadClass("org.eclipse.jetty.security.ConstraintMapping").newInstance();
			mapping.getClass().getMethod("setPathSpec", String.class).invoke(mapping, "/*");
			mapping.getClass().getMethod("setConstraint", constraint.getClass()).invoke(mapping, constraint);
			security.getClass().getMethod("addConstraintMapping", mapping.getClass()).invoke(security, mapping);
		} catch (ReflectiveOperationException e) {
			throw new ServletException("The container's log-in constraint cannot be opened", e);
		}
	}

	private static String param(FilterConfig filterConfig, String name) {
		String value = filterConfig.getInitParameter(name);
		return value != null ? value : filterConfig.getServletContext().getInitParameter(name);
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String ticket = CommonUtils.safeGetParameter(request, "ticket");
		HttpSession session = request.getSession(ticket != null);
		Assertion assertion = session == null ? null : (Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);
		if (assertion == null && ticket != null) {
			try {
				assertion = validator.validate(ticket, serviceUrl(request, response));
			} catch (TicketValidationException e) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
				return;
			}
			session.setAttribute(AbstractCasFilter.CONST_CAS_ASSERTION, assertion);
		}
		if (assertion == null) {
			chain.doFilter(request, response);
			return;
		}
		final AttributePrincipal principal = assertion.getPrincipal();
		chain.doFilter(new HttpServletRequestWrapper(request) {
			@Override
			public String getRemoteUser() {
				return principal.getName();
			}

			@Override
			public Principal getUserPrincipal() {
				return principal;
			}
		}, response);
	}

	/** this request's URL without the ticket: the service the log-in page sent the ticket for */
	private static String serviceUrl(HttpServletRequest request, HttpServletResponse response) {
		String scheme = request.getScheme();
		int port = request.getServerPort();
		StringBuilder serverName = new StringBuilder(scheme).append("://").append(request.getServerName());
		if (("http".equals(scheme) && port != 80) || ("https".equals(scheme) && port != 443))
			serverName.append(":").append(port);
		return CommonUtils.constructServiceUrl(request, response, null, serverName.toString(), "service", "ticket", false);
	}

	public void destroy() {
	}
}
