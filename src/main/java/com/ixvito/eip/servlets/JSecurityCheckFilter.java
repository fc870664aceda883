/*
 * Servlet filter that logs the remote user and request URI at debug level and then passes each
 * request on unchanged.
 */
package com.ixvito.eip.servlets;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class JSecurityCheckFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(JSecurityCheckFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		// getRemoteUser is null when the request is not authenticated.
		log.debug("user={},uri={}", new Object[] {request.getRemoteUser(), request.getRequestURI()});
		// The filter never blocks or alters a request; every request continues down the chain.
		chain.doFilter(servletRequest, servletResponse);
	}

}
