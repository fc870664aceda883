/*
 * Holds one set of menu limits: a menu id, a limit number and five long-valued switches for add,
 * modify, delete, PDF export and ODS export. All seven fields are set together by the only
 * constructor and can then be changed one at a time through setters. There is no no-argument
 * constructor, so every value must be supplied when an instance is built.
 */
package com.ixvito.eip.vo;

public class SysMenuLimitVO {
	private String sysMenuId;
	private String limitNo;
	/**
	 * The switches are longs rather than booleans, and this class gives no meaning to any
	 * particular value.
	 */
	private long canAdd;
	private long canModify;
	private long canDelete;
	private long canToPDF;
	private long canToODS;
	
	public SysMenuLimitVO(String sysMenuId, String limitNo, 
			long canAdd, long canModify, long canDelete, long canToPDF, long canToODS) {
		this.sysMenuId = sysMenuId;
		this.limitNo = limitNo;
		this.canAdd = canAdd;
		this.canModify = canModify;
		this.canDelete = canDelete;
		this.canToPDF = canToPDF;
		this.canToODS = canToODS;
	}
	public String getSysMenuId() {
		return sysMenuId;
	}
	public void setSysMenuId(String sysMenuId) {
		this.sysMenuId = sysMenuId;
	}
	public String getLimitNo() {
		return limitNo;
	}
	public void setLimitNo(String limitNo) {
		this.limitNo = limitNo;
	}
	public long getCanAdd() {
		return canAdd;
	}
	public void setCanAdd(long canAdd) {
		this.canAdd = canAdd;
	}
	public long getCanModify() {
		return canModify;
	}
	public void setCanModify(long canModify) {
		this.canModify = canModify;
	}
	public long getCanDelete() {
		return canDelete;
	}
	public void setCanDelete(long canDelete) {
		this.canDelete = canDelete;
	}
	public long getCanToPDF() {
		return canToPDF;
	}
	public void setCanToPDF(long canToPDF) {
		this.canToPDF = canToPDF;
	}
	public long getCanToODS() {
		return canToODS;
	}
	public void setCanToODS(long canToODS) {
		this.canToODS = canToODS;
	}
}
