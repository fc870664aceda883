/*
 * Host-manager record keyed by the composite MtHostManagerId, adding only who created it and when;
 * each accessor just reads or writes its one field, with no checks.
 */
package com.ixvito.eip.bean;

import java.util.Date;

/**
 * 主機管理者 (主機與EIP使用者的對應)
 */
public class MtHostManager extends BaseBeanEx<MtHostManagerId> {

	private static final long serialVersionUID = 1L;

	private Date createDate;

	private String createUserId;

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}
}
