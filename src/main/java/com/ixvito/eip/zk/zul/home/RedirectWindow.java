/*
 * Redirects the browser to a URL stored in the session under the key named by request parameter v.
 * onCreate shows a busy indicator and echoes onRedirect so the indicator reaches the client first.
 * onRedirect removes the URL before redirecting, so it works once; a reload finds nothing, shows a
 * message and clears the busy indicator.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.zk.zul.Label;
import com.ixvito.base.zk.zul.Window;

import org.zkoss.mesg.Messages;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.mesg.MZul;

/**
 * 依參數 v 從 session 取出目標網址並轉向；找不到時顯示提示訊息。
 * 
 */
public class RedirectWindow extends Window {
	public RedirectWindow() {
		super(false);
	}

	public void onCreate() {
		Clients.showBusy(Messages.get(MZul.PLEASE_WAIT));
		// The key is kept as a component attribute because onRedirect runs in a later echoed
		// event, where it reads the key back from this attribute.
		this.setAttribute("key", Executions.getCurrent().getParameter("v"));

		// Echo the event so the busy indicator is shown before redirecting.
		Events.echoEvent("onRedirect", this, null);
	}

	public void onRedirect() {
		String key = (String) this.getAttribute("key");
		boolean hasRedirectUrl=false;
		if (key != null) {
			String url = (String) session.getAttribute(key);
			if (url != null) {
				session.removeAttribute(key);
				hasRedirectUrl = true;
				Executions.sendRedirect(url);
			}
		}
		if (!hasRedirectUrl) {
			String s = "Cannot load a real program. This may be caused because you press the [Back] button of browser.\r\n"
					+ "Please click the menu on the left side again. Thanks!";
			Label lbl = new Label(s);
			lbl.setMultiline(true);
			lbl.setParent(this);
			Clients.clearBusy();
		}
	}

}
