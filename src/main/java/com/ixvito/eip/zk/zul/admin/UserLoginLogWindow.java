/*
 * Window subclass adding no members; all behaviour comes from Window.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.zk.zul.Window;

public class UserLoginLogWindow extends Window {
	// ------------------------------------------------------------------------
}
