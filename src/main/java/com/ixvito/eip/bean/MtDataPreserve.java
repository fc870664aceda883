/*
 * Retention setting keyed by a String, giving a table description and a day count on top of
 * BaseBeanEx's fields.
 */
package com.ixvito.eip.bean;

import java.util.Date;

/**
 * 監控歷史資料的保存設定 (每個歷史資料表一筆)
 */
public class MtDataPreserve extends BaseBeanEx<String> {

	private static final long serialVersionUID = 1L;

	private String tableDesc;//資料表說明

	/**
	 * Primitive int: a count that was never set reads as 0, and the setter accepts any int,
	 * negative values included.
	 */
	private int preserveDays;//保存天數

	private Date updateTime;//修改時間

	public String getTableDesc() {
		return tableDesc;
	}

	public void setTableDesc(String tableDesc) {
		this.tableDesc = tableDesc;
	}

	public int getPreserveDays() {
		return preserveDays;
	}

	public void setPreserveDays(int preserveDays) {
		this.preserveDays = preserveDays;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
