/*
 * A help window with a topic list and an iframe; selecting a list item loads that item's value as
 * the iframe source. On creation, user agents containing CriOS or Mac OS get an iframe with no
 * width or height set. All other agents get a full-size iframe.
 */
package com.ixvito.eip.zk.zul.help;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.ui.Executions;
import com.ixvito.base.zk.zul.Iframe;
import com.ixvito.base.zk.zul.Listbox;
import com.ixvito.base.zk.zul.Listitem;
import com.ixvito.base.zk.zul.Window;

/**線上輔助說明 **/ 
public class EipHelpWindow extends Window{
	private static final Logger log = LoggerFactory.getLogger(EipHelpWindow.class);
	private Listbox lbox;
	private Iframe frm;
	public void onCreate(){
		String userAgent = Executions.getCurrentHttpServletRequest().getHeader("User-Agent");
		log.debug("userAgent={}",userAgent);
		if (userAgent.indexOf("CriOS") > 0 || userAgent.indexOf("Mac OS") > 0) {
			frm.setWidth(null);
			frm.setHeight(null);
		}else {
			frm.setWidth("100%");
			frm.setHeight("100%");
		}
	}
	public void onSelect$lbox(){
		Listitem item = lbox.getSelectedItem();
		if(item!=null){
			String value = (String)item.getValue();
			frm.setSrc(value);
		}
	}
}
