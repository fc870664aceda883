/*
 * Management interface publishing the online user count as a read-only attribute.
 */
package com.ixvito.eip.servlets;

public interface OnlineUserMBean {
	public int getOnlineUserCount();
}
