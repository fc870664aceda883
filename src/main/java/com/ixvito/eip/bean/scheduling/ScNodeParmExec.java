package com.ixvito.eip.bean.scheduling;

/**
 * 执行工序参数档
 */
public class ScNodeParmExec extends ScNodeParmExecI {}
