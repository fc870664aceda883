/*
 * Links an EipUser to an EipWidget, keyed by a String ID, with a sort value.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

/**
 * 使用者頁面上的小工具
 */
public class EipUserWidget extends BaseBean<String> {

	private static final long serialVersionUID = 1L;

	private EipUser user;

	private EipWidget widget;

	/**
	 * Primitive int, so an order that was never set reads as 0.
	 */
	private int seq;//排序

	public EipUser getUser() {
		return user;
	}

	public void setUser(EipUser user) {
		this.user = user;
	}

	public EipWidget getWidget() {
		return widget;
	}

	public void setWidget(EipWidget widget) {
		this.widget = widget;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}
}
