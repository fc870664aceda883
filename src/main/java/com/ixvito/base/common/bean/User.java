/*
 * Carries the logged-in user's profile as plain JavaBean properties on top of BaseBean's String
 * id. It does not override getUniqueFields, so equality and hash come from the id alone: two Users
 * with the same id are equal whatever their names, and a User with no id equals only itself.
 */
package com.ixvito.base.common.bean;

import com.ixvito.base.bean.BaseBean;

/**
 * 登入的使用者 (存於 session 屬性 user), id 為使用者 ID.
 */
public class User extends BaseBean<String> {

	private static final long serialVersionUID = 1L;

	private String loginId;// 登入帳號
	private String name;// 姓名
	private String nameEn;// 英文姓名
	private String email;// EMAIL
	private String factId;// 廠別 ID
	private String factNo;// 廠別代號
	private String deptId;// 部門 ID
	private String pnlNo;// 薪工號
	private String tel;// 電話
	private String sex;// 性別
	/**
	 * Boxed, so a value that was never set stays null.
	 */
	private Long idGhr;// 員工編號
	/**
	 * Boxed Boolean: null is distinct from false, and unboxing null in a condition throws
	 * NullPointerException.
	 */
	private Boolean disabled;// 是否停用

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFactId() {
		return factId;
	}

	public void setFactId(String factId) {
		this.factId = factId;
	}

	public String getFactNo() {
		return factNo;
	}

	public void setFactNo(String factNo) {
		this.factNo = factNo;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getPnlNo() {
		return pnlNo;
	}

	public void setPnlNo(String pnlNo) {
		this.pnlNo = pnlNo;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public Long getIdGhr() {
		return idGhr;
	}

	public void setIdGhr(Long idGhr) {
		this.idGhr = idGhr;
	}

	/**
	 * Uses the get prefix because the type is Boolean rather than boolean; the JavaBean
	 * introspector still reports it as the property disabled.
	 */
	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}
}
