/*
 * Sets the web application up when its context starts and stops the schedule engine when it ends.
 * Startup runs in order: URI patterns are exempted from BaseFilter, the CAS single sign-on
 * listener and filters are registered when SSO is on, the OnlineUser MBean is registered, and
 * scheduling is started when enabled. Each failure in the MBean or scheduling steps is logged and
 * rethrown as a RuntimeException, so the context fails to start.
 */
package com.ixvito.eip.servlets;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.conf.BaseConf;
import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.scheduling.MQScheduleListener;
import com.ixvito.base.servlets.BaseFilter;
import com.ixvito.eip.conf.SysConf;
import com.ixvito.eip.scheduling.ScheduleEngine;
import com.ixvito.eip.util.DaoUtils;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * 初始化系統
 */
@WebListener
public class ContextListener implements ServletContextListener{
	
	private static final Logger log = LoggerFactory.getLogger(ContextListener.class);
	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// Shuts down the engine started by ScheduleEngine.init in contextInitialized.
		ScheduleEngine.terminate();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		log.debug("Web App Init");
		// These regular expressions are added before any request arrives, so BaseFilter skips its
		// checks for logout, services, art, redirector, captcha and register pages.
		BaseFilter.addIgnoreUriRegexp("/eip/logout.jsp.*");
		BaseFilter.addIgnoreUriRegexp("/eip/services/.*");
		BaseFilter.addIgnoreUriRegexp("/eip/eip/art/.*");
		BaseFilter.addIgnoreUriRegexp("/eip/eip/home/redirector.zul.*");
		BaseFilter.addIgnoreUriRegexp("/eip/eip/home/redirector.jsp.*");
		BaseFilter.addIgnoreUriRegexp("/eip/login/jsp/captcha.jsp");
		BaseFilter.addIgnoreUriRegexp("/eip/login/zul/register.zul");
		
		ServletContext servletContext = sce.getServletContext();
		if(SysConf.isSSOAuth()){
			// The init parameters must be set first, because the CAS filters registered below read
			// them when they are initialised.
			initContextParam(servletContext);
			servletContext.addListener("org.jasig.cas.client.session.SingleSignOutHttpSessionListener");
			FilterRegistration.Dynamic prepareSSOParamFilter = servletContext.addFilter("PrepareSSOParamFilter", PrepareSSOParamFilter.class);
			// With isMatchAfter false these mappings go ahead of filters declared in the
			// deployment descriptor, and the four SSO filters run on .zul and .jsp requests in the
			// order they are registered here.
			prepareSSOParamFilter.addMappingForUrlPatterns(null, false, new String[]{"*.zul","*.jsp"});
			
			FilterRegistration.Dynamic singleSignOutFilter = servletContext.addFilter("CASSingleSignOutFilter", "com.pcg.sso.cas.client.session.SingleSignOutFilter");
			singleSignOutFilter.addMappingForUrlPatterns(null, false, new String[]{"*.zul","*.jsp"});
			
			FilterRegistration.Dynamic webAuthFilter = servletContext.addFilter("CASWebAuthenticationFilter", "com.pcg.sso.cas.client.jboss.authentication.WebAuthenticationFilter");
			webAuthFilter.addMappingForUrlPatterns(null, false, new String[]{"*.zul","*.jsp"});
			
			FilterRegistration.Dynamic authFilter = servletContext.addFilter("CASAuthenticationFilter", CustomAuthenticationFilter.class);
			authFilter.addMappingForUrlPatterns(null, false, new String[]{"*.zul","*.jsp"});
		}
		
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName onlineUserObjectName = new ObjectName("com.ixvito.jmxmoniter.beans:type=OnlineUser");
			// The isRegistered check keeps a second start in the same JVM from failing with
			// InstanceAlreadyExistsException.
			if(!server.isRegistered(onlineUserObjectName)){
				server.registerMBean(new OnlineUser(servletContext), onlineUserObjectName);
			}
		} catch (Exception e) {
			log.error("Initial PCC MBean occurs error!",e);
			throw new RuntimeException(e);
		}
		
		if(SysConf.isSchedulingEnable()){
			try {
				String eipContextPath = BaseConf.getEipContextPath();
				// The MQ broker URL, credentials and destination come from the system record that
				// matches this EIP context path.
				MapBean system = DaoUtils.getSystemByContextPath(null, eipContextPath);
				MQScheduleListener.addListening(
						(String)system.get("MQ_BROKER_URL"), 
						(String)system.get("MQ_UID"), 
						(String)system.get("MQ_PWD"), 
						(String)system.get("MQ_DEST"));
				// The MQ listener is added before the engine starts.
				ScheduleEngine.init();
			} catch (RuntimeException e) {
				log.error(e);
				throw e;
			} catch (Exception e) {
				log.error(e);
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Must run during contextInitialized, as the servlet API permits setInitParameter only then;
	 * it returns false and changes nothing if a parameter is already set.
	 */
	private void initContextParam(ServletContext context){
		context.setInitParameter("serverName", BaseConf.getServiceHost());
		context.setInitParameter("casServerLoginUrl", SysConf.getSSOLoginUrl());
		context.setInitParameter("system", "Enterprice Application Framework");
	}

}
