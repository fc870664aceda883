/*
 * Composite key for a monitoring contact. It pairs the monitored item, held as an MtMonParm object
 * reference rather than a key value, with the contact's user id string; the no-argument
 * constructor leaves both null.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

/**
 * 监控联系人主键
 */
public class MtContactId extends BaseId{
	
	private MtMonParm monParm;//监控项目  同mt_monparm表的主键
	
	private String contactUserId;//联系人  期望联系人与EIP联结 只能从EIP联系人中选取
	
	public MtContactId() {
		super();
	}
	
	public MtContactId(MtMonParm monParm, String contactUserId) {
		super();
		this.monParm = monParm;
		this.contactUserId = contactUserId;
	}

	public MtMonParm getMonParm() {
		return monParm;
	}

	public void setMonParm(MtMonParm monParm) {
		this.monParm = monParm;
	}

	public String getContactUserId() {
		return contactUserId;
	}

	public void setContactUserId(String contactUserId) {
		this.contactUserId = contactUserId;
	}


}
