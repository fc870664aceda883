/*
 * Pairs a host with a user as one identifier built on BaseId. The no-argument constructor leaves
 * both null until the setters fill them in.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseId;

@SuppressWarnings("serial")
public class MtHostManagerId extends BaseId {
	private MtHostInfo host;
	private EipUser user;
	
	public MtHostManagerId() {
		
	}
	
	public MtHostManagerId(MtHostInfo host, EipUser user) {
		this.host = host;
		this.user = user;
	}
	
	public MtHostInfo getHost() {
		return host;
	}
	
	public void setHost(MtHostInfo host) {
		this.host = host;
	}
	
	public EipUser getUser() {
		return user;
	}
	
	public void setUser(EipUser user) {
		this.user = user;
	}
}
