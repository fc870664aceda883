/*
 * Holds one user account as a plain bean with a String id from BaseBeanEx: login id and password,
 * names, contact details, employee number, validity and disable dates, the last session, IP, login
 * and logout times, and the failed-login counters. Each member is a private field whose getter and
 * setter return or store the value as given, with no checks or derived values. getUniqueFields is
 * the only other method.
 */
package com.ixvito.eip.bean;

import java.util.Date;

/**
 * 用户信息表
 */
public class EipUser extends BaseBeanEx<String>{

	//用于快速修改界面修改工厂别
	private VFact fact;
	/**
	 * A second VFact slot kept apart from fact; nothing in this class copies one into the other,
	 * so code that changes the factory must set each one itself.
	 */
	private VFact updateFact;

	private String loginId;//登录账号
	private String password;//密码
	private boolean mustModifyPwd;//登入是否需要修改密码
	private String name;//中文名
	private String nameEn;//英文名
	private String email;//EMAIL
	private String tel;//电话1
	private String pnlNo;//薪工号

	/**
	 * Boxed Long, so it may be null when no employee number is set, unlike the int error counters,
	 * which start at 0.
	 */
	private Long idGhr;// 员工编号

	private String sex;// 性别

	
	/**
	 * Like mustModifyPwd and prompt, this is a primitive boolean that starts false on a new
	 * object, so no user is a super manager until the setter says so.
	 */
	private boolean superManager;//是否超级管理员
	/**
	 * These dates are only stored; this class never compares them with the current time or with
	 * each other, so the code that reads them decides whether an account is in force.
	 */
	private Date availDate;//有效日期
	private Date disabledDate;//禁用日期
	private Date buAvailDate;//用于禁用后再启用

	private String lastSessionId;//登入sessionid

	private String lastIP;//最后登入IP

	private Date lastLoginDate;//最后登入时间

	private Date lastLogoutDate;//最后登出时间

	private boolean prompt;//登入后是否提示系统大事记，true每次提示，false仅提示未读

	private String auxQuestion;//辅助问题
	private String questionAnser;//快速登入问答标识
	/**
	 * Two separate int counters with no link between them here: neither setter changes the other,
	 * and nothing in this class increments or resets them.
	 */
	private int loginErrorTimes;//登入错误次数
	private int totalLoginErrorTimes;



	public VFact getUpdateFact() {
		return updateFact;
	}

	public void setUpdateFact(VFact updateFact) {
		this.updateFact = updateFact;
	}

	public VFact getFact() {
		return fact;
	}

	public void setFact(VFact fact) {
		this.fact = fact;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isMustModifyPwd() {
		return mustModifyPwd;
	}

	public void setMustModifyPwd(boolean mustModifyPwd) {
		this.mustModifyPwd = mustModifyPwd;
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

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getPnlNo() {
		return pnlNo;
	}

	public void setPnlNo(String pnlNo) {
		this.pnlNo = pnlNo;
	}

	public Long getIdGhr() {
		return idGhr;
	}

	public void setIdGhr(Long idGhr) {
		this.idGhr = idGhr;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public boolean isSuperManager() {
		return superManager;
	}

	public void setSuperManager(boolean superManager) {
		this.superManager = superManager;
	}

	public Date getAvailDate() {
		return availDate;
	}

	public void setAvailDate(Date availDate) {
		this.availDate = availDate;
	}

	public Date getDisabledDate() {
		return disabledDate;
	}

	public void setDisabledDate(Date disabledDate) {
		this.disabledDate = disabledDate;
	}

	public Date getBuAvailDate() {
		return buAvailDate;
	}

	public void setBuAvailDate(Date buAvailDate) {
		this.buAvailDate = buAvailDate;
	}

	public String getLastSessionId() {
		return lastSessionId;
	}

	public void setLastSessionId(String lastSessionId) {
		this.lastSessionId = lastSessionId;
	}

	public String getLastIP() {
		return lastIP;
	}

	public void setLastIP(String lastIP) {
		this.lastIP = lastIP;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public Date getLastLogoutDate() {
		return lastLogoutDate;
	}

	public void setLastLogoutDate(Date lastLogoutDate) {
		this.lastLogoutDate = lastLogoutDate;
	}

	public boolean isPrompt() {
		return prompt;
	}

	public void setPrompt(boolean isPrompt) {
		this.prompt = isPrompt;
	}

	public String getAuxQuestion() {
		return auxQuestion;
	}

	public void setAuxQuestion(String auxQuestion) {
		this.auxQuestion = auxQuestion;
	}

	public String getQuestionAnser() {
		return questionAnser;
	}

	public void setQuestionAnser(String questionAnser) {
		this.questionAnser = questionAnser;
	}

	public int getLoginErrorTimes() {
		return loginErrorTimes;
	}

	public void setLoginErrorTimes(int loginErrorTimes) {
		this.loginErrorTimes = loginErrorTimes;
	}

	public int getTotalLoginErrorTimes() {
		return totalLoginErrorTimes;
	}

	public void setTotalLoginErrorTimes(int totalLoginErrorTimes) {
		this.totalLoginErrorTimes = totalLoginErrorTimes;
	}

	/**
	 * Reports loginId as the one field that identifies a user to BaseBeanEx; name, email and
	 * employee number are not listed.
	 */
	@Override
	protected String[] getUniqueFields() {
		return new String[]{"loginId"};
	}





}
