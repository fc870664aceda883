/*
 * Exposes as a JMX attribute how many entries the servlet context's users Vector holds, reporting
 * 0 while that attribute is absent.
 */
package com.ixvito.eip.servlets;

import com.ixvito.base.bean.MapBean;

import java.util.Vector;

import javax.management.NotificationBroadcasterSupport;
import javax.servlet.ServletContext;

class OnlineUser extends NotificationBroadcasterSupport implements OnlineUserMBean{
	private ServletContext app;
	public OnlineUser(ServletContext app) {
		this.app = app;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public int getOnlineUserCount() {
		Vector<MapBean> users = (Vector<MapBean>) app
				.getAttribute("users");
		if(users!=null)
			return users.size();
		else return 0;
	}
}
