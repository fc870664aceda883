/*
 * Holds a record identified by factNo, with names in two languages, a disabled flag, and linked
 * departments, systems, managers and groups. depts starts as an empty list, while systems,
 * managers and groups stay null until they are set.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;
import com.ixvito.base.common.bean.Dept;
import com.ixvito.base.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VFact extends BaseBean<String> {
	private String factNo;
	private String nameZhTw;
	private String nameEn;
	private String name;
	private boolean disabled;
	private List<Dept> depts = new ArrayList<Dept>();
	private List<EipSystem> systems;// 系统
	private Set<EipUser> managers;// 管理者信息
	private List<EipGroup> groups;// 当前工厂人员所在群组

	public String getFactNo() {
		return factNo;
	}

	public void setFactNo(String factNo) {
		this.factNo = factNo;
	}

	public String getNameZhTw() {
		return nameZhTw;
	}

	public void setNameZhTw(String nameZhTw) {
		this.nameZhTw = nameZhTw;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	/**
	 * Picks the name by the closest current locale. Any locale whose language is "zh", such as
	 * zh_TW or zh_CN, gives nameZhTw, and any other locale, such as en_US, gives nameEn, which may
	 * be null if only the Chinese name was set.
	 */
	public String getName() {
		Locale locale = LocaleUtils.getCurrentClosestLocale();
		if ("zh".equals(locale.getLanguage())) {
			return nameZhTw;
		}

		return nameEn;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public List<Dept> getDepts() {
		return depts;
	}

	public void setDepts(List<Dept> depts) {
		this.depts = depts;
	}

	/**
	 * Names factNo to BaseBean as the field that identifies a record of this class.
	 */
	@Override
	protected String[] getUniqueFields() {
		return new String[] { "factNo" };
	}

	public void setManagers(Set<EipUser> managers) {
		this.managers = managers;
	}

	public Set<EipUser> getManagers() {
		return managers;
	}

	public void setSystems(List<EipSystem> systems) {
		this.systems = systems;
	}

	public List<EipSystem> getSystems() {
		return systems;
	}

	public void setGroups(List<EipGroup> groups) {
		this.groups = groups;
	}

	public List<EipGroup> getGroups() {
		return groups;
	}

}
