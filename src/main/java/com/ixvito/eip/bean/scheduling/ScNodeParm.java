/*
 * Parameter bean typed by ScNodeParmId (node number plus parameter name) that carries one string
 * value.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;

/**
 * 工序参数档
 */
public class ScNodeParm extends BaseBean<ScNodeParmId> {
	private String parmValue;	//参数值

	public String getParmValue() {
		return parmValue;
	}

	public void setParmValue(String parmValue) {
		this.parmValue = parmValue;
	}
}
