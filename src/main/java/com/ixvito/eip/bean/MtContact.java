/*
 * Alert contact keyed by MtContactId; it adds an update time to the disabled flag and update
 * fields it inherits from BaseBeanEx.
 */
package com.ixvito.eip.bean;

import java.util.Date;

/**
 * 監控參數的警示聯絡人
 */
public class MtContact extends BaseBeanEx<MtContactId> {

	private static final long serialVersionUID = 1L;

	private Date updateTime;//修改時間

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
