/*
 * Modal window subclass adding no members; behaviour comes from ModalWindow.
 */
package com.ixvito.eip.zk.zul.admin;

import com.ixvito.base.zk.zul.ModalWindow;

public class UserLoginLogDetailWindow extends ModalWindow {
	// ------------------------------------------------------------------------
}
