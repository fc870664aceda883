/*
 * Holds a department record keyed by a DepartmentId: its number, Chinese and English names,
 * availability and disabled dates, a future flag and a linked VFact. Accessors are plain except
 * getName, which picks one of the stored names by the current language.
 */
package com.ixvito.eip.bean;

import com.ixvito.eip.util.MultiLangUtils;

import java.util.Date;

public class Department extends BaseBeanEx<DepartmentId>{

	private String deptNo;
	
	private String nameZhTw;
	
	private String nameEn;
	
	private String name;
	
	private Date availDate;
	
	private Date disabledDate;
	
	private boolean future;
	
	private VFact fact;
	
	public String getDeptNo() {
		return deptNo;
	}

	public void setDeptNo(String deptNo) {
		this.deptNo = deptNo;
	}

	public VFact getFact() {
		return fact;
	}

	public void setFact(VFact fact) {
		this.fact = fact;
	}

	public String getNameZhTw() {
		return nameZhTw;
	}

	public void setNameZhTw(String nameZhTw) {
		this.nameZhTw = nameZhTw;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	/**
	 * Returns nameZhTw when MultiLangUtils.isCurrentZh() reports Chinese and nameEn otherwise;
	 * either can be null if its setter was never called.
	 */
	public String getName() {
		if (MultiLangUtils.isCurrentZh()){
			return nameZhTw;
		} else {
			return nameEn;
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getAvailDate() {
		return availDate;
	}

	public void setAvailDate(Date availDate) {
		this.availDate = availDate;
	}

	public Date getDisabledDate() {
		return disabledDate;
	}

	public void setDisabledDate(Date disabledDate) {
		this.disabledDate = disabledDate;
	}

	public boolean isFuture() {
		return future;
	}

	public void setFuture(boolean future) {
		this.future = future;
	}

	/**
	 * Hands the base class nameEn as the only unique field.
	 */
	@Override
	protected String[] getUniqueFields() {
		return new String[]{"nameEn"};
	}

}
