/*
 * Composite key of a department ID and an item number, either built empty and filled by the
 * setters or given both parts at once.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

/**
 * 部門的複合主鍵: 部門ID與版本序號 (itemId 0 為待生效的異動)
 */
public class DepartmentId extends BaseId {

	private static final long serialVersionUID = 1L;

	private String deptId;//部門ID

	/**
	 * An Integer rather than an int, so the item number can be null, as the no-argument
	 * constructor leaves it.
	 */
	private Integer itemId;//版本序號

	public DepartmentId() {
		super();
	}

	public DepartmentId(String deptId, Integer itemId) {
		super();
		this.deptId = deptId;
		this.itemId = itemId;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public Integer getItemId() {
		return itemId;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}
}
