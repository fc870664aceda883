/*
 * Composite BaseId key for a per-user setting, made of the user id and the setting name; the
 * two-argument constructor fills both parts, while the no-argument one leaves them null until the
 * setters run.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

/**
 * 用户配置表主键
 */
public class EipUserSettingId extends BaseId{
	
	private String userId;//用户
	
	private String varName;//配置项 eip.<模块>.<项目>，如eip.sys.portal用于存放用户门户配置

	public EipUserSettingId() {
		super();
	}
	
	public EipUserSettingId(String userId, String varName) {
		super();
		this.userId = userId;
		this.varName = varName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	

}
