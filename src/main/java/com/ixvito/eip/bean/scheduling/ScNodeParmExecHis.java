package com.ixvito.eip.bean.scheduling;

/**
 * 执行工序参数历史档
 */
public class ScNodeParmExecHis extends ScNodeParmExecI {}
