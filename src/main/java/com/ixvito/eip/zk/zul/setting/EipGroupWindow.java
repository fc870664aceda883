/*
 * Constructing this master-and-tab-detail window always throws a RuntimeException right away.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.zk.zul.FormMasterAndTabDetailWindow;

public class EipGroupWindow extends FormMasterAndTabDetailWindow {

	public EipGroupWindow() {
		throw new RuntimeException("This program had be removed.");
	}

}
