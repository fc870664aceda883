/*
 * A permission item keyed by EipSysMenuLimitDetailId that carries a limit code, a memo and a sort
 * value.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

/**
 * 系統選單的權限項目
 */
public class EipSysMenuLimitDetail extends BaseBean<EipSysMenuLimitDetailId> {

	private static final long serialVersionUID = 1L;

	private String limitNo;//權限代碼

	private String memo;//說明

	/**
	 * Primitive int, so a sort value that was never set reads as 0.
	 */
	private int seq;//排序

	public String getLimitNo() {
		return limitNo;
	}

	public void setLimitNo(String limitNo) {
		this.limitNo = limitNo;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}
}
