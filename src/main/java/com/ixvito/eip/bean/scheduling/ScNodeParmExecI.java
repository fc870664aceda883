/*
 * Parameter value of an executed routing step, keyed by the composite ScNodeParmExecId; the stored
 * value and the name and value shown to users are kept as three independent strings, set and read
 * without conversion.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;

/**
 * 执行工序参数基类
 */
public class ScNodeParmExecI extends BaseBean<ScNodeParmExecId> {

	private static final long serialVersionUID = 1L;

	private String parmValue;//参数值

	private String displayName;//显示名称

	private String displayValue;//显示值

	public String getParmValue() {
		return parmValue;
	}

	public void setParmValue(String parmValue) {
		this.parmValue = parmValue;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
