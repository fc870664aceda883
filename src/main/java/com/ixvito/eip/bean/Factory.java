/*
 * Holds one factory record keyed by the composite FactoryId: its factory id and internal number,
 * the nameZhTw and nameEn names, validity and disable dates, a future flag and the set of managing
 * users. getName picks one of the two stored names by the current language, and getUniqueFields
 * reports nameEn.
 */
package com.ixvito.eip.bean;

import com.ixvito.eip.util.MultiLangUtils;

import java.util.Date;
import java.util.Set;

/**
 * 工厂别
 */
public class Factory extends BaseBeanEx<FactoryId> {
	
	private String factId;//factory ID
	
	private String factNo;//内部id
	
	private String nameZhTw;
	
	private String nameEn;

	private String name;

	private Date availDate;//有效日期
	
	private Date disabledDate;//禁用日期
	
	private boolean future;//预设为不带记录	true为有
	
	/**
	 * No initializer, so this stays null until setManagers is called.
	 */
	private Set<EipUser> managers;

	public String getFactId() {
		return factId;
	}

	public void setFactId(String factId) {
		this.factId = factId;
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
	 * Returns nameZhTw whenever MultiLangUtils.isCurrentZh is true and nameEn otherwise; the name
	 * field set by setName is never read in this class, so setName does not change this result.
	 */
	public String getName() {
		if (MultiLangUtils.isCurrentZh()){
			return nameZhTw;
		} else {
			return nameEn;
		}
	}

	public void setName(String name){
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

	public Set<EipUser> getManagers() {
		return managers;
	}

	public void setManagers(Set<EipUser> managers) {
		this.managers = managers;
	}

	@Override
	protected String[] getUniqueFields() {
		return new String[]{"nameEn"};
	}

	public void setFactNo(String factNo) {
		this.factNo = factNo;
	}

	public String getFactNo() {
		return factNo;
	}
}
