/*
 * Models a module keyed by a String id, with localized names in seven language fields, an icon
 * path, an optional maxWindow, an int seq, its list of EipModMenu entries and a set of manager
 * users. getName resolves the display name through MultiLangUtils using this object, and
 * getUniqueFields hands nameEn to the base class.
 */
package com.ixvito.eip.bean;

import com.ixvito.eip.util.MultiLangUtils;
import com.ixvito.eip.vo.SystemLike;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EipModule extends BaseBeanEx<String> implements SystemLike{

	private String name;
	
	private String nameZhTw;
	
	private String nameZhCn;
	
	private String nameEn;
	
	private String nameViVn;
	
	private String nameInId;
	
	private String nameJaJp;
	
	private String nameKoKr;
	
	private String picPath;
	
	/**
	 * Integer rather than int, so null can stand for no value set, whereas seq defaults to 0.
	 */
	private Integer maxWindow;
	
	private int seq;
	
	/**
	 * The menus list and managers set start empty, and their setters keep the passed reference
	 * rather than copying it. EipModMenu holds its own module reference, so adding an entry here
	 * does not set that back-link.
	 */
	private List<EipModMenu> menus = new ArrayList<EipModMenu>();
	
	private Set<EipUser> managers = new HashSet<EipUser>();
	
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

	/**
	 * Passes this object to MultiLangUtils.getCurrLocaleValue rather than returning the name field
	 * stored by setName, so setName has no effect on what this method returns.
	 */
	public String getName() {
		return MultiLangUtils.getCurrLocaleValue(this);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	
	public Integer getMaxWindow() {
		return maxWindow;
	}

	public void setMaxWindow(Integer maxWindow) {
		this.maxWindow = maxWindow;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public List<EipModMenu> getMenus() {
		return menus;
	}

	public void setMenus(List<EipModMenu> menus) {
		this.menus = menus;
	}

	public Set<EipUser> getManagers() {
		return managers;
	}

	public void setManagers(Set<EipUser> managers) {
		this.managers = managers;
	}

	@Override
	protected String[] getUniqueFields() {
		return new String[]{"nameEn"};
	}

}
