package com.pcg.sso.cas.client.authentication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Stand-in for the authentication filter of the SSO vendor's CAS client. The work is done by
 * org.jasig.cas.client.authentication.AuthenticationFilter (cas-client-core): a request with
 * neither a CAS assertion in its session nor a ticket is redirected to
 * casServerLoginUrl?service=..., and that redirect URL passes through getRedirectUrl(String),
 * which subclasses rewrite. Settings are the filter's or the context's init parameters:
 * serverName, casServerLoginUrl and system (the title sent to the log-in page as &amp;system=).
 */
public class AuthenticationFilter implements Filter {

	private final org.jasig.cas.client.authentication.AuthenticationFilter cas = new org.jasig.cas.client.authentication.AuthenticationFilter();

	private String system;

	public void init(FilterConfig filterConfig) throws ServletException {
		cas.init(filterConfig);
		system = filterConfig.getInitParameter("system");
		if (system == null)
			system = filterConfig.getServletContext().getInitParameter("system");
	}

	public void doFilter(ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {
		// only the redirect to the log-in page is rewritten; the rest of the chain gets the response as it is
		cas.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
			@Override
			public void sendRedirect(String location) throws IOException {
				super.sendRedirect(getRedirectUrl(location));
			}
		}, new FilterChain() {
			public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
				chain.doFilter(req, response);
			}
		});
	}

	/**
	 * @param url the CAS log-in URL with the service parameter
	 * @return the URL the browser is sent to: url with &amp;system= when the system parameter is set
	 */
	public String getRedirectUrl(String url) {
		if (system == null)
			return url;
		try {
			return url + "&system=" + URLEncoder.encode(system, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void destroy() {
		cas.destroy();
	}
}
