/*
 * Models a system menu entry keyed by a String id within one EipSystem. It carries a program code,
 * localized names in seven languages, a url, icon and help paths, a tree position through parent,
 * children and treePath, and an int seq. It also holds several associations: groups, per-group
 * limit records, directly linked users, limit-provider groups, limit detail rows and per-user
 * visit counts. getName resolves the display name through MultiLangUtils, isHasHelpPath derives a
 * flag from helpPath, and getUniqueFields hands url and nameEn to the base class.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.util.StringUtils;
import com.ixvito.eip.util.MultiLangUtils;
import com.ixvito.eip.vo.HomeMainMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EipSysMenu extends BaseBeanEx<String> implements HomeMainMenu{

	private EipSystem system;
	
	private String progCode;
	
	private String name;
	
	private String nameZhTw;
	
	private String nameZhCn;
	
	private String nameEn;
	
	private String nameViVn;
	
	private String nameInId;
	
	private String nameJaJp;
	
	private String nameKoKr;
	
	private String url;
	
	private String picPath;
	
	private String helpPath;
	
	private String treePath;
	
	private int seq;
	
	/**
	 * A primitive boolean, so a new entry starts with noLimit false until setNoLimit(true) is
	 * called.
	 */
	private boolean noLimit;
	
	private Set<EipGroup> groups = new HashSet<EipGroup>();
	
	/**
	 * Link records keyed by EipSysMenuGroupLimitId, which combines this menu's id, a group id and
	 * an int limitId. Because limitId is part of the key, one group can appear here several times
	 * with different limitId values.
	 */
	private Set<EipSysMenuGroupLimit> groupsLimit = new HashSet<EipSysMenuGroupLimit>();
	
	private Set<EipUser> directlyUsers = new HashSet<EipUser>();

	private Set<EipGroup> limitProviders = new HashSet<EipGroup>();
	
	private List<EipUserVisitCount> eipUserVisitCounts = new ArrayList<EipUserVisitCount>();
	
	/**
	 * Detail rows keyed by EipSysMenuLimitDetailId, which is a menu id plus an int itemId.
	 */
	private List<EipSysMenuLimitDetail> limitNoDetails = new ArrayList<EipSysMenuLimitDetail>();
	
	private EipSysMenu parent;
	
	/**
	 * All collections start empty, and setters keep the passed reference. Parent and children are
	 * set independently, so callers must keep the two directions in step.
	 */
	private List<EipSysMenu> children = new ArrayList<EipSysMenu>();
	
	public EipSystem getSystem() {
		return system;
	}

	public void setSystem(EipSystem system) {
		this.system = system;
	}

	public String getProgCode() {
		return progCode;
	}

	public void setProgCode(String progCode) {
		this.progCode = progCode;
	}

	/**
	 * Overrides a supertype's getName. It passes this object to MultiLangUtils.getCurrLocaleValue
	 * instead of returning the field set by setName, so an EipModMenu that delegates to its linked
	 * menu gets the same result as calling this directly.
	 */
	@Override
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public String getHelpPath() {
		return helpPath;
	}

	public void setHelpPath(String helpPath) {
		this.helpPath = helpPath;
	}

	/**
	 * True only when StringUtils.isBlank does not treat helpPath as blank. EipSystem answers false
	 * to the same accessor unconditionally.
	 */
	public boolean isHasHelpPath() {
		return !StringUtils.isBlank(helpPath);
	}
	
	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public boolean isNoLimit() {
		return noLimit;
	}

	public void setNoLimit(boolean noLimit) {
		this.noLimit = noLimit;
	}

	public Set<EipGroup> getGroups() {
		return groups;
	}

	public void setGroups(Set<EipGroup> groups) {
		this.groups = groups;
	}

	public Set<EipSysMenuGroupLimit> getGroupsLimit() {
		return groupsLimit;
	}

	public void setGroupsLimit(Set<EipSysMenuGroupLimit> groupsLimit) {
		this.groupsLimit = groupsLimit;
	}
	
	public Set<EipUser> getDirectlyUsers() {
		return directlyUsers;
	}

	public void setDirectlyUsers(Set<EipUser> directlyUsers) {
		this.directlyUsers = directlyUsers;
	}

	public Set<EipGroup> getLimitProviders() {
		return limitProviders;
	}

	public void setLimitProviders(Set<EipGroup> limitProviders) {
		this.limitProviders = limitProviders;
	}

	public List<EipUserVisitCount> getEipUserVisitCounts() {
		return eipUserVisitCounts;
	}

	public void setEipUserVisitCounts(List<EipUserVisitCount> eipUserVisitCounts) {
		this.eipUserVisitCounts = eipUserVisitCounts;
	}

	public List<EipSysMenuLimitDetail> getLimitNoDetails() {
		return limitNoDetails;
	}

	public void setLimitNoDetails(List<EipSysMenuLimitDetail> limitNoDetails) {
		this.limitNoDetails = limitNoDetails;
	}

	public EipSysMenu getParent() {
		return parent;
	}

	public void setParent(EipSysMenu parent) {
		this.parent = parent;
	}

	public List<EipSysMenu> getChildren() {
		return children;
	}

	public void setChildren(List<EipSysMenu> children) {
		this.children = children;
	}

	public String getTreePath() {
		return treePath;
	}

	public void setTreePath(String treePath) {
		this.treePath = treePath;
	}

	/**
	 * Names two fields for the base class, url and nameEn, in that order.
	 */
	@Override
	protected String[] getUniqueFields() {
		return new String[]{"url","nameEn"};
	}

}
