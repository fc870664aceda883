/*
 * Routing-step record keyed by a String id, holding the number of the routing it belongs to, the
 * step name, the path of the class that runs it, and create and update audit stamps. Each accessor
 * only reads or writes its own field, so nothing here checks that routingNo matches a stored
 * routing, that classPath names a loadable class, or that the update stamps come after the create
 * stamps.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;

import java.util.Date;

/**
 * 流程工序
 */
public class ScNode extends BaseBean<String> {

	private static final long serialVersionUID = 1L;

	private String routingNo;//流程编号

	private String nodeName;//工序名称

	private String classPath;//执行类路径

	private Date createTime;//创建日期

	private String createUserId;//创建者

	private Date updateTime;//更新日期

	private String updateUserId;//更新者

	public String getRoutingNo() {
		return routingNo;
	}

	public void setRoutingNo(String routingNo) {
		this.routingNo = routingNo;
	}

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

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}
}
