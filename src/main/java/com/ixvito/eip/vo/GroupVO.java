/*
 * Pairs an EipGroup bean with a group name and a fact-name language id. The fields are
 * independent, so setting the bean does not change the name or the id.
 */
package com.ixvito.eip.vo;

import com.ixvito.eip.bean.EipGroup;

public class GroupVO {
	private String factNameLangId;
	private String groupName;
	private EipGroup bean;
	public String getFactNameLangId() {
		return factNameLangId;
	}
	public void setFactNameLangId(String factNameLangId) {
		this.factNameLangId = factNameLangId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public EipGroup getBean() {
		return bean;
	}
	public void setBean(EipGroup bean) {
		this.bean = bean;
	}
}
