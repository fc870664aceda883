/*
 * Stores how many times one user has opened one menu entry, keyed by EipUserVisitCountId, with the
 * user and menu held as object references beside an int count that starts at 0.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

/**
 * 用户访问计数表
 */
public class EipUserVisitCount extends BaseBean<EipUserVisitCountId>{

	private int visitCount;//计数
	
	private EipUser user;

	private EipSysMenu sysMenu;
	
	public int getVisitCount() {
		return visitCount;
	}

	public void setVisitCount(int visitCount) {
		this.visitCount = visitCount;
	}

	public EipUser getUser() {
		return user;
	}

	public void setUser(EipUser user) {
		this.user = user;
	}

	public EipSysMenu getSysMenu() {
		
		return sysMenu;
	}

	public void setSysMenu(EipSysMenu sysMenu) {
		this.sysMenu = sysMenu;
	}
	
	
	
}
