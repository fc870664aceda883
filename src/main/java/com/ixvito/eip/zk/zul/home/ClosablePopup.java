/*
 * Popup that refuses to reopen within 200 ms of being closed. onOpen records the close time
 * whenever it sees the popup hidden, and open compares the current time against it.
 */
package com.ixvito.eip.zk.zul.home;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;
import com.ixvito.base.zk.zul.Popup;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.OpenEvent;

public class ClosablePopup extends Popup {
	private static final Logger log = LoggerFactory.getLogger(ClosablePopup.class);
	private long closeTime = 0;

	@Override
	public void open(Component ref, String position) {
		long currTime = System.currentTimeMillis();
		// Example: closed at t=1000 ms and reopened at 1150 gives 150 < 200, so the open is
		// ignored; reopened at 1250, it opens.
		if (currTime - closeTime < 200) {
			// 避免刚关闭（由于按钮的 onosclick 事件）又打开
			log.debug("開啟後再次點 button");
		} else {
			super.open(ref, position);
		}
	}

	public void onOpen(OpenEvent event) {
		log.debug("onOpen isVisible={},isOpen={},target={},ref={}", new Object[] { isVisible(), event.isOpen(), event.getTarget(), event.getReference() });
		if (!isVisible()) {
			closeTime = System.currentTimeMillis();
		}
	}
}
