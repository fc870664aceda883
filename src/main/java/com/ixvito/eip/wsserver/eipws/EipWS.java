/*
 * Package-private web service contract for looking up a user by login id and password, reading a
 * user's locale, checking or reading a user's permission for a URL, and getting the menu name for
 * a URL.
 */
package com.ixvito.eip.wsserver.eipws;

import javax.jws.WebParam;

interface EipWS {
	UserInfoVO getUserInfo(@WebParam(name="loginId") String loginId, @WebParam(name="password") String password);
	String getUserLocale(@WebParam(name="userId") String userId);
	/**
	 * Besides user and URL, it takes a session id, remote IP info and two flags that choose
	 * whether menu access and URL access are logged.
	 */
	boolean checkPermission(@WebParam(name="userId") String userId, @WebParam(name="url") String url, @WebParam(name="sessionId") String sessionId, @WebParam(name="remoteIpInfo") String remoteIpInfo, @WebParam(name="writeMenuLog") boolean writeMenuLog, @WebParam(name="writeUrlLog") boolean writeUrlLog);
	String getPermission(@WebParam(name="userId") String userId, @WebParam(name="url") String url);
	String getMenuName(@WebParam(name="url") String url);
}
