/*
 * Abstract entity base for a PK-keyed BaseBean that adds a disabled flag and the last update's
 * date and user, each read and written through a plain getter and setter.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

import java.io.Serializable;
import java.util.Date;

/**
 * 含停用標記與最後修改資訊的實體基底
 *
 * @param <PK> 主鍵
 */
public abstract class BaseBeanEx<PK extends Serializable> extends BaseBean<PK> {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive boolean, so a new bean reads as enabled (false) until setDisabled(true) is called.
	 */
	private boolean disabled;//是否停用 (IS_DISABLED)

	private Date updateDate;//修改日期

	private String updateUserId;//修改人

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public String getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}
}
