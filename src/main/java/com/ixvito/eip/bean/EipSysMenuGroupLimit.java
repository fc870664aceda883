/*
 * Holds five permission flags, for add, modify, delete, PDF export and ODS export, on a row keyed
 * by EipSysMenuGroupLimitId, each with a plain is/set accessor pair.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

/**
 * 群組在系統選單上的資料權限 (limitId 0 為主檔)
 */
public class EipSysMenuGroupLimit extends BaseBean<EipSysMenuGroupLimitId> {

	private static final long serialVersionUID = 1L;

	/**
	 * All five flags are primitive booleans, so a new bean grants nothing until each flag is set
	 * to true.
	 */
	private boolean canAdd;//可新增

	private boolean canModify;//可修改

	private boolean canDelete;//可刪除

	private boolean canToPdf;//可匯出PDF

	private boolean canToOds;//可匯出ODS

	public boolean isCanAdd() {
		return canAdd;
	}

	public void setCanAdd(boolean canAdd) {
		this.canAdd = canAdd;
	}

	public boolean isCanModify() {
		return canModify;
	}

	public void setCanModify(boolean canModify) {
		this.canModify = canModify;
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean isCanToPdf() {
		return canToPdf;
	}

	public void setCanToPdf(boolean canToPdf) {
		this.canToPdf = canToPdf;
	}

	public boolean isCanToOds() {
		return canToOds;
	}

	public void setCanToOds(boolean canToOds) {
		this.canToOds = canToOds;
	}
}
