/*
 * Window that attaches a fresh Iframe as its own child when constructed, so the inherited page
 * loading has a frame to target.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.zul.Iframe;

import org.zkoss.zk.ui.ext.AfterCompose;

public class APWindow extends EipWindow implements AfterCompose {
	private static final Logger log = LoggerFactory.getLogger(APWindow.class);
	
	public APWindow() {
		frm = new Iframe();
		frm.setParent(this);
	}
}
