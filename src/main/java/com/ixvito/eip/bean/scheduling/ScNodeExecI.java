/*
 * Shared base for live and history node executions, typed by ScNodeExecId. It holds the node's
 * name, class path, status, start and end times and error text. getSpendTime passes the two times
 * to ScRoutingExecI, and getParams is overridden by ScNodeExec and ScNodeExecHis to return their
 * own parameter lists.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;

import java.util.Date;
import java.util.List;

/**
 * 执行工序基类
 */
public class ScNodeExecI extends BaseBean<ScNodeExecId> {
	private String nodeName;           		//工序名称
	private String classPath;          		//执行类路径
	/**
	 * Boxed, so the status is null until set; unboxing an unset status to char throws
	 * NullPointerException.
	 */
	private Character status;		   		//执行状态
	private Date actualStime;		   		//开始时间
	private Date actualEtime;		   		//结束时间
	private String errorMessage;       		//错误讯息

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	public Character getStatus() {
		return status;
	}

	public void setStatus(Character status) {
		this.status = status;
	}

	public Date getActualStime() {
		return actualStime;
	}

	public void setActualStime(Date actualStime) {
		this.actualStime = actualStime;
	}

	public Date getActualEtime() {
		return actualEtime;
	}

	public void setActualEtime(Date actualEtime) {
		this.actualEtime = actualEtime;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Passes start first and end second to ScRoutingExecI.getSpendTime; either one is still null
	 * until its setter runs.
	 */
	public String getSpendTime() {
		return ScRoutingExecI.getSpendTime(actualStime, actualEtime);
	}

	/**
	 * The base returns null; only the subclass overrides return a list, so a bare ScNodeExecI
	 * instance yields null here.
	 */
	public List<? extends ScNodeParmExecI> getParams() {
		return null;
	}
}
