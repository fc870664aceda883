/*
 * Models a module menu entry keyed by a String id that belongs to an EipModule and may point at an
 * EipSysMenu. Entries form a tree through parent and children, and also carry an int seq and a
 * stored treePath string. Localized names are kept per language, and getName resolves the
 * displayed name either from the linked system menu or from this entry itself.
 */
package com.ixvito.eip.bean;

import com.ixvito.eip.util.MultiLangUtils;
import com.ixvito.eip.vo.HomeMainMenu;

import java.util.ArrayList;
import java.util.List;

public class EipModMenu extends BaseBeanEx<String> implements HomeMainMenu{

	private EipModule module;
	
	/**
	 * When this is set, the system menu supplies the display name in place of this entry's own
	 * name fields.
	 */
	private EipSysMenu sysMenu;
	
	private String name;
	
	private String nameZhTw;
	
	private String nameZhCn;
	
	private String nameEn;
	
	private String nameViVn;
	
	private String nameInId;
	
	private String nameJaJp;
	
	private String nameKoKr;
	
	private String picPath;
	
	private String treePath;
	
	private int seq;
	
	private EipModMenu parent;
	
	/**
	 * Starts empty. Parent and children are set independently, so keeping both directions
	 * consistent is the caller's job.
	 */
	private List<EipModMenu> children = new ArrayList<EipModMenu>();
	
	public EipModule getModule() {
		return module;
	}

	public void setModule(EipModule module) {
		this.module = module;
	}

	public EipSysMenu getSysMenu() {
		return sysMenu;
	}

	public void setSysMenu(EipSysMenu sysMenu) {
		this.sysMenu = sysMenu;
	}

	/**
	 * Delegates to MultiLangUtils.getCurrLocaleValue with sysMenu when one is linked, so a module
	 * entry that points at a system menu shows that menu's localized name. With no link, it passes
	 * this object instead.
	 */
	public String getName() {
		if (sysMenu != null){
			return MultiLangUtils.getCurrLocaleValue(sysMenu);
		} else {
			return MultiLangUtils.getCurrLocaleValue(this);
		}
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

	public String getTreePath() {
		return treePath;
	}

	public void setTreePath(String treePath) {
		this.treePath = treePath;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public EipModMenu getParent() {
		return parent;
	}

	public void setParent(EipModMenu parent) {
		this.parent = parent;
	}

	public List<EipModMenu> getChildren() {
		return children;
	}

	public void setChildren(List<EipModMenu> children) {
		this.children = children;
	}

	@Override
	protected String[] getUniqueFields() {
		return new String[]{"nameEn"};
	}

}
