/*
 * Declares a modal window type whose only member is a static logger for this class; it adds no
 * behaviour.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.zul.ModalWindow;

public class ViewAvailableMenuAndPermissionWindow extends ModalWindow {
	private final static Logger log = LoggerFactory.getLogger(ViewAvailableMenuAndPermissionWindow.class);
}
