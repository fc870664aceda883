/*
 * Carries an EipUser together with two display strings, a fact name and a department name, each
 * held in a plain field with its own getter and setter.
 */
package com.ixvito.eip.vo;

import com.ixvito.eip.bean.EipUser;

public class EipUserVO {
	private EipUser user;
	private String factName;
	private String deptName;
	public EipUser getUser() {
		return user;
	}
	public void setUser(EipUser user) {
		this.user = user;
	}
	public String getFactName() {
		return factName;
	}
	public void setFactName(String factName) {
		this.factName = factName;
	}
	public String getDeptName() {
		return deptName;
	}
	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}
}
