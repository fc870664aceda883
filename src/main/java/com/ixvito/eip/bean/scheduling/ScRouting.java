/*
 * Routing definition, typed by a plain String id through BaseBean. It holds descriptive settings,
 * two delay values, a host restriction, a disabled flag and creation and update audit fields. It
 * also carries four child lists: nodes, the paths that link them, connection-pool bindings and
 * runtimes. Every list starts empty, and each getter returns the live list, so callers editing it
 * edit this bean.
 */
package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;
import com.ixvito.eip.bean.EipSystem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 工序流程
 */
public class ScRouting extends BaseBean<String> {
	/**
	 * EipSystem reference, null until it is set.
	 */
	private EipSystem system;
	private String routingName;				//流程名称
	private String routingDesc;				//流程内容
	/**
	 * Primitive char, so an unset type reads as the null character, never null.
	 */
	private char routingType;               //流程类型
	private String corrCode;		   	    //目录符代码
	/**
	 * Primitive long, 0 when never set; nothing in this class relates it to maxDelayTime or fixes
	 * its unit.
	 */
	private long delayTime;                 //执行延迟
	private long maxDelayTime;              //最大延迟时间
	/**
	 * One String kept as given; this class does not split or parse it.
	 */
	private String runOnIP;                 //控制运行在哪些服务主机上
	/**
	 * A fresh instance reads as not disabled until setDisabled(true) is called.
	 */
	private boolean disabled;				//是否已停用
	/**
	 * The audit dates are stored as the passed Date objects, so mutating those objects changes
	 * these values too.
	 */
	private Date createTime;				//创建日期
	private String createUserId;			//创建者
	private Date updateTime;				//更新日期
	private String updateUserId;			//更新者
	/**
	 * The ScNode objects that nodePaths refer to through frontNode and rearNode; nothing here
	 * keeps the two lists consistent.
	 */
	private List<ScNode> nodes = new ArrayList<ScNode>();
	private List<ScNodePath> nodePaths = new ArrayList<ScNodePath>();
	/**
	 * Each ScDbconn pairs this routing's number with a pool number and holds the resolved
	 * MtDbConnPool.
	 */
	private List<ScDbconn> cnPools = new ArrayList<ScDbconn>();
	private List<ScRoutingRuntime> runtimes = new ArrayList<ScRoutingRuntime>();

	public EipSystem getSystem() {
		return system;
	}

	public void setSystem(EipSystem system) {
		this.system = system;
	}

	public String getRoutingName() {
		return routingName;
	}

	public void setRoutingName(String routingName) {
		this.routingName = routingName;
	}

	public String getRoutingDesc() {
		return routingDesc;
	}

	public void setRoutingDesc(String routingDesc) {
		this.routingDesc = routingDesc;
	}

	public char getRoutingType() {
		return routingType;
	}

	public void setRoutingType(char routingType) {
		this.routingType = routingType;
	}

	public String getCorrCode() {
		return corrCode;
	}

	public void setCorrCode(String corrCode) {
		this.corrCode = corrCode;
	}
	
	public long getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(long delayTime) {
		this.delayTime = delayTime;
	}

	public long getMaxDelayTime() {
		return maxDelayTime;
	}

	public void setMaxDelayTime(long maxDelayTime) {
		this.maxDelayTime = maxDelayTime;
	}

	public String getRunOnIP() {
		return runOnIP;
	}

	public void setRunOnIP(String runOnIP) {
		this.runOnIP = runOnIP;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	public String getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}

	public List<ScNode> getNodes() {
		return nodes;
	}

	/**
	 * Each list setter replaces the reference, so passing null makes the matching getter return
	 * null instead of an empty list.
	 */
	public void setNodes(List<ScNode> nodes) {
		this.nodes = nodes;
	}

	public List<ScNodePath> getNodePaths() {
		return nodePaths;
	}

	public void setNodePaths(List<ScNodePath> nodePaths) {
		this.nodePaths = nodePaths;
	}

	public List<ScDbconn> getCnPools() {
		return cnPools;
	}

	public void setCnPools(List<ScDbconn> cnPools) {
		this.cnPools = cnPools;
	}

	public List<ScRoutingRuntime> getRuntimes() {
		return runtimes;
	}

	public void setRuntimes(List<ScRoutingRuntime> runtimes) {
		this.runtimes = runtimes;
	}
}
