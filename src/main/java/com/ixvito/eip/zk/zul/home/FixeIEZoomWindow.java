/*
 * Window that, when the client reports its info, has the browser run the top frame's fixIEZoom
 * function.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.zul.Window;

import org.zkoss.zk.ui.event.ClientInfoEvent;
import org.zkoss.zk.ui.util.Clients;

/**
 * IE 兼容性视图显示
 */
public class FixeIEZoomWindow extends Window {
	private static final Logger log = LoggerFactory.getLogger(FixeIEZoomWindow.class);

	public void onClientInfo(ClientInfoEvent event) {
		Clients.evalJavaScript("top.fixIEZoom();");
	}
}
