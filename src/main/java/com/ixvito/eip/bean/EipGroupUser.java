/*
 * Link record between one EipUser and one EipGroup, keyed by EipGroupUserId, that also marks
 * whether the user is a manager of that group; getUniqueFields returns null.
 */
package com.ixvito.eip.bean;

public class EipGroupUser extends BaseBeanEx<EipGroupUserId>{

	private boolean manager;
	
	private EipUser eipUser;
	
	private EipGroup eipGroup;

	public EipUser getEipUser() {
		return eipUser;
	}

	public void setEipUser(EipUser eipUser) {
		this.eipUser = eipUser;
	}

	public EipGroup getEipGroup() {
		return eipGroup;
	}

	public void setEipGroup(EipGroup eipGroup) {
		this.eipGroup = eipGroup;
	}
	
	
	public boolean isManager() {
		return manager;
	}

	public void setManager(boolean manager) {
		this.manager = manager;
	}

	@Override
	protected String[] getUniqueFields() {
		return null;
	}

}
