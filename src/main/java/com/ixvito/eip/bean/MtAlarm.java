/*
 * Records one monitoring alarm under a Long id from BaseBean. It holds the host and monitor type,
 * the set value and the abnormal value with the monitoring time, then the outcome of sending the
 * alert: a success mark, the send time, an error code and message, and a mail message id. It also
 * holds a description of the monitored item. Each member is a plain getter and setter pair.
 */
package com.ixvito.eip.bean;

import com.ixvito.base.bean.BaseBean;

import java.util.Date;

/**
 * 预警事件表，用于触发错误发送
 */
public class MtAlarm extends BaseBean<Long>{

	/**
	 * Boxed Long, so a missing log reference is null; its accessors sit near the end of the class.
	 */
	private Long logId;//记录ID

	private MtHostInfo hostInfo;//主机

	private String monitorType;//监控类型  同MtMonitorType

	/**
	 * The set value and the abnormal value are both kept as text, so any comparison between them
	 * has to parse them outside this class.
	 */
	private String setValue;//设定值 同MtMonParm

	private String abValue;//异常值

	private Date monitorTime;//监控时间

	private String alarmMk;//发警成功标识

	private Date alarmTime;//发警时间  发送邮件时间

	/**
	 * The error code and message are only filled by whoever records a failed send; nothing here
	 * ties them to alarmMk.
	 */
	private String errorNo;//发警失败错误码

	private String errorMsg;//发警失败错误信息

	private String emailMsgId;//邮件信息ID

	private String monitemDesc;

	public String getMonitemDesc() {
		return monitemDesc;
	}

	public void setMonitemDesc(String monitemDesc) {
		this.monitemDesc = monitemDesc;
	}

	public MtHostInfo getHostInfo() {
		return hostInfo;
	}

	public void setHostInfo(MtHostInfo hostInfo) {
		this.hostInfo = hostInfo;
	}

	public String getMonitorType() {
		return monitorType;
	}

	public void setMonitorType(String monitorType) {
		this.monitorType = monitorType;
	}

	public String getSetValue() {
		return setValue;
	}

	public void setSetValue(String setValue) {
		this.setValue = setValue;
	}

	public String getAbValue() {
		return abValue;
	}

	public void setAbValue(String abValue) {
		this.abValue = abValue;
	}

	public Date getMonitorTime() {
		return monitorTime;
	}

	public void setMonitorTime(Date monitorTime) {
		this.monitorTime = monitorTime;
	}

	public String getAlarmMk() {
		return alarmMk;
	}

	public void setAlarmMk(String alarmMk) {
		this.alarmMk = alarmMk;
	}

	public Date getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(Date alarmTime) {
		this.alarmTime = alarmTime;
	}

	public String getErrorNo() {
		return errorNo;
	}

	public void setErrorNo(String errorNo) {
		this.errorNo = errorNo;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getEmailMsgId() {
		return emailMsgId;
	}

	public void setEmailMsgId(String emailMsgId) {
		this.emailMsgId = emailMsgId;
	}

	public void setLogId(Long logId) {
		this.logId = logId;
	}

	public Long getLogId() {
		return logId;
	}



	@Override
	protected String[] getUniqueFields() {
		return new String[]{"hostName","hostIp"};
	}


}
