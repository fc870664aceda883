/*
 * Composite key of a factory id string and an Integer item id; the two-argument constructor
 * assigns itemId through setItemId, and the no-argument constructor leaves both null.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

/**
 * 工厂别主键
 */
public class FactoryId extends BaseId {

	private String factId;
	
	private Integer itemId;
	
	public FactoryId() {
		super();
	}
	
	public FactoryId(String factId, Integer itemId) {
		super();
		this.factId = factId;
		setItemId(itemId);
	}

	public String getFactId() {
		return factId;
	}

	public void setFactId(String factId) {
		this.factId = factId;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}

	public Integer getItemId() {
		return itemId;
	}
	
	
}
