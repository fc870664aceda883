package com.ixvito.eip.wsserver.eipws;

import java.io.Serializable;

/**
 * User information returned by the SOAP contract {@link EipWS#getUserInfo(String, String)}.
 * Nothing implements or publishes that contract, so no member is read or written.
 */
public class UserInfoVO implements Serializable {
	/**
	 * Fixed version number; keep it while serialized forms must stay compatible.
	 */
	private static final long serialVersionUID = 1L;
}
