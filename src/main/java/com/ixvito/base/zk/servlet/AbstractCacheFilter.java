package com.ixvito.base.zk.servlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Browser cache control for static content: a subclass tells the last modification date of a
 * content path; the filter answers a request whose If-Modified-Since is not older with 304 (Not
 * Modified) and sends Last-Modified otherwise. Content for which the subclass returns null passes
 * through untouched.
 */
public abstract class AbstractCacheFilter implements Filter {

	/**
	 * @param contentPath the path of the content below the servlet (e.g. "/web/zul/img/a.png" for
	 *            "/zkau/web/zul/img/a.png")
	 * @return the last modification date, or null to leave the content alone
	 */
	protected abstract Date getLastModified(String contentPath, HttpServletRequest request);

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String contentPath = request.getPathInfo() != null ? request.getPathInfo() : request.getServletPath();
		Date lastModified = getLastModified(contentPath, request);
		if (lastModified != null) {
			// HTTP dates have whole seconds
			long modified = lastModified.getTime() / 1000 * 1000;
			// -1 is what getDateHeader returns when the header is absent. It stays -1 on a parse
			// failure, so the full response goes out.
			long since = -1;
			try {
				since = request.getDateHeader("If-Modified-Since");
			} catch (IllegalArgumentException e) {
				// an unparsable header counts as absent
			}
			// Both values are whole seconds. Modified 12:00:00.750 compares as 12:00:00, the same
			// value the client got in Last-Modified, so it gets 304.
			if (since >= modified) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				// The chain is skipped, so no body is written.
				return;
			}
			// Set before the chain runs, so the header goes out before the response is committed.
			response.setDateHeader("Last-Modified", modified);
		}
		chain.doFilter(req, res);
	}
}
