/*
 * Describes a group keyed by a String id, tied to one EipSystem and one VFact, with a name, a type
 * and a disabled flag. It carries four association collections: users, menus and widgets as sets,
 * and groupUsers as a list of EipGroupUser link records that add per-member data such as the
 * manager flag.
 */
package com.ixvito.eip.bean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EipGroup extends BaseBeanEx<String>{

	private EipSystem system;
	
	private VFact fact;
	
	private String name;
	
	private String type;
	
	private boolean disabled;
	
	/**
	 * Each collection returns an empty instance until a setter replaces it. Setters keep the
	 * passed reference rather than copying it, so later changes to that collection show up here.
	 */
	private Set<EipUser> users = new HashSet<EipUser>();
	
	private Set<EipSysMenu> menus = new HashSet<EipSysMenu>();
	
	private Set<EipWidget> widgets = new HashSet<EipWidget>();
	
	private List<EipGroupUser> groupUsers = new ArrayList<EipGroupUser>();
	
	public EipSystem getSystem() {
		return system;
	}

	public void setSystem(EipSystem system) {
		this.system = system;
	}

	public void setFact(VFact fact) {
		this.fact = fact;
	}

	public VFact getFact() {
		return fact;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Set<EipUser> getUsers() {
		return users;
	}

	public void setUsers(Set<EipUser> users) {
		this.users = users;
	}

	public Set<EipSysMenu> getMenus() {
		return menus;
	}

	public void setMenus(Set<EipSysMenu> menus) {
		this.menus = menus;
	}

	public Set<EipWidget> getWidgets() {
		return widgets;
	}

	public void setWidgets(Set<EipWidget> widgets) {
		this.widgets = widgets;
	}

	public List<EipGroupUser> getGroupUsers() {
		return groupUsers;
	}

	public void setGroupUsers(List<EipGroupUser> groupUsers) {
		this.groupUsers = groupUsers;
	}
	
	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	protected String[] getUniqueFields() {
		return new String[]{"name"};
	}

}
