package com.ixvito.eip.restws;

import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

@WebServlet(
	urlPatterns = {"/rws/*"},
	initParams = {
		@WebInitParam(
			name = "javax.ws.rs.Application",
			value = "com.ixvito.eip.restws.ApplicationConfig")
	},
	asyncSupported = true)
public class ResteasyInit extends HttpServletDispatcher{

}
