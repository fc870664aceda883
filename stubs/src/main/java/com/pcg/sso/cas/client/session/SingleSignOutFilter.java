package com.pcg.sso.cas.client.session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Stand-in for the single sign-out filter of the SSO vendor's CAS client. The work is done by
 * org.jasig.cas.client.session.SingleSignOutFilter (cas-client-core; final, so it is wrapped): it
 * records the session of each service ticket and, on a CAS logout request, invalidates that
 * session; it works with org.jasig.cas.client.session.SingleSignOutHttpSessionListener.
 */
public class SingleSignOutFilter implements Filter {

	private final org.jasig.cas.client.session.SingleSignOutFilter cas = new org.jasig.cas.client.session.SingleSignOutFilter();

	public void init(FilterConfig filterConfig) throws ServletException {
		cas.init(filterConfig);
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		cas.doFilter(request, response, chain);
	}

	public void destroy() {
		cas.destroy();
	}
}
