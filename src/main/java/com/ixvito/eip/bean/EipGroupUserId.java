/*
 * Composite key of a group ID and a user ID, built empty or given both at once.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

/**
 * 群組成員的複合主鍵: 群組ID與使用者ID
 */
public class EipGroupUserId extends BaseId {

	private static final long serialVersionUID = 1L;

	private String groupId;

	private String userId;

	public EipGroupUserId() {
		super();
	}

	/**
	 * The group comes first, then the user; swapping them still compiles because both are String.
	 */
	public EipGroupUserId(String groupId, String userId) {
		super();
		this.groupId = groupId;
		this.userId = userId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
