/*
 * A user's favorite entry, keyed by a String ID, that links an EipUser and optionally an
 * EipSysMenu and sits in a tree through its parent ID, with a name and a sort value.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

/**
 * 使用者的我的最愛 (樹狀, parentId 'ROOT' 為第一層)
 */
public class EipUserFavorite extends BaseBean<String> {

	private static final long serialVersionUID = 1L;

	private EipUser user;

	private EipSysMenu sysMenu;//目錄時為null

	private String parentId;//上層ID, 第一層為'ROOT'

	private String name;//名稱

	/**
	 * Primitive int, so an entry whose order was never set reads as 0.
	 */
	private int seq;//排序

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

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}
}
