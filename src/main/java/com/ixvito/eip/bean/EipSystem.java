/*
 * Models a system keyed by a String id, with localized names in seven languages, an icon path, a
 * contextPath, an optional maxWindow, message-broker connection settings and an int seq. It also
 * holds its managers, contacts, facts, limit-provider groups and groups. It offers getName and
 * isHasHelpPath like EipSysMenu: getName resolves through MultiLangUtils, and isHasHelpPath is
 * fixed to false.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.common.bean.Fact;
import com.ixvito.eip.util.MultiLangUtils;
import com.ixvito.eip.vo.SystemLike;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EipSystem extends BaseBeanEx<String> implements SystemLike{

	private String name;
	
	private String nameZhTw;
	
	private String nameZhCn;
	
	private String nameEn;
	
	private String nameViVn;
	
	private String nameInId;
	
	private String nameJaJp;
	
	private String nameKoKr;
	
	private String picPath;
	
	private String contextPath;
	
	/**
	 * Integer, so null can mean unset, while seq is a primitive that defaults to 0.
	 */
	private Integer maxWindow;
	
	/**
	 * These four broker settings are kept as plain strings and returned exactly as set.
	 */
	private String mqBrokerUrl;
	
	private String mqUid;
	
	private String mqPwd;
	
	private String mqDestination;
	
	private int seq;
	
	/**
	 * These four sets start empty, while groups below starts null, so getGroups returns null until
	 * setGroups is called.
	 */
	private Set<EipUser> managers = new HashSet<EipUser>();
	
	private Set<EipUser> contacts = new HashSet<EipUser>();
	
	private Set<Fact> facts = new HashSet<Fact>();
	
	private Set<EipGroup> limitProviders = new HashSet<EipGroup>();
	
	private List<EipGroup> groups;
	
	public EipSystem() {
		super();
	}

	/**
	 * Assigns the inherited id field directly and stores name, though getName does not read that
	 * field back and resolves through MultiLangUtils instead.
	 */
	public EipSystem(String id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	public Set<EipGroup> getLimitProviders() {
		return limitProviders;
	}

	public void setLimitProviders(Set<EipGroup> limitProviders) {
		this.limitProviders = limitProviders;
	}

	public Set<Fact> getFacts() {
		return facts;
	}

	public void setFacts(Set<Fact> facts) {
		this.facts = facts;
	}

	/**
	 * Passes this object to MultiLangUtils.getCurrLocaleValue. A system built with the
	 * two-argument constructor and no localized fields therefore still goes through that helper
	 * rather than returning the name it was given.
	 */
	public String getName() {
		return MultiLangUtils.getCurrLocaleValue(this);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameZhTw() {
		return nameZhTw;
	}

	public void setNameZhTw(String nameZhTw) {
		this.nameZhTw = nameZhTw;
	}

	public String getNameZhCn() {
		return nameZhCn;
	}

	public void setNameZhCn(String nameZhCn) {
		this.nameZhCn = nameZhCn;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getNameViVn() {
		return nameViVn;
	}

	public void setNameViVn(String nameViVn) {
		this.nameViVn = nameViVn;
	}

	public String getNameInId() {
		return nameInId;
	}

	public void setNameInId(String nameInId) {
		this.nameInId = nameInId;
	}

	public String getNameJaJp() {
		return nameJaJp;
	}

	public void setNameJaJp(String nameJaJp) {
		this.nameJaJp = nameJaJp;
	}

	public String getNameKoKr() {
		return nameKoKr;
	}

	public void setNameKoKr(String nameKoKr) {
		this.nameKoKr = nameKoKr;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public Integer getMaxWindow() {
		return maxWindow;
	}

	public void setMaxWindow(Integer maxWindow) {
		this.maxWindow = maxWindow;
	}

	public String getMqBrokerUrl() {
		return mqBrokerUrl;
	}

	public void setMqBrokerUrl(String mqBrokerUrl) {
		this.mqBrokerUrl = mqBrokerUrl;
	}

	public String getMqUid() {
		return mqUid;
	}

	public void setMqUid(String mqUid) {
		this.mqUid = mqUid;
	}

	public String getMqPwd() {
		return mqPwd;
	}

	public void setMqPwd(String mqPwd) {
		this.mqPwd = mqPwd;
	}

	public String getMqDestination() {
		return mqDestination;
	}

	public void setMqDestination(String mqDestination) {
		this.mqDestination = mqDestination;
	}	

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	/**
	 * Always false, because unlike EipSysMenu a system has no helpPath field to test.
	 */
	public boolean isHasHelpPath(){
		return false;
	};
	
	public Set<EipUser> getManagers() {
		return managers;
	}

	public void setManagers(Set<EipUser> managers) {
		this.managers = managers;
	}

	public Set<EipUser> getContacts() {
		return contacts;
	}

	public void setContacts(Set<EipUser> contacts) {
		this.contacts = contacts;
	}

	public void setGroups(List<EipGroup> groups) {
		this.groups = groups;
	}

	public List<EipGroup> getGroups() {
		return groups;
	}
	
	/**
	 * Hands contextPath and nameEn to the base class as its unique fields.
	 */
	@Override
	protected String[] getUniqueFields() {
		return new String[]{"contextPath", "nameEn"};
	}	
}
