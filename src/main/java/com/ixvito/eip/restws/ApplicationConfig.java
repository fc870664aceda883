package com.ixvito.eip.restws;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * JAX-RS application named by ResteasyInit (servlet /rws/*). No resteasy.servlet.mapping.prefix is
 * set, so the resources are matched on the path after the context path, and their @Path values
 * already begin with /rws: /eip/rws/EipWS/... and /eip/rws/MailWS/send.
 */
public class ApplicationConfig extends Application {

	@Override
	public Set<Class<?>> getClasses() {
		// Only these two resources are served; a new resource class is not reachable until it is
		// added here.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(EipWS.class);
		classes.add(MailWS.class);
		return classes;
	}
}
