/*
 * Composite key made of two entity references, a VFact and an EipUser, rather than their plain
 * IDs; both stay null until set.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

/**
 * 廠區管理者的複合主鍵: 廠區與使用者
 */
public class EipFactAdminId extends BaseId {

	private static final long serialVersionUID = 1L;

	private VFact fact;//廠區

	private EipUser user;//管理者

	public EipFactAdminId() {
		super();
	}

	/**
	 * Keeps the given objects themselves, not copies.
	 */
	public EipFactAdminId(VFact fact, EipUser user) {
		super();
		this.fact = fact;
		this.user = user;
	}

	public VFact getFact() {
		return fact;
	}

	public void setFact(VFact fact) {
		this.fact = fact;
	}

	public EipUser getUser() {
		return user;
	}

	public void setUser(EipUser user) {
		this.user = user;
	}
}
