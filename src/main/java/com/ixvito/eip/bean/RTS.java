/*
 * Wraps a list of MtDbConnPool under a BaseBean keyed by a String; the list stays null until
 * setDbs is called.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

import java.util.List;

public class RTS extends BaseBean<String> {
	private List<MtDbConnPool> dbs;

	public List<MtDbConnPool> getDbs() {
		return dbs;
	}

	public void setDbs(List<MtDbConnPool> dbs) {
		this.dbs = dbs;
	}
	
	
}
