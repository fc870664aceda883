/*
 * Any attempt to construct this index-and-form window throws a RuntimeException immediately.
 */
package com.ixvito.eip.zk.zul.setting;

import com.ixvito.base.zk.zul.IndexAndFormWindow;

public class DepartmentWindow extends IndexAndFormWindow {

	public DepartmentWindow() {
		throw new RuntimeException("This program had be removed.");
	}

}
