package com.ixvito.eip.bean.scheduling;

import com.ixvito.base.bean.BaseBean;

/**
 * 执行工序数据库连接池档配置
 */
public class ScDbconnExec extends BaseBean<ScDbconnExecId> {
    
}
