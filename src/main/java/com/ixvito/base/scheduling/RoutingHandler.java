package com.ixvito.base.scheduling;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The running execution of a routing, as its {@link NodeAction}s see it: collects the result
 * links that are reported back with the routing (resultURLs) and mailed to its owners.
 */
public class RoutingHandler {

	/**
	 * LinkedHashMap keeps the links in the order they were first put, and a replaced name keeps
	 * its place.
	 */
	private final Map<String, String> results = new LinkedHashMap<String, String>();

	/**
	 * Package-private: only the scheduling package creates handlers.
	 */
	RoutingHandler() {
	}

	/**
	 * Adds a result link; a name given again replaces the earlier link.
	 *
	 * @param name text of the link
	 * @param url the link; the mail puts the system's context path in front of one starting with "/"
	 */
	public void putResult(String name, String url) {
		results.put(name, url);
	}

	/**
	 * This returns the live map, not a copy.
	 */
	Map<String, String> getResults() {
		return results;
	}
}
