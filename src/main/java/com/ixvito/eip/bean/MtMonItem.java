/*
 * Describes one monitored item: a type code, a description, a schema path, a comparison operator
 * with a threshold value and its unit, and its creator and creation time. It is keyed by a String
 * id through BaseBeanEx. monitorTypeDecode is set on its own, and nothing here derives it from
 * monitorType.
 */
package com.ixvito.eip.bean;

import java.util.Date;

public class MtMonItem extends BaseBeanEx<String> {
	private String monitorType;
	private String monItemDesc;
	private String schemaPath;
	/**
	 * The operator and threshold are both strings; nothing here parses them or applies them to a
	 * value.
	 */
	private String operator;
	private String dcriticalValue;
	private String unit;
	private Date createTime; 
	private String createUserId;
	private String monitorTypeDecode;
    
	public String getMonitorTypeDecode() {
		return monitorTypeDecode;
	}
	public void setMonitorTypeDecode(String monitorTypeDecode) {
		this.monitorTypeDecode = monitorTypeDecode;
	}
	public String getMonitorType() {
		return monitorType;
	}
	public void setMonitorType(String monitorType) {
		this.monitorType = monitorType;
	}
	public String getMonItemDesc() {
		return monItemDesc;
	}
	public void setMonItemDesc(String monItemDesc) {
		this.monItemDesc = monItemDesc;
	}
	public String getSchemaPath() {
		return schemaPath;
	}
	public void setSchemaPath(String schemaPath) {
		this.schemaPath = schemaPath;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public String getDcriticalValue() {
		return dcriticalValue;
	}
	public void setDcriticalValue(String dcriticalValue) {
		this.dcriticalValue = dcriticalValue;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	public String getCreateUserId() {
		return createUserId;
	}
	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}
}
